/*
 * Checks that the copy tool's main method moves a whole repository from one database into another
 * with every id unchanged. fillSource builds a source whose ids have gaps (authorities 3 and 7,
 * thesauri 4 and 9, terms 11 to 31) and whose custom field ids do not start at 1. describe
 * flattens a repository into one text line per authority, thesaurus and term, so source and target
 * can be compared as two lists. The test writes a repositories.xml that names both databases,
 * supplies the source password on standard input and runs main. Afterwards it restores the input
 * stream and deletes the file.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.tools;

import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CopyDatabaseTest {

	/** Fills a repository with two authorities, two thesauri, related terms and custom field values, at ids with gaps. */
	static void fillSource(MySQLDBThesaurusRepository source) throws Exception {
		CustomFieldDefinition code = new CustomFieldDefinition("Code");
		CustomFieldDefinition origin = new CustomFieldDefinition("Origin");
		CustomFieldConfiguration configuration = new CustomFieldConfiguration();
		configuration.setCustomFields(new ArrayList<CustomFieldDefinition>(Arrays.asList(code, origin)));
		// a field added and dropped first, so that the source's field ids start at 2
		CustomFieldConfiguration dropped = new CustomFieldConfiguration();
		dropped.getCustomFields().add(new CustomFieldDefinition("Dropped"));
		source.setCustomFieldConfiguration(dropped);
		// Storing the emptied configuration removes Dropped before the real configuration with
		// Code and Origin is stored.
		dropped.getCustomFields().clear();
		source.setCustomFieldConfiguration(dropped);
		source.setCustomFieldConfiguration(configuration);
		source.addAuthority(new Authority(3, "Library of Congress", true, -1));
		source.addAuthority(new Authority(7, "Local", false, -1));
		source.addThesaurus(new Thesaurus(4, "Subjects", "SUB", "Topics", true, -1));
		source.addThesaurus(new Thesaurus(9, "Places", "PL", null, true, -1));
		// Relationships refer to other terms only by id, so each one below points at a term that
		// was added earlier.
		Term animals = term(11, "Animals", 4, 3);
		animals.addCustomFieldValue(code, "A1");
		animals.addCustomFieldValue(origin, "LC");
		source.addTerm(animals);
		Term cats = term(15, "Cats", 4, 7);
		cats.addBroaderTerm(11);
		cats.addCustomFieldValue(code, "C2");
		source.addTerm(cats);
		Term pets = term(16, "Pets", 4, -1);
		pets.addRelatedTerm(15);
		source.addTerm(pets);
		Term felines = term(20, "Felines", 4, 3);
		// Felines is marked unauthorized before it gets its authorized term, Cats (15).
		felines.isAuthorized = false;
		felines.addAuthorizedTerm(15);
		source.addTerm(felines);
		source.addTerm(term(30, "Europe", 9, 3));
		Term france = term(31, "France", 9, 3);
		france.addBroaderTerm(30);
		source.addTerm(france);
	}

	/**
	 * Gives each term a fixed id, so the copy can be checked for keeping that id.
	 */
	private static Term term(int id, String name, int thesaurusId, int authorityId) {
		Term term = new Term(id);
		term.name = name;
		term.thesaurusId = thesaurusId;
		term.authorityId = authorityId;
		return term;
	}

	/** Every term of a repository as id, name, thesaurus, authority, relationships and custom field values. */
	static List<String> describe(MySQLDBThesaurusRepository repository) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (Authority authority : repository.getAuthorities())
			lines.add("authority " + authority.databaseId + " " + authority.name + " " + authority.isActive);
		for (Thesaurus thesaurus : repository.getThesauri()) {
			lines.add("thesaurus " + thesaurus.databaseId + " " + thesaurus.name + " " + thesaurus.abbreviation + " " + thesaurus.description);
			for (Term term : repository.getTermsForThesaurus(thesaurus)) {
				String line = "term " + term.databaseId + " " + term.name + " " + term.thesaurusId + " " + term.authorityId + " " + term.isAuthorized;
				// Each relationship type is written even when it is empty, so a relationship lost
				// in the copy changes the line.
				for (Term.RelationshipType type : Term.RelationshipType.values())
					line += " " + type + term.getTermIds(type);
				// Values are looked up through the describing repository's own configuration, so
				// the lines match only if the target kept the source's field ids and names.
				for (CustomFieldDefinition field : repository.getCustomFieldConfiguration().getCustomFields())
					line += " " + field.getFieldId() + ":" + field.getFieldName() + "=" + term.getCustomFieldValue(field);
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void mainCopiesTheRepositoriesNamedInRepositoriesXmlKeepingIds() throws Exception {
		TestDatabase.createRepository("h5_copy_src");
		TestDatabase.createRepository("h5_copy_tgt");
		MySQLDBThesaurusRepository source = TestDatabase.openRepository("h5_copy_src");
		fillSource(source);

		// tests run in target/test-run, where main reads repositories.xml
		File xml = new File("repositories.xml");
		// Standard input is saved so that later tests read the real stream again.
		InputStream stdin = System.in;
		try {
			// One template serves both entries; the fourth placeholder takes an optional password
			// element, which is empty for the source.
			String entry = "<repository><displayName>%s</displayName><jdbcUrl>%s</jdbcUrl><username>%s</username>%s"
					+ "<className>" + MySQLDBThesaurusRepository.class.getName() + "</className></repository>";
			// Ampersands in the JDBC URLs are escaped so that the XML stays well formed.
			Files.writeString(xml.toPath(), "<repositories>"
					+ String.format(entry, "Old thesauri", TestDatabase.url("h5_copy_src").replace("&", "&amp;"), TestDatabase.admin("h5_copy_src"), "")
					+ String.format(entry, "New thesauri", TestDatabase.url("h5_copy_tgt").replace("&", "&amp;"), TestDatabase.admin("h5_copy_tgt"), "<password>" + TestDatabase.ADMIN_PASSWORD + "</password>")
					+ "</repositories>");
			// the source entry stores no password, so main reads it from standard input
			System.setIn(new ByteArrayInputStream((TestDatabase.ADMIN_PASSWORD + "\n").getBytes()));
			CopyDatabase.main(new String[] { "Old thesauri", "New thesauri" });
		} finally {
			System.setIn(stdin);
			xml.delete();
		}

		List<String> expected = describe(TestDatabase.openRepository("h5_copy_src"));
		// 10 lines are 2 authorities, 2 thesauri and 6 terms; checking the count stops the next
		// equality from passing on two empty repositories.
		assertEquals(10, expected.size());
		assertEquals(expected, describe(TestDatabase.openRepository("h5_copy_tgt")));
	}
}
