/*
 * Tests that edit terms through the program's tree, term windows and actions, then check the
 * result in the database. Each test seeds terms through `seed`, a repository connection of its
 * own, and only then calls `connect()`, so the `ThesaurusManager` starts from the seeded rows.
 * Assertions read both the database (through `stored`) and the manager's copy (through
 * `tm.getTerm`), so a change must reach both. Every tree, desktop pane, processor and listener a
 * test registers adds an undo step to `cleanup`, and `disconnect` runs those steps before closing
 * the manager and then `seed`.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.ConfigurationManager;
import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration;
import edu.melnerix.eviada.applications.controlledvocabulary.ThesaurusManager;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.CreateNewRootTermAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.CreateNewTermAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.DeleteRelationshipAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.DeleteTermAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.OpenTermAction;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddLeadInTermMessage;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Term.RelationshipType;
import edu.melnerix.eviada.shared.cv.container.TermGroupTransferable;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.UpdateTermMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessageListener;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Editing terms from the program's term tree and term windows: each action goes as a message
 * through the {@link DefaultMessageManager} to a {@link ThesaurusManager} connected to a MariaDB
 * repository, and the result is read back from the database.
 */
public class TermEditingTest {
	/**
	 * Schema name handed to `TestDatabase`, which rebuilds it before every test.
	 */
	private static final String DB = "h4terms";

	/**
	 * A process-wide singleton, so anything registered on it outlives the test unless a `cleanup`
	 * entry removes it.
	 */
	private final MessageManager mm = DefaultMessageManager.getInstance();
	/**
	 * JUnit 4 makes a new instance for each test method, so this list only ever holds the current
	 * test's undo steps. They run in the order they were added.
	 */
	private final List<Runnable> cleanup = new ArrayList<Runnable>();
	/**
	 * A connection separate from `tm`, so reading back through it shows what reached the database
	 * rather than what the manager holds in memory.
	 */
	private MySQLDBThesaurusRepository seed;
	private ThesaurusManager tm;
	private Thesaurus thesaurus;
	private Authority lcsh;

	@Before
	public void createRepository() throws Exception {
		TestDatabase.createRepository(DB);
		seed = TestDatabase.openRepository(DB);
		// ids that no term has, so a thesaurus or authority id mistaken for a term id finds nothing
		lcsh = new Authority(60, "LCSH", true, -1);
		seed.addAuthority(lcsh);
		thesaurus = new Thesaurus(50, "Subjects", "SUB", null, true, -1);
		seed.addThesaurus(thesaurus);
		// A single custom field; the term window test uses `customInputFields.get(0)` and relies
		// on it being the only field.
		CustomFieldConfiguration cfc = new CustomFieldConfiguration();
		cfc.setCustomFields(new ArrayList<CustomFieldDefinition>(List.of(new CustomFieldDefinition("Code"))));
		seed.setCustomFieldConfiguration(cfc);
	}

	/** Connects as File > Connect does, after the terms are seeded. */
	private void connect() throws Exception {
		tm = new ThesaurusManager(mm, null);
		tm.loadDatabase(new RepositoryConfiguration.RepositoryDefinition("H4 terms", TestDatabase.url(DB),
				TestDatabase.admin(DB), TestDatabase.ADMIN_PASSWORD, MySQLDBThesaurusRepository.class));
		// The cleanup entry takes `cm` back off the shared manager's query processors, so it
		// cannot answer queries in later tests.
		ConfigurationManager cm = new ConfigurationManager(mm, tm, tm.getCustomFieldConfiguration(), null, null);
		cleanup.add(() -> mm.removeQueryMessageProcessor(cm));
	}

	@After
	public void disconnect() throws Exception {
		// Trees and panes are unregistered before the manager closes, so none of them is still
		// listening while the repository shuts down.
		cleanup.forEach(Runnable::run);
		// `tm` is null when a test fails before `connect()`; only `seed` then needs closing.
		if (tm != null) {
			tm.closeDatabase();
			mm.removeSequentialMessageProcessor(tm);
			mm.removeAsynchronousMessageListener(tm);
		}
		seed.close();
	}

	/**
	 * Links the new term by `type` to each of `others`, so those terms must be added first to have
	 * ids. With no `others`, the type goes unused and the term has no relationships, e.g.
	 * `add("Animals", true, BROADER)` makes a root. Later lookups use the returned term's
	 * `databaseId`.
	 */
	private Term add(String name, boolean authorized, RelationshipType type, Term... others) throws Exception {
		Term t = new Term(name);
		t.isAuthorized = authorized;
		t.thesaurusId = thesaurus.databaseId;
		for (Term other : others) {
			t.addTerm(type, other.databaseId);
		}
		seed.addTerm(t);
		return t;
	}

	/**
	 * Reads the current database row; the deletion tests expect null here once a term is gone.
	 */
	private Term stored(Term t) throws Exception {
		return seed.lookupTerm(t.databaseId);
	}

	/** A hierarchical term tree of the stored terms, with the first node of the term selected. */
	private TermTree treeSelecting(Term t) throws Exception {
		// Built from the terms now in the database, so a term created through `tm` appears only
		// after it has been written.
		TermTree tree = new TermTree(mm, tm, thesaurus, seed.getTermsForThesaurus(thesaurus), false);
		cleanup.add(tree::unregister);
		tree.setSelectionPath(pathTo(tree, t));
		return tree;
	}

	private static TreePath pathTo(TermTree tree, Term t) {
		// The walk is depth-first and returns the first node holding the term. A term with several
		// broader terms has several nodes, and only the first one found is selected.
		Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if (node.getUserObject() instanceof Term && ((Term) node.getUserObject()).databaseId == t.databaseId) {
				return new TreePath(node.getPath());
			}
		}
		// Fails the test when the term is not in the tree at all.
		throw new AssertionError("no node for " + t);
	}

	/** The drop of a dragged term, as the drag and drop system hands it to a drop target. */
	private static DropTargetDropEvent dropOf(Component target, Transferable dragged, Point at, int action) {
		// A real `DropTarget` supplies a drop target context for the component. The overrides hand
		// over `dragged`, because an event built outside a real drag has no transfer data of its
		// own. The source allows both copy and move, and `action` picks which one this drop is.
		return new DropTargetDropEvent(new DropTarget(target, null).getDropTargetContext(), at, action,
				DnDConstants.ACTION_COPY_OR_MOVE) {
			private static final long serialVersionUID = 1L;

			@Override
			public Transferable getTransferable() {
				return dragged;
			}

			@Override
			public List<DataFlavor> getCurrentDataFlavorsAsList() {
				return List.of(dragged.getTransferDataFlavors());
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return dragged.isDataFlavorSupported(flavor);
			}
		};
	}

	/**
	 * Polls up to 100 times, 100 ms apart, so about ten seconds, for results that are produced on
	 * other threads.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	/** Opens the term through the tree's Open popup entry and returns its window's panel. */
	private TermPanel open(Term t) throws Exception {
		// The pane exists before the Open action runs, so it is already there to open the
		// requested term's window.
		TermDisplayDesktopPane pane = new TermDisplayDesktopPane(mm, tm, tm, tm.getCustomFieldConfiguration(), thesaurus);
		cleanup.add(pane::unregister);
		new OpenTermAction(mm, treeSelecting(t)).actionPerformed(null);
		// The window appears asynchronously, so the test waits for it before reading frame 0.
		await("a term window", () -> pane.getAllFrames().length == 1);
		JInternalFrame frame = pane.getAllFrames()[0];
		assertEquals(t.name, frame.getTitle());
		assertEquals(t.databaseId, ((TermInternalFrame) frame).getTerm().databaseId);
		// The frame's first component is its panel; callers cast it to `AuthorizedTermPanel` when
		// the term is authorized.
		return (TermPanel) frame.getContentPane().getComponent(0);
	}

	@Test
	public void newRootTermFromTheThesaurusPopupAndNewNarrowerTermFromTheTermPopup() throws Exception {
		connect();
		new CreateNewRootTermAction(mm, thesaurus).actionPerformed(null);
		// Finds the new root by its default name. That name is unique here because no terms were
		// seeded in this test.
		Term root = tm.getTermsWithName("New Term", thesaurus.databaseId).iterator().next();
		assertTrue(stored(root).getBroaderTerms().isEmpty());

		// The tree is built after the root exists, so the root can be selected as the parent of
		// the new term.
		new CreateNewTermAction(mm, treeSelecting(root), thesaurus).actionPerformed(null);
		List<Integer> narrower = stored(root).getNarrowerTerms();
		assertEquals(1, narrower.size());
		Term child = seed.lookupTerm(narrower.get(0));
		assertEquals("New Term", child.name);
		assertEquals(List.of(root.databaseId), child.getBroaderTerms());
		assertEquals(thesaurus.databaseId, child.thesaurusId);
	}

	@Test
	public void deletingATermTidiesItsRelationshipsAndTakesOrphanedNarrowerTermsTransitively() throws Exception {
		// Seeded graph: Animals > Dogs > Puppies, Hounds is a lead-in for Dogs, Cats is under both
		// Animals and Pets, and Plants is related to Animals.
		Term animals = add("Animals", true, RelationshipType.BROADER);
		Term pets = add("Pets", true, RelationshipType.BROADER);
		Term plants = add("Plants", true, RelationshipType.RELATED, animals);
		Term dogs = add("Dogs", true, RelationshipType.BROADER, animals);
		Term puppies = add("Puppies", true, RelationshipType.BROADER, dogs);
		Term hounds = add("Hounds", false, RelationshipType.AUTHORIZED, dogs);
		Term cats = add("Cats", true, RelationshipType.BROADER, animals, pets);
		connect();

		// Deleting Animals leaves Dogs with no broader term, so Dogs goes, then Puppies and the
		// lead-in Hounds with it. Cats keeps Pets, so it survives with one broader term.
		new DeleteTermAction(mm, thesaurus, treeSelecting(animals)).actionPerformed(null);

		for (Term gone : List.of(animals, dogs, puppies, hounds)) {
			assertNull(gone.name, stored(gone));
			assertNull(gone.name, tm.getTerm(gone.databaseId));
		}
		assertEquals(List.of(pets.databaseId), stored(cats).getBroaderTerms());
		assertEquals(List.of(cats.databaseId), stored(pets).getNarrowerTerms());
		// The RELATED link from Plants to the deleted term is removed as well.
		assertTrue(stored(plants).getRelatedTerms().isEmpty());
		assertEquals(List.of(pets.databaseId), tm.getTerm(cats.databaseId).getBroaderTerms());
	}

	@Test
	public void termWindowSavesNameAuthorityNotesAndCustomFieldsWhenFocusLeaves() throws Exception {
		Term dogs = add("Dogs", true, RelationshipType.BROADER);
		connect();
		TermPanel panel = open(dogs);

		panel.descriptionTextField.setText("Canines");
		panel.authorityComboBox.setSelectedItem(tm.getAuthority(lcsh.databaseId));
		panel.scopeNotesEditorPane.setText("Domestic dogs");
		panel.customInputFields.get(0).setValue("C-9");
		// The edits so far live only in the widgets; nothing is written until focus leaves.
		assertEquals("Dogs", stored(dogs).name);
		// Simulates focus leaving the scope notes pane. The save of all four edited fields happens
		// inside this call.
		panel.focusLost(new FocusEvent(panel.scopeNotesEditorPane, FocusEvent.FOCUS_LOST));

		Term saved = stored(dogs);
		assertEquals("Canines", saved.name);
		assertEquals(lcsh.databaseId, saved.authorityId);
		assertEquals("Domestic dogs", saved.scopeNotes);
		assertEquals("C-9", saved.getCustomFieldValue(panel.customInputFields.get(0).getCustomFieldDefinition()));
	}

	@Test
	public void relationshipListsTakeDroppedTermsTheDeleteKeyAndUsedForTermsWhichGoWhenLeftUnauthorized() throws Exception {
		Term dogs = add("Dogs", true, RelationshipType.BROADER);
		Term cats = add("Cats", true, RelationshipType.BROADER);
		connect();
		AuthorizedTermPanel panel = (AuthorizedTermPanel) open(dogs);

		// Dropping Cats on the related list adds the relationship on both terms, as the next two
		// assertions check.
		panel.relatedTermsListModel.drop(dropOf(panel.relatedTermsList,
				new TermGroupTransferable(List.of(tm.getTerm(cats.databaseId))), new Point(1, 1), DnDConstants.ACTION_COPY));
		assertEquals(List.of(cats.databaseId), stored(dogs).getRelatedTerms());
		assertEquals(List.of(dogs.databaseId), stored(cats).getRelatedTerms());

		// The list refreshes asynchronously; index 0 can only be selected once the row is shown.
		await("the window to show the related term", () -> panel.relatedTermsList.getModel().getSize() == 1);
		// the key press comes on the event thread, as a user's does
		SwingUtilities.invokeAndWait(() -> {
			panel.relatedTermsList.setSelectedIndex(0);
			for (KeyListener key : panel.relatedTermsList.getKeyListeners()) {
				// Only the delete-key listener gets the event, so other key listeners on the list
				// do not act on it.
				if (key instanceof RelatedTermListModel.DeleteKeyListener) {
					key.keyPressed(new KeyEvent(panel.relatedTermsList, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
				}
			}
		});
		assertTrue(stored(dogs).getRelatedTerms().isEmpty());
		assertTrue(stored(cats).getRelatedTerms().isEmpty());

		// Creates the unauthorized term "Hounds" and links it to Dogs as a lead-in.
		mm.passSequentialMessage(new AddLeadInTermMessage(tm.getTerm(dogs.databaseId), "Hounds"));
		Term hounds = tm.getTermsWithName("Hounds", thesaurus.databaseId).iterator().next();
		assertEquals(List.of(hounds.databaseId), stored(dogs).getUnauthorizedTerms());
		assertEquals(false, stored(hounds).isAuthorized);

		// Removing the UNAUTHORIZED link deletes the lead-in term itself, not just the link.
		new DeleteRelationshipAction(mm, RelationshipType.UNAUTHORIZED, tm.getTerm(dogs.databaseId), hounds, thesaurus).actionPerformed(null);
		assertNull(stored(hounds));
		assertNull(tm.getTerm(hounds.databaseId));
		assertTrue(stored(dogs).getUnauthorizedTerms().isEmpty());
	}

	@Test
	public void draggingATermInTheTreeMovesOrCopiesItsBroaderLink() throws Exception {
		Term animals = add("Animals", true, RelationshipType.BROADER);
		Term pets = add("Pets", true, RelationshipType.BROADER);
		Term plants = add("Plants", true, RelationshipType.BROADER);
		Term dogs = add("Dogs", true, RelationshipType.BROADER, animals);
		connect();

		// MOVE replaces Animals with Plants as the broader term. COPY then adds Pets and keeps
		// Plants, so the broader terms are compared as a set.
		drag(dogs, plants, DnDConstants.ACTION_MOVE);
		assertEquals(List.of(plants.databaseId), stored(dogs).getBroaderTerms());
		assertTrue(stored(animals).getNarrowerTerms().isEmpty());

		drag(dogs, pets, DnDConstants.ACTION_COPY);
		assertEquals(Set.of(pets.databaseId, plants.databaseId), new HashSet<Integer>(stored(dogs).getBroaderTerms()));
		assertEquals(List.of(dogs.databaseId), stored(plants).getNarrowerTerms());
	}

	/**
	 * Each drag uses a fresh tree with the dragged term selected. The drop point is 2 px inside
	 * the target row's bounds so that it lands on that row, and the transferable carries the
	 * tree's current selection.
	 */
	private void drag(Term dragged, Term onto, int action) throws Exception {
		TermTree tree = treeSelecting(dragged);
		Rectangle target = tree.getPathBounds(pathTo(tree, onto));
		new TermTreeDropTargetListener(mm, tree).drop(dropOf(tree, new TermGroupTransferable(tree.getSelectedTerms()),
				new Point(target.x + 2, target.y + 2), action));
	}

	@Test
	public void aChangeToARowAnotherSessionChangedIsRefusedAndTheClashingTermThesaurusAndAuthorityAreReported()
			throws Exception {
		Term dogs = add("Dogs", true, RelationshipType.BROADER);
		connect();
		// Written from the message manager's threads while the test thread reads it, hence a
		// copy-on-write list.
		List<AsynchronousMessage> heard = new CopyOnWriteArrayList<AsynchronousMessage>();
		AsynchronousMessageListener listener = heard::add;
		mm.addAsynchronousMessageListener(listener, new BitFlagScope(256 | 1024));
		cleanup.add(() -> mm.removeAsynchronousMessageListener(listener));

		// A second session changes the term, the thesaurus and the authority behind the manager's
		// back.
		MySQLDBThesaurusRepository other = TestDatabase.openRepository(DB);
		Term theirs = other.lookupTerm(dogs.databaseId);
		theirs.name = "Canines";
		other.updateTerm(theirs);
		Thesaurus theirThesaurus = other.lookupThesaurus(thesaurus.databaseId);
		theirThesaurus.description = "renamed elsewhere";
		other.updateThesaurus(theirThesaurus);
		// The only seeded authority, so index 0 is `lcsh`'s row.
		Authority theirAuthority = other.getAuthorities()[0];
		theirAuthority.name = "LCSH (elsewhere)";
		other.updateAuthority(theirAuthority);
		other.close();

		// A copy of the manager's now-stale term; the update message gets a copy of it as the old
		// state and `mine` as the new one.
		Term mine = new Term(tm.getTerm(dogs.databaseId));
		mine.scopeNotes = "stale edit";
		try {
			mm.passSequentialMessage(new UpdateTermMessage(new Term(mine), mine, thesaurus, new BitFlagScope(2)));
			fail("the stale change was accepted");
		} catch (MessageProcessingFailedException expected) {
		}
		// The refused update leaves the row unchanged, and the manager's copy now carries the
		// other session's name.
		assertNull(stored(dogs).scopeNotes);
		assertEquals("Canines", tm.getTerm(dogs.databaseId).name);
		// The thesaurus and authority reports arrive asynchronously, so the test polls until both
		// have been heard.
		await("the clashing thesaurus and authority", () -> heard.stream().anyMatch(m -> m instanceof NotifyUpdatedThesaurusMessage
				&& "renamed elsewhere".equals(((NotifyUpdatedThesaurusMessage) m).getThesaurus().description))
				&& heard.stream().anyMatch(m -> m instanceof NotifyUpdatedAuthorityMessage
						&& "LCSH (elsewhere)".equals(((NotifyUpdatedAuthorityMessage) m).getAuthority().name)));
	}
}
