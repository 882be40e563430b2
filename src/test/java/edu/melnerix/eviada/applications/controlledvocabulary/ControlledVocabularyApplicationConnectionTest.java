/*
 * Exercises the connect, disconnect and reconnect cycle of the running program, waiting after each
 * step for the tab titles and menu count and then inspecting menus, enabled states and the answer
 * to a default-term query sent through the shared message manager. While disconnected, a second
 * repository session adds a term to the inactive thesaurus. The last steps therefore show that
 * reconnecting reads the authorities and terms from the database again rather than reusing what
 * the first connection held.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static edu.melnerix.eviada.applications.controlledvocabulary.RunningApplication.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.QueryNewDefaultTermMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;

import java.awt.Container;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTree;

import org.junit.Test;

/**
 * The program connects to the repository named in repositories.xml from its File menu, shows it,
 * disconnects and connects again.
 */
public class ControlledVocabularyApplicationConnectionTest {

	@Test
	public void connectsFromTheFileMenuDisconnectsAndConnectsAgain() throws Exception {
		// A schema name of its own keeps this test's data apart from the other test classes'.
		RunningApplication app = RunningApplication.start("h3app");

		app.click("File", "Connect to Load test");
		// Five menus exist only while connected; after a disconnect the count drops back to four.
		waitUntil(() -> app.tabTitles().equals(List.of("Art")) && app.bar.getMenuCount() == 5);
		// Index 4 is the fifth menu, the one connecting adds.
		assertEquals("Settings", app.bar.getMenu(4).getText());
		assertEquals(List.of("Getty"), app.items("Authority", "Edit Authority"));
		assertEquals(List.of("Old"), app.items("Thesaurus", "Recover Thesaurus"));
		assertFalse(app.item("File", "Connect to Load test").isEnabled());
		assertTrue(app.item("Edit").isEnabled());
		assertTrue(DialogDriver.find(app.frame.getContentPane(), JRadioButton.class).get(0).isEnabled());
		// A non-null answer means some component of the connection filled in the query.
		assertNotNull(defaultNewTerm());

		app.click("File", "Disconnect");
		// Zero tabs, four menus and an empty Recover submenu together mark the disconnect as
		// finished.
		waitUntil(() -> app.tabs.getTabCount() == 0 && app.bar.getMenuCount() == 4
				&& app.items("Thesaurus", "Recover Thesaurus").isEmpty());
		assertTrue(app.item("File", "Connect to Load test").isEnabled());
		assertFalse(app.item("Edit").isEnabled());
		// the disconnected repository's settings no longer answer
		assertNull(defaultNewTerm());
		// meanwhile another session adds a term to the inactive thesaurus Old
		MySQLDBThesaurusRepository other = TestDatabase.openRepository("h3app");
		Term relief = new Term("Relief");
		// query returns the single id as text, hence parseInt; the term goes into the inactive
		// thesaurus, so it shows only once that thesaurus is recovered.
		relief.thesaurusId = Integer.parseInt(RunningApplication.query("SELECT id FROM h3app.thesauri WHERE name = 'Old'"));
		other.addTerm(relief);
		other.close();

		app.click("File", "Connect to Load test");
		waitUntil(() -> app.tabTitles().equals(List.of("Art")) && app.bar.getMenuCount() == 5
				&& app.items("Thesaurus", "Recover Thesaurus").equals(List.of("Old")));
		assertNotNull(defaultNewTerm());
		// A count of one shows that the authorities from the first connection were not kept next
		// to the reloaded ones.
		assertEquals(1, ((ApplicationMenuBar) app.bar).getAllAuthorities().size());
		// recovered, Old shows this connection's terms, not the last one's
		app.click("Thesaurus", "Recover Thesaurus", "Old");
		waitUntil(() -> app.tabTitles().equals(List.of("Art", "Old")));
		JTree tree = DialogDriver.find((Container) app.tabs.getComponentAt(1), JTree.class).get(0);
		// The recovered tree has exactly one top-level node, the term the other session added
		// while the program was disconnected.
		assertEquals(1, tree.getModel().getChildCount(tree.getModel().getRoot()));
	}

	/**
	 * Sends a fresh query message through the shared manager and returns what it carries
	 * afterwards: non-null while connected and null after a disconnect, as the assertions expect.
	 */
	private static Object defaultNewTerm() throws Exception {
		QueryNewDefaultTermMessage query = new QueryNewDefaultTermMessage();
		DefaultMessageManager.getInstance().passQueryMessage(query);
		return query.getDefaultNewTerm();
	}
}
