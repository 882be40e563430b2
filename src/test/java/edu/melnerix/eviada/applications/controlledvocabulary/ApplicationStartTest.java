package edu.melnerix.eviada.applications.controlledvocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.shared.applicationmodules.statusbar.StatusBar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Starts the program with no repositories.xml, as a first run does, and checks its main window.
 */
public class ApplicationStartTest {

	@Test
	public void startsWithItsMenusAndWarnsThatNoDatabaseIsConfigured() throws Exception {
		new File("repositories.xml").delete();
		new ControlledVocabularyApplication();

		JFrame frame = (JFrame) waitFor(JFrame.class, null);
		assertEquals("Controlled Vocabulary Manager", frame.getTitle());
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			menus.add(bar.getMenu(i).getText());
		}
		assertEquals(List.of("File", "Edit", "Thesaurus", "Authority"), menus);
		List<String> modes = new ArrayList<String>();
		for (Component c : all(frame.getContentPane())) {
			if (c instanceof JRadioButton) {
				modes.add(((JRadioButton) c).getText());
				assertFalse(c.isEnabled());
			}
		}
		assertEquals(List.of("Alphabetical", "Hierarchical"), modes);
		assertTrue(all(frame.getContentPane()).stream().anyMatch(c -> c instanceof StatusBar));

		JDialog warning = (JDialog) waitFor(JDialog.class, JOptionPane.class);
		assertTrue(all(warning).stream().anyMatch(c -> c instanceof JOptionPane
				&& "No thesaurus databases are configured.".equals(((JOptionPane) c).getMessage())));
		SwingUtilities.invokeAndWait(warning::dispose);

		// File > Create Database > MySQL opens the connection dialog
		JMenu createDb = (JMenu) bar.getMenu(0).getItem(0);
		JMenuItem mysql = createDb.getItem(0);
		SwingUtilities.invokeLater(mysql::doClick);
		JDialog connect = (JDialog) waitFor(JDialog.class, JPasswordField.class);
		assertEquals("Connect to Database", connect.getTitle());
		SwingUtilities.invokeAndWait(connect::dispose);
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/** Waits for a visible window of the type that holds a component of the given type. */
	private static Window waitFor(Class<? extends Window> type, Class<?> content) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()
						&& (content == null || all(w).stream().anyMatch(content::isInstance))) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showed");
	}

	private static List<Component> all(Container container) {
		List<Component> found = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			found.add(c);
			if (c instanceof Container) {
				found.addAll(all((Container) c));
			}
		}
		return found;
	}
}
