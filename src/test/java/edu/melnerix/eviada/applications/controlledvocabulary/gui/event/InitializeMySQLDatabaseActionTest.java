/*
 * Drives File > Create Database > MySQL through its real dialogs and checks what it creates on the
 * server and what messages it sends. `@Before` first drops any leftover database and users, then
 * subscribes listeners that collect every message into `sent`. `@After` drops the database and
 * both accounts again. The dialogs are answered in the order the action opens them: connection,
 * administrator, read-only account, database name and display name.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration.RepositoryDefinition;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddThesaurusRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ConnectToThesaurusRepositoryMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.StatusBar;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * File > Create Database > MySQL, driven through its real dialogs against the MariaDB server.
 */
public class InitializeMySQLDatabaseActionTest {
	/**
	 * Both the schema name and the prefix of the two account names the action is asked to create.
	 */
	private static final String DB = "h3action";

	private final MessageManager mm = DefaultMessageManager.getInstance();
	/** What the action says: repository messages and status bar messages. */
	private final List<AsynchronousMessage> sent = new CopyOnWriteArrayList<AsynchronousMessage>();

	@Before
	public void listen() throws Exception {
		// Clears anything left behind by a run that ended before its `@After`.
		dropDatabaseAndUsers();
		mm.addAsynchronousMessageListener(sent::add, new BitFlagScope(16));
		mm.addAsynchronousMessageListener(m -> sent.add(m), StatusBar.STATUS_SCOPE);
	}

	@After
	public void dropDatabaseAndUsers() throws Exception {
		try (Connection root = TestDatabase.rootConnection(); Statement s = root.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DB);
			// Each account is dropped for both `localhost` and `%`, the two host forms the success
			// test counts.
			for (String user : new String[] { DB + "_adm", DB + "_ro" }) {
				s.execute("DROP USER IF EXISTS '" + user + "'@'localhost', '" + user + "'@'%'");
			}
		}
	}

	/** Runs the action and answers its dialogs up to the database name. */
	private void answerUpToTheNameDialog() throws Exception {
		// `invokeLater` runs the action on the event thread, so its modal dialogs block that
		// thread while the test thread answers them.
		SwingUtilities.invokeLater(() -> new InitializeMySQLDatabaseAction(null, mm).actionPerformed(null));
		// The server URL is given without its trailing slash.
		DialogDriver.answer("Connect to Database", "Connect", TestDatabase.URL.replaceAll("/$", ""), "root", TestDatabase.ROOT_PASSWORD);
		DialogDriver.answer("Create Administrator Account", "OK", DB + "_adm", "admpw");
		DialogDriver.answer("Create Read-Only Account", "OK", DB + "_ro", "ropw");
		// The first "Input" dialog asks for the database name; a second one with the same title
		// follows.
		DialogDriver.answer("Input", "OK", DB);
	}

	@Test
	public void createsTheDatabaseItsUsersAndSchemaThenConnectsAndSavesTheDefinition() throws Exception {
		answerUpToTheNameDialog();
		// The second "Input" dialog takes the display name of the new repository.
		DialogDriver.answer("Input", "OK", "Action thesauri");
		// Waits up to 20 seconds for both messages.
		for (int i = 0; i < 200 && sent.size() < 2; i++) {
			Thread.sleep(100);
		}

		assertEquals(2, sent.size());
		// the two are queued in this order, but the message manager's servicer threads may hand
		// them on in either
		RepositoryDefinition connect = null;
		RepositoryDefinition saved = null;
		for (AsynchronousMessage message : sent) {
			if (message instanceof ConnectToThesaurusRepositoryMessage) {
				connect = ((ConnectToThesaurusRepositoryMessage) message).getRepositoryDefinition();
			} else {
				saved = ((AddThesaurusRepositoryMessage) message).getRepositoryDefinition();
			}
		}
		assertEquals("Action thesauri", saved.getDisplayName());
		assertEquals(DB + "_adm", saved.getUsername());
		assertEquals(MySQLDBThesaurusRepository.class, saved.getRepositoryClass());
		// The saved definition keeps no password; only the connect message carries it.
		assertNull(saved.getPassword());
		assertEquals("admpw", connect.getPassword());

		// the new admin reaches the schema and its identification row through the saved URL
		MySQLDBThesaurusRepository repository = new MySQLDBThesaurusRepository(saved.getJdbcUrl(), DB + "_adm", "admpw", null);
		assertEquals("Action thesauri", repository.getRepositoryIdentifier());
		assertEquals(0, repository.getThesauri().length);
		repository.close();
		try (Connection root = TestDatabase.rootConnection(); Statement s = root.createStatement()) {
			ResultSet users = s.executeQuery("SELECT COUNT(*) FROM mysql.user WHERE user IN ('" + DB + "_adm', '" + DB + "_ro')");
			users.next();
			// Two accounts, each at both `localhost` and `%`, make four rows.
			assertEquals(4, users.getInt(1));
		}
	}

	@Test
	public void cancellingTheIdentifierDialogCreatesNothingAndSaysNothing() throws Exception {
		answerUpToTheNameDialog();
		// Cancelling means there is no event to wait for, so the test sleeps a fixed 1.5 seconds
		// and then checks that no message was sent and no database exists.
		DialogDriver.press(DialogDriver.waitFor("Input"), "Cancel");
		Thread.sleep(1500);

		assertTrue(sent.isEmpty());
		try (Connection root = TestDatabase.rootConnection(); Statement s = root.createStatement()) {
			assertFalse(s.executeQuery("SHOW DATABASES LIKE '" + DB + "'").next());
		}
	}
}
