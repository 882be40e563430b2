/*
 * Shows one thesaurus as a Swing tree of terms, with the thesaurus itself as the root. It has two
 * layouts: a flat alphabetical list of every term passed in, or a hierarchy that starts from
 * authorized terms without broader terms and grows each subtree from narrower-term ids looked up
 * in the TermTracker. After construction the tree follows add, remove and update notifications for
 * its own thesaurus, and queues each change onto the event dispatch thread as a Runnable that
 * edits the shared DefaultTreeModel. An update is a removal followed by an addition, then a
 * restore of which paths were expanded. unregister() ends the notifications.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.TermSelector;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.NotifyAddedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyRemovedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedTermMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessageListener;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TermTree extends JTree implements AsynchronousMessageListener, TermSelector {
	private static final long serialVersionUID = 1L;

	private MessageManager mm;
	private TermTracker tt;
	/**
	 * When true, every added term sits directly under the root, authorized or not. When false,
	 * only authorized terms are placed, under their broader terms.
	 */
	private boolean alphabeticalDisplay;

	/**
	 * The root's user object is the Thesaurus, not a Term, so the selection and lookup code checks
	 * instanceof Term before casting.
	 */
	private DefaultMutableTreeNode root;
	private DefaultTreeModel treeModel;
	private Thesaurus thesaurus;
	
	public TermTree(MessageManager mm, TermTracker tt, Thesaurus t, Term[] terms, boolean alphabetical) {
		super();
		this.mm = mm;
		this.tt = tt;
		this.thesaurus = t;
		this.alphabeticalDisplay = alphabetical;
		
		// we sort the topterms into alphabetical order up front
		this.root = new DefaultMutableTreeNode(t);
		// Arrays.sort reorders the caller's array in place, which fixes the order of the root's
		// children. In alphabetical mode nodes hold the passed Term objects directly. In
		// hierarchical mode createNode swaps in the tracker's copy and builds the whole subtree.
		if (terms != null) {
			Arrays.sort(terms, Term.ALPHABETICAL_COMPARATOR);
			for (Term term : terms) {
				if (alphabetical) {
					this.root.add(new DefaultMutableTreeNode(term));
				}
				else if (term.isAuthorized && term.getBroaderTerms().isEmpty()) {
					this.root.add(createNode(term, this.tt));
				}
			}
		}
		this.treeModel = new DefaultTreeModel(this.root);
		this.setModel(this.treeModel);
		// register as an asynchronous message listener
		this.mm.addAsynchronousMessageListener(this, new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG | ScopeManager.THESAURUS_REPRESENTATION_SCOPE_FLAG));		
	}
	
	/**
	 * Removes this tree from the message manager's listeners, after which no further tree edits
	 * are queued from notifications.
	 */
	public void unregister() {
		this.mm.removeAsynchronousMessageListener(this);
	}

	@Override
	public synchronized void notifyAsynchronousMessage(AsynchronousMessage notification) {
		if (notification instanceof NotifyAddedTermMessage) {
			NotifyAddedTermMessage message = (NotifyAddedTermMessage) notification;
			if (message.getAddedTerm().thesaurusId == this.thesaurus.databaseId) {
				// add the term on the event dispatch thread
				SwingUtilities.invokeLater(new AddTermThread(this, message.getAddedTerm()));
			}
		}
		else if (notification instanceof NotifyRemovedTermMessage) {
			NotifyRemovedTermMessage message = (NotifyRemovedTermMessage) notification;
			if (message.getRemovedTerm().thesaurusId == this.thesaurus.databaseId) {
				// remove the term on the event dispatch thread
				SwingUtilities.invokeLater(new RemoveTermThread(this, message.getRemovedTerm()));
			}
		}
		else if (notification instanceof NotifyUpdatedTermMessage) {
			NotifyUpdatedTermMessage message = (NotifyUpdatedTermMessage) notification;
			if (message.getUpdatedTerm().thesaurusId == this.thesaurus.databaseId) { 
				// update the term on the event dispatch thread
				SwingUtilities.invokeLater(new UpdateTermThread(this, new Term(message.getUpdatedTerm())));
			}
		}
	}
	
	@Override
	public Collection<Term> getSelectedTerms() {
		Collection<Term> result = new ArrayList<Term>();
		if (this.getSelectionPaths() == null) {
			return result;
		}
		else {
			for (TreePath path : this.getSelectionPaths()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				if (node.getUserObject() instanceof Term) {
					result.add(TermTree.findTerm(((Term) node.getUserObject()), this.tt));
				}
			}
			return result;
		}
		
	}
	
	@Override
	public Term getSelectedTerm() {
		// Uses only the lead selection path. Returns null both for no selection and for the root.
		if (this.getSelectionPath() == null) {
			return null;
		}
		else {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.getSelectionPath().getLastPathComponent();
			if (node.getUserObject() instanceof Term) {
				return TermTree.findTerm(((Term) node.getUserObject()), this.tt);
			}
			else {
				return null;
			}
		}
	}
	
	public Thesaurus getThesaurus() {
		return this.thesaurus;
	}

	/**
	 * Prefers the tracker's version of the term and falls back to a new Term built from the
	 * argument. It then recurses into each narrower term sorted alphabetically, so the returned
	 * node carries the complete subtree below it.
	 */
	private static DefaultMutableTreeNode createNode(Term term, TermTracker tt) {
		Term found = TermTree.findTerm(term, tt);
		if (found == null) {
			found = new Term(term);
		}
		DefaultMutableTreeNode result = new DefaultMutableTreeNode(found);
		List<Term> narrowerTerms = new ArrayList<Term>();
		for (Integer child : found.getNarrowerTerms()) {
			narrowerTerms.add(tt.getTerm(child));
		}
		Collections.sort(narrowerTerms, Term.ALPHABETICAL_COMPARATOR);
		for (Term child : narrowerTerms) {
			result.add(TermTree.createNode(child, tt));
		}
		return result;
	}
	
	private static Term findTerm(Term term, TermTracker tt) {
		return tt.getTerm(term.databaseId);
	}
	
	/**
	 * Looks only at the direct children of parent and matches by databaseId, unlike
	 * findNodesForTerm, which matches with equals.
	 */
	private static DefaultMutableTreeNode findNodeForTerm(DefaultMutableTreeNode parent, Term term) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (child.getUserObject() instanceof Term) {
				if (((Term) child.getUserObject()).databaseId == term.databaseId) {
					return child;
				}
			}
		}
		return null;
	}
	
	/**
	 * Paths match only if they have the same length and equal user objects at every depth. For
	 * example, [thesaurus, A, B] and [thesaurus, A] differ by length alone.
	 */
	private static boolean arePathsEquivalent(TreePath path1, TreePath path2) {
		if (path1.getPathCount() != path2.getPathCount()) return false;
		
		int i = 0;
		while (i < path1.getPathCount()) {
			if (!((DefaultMutableTreeNode) path1.getPathComponent(i)).getUserObject().equals(
				((DefaultMutableTreeNode) path2.getPathComponent(i)).getUserObject())) {
				return false;
			}
			else i++;
		}
		return true;
	}
	
	/**
	 * Collects the nodes below the given parent whose user object equals the term. The search stops once
	 * as many nodes as the term has broader terms have been found, and does not descend for terms without broader terms.
	 * @param term The term to look for
	 * @param parent The node to search below
	 * @param foundNodes The collection the found nodes are added to
	 * @return The collection of found nodes
	 */
	private static Collection<DefaultMutableTreeNode> findNodesForTerm(Term term, DefaultMutableTreeNode parent, Collection<DefaultMutableTreeNode> foundNodes) {
		// Searches depth-first through a collection that all recursive calls share. For a term
		// with two broader terms, the scan of the current level stops once the collection holds
		// two nodes, but the caller's loop goes on to later siblings. A term with no broader terms
		// returns at its first match and never descends, so from the root only top-level children
		// are checked.
		int broaderTermCount = term.getBroaderTerms().size();
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (child.getUserObject().equals(term)) {
				foundNodes.add(child);		
				if (foundNodes.size() >= broaderTermCount) {
					return foundNodes;
				}
			}
			else if (broaderTermCount != 0) {
				TermTree.findNodesForTerm(term, child, foundNodes);
			}
		}
		return foundNodes;
	}
	
	/**
	 * Inserts before the first child that sorts after the new node, and does nothing if a child's
	 * user object equals it, so a parent gets no duplicates. For example, Banana goes into [Apple,
	 * Cherry] at index 1. insertNodeInto notifies the model's listeners so the view repaints.
	 */
	private static void insertNodeAlphabetically(TermTree tree, DefaultMutableTreeNode root, DefaultMutableTreeNode child) {
		DefaultMutableTreeNode temp;
		for (int i = 0; i < root.getChildCount(); i++) {
			temp = (DefaultMutableTreeNode) root.getChildAt(i);
			if (child.getUserObject().equals(temp.getUserObject())) {
				return;
			}
			else if (Term.ALPHABETICAL_COMPARATOR.compare(((Term) child.getUserObject()), (Term) temp.getUserObject()) < 0) {
				tree.treeModel.insertNodeInto(child, root, i);
				return;
			}
		}
		tree.treeModel.insertNodeInto(child, root, root.getChildCount());
	}
	
	/**
	 * Runs on the event dispatch thread and calls the remove and add runnables directly, in that
	 * order. Removing first means the add does not run into the old nodes as equal children.
	 */
	private static class UpdateTermThread implements Runnable {
		private TermTree tree;
		private Term updatedTerm;
		
		public UpdateTermThread(TermTree tree, Term updatedTerm) {
			this.tree = tree;
			this.updatedTerm = updatedTerm;
		}

		@Override
		public void run() {
			// collect the visible and hidden paths before they're destroyed
			List<TreePath> expandedPaths = new ArrayList<TreePath>();
			List<TreePath> collapsedPaths = new ArrayList<TreePath>();
			// JTree.isVisible is true when all ancestors are expanded. These paths are recorded
			// before removal detaches the nodes.
			Collection<DefaultMutableTreeNode> nodes = TermTree.findNodesForTerm(this.updatedTerm, this.tree.root, new ArrayList<DefaultMutableTreeNode>());
			for (DefaultMutableTreeNode node : nodes) {
				TreePath path = new TreePath(node.getPath());
				if (this.tree.isVisible(path)) {
					expandedPaths.add(path);
				}
				else collapsedPaths.add(path);
			}
			// destroy the old node(s)
			new RemoveTermThread(tree, this.updatedTerm).run();
			new AddTermThread(tree, this.updatedTerm).run();
			
			// re-expand previously expanded nodes
			for (TreePath path : expandedPaths) {
				// The recorded path ends in a detached node, so the new child is found under the
				// same parent by databaseId. For a leaf the parent is expanded instead, because a
				// leaf cannot be expanded itself.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				if (node.getUserObject() instanceof Term) {
					DefaultMutableTreeNode replace = TermTree.findNodeForTerm((DefaultMutableTreeNode) path.getParentPath().getLastPathComponent(), 
							(Term) node.getUserObject());
					if (replace != null) {
						path = path.getParentPath().pathByAddingChild(replace);
					}
					if (this.tree.getModel().isLeaf(node)) {
						this.tree.expandPath(path.getParentPath());
						this.tree.scrollPathToVisible(path.getParentPath());
					}
					else {
						this.tree.expandPath(path);
						this.tree.scrollPathToVisible(path);
					}
				}
			}
			// Expands the new positions of the term that were not hidden before, matching paths by
			// user object. Top-level nodes are skipped because the root's expansion is handled by
			// AddTermThread.
			for (DefaultMutableTreeNode treeNode : TermTree.findNodesForTerm(this.updatedTerm, this.tree.root, new ArrayList<DefaultMutableTreeNode>())) {
				// skip top-level nodes
				if (treeNode.getParent() == null || treeNode.getParent() == this.tree.root) {
					continue;
				}
				else {
					TreePath newNode = new TreePath(treeNode.getPath());
					boolean oldNode = false;
					for (TreePath collapsed : collapsedPaths) {
						if (TermTree.arePathsEquivalent(collapsed, newNode)) {
							oldNode = true;
							break;
						}
					}
					// it's a node that wasn't hidden before
					if (!oldNode) {
						if (this.tree.getModel().isLeaf(treeNode)) {
							this.tree.expandPath(newNode.getParentPath());
							this.tree.scrollPathToVisible(newNode.getParentPath());
						}
						else {
							this.tree.expandPath(newNode);
							this.tree.scrollPathToVisible(newNode);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Places one new term according to the tree's layout. In hierarchical mode unauthorized terms
	 * are not added, and a term whose broader terms have no node in the tree gets no node either.
	 */
	private static class AddTermThread implements Runnable {
		private TermTree tree;
		private Term addedTerm;
		
		public AddTermThread(TermTree tree, Term addedTerm) {
			this.tree = tree;
			this.addedTerm = addedTerm;
		}

		@Override
		public void run() {
			// now, we have to add the node to the tree
			// see if any of the broader term nodes are in the tree
			List<Integer> broaderTermIds = this.addedTerm.getBroaderTerms();
			if (this.tree.alphabeticalDisplay) {
				DefaultMutableTreeNode actualNode = new DefaultMutableTreeNode(this.addedTerm);
				TermTree.insertNodeAlphabetically(this.tree, this.tree.root, actualNode);
			}
			else {
				if (broaderTermIds.isEmpty() && this.addedTerm.isAuthorized()) {
					DefaultMutableTreeNode actualNode = TermTree.createNode(this.addedTerm, this.tree.tt);
					TermTree.insertNodeAlphabetically(this.tree, this.tree.root, actualNode);
				}
				else if (this.addedTerm.isAuthorized()) {
					// for each of the broader terms...
					for (Integer broaderTermId : broaderTermIds) {
						// find the nodes in the tree that correspond to the broader term
						Term broaderTerm = this.tree.tt.getTerm(broaderTermId);
						// A broader term can appear at several places, and a Swing node has only
						// one parent, so a separate subtree is built for each parent node.
						Collection<DefaultMutableTreeNode> nodes = TermTree.findNodesForTerm(broaderTerm, this.tree.root, new ArrayList<DefaultMutableTreeNode>());
						for (DefaultMutableTreeNode parent : nodes) {
							DefaultMutableTreeNode child = TermTree.createNode(this.addedTerm, this.tree.tt);
							// now we insert the node in alphabetical order
							TermTree.insertNodeAlphabetically(this.tree, parent, child);
						}
					}
				}
			}
			// Expands a collapsed root that has children, so that the first term added to an empty
			// tree becomes visible.
			if (!this.tree.isExpanded(new TreePath(this.tree.root.getPath())) && this.tree.treeModel.getChildCount(this.tree.root) != 0) {
				// expand the root if it is collapsed but has children
				this.tree.expandPath(new TreePath(this.tree.root.getPath()));
			}
		}
	}
	
	/**
	 * Removes through the model so that tree listeners are notified; each removed node takes its
	 * subtree with it.
	 */
	private static class RemoveTermThread implements Runnable {
		private TermTree tree;
		private Term removedTerm;
		
		public RemoveTermThread(TermTree tree, Term removedTerm) {
			this.tree = tree;
			this.removedTerm = removedTerm;
		}

		@Override
		public void run() {
			// remove any nodes that contain the term
			Collection<DefaultMutableTreeNode> nodes = TermTree.findNodesForTerm(this.removedTerm, this.tree.root, new ArrayList<DefaultMutableTreeNode>());
			Iterator<DefaultMutableTreeNode> iter = nodes.iterator();
			while (iter.hasNext()) {
				this.tree.treeModel.removeNodeFromParent(iter.next());
			}
		}
	}}
