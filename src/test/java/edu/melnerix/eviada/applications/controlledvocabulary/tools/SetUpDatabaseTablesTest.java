/*
 * Runs the table set-up tool on its own thread and fills in its Swing dialogs from the test. The
 * connection dialog gets the URL of a freshly created empty database and root credentials; the
 * input dialog then gets the identifier. Once the tool ends, the test reads the identifier from
 * the identification table and counts the tables in the schema. The helpers poll the open windows
 * for a dialog by title, flatten its component tree and pick out buttons and text fields.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.tools;

import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

public class SetUpDatabaseTablesTest {

	/** Waits for a showing dialog with the given title and returns its components. */
	private static List<Component> dialog(String title) throws Exception {
		// Polls up to 200 times at 100 ms intervals, so a dialog has about 20 seconds to appear.
		for (int tries = 0; tries < 200; tries++) {
			for (Window window : Window.getWindows())
				if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle()))
					return components(window, new ArrayList<Component>());
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Depth first: each component is followed by its own children, so fields come in each
	 * container's component order.
	 */
	private static List<Component> components(Container container, List<Component> found) {
		for (Component component : container.getComponents()) {
			found.add(component);
			if (component instanceof Container)
				components((Container) component, found);
		}
		return found;
	}

	private static JButton button(List<Component> components, String text) {
		for (Component component : components)
			if (component instanceof JButton && text.equals(((JButton) component).getText()))
				return (JButton) component;
		throw new AssertionError("no button " + text);
	}

	private static List<JTextField> fields(List<Component> components) {
		List<JTextField> fields = new ArrayList<JTextField>();
		for (Component component : components)
			if (component instanceof JTextField)
				fields.add((JTextField) component);
		return fields;
	}

	@Test
	public void mainBuildsTheTablesInTheDatabaseEnteredInItsDialogs() throws Exception {
		try (Connection root = TestDatabase.rootConnection(); Statement statement = root.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS h5_setup_test");
			statement.execute("CREATE DATABASE h5_setup_test");
		}
		// The tool runs off the test thread because it waits on its dialogs while the test answers
		// them.
		Thread tool = new Thread(() -> SetUpDatabaseTables.main(new String[0]));
		tool.start();

		List<Component> connect = dialog("Connect to Database");
		List<JTextField> fields = fields(connect);
		// Text is set and the button clicked on the event thread, as Swing components require.
		SwingUtilities.invokeAndWait(() -> {
			// The indexes assume the dialog's field order of URL, user, then password; the
			// password field is a JTextField subclass, so fields() picks it up too.
			fields.get(0).setText(TestDatabase.url("h5_setup_test"));
			fields.get(1).setText("root");
			((JPasswordField) fields.get(2)).setText(TestDatabase.ROOT_PASSWORD);
			button(connect, "Connect").doClick();
		});
		// The identifier prompt is a standard input dialog, so its title and OK label come from
		// the look and feel's option-pane defaults.
		List<Component> identifier = dialog(UIManager.getString("OptionPane.inputDialogTitle"));
		SwingUtilities.invokeAndWait(() -> {
			fields(identifier).get(0).setText("Set up by test");
			button(identifier, UIManager.getString("OptionPane.okButtonText")).doClick();
		});
		// Waits up to 30 seconds for the tool to finish before the schema is checked.
		tool.join(30000);

		try (Connection root = TestDatabase.rootConnection(); Statement statement = root.createStatement()) {
			ResultSet results = statement.executeQuery("SELECT database_id FROM h5_setup_test.identification");
			results.next();
			assertEquals("Set up by test", results.getString(1));
			results = statement.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'h5_setup_test'");
			results.next();
			assertEquals(9, results.getInt(1));
		}
	}
}
