/*
 * Fills a MySQL repository with one authority, one thesaurus, a broader and narrower pair of terms
 * and two custom fields. It copies that repository with copyDatabase into a freshly initialized
 * Oracle repository in a temporary folder, then reads the copy through a new connection. Both
 * sides are closed before the reopen, so the checks see what was written rather than objects in
 * memory. The lookups use the ids the MySQL side handed out, so they succeed only if the copy
 * keeps the ids.
 */
package edu.melnerix.eviada.shared.cv.database;

import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.tools.CopyDatabase;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition.FieldValueOptionDefinition;
import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CopyDatabase from a MariaDB repository (standing in for MySQL) into one on the Oracle stand-in
 * (stubs/, URLs jdbc:oraclestandin:...). A class of its own: CopyDatabase ends the JVM when a copy
 * fails.
 */
public class OracleCopyDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Everything in the MariaDB repository arrives in the new Oracle one under the same ids. */
	@Test
	public void copiesAMariaDBRepositoryIntoOracle() throws Exception {
		String dbName = "h7_oracle_copy";
		TestDatabase.createRepository(dbName);
		MySQLDBThesaurusRepository mysql = TestDatabase.openRepository(dbName);
		// A field with one option, code lc, so the value set on Fibres is a stored option code.
		CustomFieldDefinition source = new CustomFieldDefinition("Source", new FieldValueOptionDefinition[] {
				new FieldValueOptionDefinition("lc", "Library of Congress", null, 1, true) });
		CustomFieldConfiguration configuration = new CustomFieldConfiguration();
		configuration.setCustomFields(new ArrayList<CustomFieldDefinition>(List.of(source, new CustomFieldDefinition("Note"))));
		mysql.setCustomFieldConfiguration(configuration);
		Authority authority = new Authority(-1, "Local Heritage", true, -1);
		mysql.addAuthority(authority);
		// INVALID_ID leaves the id to the repository; the terms below then use the databaseId that
		// addThesaurus filled in.
		Thesaurus thesaurus = new Thesaurus(Thesaurus.INVALID_ID, "Textiles", "TXT", "Fibres and weaves", true, -1);
		mysql.addThesaurus(thesaurus);
		Term fibres = new Term("Fibres");
		fibres.thesaurusId = thesaurus.databaseId;
		fibres.authorityId = authority.databaseId;
		fibres.setCustomFieldValue(source, "lc");
		mysql.addTerm(fibres);
		Term wool = new Term("Wool");
		wool.thesaurusId = thesaurus.databaseId;
		// Wool names Fibres only as its broader term; the copy is checked later for the reverse
		// narrower link on Fibres.
		wool.addBroaderTerm(fibres.databaseId);
		mysql.addTerm(wool);

		String url = "jdbc:oraclestandin:" + folder.getRoot() + "/thesauri";
		OracleDBThesaurusRepository target = new OracleDBThesaurusRepository(url, "cvadmin", "secret", EVIADATermRelationshipValidator.getInstance());
		// The target schema must exist before the copy; the identifier given here is not checked
		// by this test.
		target.initializeDatabase("Textiles");
		CopyDatabase.copyDatabase(mysql, target);
		mysql.close();
		target.close();

		OracleDBThesaurusRepository oracle = new OracleDBThesaurusRepository(url, "cvadmin", "secret", EVIADATermRelationshipValidator.getInstance());
		assertEquals("Local Heritage", oracle.lookupAuthority(authority.databaseId).name);
		assertEquals("Fibres and weaves", oracle.lookupThesaurus(thesaurus.databaseId).description);
		List<CustomFieldDefinition> fields = oracle.getCustomFieldConfiguration().getCustomFields();
		// The field names are compared as a list, so the fields must also arrive in the configured
		// order.
		assertEquals(List.of("Source", "Note"), List.of(fields.get(0).getFieldName(), fields.get(1).getFieldName()));
		Term copied = oracle.lookupTerm(fibres.databaseId);
		assertEquals(authority.databaseId, copied.authorityId);
		// The value is read with the definition object built for the MySQL side.
		assertEquals("lc", copied.getCustomFieldValue(source));
		assertEquals(List.of(wool.databaseId), copied.getNarrowerTerms());
	}
}
