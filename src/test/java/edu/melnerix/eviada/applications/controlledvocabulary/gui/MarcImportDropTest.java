/*
 * Starts the program against a repository seeded by a second session, simulates dropping MARC
 * files on the hierarchical term tree and answers the import dialogs. It then checks relationship
 * rows, scope notes and tree nodes, read back as root. Three drops run in order against the same
 * repository: a clash resolved by updating the existing term, an update that discards the old
 * links, and a file naming two stored terms of the same name. The helpers build records with
 * marc4j, fabricate the drop event, find windows and components by title or text, and poll through
 * waitFor until a probe returns non-null.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.ControlledVocabularyApplication;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;
import org.marc4j.MarcStreamWriter;
import org.marc4j.marc.DataField;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;

/**
 * A MARC file dropped on a thesaurus's hierarchical tree is imported into the connected repository.
 */
public class MarcImportDropTest {

	private static final String DB = "h6marcdrop";
	/**
	 * One factory builds every record and field written below.
	 */
	private static final MarcFactory FACTORY = MarcFactory.newInstance();

	@Test
	public void droppedFileImportsItsTermsAndLinks() throws Exception {
		// the repository holds "Animals", written in another session than the program's
		TestDatabase.createRepository(DB);
		MySQLDBThesaurusRepository repository = TestDatabase.openRepository(DB);
		// Created with Thesaurus.INVALID_ID; addThesaurus assigns databaseId, which the terms
		// added next read.
		Thesaurus thesaurus = new Thesaurus(Thesaurus.INVALID_ID, "Zoology", "ZOO", "", true, -1);
		repository.addThesaurus(thesaurus);
		Term animals = new Term("Animals");
		animals.thesaurusId = thesaurus.databaseId;
		repository.addTerm(animals);
		// "Rivers" has the narrower term "Danube" and the lead-in "Streams"
		Term rivers = new Term("Rivers");
		rivers.thesaurusId = thesaurus.databaseId;
		repository.addTerm(rivers);
		Term danube = new Term("Danube");
		danube.thesaurusId = thesaurus.databaseId;
		// Danube is linked through Rivers' id, so Rivers has to be added first.
		danube.addBroaderTerm(rivers.databaseId);
		repository.addTerm(danube);
		Term streams = new Term("Streams");
		streams.thesaurusId = thesaurus.databaseId;
		// Streams is made non-authorized and pointed at Rivers, which the expected "USE/UF Rivers
		// Streams" row reflects.
		streams.setAuthorized(false);
		streams.addAuthorizedTerm(rivers.databaseId);
		repository.addTerm(streams);
		// two terms named "Mercury", and "Venus"
		for (String name : new String[] { "Mercury", "Mercury", "Venus" }) {
			Term planet = new Term(name);
			planet.thesaurusId = thesaurus.databaseId;
			repository.addTerm(planet);
		}
		repository.close();

		// the first record clashes with "Animals"; the second names it again as its broader term
		File marc = new File("h6-birds.mrc");
		try (OutputStream out = new FileOutputStream(marc)) {
			MarcStreamWriter writer = new MarcStreamWriter(out);
			// The expected rows show this record giving Animals the lead-in Beasts, the narrower
			// term Birds and the scope note "Not plants".
			writer.write(record(field("150", "a", "Animals"), field("450", "a", "Beasts"),
					field("550", "w", "h", "a", "Birds"), field("680", "i", "Not plants")));
			// Birds names Animals again from its own side, yet the expected rows hold a single
			// Animals–Birds link.
			writer.write(record(field("150", "a", "Birds"), field("550", "w", "g", "a", "Animals"),
					field("550", "a", "Ornithology")));
			writer.close();
		}

		try (Writer out = new FileWriter("repositories.xml")) {
			// Written by hand with the password included, so connecting needs no prompt.
			out.write("<repositories><repository><displayName>" + DB + "</displayName><jdbcUrl>"
					+ TestDatabase.url(DB) + "</jdbcUrl><username>" + TestDatabase.admin(DB)
					+ "</username><password>" + TestDatabase.ADMIN_PASSWORD + "</password><className>"
					+ MySQLDBThesaurusRepository.class.getName() + "</className></repository></repositories>");
		}
		new ControlledVocabularyApplication();
		// Found by title among the showing windows.
		JFrame frame = (JFrame) waitFor(() -> find(Window.getWindows(), JFrame.class, "Controlled Vocabulary Manager"));
		JMenu file = frame.getJMenuBar().getMenu(0);
		for (int i = 0; i < file.getItemCount(); i++) {
			JMenuItem item = file.getItem(i);
			// The connect item reads "Connect to " followed by the display name, here the schema
			// name.
			if (item != null && item.getText().equals("Connect to " + DB)) {
				SwingUtilities.invokeLater(item::doClick);
			}
		}
		// The hierarchical tree exists only once the connection has loaded the thesaurus, so
		// waiting for it also waits for the connect.
		TermTree tree = waitFor(() -> hierarchicalTree(frame));

		drop(tree, marc);

		JDialog clash = waitFor(() -> find(Window.getWindows(), JDialog.class, "Resolve Imported Term: Animals"));
		AbstractButton update = (AbstractButton) waitFor(() -> find(clash, AbstractButton.class, "Update Existing Term"));
		SwingUtilities.invokeLater(update::doClick);

		// Rows are sorted so the comparison does not depend on storage order; the probe returns
		// null until the Animals–Birds link is stored.
		List<String> links = waitFor(() -> {
			List<String> found = query("SELECT r.relationship_type, a.name, b.name FROM term_relationships r"
					+ " JOIN terms a ON a.id = r.first_term_id JOIN terms b ON b.id = r.next_term_id");
			found.sort(null);
			return found.contains("BT/NT Animals Birds") ? found : null;
		});
		// Each row is type, first name, second name: the seeded Rivers links stay, and the file
		// adds Animals' lead-in and narrower term and a related term for Birds.
		assertEquals(List.of("BT/NT Animals Birds", "BT/NT Rivers Danube", "RT Birds Ornithology", "USE/UF Animals Beasts",
				"USE/UF Rivers Streams"), links);
		// Only Animals has a non-empty scope note after the import.
		assertEquals(List.of("Animals Not plants"), query("SELECT name, scope_notes FROM terms WHERE scope_notes <> ''"));

		// the tree shows the narrower term under the existing one
		DefaultMutableTreeNode birds = waitFor(() -> node((DefaultMutableTreeNode) tree.getModel().getRoot(), "Animals", "Birds"));
		assertEquals("Birds", birds.toString());

		// a record that lists only a new narrower term, imported without keeping the old links:
		// the other end of each dropped link drops it too, and the lead-in left alone goes
		File rhine = new File("h6-rhine.mrc");
		try (OutputStream out = new FileOutputStream(rhine)) {
			MarcStreamWriter writer = new MarcStreamWriter(out);
			writer.write(record(field("151", "a", "Rivers"), field("551", "w", "h", "a", "Rhine")));
			writer.close();
		}
		drop(tree, rhine);
		JDialog riversClash = waitFor(() -> find(Window.getWindows(), JDialog.class, "Resolve Imported Term: Rivers"));
		// Cleared in the same event-thread task as the click, so the update sees the box unset.
		AbstractButton keep = (AbstractButton) waitFor(() -> find(riversClash, AbstractButton.class, "Keep old relationships"));
		AbstractButton updateRivers = (AbstractButton) waitFor(() -> find(riversClash, AbstractButton.class, "Update Existing Term"));
		SwingUtilities.invokeLater(() -> {
			keep.setSelected(false);
			updateRivers.doClick();
		});
		// With its link to Rivers gone, Danube is found at the top level of the tree.
		assertEquals("Danube", waitFor(() -> node((DefaultMutableTreeNode) tree.getModel().getRoot(), "Danube")).toString());
		// Of Rivers' links only the new one to Rhine remains.
		assertEquals(List.of("BT/NT Rivers Rhine"), query("SELECT r.relationship_type, a.name, b.name FROM term_relationships r"
				+ " JOIN terms a ON a.id = r.first_term_id JOIN terms b ON b.id = r.next_term_id WHERE 'Rivers' IN (a.name, b.name)"));
		// An empty list means no Streams row is left.
		assertEquals(List.of(), query("SELECT name FROM terms WHERE name = 'Streams'"));

		// Skip at the first of two stored "Mercury" terms skips the name; "Venus", matched by
		// reference, is then a record whose prompt offers no new term
		File planets = new File("h6-planets.mrc");
		try (OutputStream out = new FileOutputStream(planets)) {
			MarcStreamWriter writer = new MarcStreamWriter(out);
			// Planets names Mercury, stored twice, and Venus, stored once.
			writer.write(record(field("150", "a", "Planets"), field("550", "a", "Mercury"), field("550", "a", "Venus")));
			writer.write(record(field("150", "a", "Venus"), field("680", "i", "Second planet")));
			writer.close();
		}
		drop(tree, planets);
		// Each press waits for its dialog first; Skip answers the Mercury prompt, and then Yes
		// answers the Venus one.
		press("Existing Term Found: Mercury", "Skip");
		press("Existing Term Found: Venus", "Yes");
		JDialog venusClash = waitFor(() -> find(Window.getWindows(), JDialog.class, "Resolve Imported Term: Venus"));
		assertFalse(waitFor(() -> find(venusClash, AbstractButton.class, "Create New Term")).isEnabled());
		SwingUtilities.invokeLater(waitFor(() -> find(venusClash, AbstractButton.class, "Update Existing Term"))::doClick);
		// query writes a null column as the text "null", so the probe returns null until the
		// update has stored Venus' scope note.
		assertEquals(List.of("Venus Second planet"), waitFor(() -> {
			List<String> venus = query("SELECT name, scope_notes FROM terms WHERE name = 'Venus'");
			return venus.get(0).endsWith("null") ? null : venus;
		}));
		assertEquals(List.of("RT Planets Venus"), query("SELECT r.relationship_type, a.name, b.name FROM term_relationships r"
				+ " JOIN terms a ON a.id = r.first_term_id JOIN terms b ON b.id = r.next_term_id WHERE 'Planets' IN (a.name, b.name)"));
		// Disposing on the event thread closes the window this test opened.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/** Waits for the showing dialog with the title and presses its button. */
	private static void press(String title, String button) throws Exception {
		DialogDriver.press(DialogDriver.waitFor(title), button);
	}

	/** The drop a file manager makes on the tree: one file, offered as a file list. */
	private static void drop(TermTree tree, File marc) throws Exception {
		// The event goes to the tree's own DropTarget, the listener the program installed, with no
		// real drag.
		DropTarget target = tree.getDropTarget();
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			// The flavor is ignored; every request gets the one-file list.
			public Object getTransferData(DataFlavor flavor) {
				return List.of(marc);
			}
		};
		// Point (5, 5) lies near the tree's top-left corner; both the drop action and the source
		// actions are copy.
		DropTargetDropEvent drop = new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return files;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return files.isDataFlavorSupported(flavor);
			}
		};
		// invokeAndWait returns once the drop has been delivered on the event thread; the dialogs
		// it opens are awaited separately.
		SwingUtilities.invokeAndWait(() -> target.drop(drop));
	}

	private static Record record(DataField... fields) {
		// Every record starts from the same fixed leader, and its character coding scheme is then
		// set to 'a'.
		Record record = FACTORY.newRecord("00000nz  a2200000n  4500");
		record.getLeader().setCharCodingScheme('a');
		for (DataField field : fields) {
			record.addVariableField(field);
		}
		return record;
	}

	private static DataField field(String tag, String... codesAndValues) {
		// Every field gets a blank first indicator and '0' as second indicator.
		DataField field = FACTORY.newDataField(tag, ' ', '0');
		// Arguments come in code/value pairs: "w", "h", "a", "Birds" adds subfield w with value h
		// and subfield a with value Birds; an odd count fails at i + 1.
		for (int i = 0; i < codesAndValues.length; i += 2) {
			field.addSubfield(FACTORY.newSubfield(codesAndValues[i].charAt(0), codesAndValues[i + 1]));
		}
		return field;
	}

	private static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection connection = TestDatabase.rootConnection(); Statement statement = connection.createStatement()) {
			// USE points the root connection at the test schema, so the queries name tables
			// without a prefix.
			statement.execute("USE " + DB);
			ResultSet results = statement.executeQuery(sql);
			while (results.next()) {
				// Columns are joined with single spaces; a null column appears as the text "null".
				StringBuilder row = new StringBuilder(results.getString(1));
				for (int i = 2; i <= results.getMetaData().getColumnCount(); i++) {
					row.append(' ').append(results.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** The tree the program gave a drop listener of its own (the alphabetical one keeps Swing's). */
	private static TermTree hierarchicalTree(Container container) {
		for (Component c : container.getComponents()) {
			// The exact class is compared, not instanceof, so a tree whose drop target is a
			// DropTarget subclass is passed over.
			if (c instanceof TermTree && c.getDropTarget() != null && c.getDropTarget().getClass() == DropTarget.class) {
				return (TermTree) c;
			}
			// Depth-first search that returns the first match.
			if (c instanceof Container) {
				TermTree tree = hierarchicalTree((Container) c);
				if (tree != null) {
					return tree;
				}
			}
		}
		return null;
	}

	private static DefaultMutableTreeNode node(DefaultMutableTreeNode parent, String... path) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (child.toString().equals(path[0])) {
				// Recurses with the first name removed; only the first child with a matching name
				// is followed, and a level without it gives null.
				return path.length == 1 ? child : node(child, java.util.Arrays.copyOfRange(path, 1, path.length));
			}
		}
		return null;
	}

	/** The showing window, or component in a container, of the type whose title or text is given. */
	@SuppressWarnings("unchecked")
	private static <T> T find(Object where, Class<T> type, String text) {
		// Accepts either the array from Window.getWindows() or a container, whose child components
		// are then searched.
		Component[] components = where instanceof Window[] ? (Window[]) where : ((Container) where).getComponents();
		for (Component c : components) {
			// Dialogs and frames are matched on their title, every other component on its button
			// text; only showing components match.
			if (type.isInstance(c) && c.isShowing() && (text.equals(c instanceof java.awt.Dialog ? ((java.awt.Dialog) c).getTitle()
					: c instanceof java.awt.Frame ? ((java.awt.Frame) c).getTitle() : ((AbstractButton) c).getText()))) {
				return (T) c;
			}
			// At the window-array level only the windows themselves are checked, not their
			// contents; inside a container every sub-container is searched.
			if (c instanceof Container && !(c instanceof Window && where instanceof Window[])) {
				T found = find(c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T> T waitFor(Callable<T> probe) throws Exception {
		// Up to 200 probes 100 ms apart, about twenty seconds, before failing.
		for (int i = 0; i < 200; i++) {
			T value = probe.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
