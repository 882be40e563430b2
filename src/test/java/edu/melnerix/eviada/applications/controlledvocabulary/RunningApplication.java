package edu.melnerix.eviada.applications.controlledvocabulary;

import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.awt.Frame;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The program started in this JVM with repositories.xml naming one repository, driven through its
 * menus. Start it once per test class: the program keeps its message manager in a singleton.
 */
final class RunningApplication {
	final JFrame frame;
	final JMenuBar bar;
	final JTabbedPane tabs;

	private RunningApplication(JFrame frame) {
		this.frame = frame;
		this.bar = frame.getJMenuBar();
		this.tabs = DialogDriver.find(frame.getContentPane(), JTabbedPane.class).get(0);
	}

	/** Starts the program on a fresh {@link ThesaurusManagerLoadTest#populate populated} repository, not yet connected. */
	static RunningApplication start(String db) throws Exception {
		ThesaurusManagerLoadTest.populate(db);
		RepositoryConfiguration rc = new RepositoryConfiguration();
		rc.addRepository(ThesaurusManagerLoadTest.definition(db, TestDatabase.ADMIN_PASSWORD));
		DOMUtilities.writeFileFromDom(rc.getDocument(), new File("repositories.xml"));
		new ControlledVocabularyApplication();
		for (int i = 0; i < 100; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && f instanceof JFrame) {
					return new RunningApplication((JFrame) f);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the main window did not show");
	}

	/** Starts the program and connects it from the File menu; Art is then the one tab. */
	static RunningApplication connected(String db) throws Exception {
		RunningApplication app = start(db);
		app.click("File", "Connect to Load test");
		waitUntil(() -> app.tabTitles().equals(List.of("Art")) && app.bar.getMenuCount() == 5);
		return app;
	}

	/** The menu item at the path of labels, e.g. "Authority", "Edit Authority", "Getty". */
	JMenuItem item(String... path) {
		JMenuItem current = null;
		for (int i = 0; i < bar.getMenuCount() && current == null; i++) {
			current = path[0].equals(bar.getMenu(i).getText()) ? bar.getMenu(i) : null;
		}
		for (int p = 1; p < path.length && current != null; p++) {
			JMenu menu = (JMenu) current;
			current = null;
			for (int i = 0; i < menu.getItemCount() && current == null; i++) {
				JMenuItem candidate = menu.getItem(i);
				current = candidate != null && path[p].equals(candidate.getText()) ? candidate : null;
			}
		}
		if (current == null) {
			throw new AssertionError("no menu item " + String.join(" > ", path));
		}
		return current;
	}

	/** Chooses the menu item, later on the event dispatch thread, as a click does. */
	void click(String... path) {
		SwingUtilities.invokeLater(item(path)::doClick);
	}

	/** The labels of the items in the (sub)menu at the path. */
	List<String> items(String... path) {
		JMenu menu = (JMenu) item(path);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			labels.add(menu.getItem(i).getText());
		}
		return labels;
	}

	List<String> tabTitles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitleAt(i));
		}
		return titles;
	}

	/** The rows the query returns as root, columns joined by "/", rows by " ". */
	static String query(String sql) throws Exception {
		try (Connection root = TestDatabase.rootConnection()) {
			ResultSet r = root.createStatement().executeQuery(sql);
			List<String> rows = new ArrayList<String>();
			while (r.next()) {
				List<String> columns = new ArrayList<String>();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
					columns.add(r.getString(i));
				}
				rows.add(String.join("/", columns));
			}
			return String.join(" ", rows);
		}
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		assertTrue(condition.getAsBoolean());
	}
}
