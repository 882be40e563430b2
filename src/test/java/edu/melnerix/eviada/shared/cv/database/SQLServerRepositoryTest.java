/*
 * Exercises SQLServerDBThesaurusRepository against a database that TestDatabase prepares before
 * every test. Each test writes authorities, thesauri, terms or custom fields through one
 * repository, closes it, and reads them back through a newly opened one, so the assertions see
 * stored rows rather than the objects still held in memory. Helpers open connections with the
 * admin credentials and the shared relationship validator, add a "Subjects" thesaurus, and build
 * terms tied to it by database id. One test reaches the repository through ThesaurusManager and a
 * RepositoryDefinition instead. Another builds the schema on an in-memory H2 database in SQL
 * Server mode and compares its tables and columns with those of the TestDatabase database.
 */
package edu.melnerix.eviada.shared.cv.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration.RepositoryDefinition;
import edu.melnerix.eviada.applications.controlledvocabulary.ThesaurusManager;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition.FieldValueOptionDefinition;
import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.container.InvalidTermRelationshipException;
import edu.melnerix.eviada.shared.cv.container.OptimisticLockingException;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * SQLServerDBThesaurusRepository on its stand-in: MariaDB holding the MySQL schema, reached with a
 * jdbc:mysql: URL. Its own schema methods are checked on H2 in MSSQLServer mode.
 */
public class SQLServerRepositoryTest {

	/**
	 * Database name passed to TestDatabase.createRepository, url and admin, so setup and every
	 * connection refer to the same database.
	 */
	private static final String DB = "h8_mssql";

	/**
	 * JUnit runs this before each test, so each test begins with its own createRepository call
	 * rather than whatever an earlier test left.
	 */
	@Before
	public void createStandIn() throws SQLException {
		TestDatabase.createRepository(DB);
	}

	/**
	 * Each call opens a separate repository. Tests open a second one after close() so that reads
	 * come from the database. The singleton validator passed here is what makes addTerm refuse the
	 * conflicting relationships in aTermBothNarrowerAndRelatedToAnotherIsRefused.
	 */
	private static SQLServerDBThesaurusRepository open() throws SQLException {
		return new SQLServerDBThesaurusRepository(TestDatabase.url(DB), TestDatabase.admin(DB), TestDatabase.ADMIN_PASSWORD, EVIADATermRelationshipValidator.getInstance());
	}

	/**
	 * The tests read thesaurus.databaseId right after addThesaurus, so they rely on the repository
	 * writing the assigned id back into this object.
	 */
	private static Thesaurus addSubjects(SQLServerDBThesaurusRepository repository) throws Exception {
		Thesaurus thesaurus = new Thesaurus(-1, "Subjects", "sub", "", true, -1);
		repository.addThesaurus(thesaurus);
		return thesaurus;
	}

	/**
	 * Copies the thesaurus's database id, so call it only after addThesaurus has assigned that id.
	 */
	private static Term term(String name, Thesaurus thesaurus) {
		Term term = new Term(name);
		term.thesaurusId = thesaurus.databaseId;
		return term;
	}

	/**
	 * Matches by exact name instead of relying on any order from getTermsForThesaurus. Throwing
	 * AssertionError makes a missing term fail the test with its name rather than a
	 * NullPointerException.
	 */
	private static Term find(Term[] terms, String name) {
		for (Term term : terms) {
			if (term.name.equals(name)) {
				return term;
			}
		}
		throw new AssertionError(name + " not loaded");
	}

	@Test
	public void programConnectsThroughARepositoryDefinitionNamingTheClass() throws Exception {
		SQLServerDBThesaurusRepository repository = open();
		Thesaurus thesaurus = addSubjects(repository);
		Term term = term("Rivers", thesaurus);
		repository.addTerm(term);
		// Closing here means the manager below can only find the thesaurus and term if they were
		// stored.
		repository.close();

		ThesaurusManager manager = new ThesaurusManager(DefaultMessageManager.getInstance(), null);
		// The definition carries the connection settings and the repository class, and
		// loadDatabase has to build a SQLServerDBThesaurusRepository from them.
		manager.loadDatabase(new RepositoryDefinition("Stand-in", TestDatabase.url(DB), TestDatabase.admin(DB), TestDatabase.ADMIN_PASSWORD, SQLServerDBThesaurusRepository.class));

		assertTrue(manager.isOpen());
		// The ids assigned by the first repository are the keys the manager looks these objects up
		// by.
		assertEquals("Subjects", manager.getThesaurus(thesaurus.databaseId).name);
		assertEquals("Rivers", manager.getTerm(term.databaseId).name);
		manager.closeDatabase();
	}

	@Test
	public void authoritiesAreAddedEditedAndReloaded() throws Exception {
		SQLServerDBThesaurusRepository repository = open();
		Authority authority = new Authority("LCSH", true);
		repository.addAuthority(authority);
		authority.name = "LC Subject Headings";
		authority.isActive = false;
		// The same object is updated in place, so its id from addAuthority identifies the row
		// whose name and isActive are rewritten.
		repository.updateAuthority(authority);
		repository.close();

		Authority[] reloaded = open().getAuthorities();
		// Exactly one authority is expected because this test is the only writer to the database.
		assertEquals(1, reloaded.length);
		assertEquals("LC Subject Headings", reloaded[0].name);
		assertEquals(false, reloaded[0].isActive);
	}

	@Test
	public void thesauriAreAddedEditedAndReloaded() throws Exception {
		SQLServerDBThesaurusRepository repository = open();
		Thesaurus thesaurus = new Thesaurus(-1, "Places", "pl", "Place names", true, -1);
		repository.addThesaurus(thesaurus);
		thesaurus.description = "Geographic names";
		repository.updateThesaurus(thesaurus);
		repository.close();

		Thesaurus reloaded = open().lookupThesaurus(thesaurus.databaseId);
		// Only the description was changed, so checking name and abbreviation shows that
		// updateThesaurus keeps the other columns.
		assertEquals("Places", reloaded.name);
		assertEquals("pl", reloaded.abbreviation);
		assertEquals("Geographic names", reloaded.description);
	}

	@Test
	public void termsWithRelationshipsAreAddedEditedAndReloaded() throws Exception {
		SQLServerDBThesaurusRepository repository = open();
		Thesaurus thesaurus = addSubjects(repository);
		Term water = term("Water", thesaurus);
		repository.addTerm(water);
		Term rivers = term("Rivers", thesaurus);
		// water.databaseId is read straight after addTerm, so the new term's id must already be
		// set.
		rivers.addBroaderTerm(water.databaseId);
		repository.addTerm(rivers);
		Term lakes = term("Lakes", thesaurus);
		lakes.addRelatedTerm(rivers.databaseId);
		repository.addTerm(lakes);

		// Rivers is edited through a looked-up copy, and the hierarchy is reversed: Water moves
		// from broader to narrower while the name becomes Streams.
		Term edited = repository.lookupTerm(rivers.databaseId);
		edited.name = "Streams";
		edited.removeBroaderTerm(water.databaseId);
		edited.addNarrowerTerm(water.databaseId);
		repository.updateTerm(edited);
		repository.close();

		Term[] reloaded = open().getTermsForThesaurus(thesaurus);
		// Traced: Water now lists the Rivers/Streams id as broader and Streams lists Water as
		// narrower, so both ends of the reversed link are stored.
		assertEquals(List.of(rivers.databaseId), find(reloaded, "Water").getBroaderTerms());
		assertEquals(List.of(water.databaseId), find(reloaded, "Streams").getNarrowerTerms());
		// Lakes alone declared the related link, yet Streams lists Lakes too, so the link is read
		// back from both ends.
		assertEquals(List.of(lakes.databaseId), find(reloaded, "Streams").getRelatedTerms());
		assertEquals(List.of(rivers.databaseId), find(reloaded, "Lakes").getRelatedTerms());
	}

	@Test
	public void aTermBothNarrowerAndRelatedToAnotherIsRefused() throws Exception {
		SQLServerDBThesaurusRepository repository = open();
		Thesaurus thesaurus = addSubjects(repository);
		Term water = term("Water", thesaurus);
		repository.addTerm(water);
		Term rivers = term("Rivers", thesaurus);
		rivers.addBroaderTerm(water.databaseId);
		rivers.addRelatedTerm(water.databaseId);

		// the stored BT/NT row between the two must not pass for the related one
		try {
			repository.addTerm(rivers);
			fail("added");
		} catch (InvalidTermRelationshipException expected) {
		}
		// the validator's look-ups committed none of it
		assertEquals(1, repository.getTermsForThesaurus(thesaurus).length);
	}

	@Test
	public void customFieldsAreDefinedUsedRemovedAndReloaded() throws Exception {
		SQLServerDBThesaurusRepository repository = open();
		Thesaurus thesaurus = addSubjects(repository);
		CustomFieldDefinition status = new CustomFieldDefinition("Status", new FieldValueOptionDefinition[] {
				new FieldValueOptionDefinition("new", "New", "Not yet reviewed", 1, true), new FieldValueOptionDefinition("ok", "Reviewed", null, 2, false) });
		// a field with no options
		CustomFieldDefinition note = new CustomFieldDefinition("Note");
		CustomFieldConfiguration configuration = new CustomFieldConfiguration();
		configuration.setCustomFields(List.of(status, note));
		// Setting the configuration must assign field ids to these definitions, because getFieldId
		// is used below to find them again in the stored configuration.
		repository.setCustomFieldConfiguration(configuration);

		Term rivers = term("Rivers", thesaurus);
		rivers.setCustomFieldValue(status, "ok");
		rivers.setCustomFieldValue(note, "check spelling");
		repository.addTerm(rivers);
		repository.close();

		repository = open();
		Term reloaded = repository.getTermsForThesaurus(thesaurus)[0];
		CustomFieldConfiguration stored = repository.getCustomFieldConfiguration();
		assertEquals("ok", reloaded.getCustomFieldValue(stored.getCustomFieldDefinition(status.getFieldId())));
		// The options come back in the order given, so index 1 is the "ok" option shown as
		// "Reviewed".
		assertEquals("Reviewed", stored.getCustomFieldDefinition(status.getFieldId()).getValues()[1].getOptionDisplayName());

		// drop the term's Status value, then the Status field itself
		reloaded.customFieldMap.remove(status);
		// updateTerm must delete the Status value that is no longer in the map, not only write the
		// ones still present.
		repository.updateTerm(reloaded);
		configuration = new CustomFieldConfiguration();
		configuration.setCustomFields(List.of(note));
		repository.setCustomFieldConfiguration(configuration);
		repository.close();

		repository = open();
		List<CustomFieldDefinition> fields = repository.getCustomFieldConfiguration().getCustomFields();
		assertEquals(1, fields.size());
		assertEquals("Note", fields.get(0).getFieldName());
		// The map built with the local note definition equals the reloaded one, so
		// CustomFieldDefinition equality has to hold across a reload.
		assertEquals(Map.of(note, "check spelling"), repository.getTermsForThesaurus(thesaurus)[0].customFieldMap);

		// a field that a term still holds a value for is dropped with its values
		repository.setCustomFieldConfiguration(new CustomFieldConfiguration());
		repository.close();
		repository = open();
		assertTrue(repository.getCustomFieldConfiguration().getCustomFields().isEmpty());
		// After the empty configuration, both the Note field and the term's value for it are gone.
		assertTrue(repository.getTermsForThesaurus(thesaurus)[0].customFieldMap.isEmpty());
	}

	@Test
	public void aConflictListsEachKindOfRowTheOtherSessionWrote() throws Exception {
		SQLServerDBThesaurusRepository mine = open();
		Authority authority = new Authority("LCSH", true);
		mine.addAuthority(authority);
		Thesaurus thesaurus = new Thesaurus(-1, "Places", "pl", "", true, -1);
		mine.addThesaurus(thesaurus);

		SQLServerDBThesaurusRepository theirs = open();
		// Writing back unchanged objects is enough to conflict: the other session's update alone
		// makes mine's copies stale.
		theirs.updateAuthority(theirs.lookupAuthority(authority.databaseId));
		theirs.updateThesaurus(theirs.lookupThesaurus(thesaurus.databaseId));

		try {
			// The conflict is raised on the thesaurus, yet the exception also lists the authority,
			// which mine never tried to write again.
			mine.updateThesaurus(thesaurus);
			fail("no conflict");
		} catch (OptimisticLockingException e) {
			// List.copyOf turns whatever collections the getters return into lists for comparison.
			// Each holds at most one id, so order cannot matter.
			assertEquals(List.of(), List.copyOf(e.getTermsModifiedByConcurrentSession()));
			assertEquals(List.of(thesaurus.databaseId), List.copyOf(e.getThesauriModifiedByConcurrentSession()));
			assertEquals(List.of(authority.databaseId), List.copyOf(e.getAuthoritiesModifiedByConcurrentSession()));
		}
	}

	@Test
	public void initializeDatabaseBuildsTheMySQLTablesOnH2InSQLServerMode() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
		// closes, so later connections still see the schema.
		String url = "jdbc:h2:mem:h8_mssql;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
		open(url, "sa", "").initializeDatabase("h8-repository");

		// committed: a second connection sees the identification row
		assertEquals("h8-repository", open(url, "sa", "").getRepositoryIdentifier());
		try (Connection h2 = DriverManager.getConnection(url, "sa", ""); Connection mariadb = TestDatabase.rootConnection()) {
			// The TestDatabase side is looked up by catalog DB and H2 by schema PUBLIC. Only
			// lower-cased table and column names are compared, not types or keys.
			assertEquals(columns(mariadb, DB, null), columns(h2, null, "PUBLIC"));
		}
	}

	private static SQLServerDBThesaurusRepository open(String url, String username, String password) throws SQLException {
		return new SQLServerDBThesaurusRepository(url, username, password, EVIADATermRelationshipValidator.getInstance());
	}

	/**
	 * TreeMap and TreeSet sort the names and toLowerCase folds case, so two engines listing the
	 * same columns in different orders or cases give equal maps. A null catalog or schema does not
	 * narrow the JDBC search, and "%" matches every table and column.
	 */
	private static Map<String, Set<String>> columns(Connection connection, String catalog, String schema) throws SQLException {
		Map<String, Set<String>> columns = new TreeMap<String, Set<String>>();
		ResultSet resultSet = connection.getMetaData().getColumns(catalog, schema, "%", "%");
		while (resultSet.next()) {
			columns.computeIfAbsent(resultSet.getString("TABLE_NAME").toLowerCase(), t -> new TreeSet<String>()).add(resultSet.getString("COLUMN_NAME").toLowerCase());
		}
		return columns;
	}
}
