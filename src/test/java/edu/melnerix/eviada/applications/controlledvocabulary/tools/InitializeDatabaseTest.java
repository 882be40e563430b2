/*
 * Drives the console database-creation tool through its prompts by typing answers on standard
 * input and capturing everything it prints. One test checks that both new accounts can log in: the
 * admin account writes an authority, and the read-only account reads it back along with the
 * identifier. The other test checks that a wrong root password prints the server's error, ends
 * with the tool's halt message and creates no database.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class InitializeDatabaseTest {

	/** Runs the tool with the given lines typed on standard input, and returns what it printed. */
	private static String run(String... lines) {
		InputStream stdin = System.in;
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Every answer ends with a newline, so each line read by the tool gets an answer, the
			// last one included.
			System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
			System.setOut(new PrintStream(printed, true));
			// Errors share the captured stream, so text written to either stream appears in the
			// returned string in the order it was printed.
			System.setErr(System.out);
			InitializeDatabase.main(new String[0]);
		} finally {
			// Restoring the streams in finally puts later tests back on the real console even when
			// main throws.
			System.setIn(stdin);
			System.setOut(stdout);
			System.setErr(stderr);
		}
		return printed.toString();
	}

	private static boolean databaseExists(String dbName) throws Exception {
		try (Connection root = TestDatabase.rootConnection(); Statement statement = root.createStatement()) {
			ResultSet results = statement.executeQuery("SHOW DATABASES LIKE '" + dbName + "'");
			return results.next();
		}
	}

	@Test
	public void mainCreatesTheDatabaseSchemaAndAccountsFromTheAnswersTyped() throws Exception {
		try (Connection root = TestDatabase.rootConnection(); Statement statement = root.createStatement()) {
			// Dropping the database first lets the test run again after an earlier run has left it
			// behind.
			statement.execute("DROP DATABASE IF EXISTS h5_init_test");
		}
		// The answers follow the tool's prompt order: server URL, root user, root password,
		// database name, admin user, admin password, read-only user, read-only password.
		run(TestDatabase.URL, "root", TestDatabase.ROOT_PASSWORD, "h5_init_test", "h5_init_test_adm", "typedadminpw", "h5_init_test_ro", "typedreadpw");

		MySQLDBThesaurusRepository admin = new MySQLDBThesaurusRepository(TestDatabase.url("h5_init_test"), "h5_init_test_adm", "typedadminpw", EVIADATermRelationshipValidator.getInstance());
		admin.addAuthority(new Authority("Typed", true));
		MySQLDBThesaurusRepository readOnly = new MySQLDBThesaurusRepository(TestDatabase.url("h5_init_test"), "h5_init_test_ro", "typedreadpw", EVIADATermRelationshipValidator.getInstance());
		assertEquals("h5_init_test", readOnly.getRepositoryIdentifier());
		assertEquals("Typed", readOnly.getAuthorities()[0].name);
	}

	@Test
	public void aWrongRootPasswordEndsWithItsErrorMessage() throws Exception {
		String printed = run(TestDatabase.URL, "root", "not" + TestDatabase.ROOT_PASSWORD, "h5_init_never", "h5_never_adm", "a", "h5_never_ro", "r");

		assertTrue(printed, printed.contains("Access denied for user 'root'"));
		assertTrue(printed, printed.trim().endsWith("An error was encountered: database creation halted!"));
		assertFalse(databaseExists("h5_init_never"));
	}
}
