/*
 * Tests ThesaurusManager directly, without the window. populate builds a small repository through
 * MySQLDBThesaurusRepository, and definition wraps a schema as the connection entry named "Load
 * test"; RunningApplication reuses both for the GUI tests. The first test loads the repository and
 * checks the manager's caches and the messages it sends to listeners, then closes it and checks
 * that the caches are empty. The second starts a load without a password on another thread, types
 * a wrong one into the prompt and waits for an error on the status bar's scope.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ProvideAuthoritiesFromRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ProvideThesaurusFromRepositoryMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.StatusBar;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * ThesaurusManager.loadDatabase against a repository on the MariaDB server.
 */
public class ThesaurusManagerLoadTest {
	static final String DB = "h3load";

	/**
	 * A fresh repository with the authority Getty, the active thesaurus Art holding Painting (under
	 * Getty) and its narrower term Fresco, and the inactive thesaurus Old.
	 */
	static void populate(String db) throws Exception {
		TestDatabase.createRepository(db);
		MySQLDBThesaurusRepository repository = TestDatabase.openRepository(db);
		Authority getty = new Authority("Getty", true);
		repository.addAuthority(getty);
		// art.databaseId is read after addThesaurus, so the terms below are linked to the id the
		// insert assigned.
		Thesaurus art = new Thesaurus(-1, "Art", "A", null, true, -1);
		repository.addThesaurus(art);
		repository.addThesaurus(new Thesaurus(-1, "Old", "O", null, false, -1));
		Term painting = new Term("Painting");
		painting.thesaurusId = art.databaseId;
		painting.authorityId = getty.databaseId;
		repository.addTerm(painting);
		Term fresco = new Term("Fresco");
		fresco.thesaurusId = art.databaseId;
		// Fresco refers to Painting by its database id, so Painting has to be added first.
		fresco.addTerm(Term.RelationshipType.BROADER, painting.databaseId);
		repository.addTerm(fresco);
		repository.close();
	}

	static RepositoryConfiguration.RepositoryDefinition definition(String db, String password) {
		// The display name is what the "Connect to Load test" item and the "Load test_config.xml"
		// file name are built from, as the tests' expectations show.
		return new RepositoryConfiguration.RepositoryDefinition("Load test", TestDatabase.url(db), TestDatabase.admin(db),
				password, MySQLDBThesaurusRepository.class);
	}

	@Test
	public void loadsAuthoritiesThesauriAndTermsAndHandsThemToTheGui() throws Exception {
		populate(DB);
		MessageManager mm = DefaultMessageManager.getInstance();
		List<SynchronizedMessage> provided = new CopyOnWriteArrayList<SynchronizedMessage>();
		// Collects sequential messages sent in the scope with flags 4 and 8; the copy-on-write
		// list lets the messaging side add while the test reads.
		mm.addSequentialMessageProcessor(provided::add, new BitFlagScope(4 | 8));
		ThesaurusManager tm = new ThesaurusManager(mm, null);

		tm.loadDatabase(definition(DB, TestDatabase.ADMIN_PASSWORD));

		assertTrue(tm.isOpen());
		assertEquals("Load test_config.xml", tm.getConfigFileForConnection().getName());
		assertEquals("Getty", tm.getAllAuthorities().iterator().next().name);
		assertEquals(2, tm.getAllThesauri().size());
		// Three messages arrive: one with the authorities, then one per thesaurus in repository
		// order, Art before Old.
		assertEquals(3, provided.size());
		assertEquals("Getty", ((ProvideAuthoritiesFromRepositoryMessage) provided.get(0)).getAuthorities()[0].name);
		ProvideThesaurusFromRepositoryMessage art = (ProvideThesaurusFromRepositoryMessage) provided.get(1);
		assertEquals("Art", art.getThesaurus().name);
		assertEquals("Old", ((ProvideThesaurusFromRepositoryMessage) provided.get(2)).getThesaurus().name);
		Term[] artTerms = art.getTerms();
		assertEquals(2, artTerms.length);
		// Index 1 is taken to be Fresco, so Art's terms arrive in insertion order, Painting then
		// Fresco.
		Term fresco = tm.getTerm(artTerms[1].databaseId);
		assertEquals("Fresco", fresco.name);
		// Broader links are held as database ids; Fresco's only broader term is Painting's id.
		assertEquals(List.of(artTerms[0].databaseId), fresco.getBroaderTerms());
		assertTrue(tm.getCustomFieldConfiguration().getCustomFields().isEmpty());
		// a later connection, perhaps to another repository, starts with none of these
		tm.closeDatabase();
		assertTrue(tm.getAllAuthorities().isEmpty() && tm.getAllThesauri().isEmpty());
		// The term cache is cleared too, so an id from the closed connection finds nothing.
		assertNull(tm.getTerm(fresco.databaseId));
	}

	@Test
	public void aWrongPasswordTypedAtThePromptGivesAnErrorAndStaysDisconnected() throws Exception {
		// Only an empty schema is needed, since the login fails before any data is read.
		TestDatabase.createRepository(DB);
		MessageManager mm = DefaultMessageManager.getInstance();
		List<AsynchronousMessage> shown = new CopyOnWriteArrayList<AsynchronousMessage>();
		mm.addAsynchronousMessageListener(shown::add, StatusBar.STATUS_SCOPE);
		ThesaurusManager tm = new ThesaurusManager(mm, null);

		// loadDatabase blocks on the password prompt, so it runs on its own thread while this
		// thread answers the dialog.
		Thread load = new Thread(() -> {
			try {
				tm.loadDatabase(definition(DB, null));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		load.start();
		DialogDriver.answer("Password for " + TestDatabase.admin(DB), "OK", "wrong");
		// join waits at most 20 seconds; isOpen is checked even if the load has not ended by then.
		load.join(20000);

		assertFalse(tm.isOpen());
		// The error arrives asynchronously, so this polls up to 50 times 100 ms before the final
		// check.
		for (int i = 0; i < 50 && shown.stream().noneMatch(m -> m instanceof DisplayErrorMessage); i++) {
			Thread.sleep(100);
		}
		// The text has to carry the server's access-denied message, so the error comes from the
		// failed login.
		assertTrue(shown.stream().anyMatch(m -> m instanceof DisplayErrorMessage
				&& ((DisplayErrorMessage) m).getMessage().contains("Access denied")));
	}
}
