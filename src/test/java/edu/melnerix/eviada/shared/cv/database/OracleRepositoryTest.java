/*
 * Exercises the Oracle repository through the URL, user name and password path the program uses,
 * each test on a fresh database inside a temporary folder. created initializes the schema with the
 * identifier Textiles and returns the open repository; open connects again. Several tests close
 * and reopen to prove that writes reached the database and do not just live in memory. term adds a
 * term with an optional broader id; configure stores a one-field configuration; termsByName
 * indexes a thesaurus's terms by name after a reload. The tests cover creation, loading through
 * ThesaurusManager, edits of each kind, free-text fields, rollback of a refused add, and a
 * configuration read that succeeds after an earlier read failed.
 */
package edu.melnerix.eviada.shared.cv.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration.RepositoryDefinition;
import edu.melnerix.eviada.applications.controlledvocabulary.ThesaurusManager;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition.FieldValueOptionDefinition;
import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepository;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepositoryException;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Oracle jobs, run on the Oracle stand-in (stubs/, URLs jdbc:oraclestandin:...) through the
 * URL, user name and password the program connects with.
 */
public class OracleRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String url() {
		// JUnit creates a new temporary folder for each test, so every test starts without a
		// database.
		return "jdbc:oraclestandin:" + folder.getRoot() + "/thesauri";
	}

	private OracleDBThesaurusRepository open() throws SQLException {
		return new OracleDBThesaurusRepository(url(), "cvadmin", "secret", EVIADATermRelationshipValidator.getInstance());
	}

	private OracleDBThesaurusRepository created() throws SQLException {
		OracleDBThesaurusRepository repository = open();
		repository.initializeDatabase("Textiles");
		return repository;
	}

	private static Term term(ThesaurusRepository repository, Thesaurus thesaurus, String name, int broader) throws Exception {
		Term term = new Term(name);
		term.thesaurusId = thesaurus.databaseId;
		// -1 means the term gets no broader term.
		if (broader != -1) {
			term.addBroaderTerm(broader);
		}
		repository.addTerm(term);
		return term;
	}

	private static void configure(OracleDBThesaurusRepository repository, CustomFieldDefinition field) throws Exception {
		CustomFieldConfiguration configuration = new CustomFieldConfiguration();
		configuration.setCustomFields(new ArrayList<CustomFieldDefinition>(List.of(field)));
		repository.setCustomFieldConfiguration(configuration);
	}

	/**
	 * Names are map keys, so if two terms shared a name only the last one read would be kept.
	 */
	private static Map<String, Term> termsByName(ThesaurusRepository repository, Thesaurus thesaurus) throws Exception {
		Map<String, Term> terms = new HashMap<String, Term>();
		for (Term term : repository.getTermsForThesaurus(thesaurus)) {
			terms.put(term.name, term);
		}
		return terms;
	}

	/** File > Create database > Oracle initializes the schema; the program then connects anew. */
	@Test
	public void createdDatabaseOpensWithItsIdentifier() throws Exception {
		// The creating connection is left open; the second connection checks the schema as a new
		// client would.
		created();
		OracleDBThesaurusRepository repository = open();
		assertEquals("Textiles", repository.getRepositoryIdentifier());
		assertEquals(0, repository.getThesauri().length);
		assertTrue(repository.getCustomFieldConfiguration().getCustomFields().isEmpty());
	}

	/** Connecting to a repositories.xml entry loads its thesauri and terms into the program. */
	@Test
	public void theProgramConnectsToARepositoryDefinition() throws Exception {
		OracleDBThesaurusRepository repository = created();
		Thesaurus thesaurus = new Thesaurus(Thesaurus.INVALID_ID, "Textiles", "TXT", null, true, -1);
		repository.addThesaurus(thesaurus);
		Term fibres = term(repository, thesaurus, "Fibres", -1);
		Term wool = term(repository, thesaurus, "Wool", fibres.databaseId);
		repository.close();

		ThesaurusManager manager = new ThesaurusManager(DefaultMessageManager.getInstance(), null);
		// The definition carries the repository class, so the manager opens an Oracle repository
		// from the same fields a repositories.xml entry holds.
		manager.loadDatabase(new RepositoryDefinition("Textiles", url(), "cvadmin", "secret", OracleDBThesaurusRepository.class));
		assertTrue(manager.isOpen());
		assertEquals("Textiles", manager.getThesaurus(thesaurus.databaseId).name);
		assertEquals(List.of(wool.databaseId), manager.getTerm(fibres.databaseId).getNarrowerTerms());
		manager.closeDatabase();
	}

	/** Authorities, thesauri and terms with relationships and field values, edited, then reopened. */
	@Test
	public void editsAreThereAfterReconnecting() throws Exception {
		OracleDBThesaurusRepository repository = created();
		CustomFieldDefinition source = new CustomFieldDefinition("Source", new FieldValueOptionDefinition[] {
				new FieldValueOptionDefinition("lc", "Library of Congress", null, 1, true),
				new FieldValueOptionDefinition("local", "Local", null, 2, false) });
		source.setFieldId(1);
		configure(repository, source);

		Authority authority = new Authority(-1, "Local Heritage", true, -1);
		repository.addAuthority(authority);
		authority.name = "Regional Heritage";
		repository.updateAuthority(authority);
		Thesaurus thesaurus = new Thesaurus(Thesaurus.INVALID_ID, "Textile Terms", "TXT", null, true, -1);
		repository.addThesaurus(thesaurus);
		thesaurus.name = "Textiles";
		repository.updateThesaurus(thesaurus);

		Term fibres = term(repository, thesaurus, "Fibres", -1);
		Term wool = term(repository, thesaurus, "Wool", fibres.databaseId);
		Term cotton = term(repository, thesaurus, "Cotton", fibres.databaseId);
		// Reloaded so the update carries the narrower links to Wool and Cotton that were stored
		// after Fibres was created.
		fibres = repository.lookupTerm(fibres.databaseId);
		fibres.authorityId = authority.databaseId;
		fibres.scopeNotes = "Raw materials";
		fibres.setCustomFieldValue(source, "local");
		repository.updateTerm(fibres);
		// related terms are linked as the program does it: both terms updated in one atomic action
		cotton.addRelatedTerm(wool.databaseId);
		// The link is set on both terms before the atomic action writes them together.
		wool.addRelatedTerm(cotton.databaseId);
		repository.startAtomicAction();
		repository.updateTerm(cotton);
		repository.updateTerm(wool);
		repository.completeAtomicAction();
		repository.close();

		repository = open();
		assertEquals("Regional Heritage", repository.getAuthorities()[0].name);
		assertEquals("Textiles", repository.getThesauri()[0].name);
		Map<String, Term> terms = termsByName(repository, thesaurus);
		Term reloaded = terms.get("Fibres");
		assertEquals(authority.databaseId, reloaded.authorityId);
		assertEquals("Raw materials", reloaded.scopeNotes);
		assertEquals("local", reloaded.getCustomFieldValue(source));
		// Narrower terms come back in the order they were added: Wool, then Cotton.
		assertEquals(List.of(wool.databaseId, cotton.databaseId), reloaded.getNarrowerTerms());
		assertEquals(List.of(fibres.databaseId), terms.get("Cotton").getBroaderTerms());
		assertEquals(List.of(wool.databaseId), terms.get("Cotton").getRelatedTerms());

		// a configuration that drops the field drops its options and its values on terms as well
		repository.setCustomFieldConfiguration(new CustomFieldConfiguration());
		repository.close();
		repository = open();
		assertTrue(repository.getCustomFieldConfiguration().getCustomFields().isEmpty());
		// customFieldMap is read directly to show that no value is left for the dropped field.
		assertTrue(repository.lookupTerm(fibres.databaseId).customFieldMap.isEmpty());
	}

	/** A free-text field (one with no options, values null) is stored like any other field. */
	@Test
	public void aFieldWithoutOptionsIsStored() throws Exception {
		OracleDBThesaurusRepository repository = created();
		CustomFieldDefinition note = new CustomFieldDefinition("Note");
		note.setFieldId(2);
		configure(repository, note);
		repository.close();

		CustomFieldDefinition reloaded = open().getCustomFieldConfiguration().getCustomFieldDefinition(2);
		assertEquals("Note", reloaded.getFieldName());
		// A field stored without options reads back with null values.
		assertNull(reloaded.getValues());
	}

	/** A refused relationship rolls the whole add back: the validator's look-ups commit nothing. */
	@Test
	public void aRefusedTermLeavesNoRowsBehind() throws Exception {
		OracleDBThesaurusRepository repository = created();
		Thesaurus thesaurus = new Thesaurus(Thesaurus.INVALID_ID, "Textiles", "TXT", null, true, -1);
		repository.addThesaurus(thesaurus);
		Term fibres = term(repository, thesaurus, "Fibres", -1);
		Term wool = new Term("Wool");
		wool.thesaurusId = thesaurus.databaseId;
		wool.addBroaderTerm(fibres.databaseId);
		// Making the same term both broader and related is refused, and the term count below shows
		// that Wool left no row behind.
		wool.addRelatedTerm(fibres.databaseId);
		try {
			repository.addTerm(wool);
			fail("added");
		} catch (ThesaurusRepositoryException expected) {
		}
		assertEquals(1, repository.getTermsForThesaurus(thesaurus).length);
	}

	/** A configuration load that fails is read again on the next call, not kept half-read. */
	@Test
	public void aFailedConfigurationLoadIsReadAgain() throws Exception {
		OracleDBThesaurusRepository repository = created();
		CustomFieldDefinition note = new CustomFieldDefinition("Note");
		note.setFieldId(2);
		configure(repository, note);
		repository.close();

		repository = open();
		// A second connection renames the options table, so the repository's next configuration
		// read fails.
		try (Connection other = DriverManager.getConnection(url(), "cvadmin", "secret"); Statement statement = other.createStatement()) {
			statement.execute("ALTER TABLE local_field_options RENAME TO options_away");
			try {
				repository.getCustomFieldConfiguration();
				fail("loaded");
			} catch (ThesaurusRepositoryException expected) {
			}
			// The table gets its name back before the retry, which must read the configuration
			// afresh rather than reuse the failed attempt.
			statement.execute("ALTER TABLE options_away RENAME TO local_field_options");
		}
		// List equality uses equals, so the reloaded definition must equal the Note definition
		// that was stored.
		assertEquals(List.of(note), repository.getCustomFieldConfiguration().getCustomFields());
	}
}
