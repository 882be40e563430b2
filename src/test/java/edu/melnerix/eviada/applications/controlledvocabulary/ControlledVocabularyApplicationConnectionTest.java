package edu.melnerix.eviada.applications.controlledvocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.QueryNewDefaultTermMessage;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.awt.Frame;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The program connects to the repository named in repositories.xml from its File menu, shows it,
 * disconnects and connects again.
 */
public class ControlledVocabularyApplicationConnectionTest {
	private static final String DB = "h3app";

	@Test
	public void connectsFromTheFileMenuDisconnectsAndConnectsAgain() throws Exception {
		ThesaurusManagerLoadTest.populate(DB);
		RepositoryConfiguration rc = new RepositoryConfiguration();
		rc.addRepository(ThesaurusManagerLoadTest.definition(DB, edu.melnerix.eviada.TestDatabase.ADMIN_PASSWORD));
		DOMUtilities.writeFileFromDom(rc.getDocument(), new File("repositories.xml"));

		new ControlledVocabularyApplication();
		JFrame frame = null;
		for (int i = 0; i < 100 && frame == null; i++) {
			for (Frame f : Frame.getFrames()) {
				frame = f.isShowing() && f instanceof JFrame ? (JFrame) f : frame;
			}
			Thread.sleep(100);
		}
		JMenuBar bar = frame.getJMenuBar();
		JMenu file = bar.getMenu(0);
		JMenuItem connect = item(file, "Connect to Load test");
		JTabbedPane tabs = DialogDriver.find(frame.getContentPane(), JTabbedPane.class).get(0);

		SwingUtilities.invokeLater(connect::doClick);
		waitUntil(() -> tabs.getTabCount() == 1 && bar.getMenuCount() == 5);
		assertEquals("Art", tabs.getTitleAt(0));
		assertEquals("Settings", bar.getMenu(4).getText());
		assertEquals("Getty", ((JMenu) item(bar.getMenu(3), "Edit Authority")).getItem(0).getText());
		JMenu recover = (JMenu) item(bar.getMenu(2), "Recover Thesaurus");
		assertEquals("Old", recover.getItem(0).getText());
		assertFalse(connect.isEnabled());
		assertTrue(bar.getMenu(1).isEnabled());
		assertTrue(DialogDriver.find(frame.getContentPane(), JRadioButton.class).get(0).isEnabled());
		assertNotNull(defaultNewTerm());

		SwingUtilities.invokeLater(item(file, "Disconnect")::doClick);
		waitUntil(() -> tabs.getTabCount() == 0 && bar.getMenuCount() == 4 && recover.getItemCount() == 0);
		assertTrue(connect.isEnabled());
		assertFalse(bar.getMenu(1).isEnabled());
		// the disconnected repository's settings no longer answer
		assertNull(defaultNewTerm());

		SwingUtilities.invokeLater(connect::doClick);
		waitUntil(() -> tabs.getTabCount() == 1 && bar.getMenuCount() == 5 && recover.getItemCount() == 1);
		assertEquals("Art", tabs.getTitleAt(0));
		assertNotNull(defaultNewTerm());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	private static Object defaultNewTerm() throws Exception {
		QueryNewDefaultTermMessage query = new QueryNewDefaultTermMessage();
		DefaultMessageManager.getInstance().passQueryMessage(query);
		return query.getDefaultNewTerm();
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		assertTrue(condition.getAsBoolean());
	}
}
