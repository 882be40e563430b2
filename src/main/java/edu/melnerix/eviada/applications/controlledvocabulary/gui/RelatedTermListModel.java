package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.DeleteRelationshipAction;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.DisplayTermMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.UpdateTermMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultCompoundSequentialMessage;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.Point;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * DropTargetListener for users to add related terms, listModel for list components.
 */
public class RelatedTermListModel implements ListModel, DropTargetListener {

	/**
	 * Common nexus of communication
	 */
	private MessageManager mm;

	/**
	 * Needed for reconciling changes to the master term.
	 */
	private TermTracker tm;

	/**
	 * For providing thesaurus message context.
	 */
	private Thesaurus thesaurus;

	/**
	 * The term that this relationship popup is for.
	 */
	private int masterTermId;

	private Term.RelationshipType relationshipType; // The relationship type this model applies to
	private ArrayList<Term> termsInList; // The terms in this list
	private ArrayList<ListDataListener> listeners; // The list data listeners

	/**
	 * Constructs a new related term relationship popup
	 *
	 * @param tm       needed for synchronization
	 * @param masterTerm the physical master term in the database as last updated.
	 * @param relationshipType The relationshiptype this model manages.
	 * @param rels The starting terms in this list.
	 * @param thesaurus the thesaurus used as message context
	 */
	public RelatedTermListModel(MessageManager mm, Term masterTerm, TermTracker tm,
			Term.RelationshipType relationshipType, Collection<Term> rels, Thesaurus thesaurus) {
		this.mm = mm;
		this.tm = tm;
		// Only the id is kept. getMasterTerm re-reads the term from the tracker on every use.
		this.masterTermId = masterTerm.databaseId;
		this.thesaurus = thesaurus;
		this.relationshipType = relationshipType;
		// The starting terms are copied, so later changes to the caller's collection do not reach
		// this list.
		this.termsInList = new ArrayList<Term>(rels);
		this.listeners = new ArrayList<ListDataListener>();
	}

	/**
	 * Indicates acceptance of term drags.
	 *
	 * @param dtde The drag event that occurred.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		List flavors = dtde.getCurrentDataFlavorsAsList();

		if (flavors.contains(Term.TERM_FLAVOR)) {

			// Accept the drop if it is a copy
			dtde.acceptDrag(DnDConstants.ACTION_COPY);

			// Accept the drop if it is a move
			dtde.acceptDrag(DnDConstants.ACTION_MOVE);
		}
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	public void dragExit(DropTargetEvent dte) {
	}

	/**
	 * Accepts the drop. If it's a term, adds it.
	 *
	 * @param dtde The DropTargetDropEvent
	 */
	public void drop(DropTargetDropEvent dtde) {
		List flavors = dtde.getCurrentDataFlavorsAsList();

		// Legalize the drop
		if (flavors.contains(Term.TERM_FLAVOR)) {

			// Try to import the term
			try {
				addTerm((Term) dtde.getTransferable()
						.getTransferData(Term.TERM_FLAVOR));
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// An unreadable transfer is reported to the user. An unsupported flavor below is
				// only printed.
				mm.queueAsynchronousMessage(new DisplayErrorMessage(ioe));
			} catch (UnsupportedFlavorException ufe) {
				ufe.printStackTrace();
			}
		}
	}

	/**
	 * Gets the size of this list
	 */
	public int getSize() {
		return termsInList.size();
	}

	/**
	 * Gets the element at the specified index
	 */
	public Object getElementAt(int index) {

		// An index past the end gives null instead of throwing. A negative index still throws from
		// ArrayList.
		if (termsInList.size() <= index) {
			return null;
		}

		return termsInList.get(index);
	}

	/**
	 * Adds a list data listener
	 *
	 * @param listener The ListDataListener
	 */
	public void addListDataListener(ListDataListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a list data listener
	 *
	 * @param listener The ListDataListener
	 */
	public void removeListDataListener(ListDataListener listener) {
		listeners.remove(listener);
	}


	/**
	 * Attempts to add a new term for this related term list
	 *
	 * @param newTerm  the term to add
	 */
	public void addTerm(Term newTerm) {

		try {
			// The list itself is not changed and no list event is fired here. Only the update
			// messages are sent.
			Term targetCopy = new Term(getMasterTerm());
			
			// The link is written both ways: the master gets relationshipType to the new term, and
			// the new term gets the opposite type back to the master.
			targetCopy.addTerm(relationshipType, newTerm.databaseId);

			Term newCopy = new Term(newTerm);
			newCopy.addTerm(Term.RelationshipType.getOpposite(relationshipType), targetCopy.databaseId);

			
			ArrayList messages = new ArrayList();
			// Each update pairs an untouched copy of the term (before) with the edited copy
			// (after). The master goes first, then the new term.
			messages.add(new UpdateTermMessage(new Term(getMasterTerm()), targetCopy, thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG)));
			messages.add(new UpdateTermMessage(new Term(newTerm), newCopy, thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG)));
			
			DefaultCompoundSequentialMessage dcsm = new DefaultCompoundSequentialMessage(LocalizationHelper.getString(this.getClass(), "addedRelationship", new Object[]{newTerm.name, relationshipType.toString(), targetCopy.name}), messages); 
			// If the sequential message fails, the error is printed and shown through an
			// asynchronous error message, and nothing else is undone here.
			mm.passSequentialMessage(dcsm);
		} catch (MessageProcessingFailedException mpfe) {
			mpfe.printStackTrace();
			mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
		}
	}

	public void removeTerm(Term oldTerm) {

		// Lookup is by Term.equals. A term not in this list throws before any message is sent.
		int index = termsInList.indexOf(oldTerm);

		if (index < 0) {
			throw new IllegalArgumentException(LocalizationHelper.getString(this.getClass(), "missingTerm", new Object[]{oldTerm.name}));
		}

		try {
			Term targetCopy = new Term(tm.getTerm(getMasterTerm().databaseId));
			
			targetCopy.removeTerm(relationshipType, oldTerm.databaseId);

			// The edit starts from the tracker's copy of the old term, while the "before" side of
			// its update is the term passed in.
			Term oldCopy = new Term(tm.getTerm(oldTerm.databaseId));
			oldCopy.removeTerm(Term.RelationshipType.getOpposite(relationshipType), getMasterTerm().databaseId);

			ArrayList messages = new ArrayList();
			messages.add(new UpdateTermMessage(new Term(getMasterTerm()), targetCopy, thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG)));
			messages.add(new UpdateTermMessage(new Term(oldTerm), oldCopy, thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG)));
			DefaultCompoundSequentialMessage dcsm = new DefaultCompoundSequentialMessage(LocalizationHelper.getString(this.getClass(), "removedRelationship", new Object[]{oldTerm.name, relationshipType.toString(), targetCopy.name}), messages); 
			mm.passSequentialMessage(dcsm);
			
			// Remove the term from our list
			termsInList.remove(index);
			ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED,
					index, index);
			for ( ListDataListener listener : listeners ) {
				listener.intervalRemoved( lde );
			}
		} catch (MessageProcessingFailedException mpfe) {
			mpfe.printStackTrace();
			mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
		}
	}
	
	public void clear() {
	    // The event is built before clearing because it needs the old size. An empty list still
	    // fires a removal of 0..0.
	    ListDataEvent lde = new ListDataEvent( 
	                                this 
                                   ,ListDataEvent.INTERVAL_REMOVED
                                   ,0
                                   ,termsInList.size()==0?0:termsInList.size()-1 );
	    termsInList.clear();
	    for ( ListDataListener listener : listeners ) {
            listener.intervalRemoved( lde );
        }
	}
	
	
	public Collection<Term> getTerms() {
		// This is a read-only view, so it reflects later additions and removals in this model.
		return Collections.unmodifiableCollection(termsInList);
	}
	
	/**
	 * Returns the most accurate and recent known representation of the master term possible.
	 * Use this in all instances where you want to use the master term.
	 * @return the master term as currently known to the term tracker
	 */
	private Term getMasterTerm() {
		return tm.getTerm(masterTermId);
	}
	
	/**
	 * Watches lists of related terms for deleting presses, then attempts to fulfill them.
	 *
	 */
	public static class DeleteKeyListener implements KeyListener {
		
		private JList list;
		
		/**
		 * Constructs a new deletekeylisteners
		 * @param list
		 */
		public DeleteKeyListener(JList list) {
			this.list = list;
		}

		/**
		 * If this key press was a DEL, then it attempts to remove any selected values.
		 * @param event
		 */
		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_DELETE) {
				// The selection is taken as an array before any removal, so rows shifting during
				// removal do not affect the loop. The model must be a RelatedTermListModel, or the
				// cast throws.
				Object[] entries = list.getSelectedValues();
				for (Object entry : entries) {
					((RelatedTermListModel)list.getModel()).removeTerm((Term)entry);
				}
			}
		}

		/**
		 * Dummy implementation
		 */
		public void keyReleased(KeyEvent event) {
		}

		/**
		 * Dummy implementation
		 */
		public void keyTyped(KeyEvent event) {
		}
	}
	
	/**
	 * Watches mouse clicks to open terms or offer deletion of the relationship.
	 *
	 */
	public static class TermListMouseListener extends MouseAdapter {

		private MessageManager mm;
		private TermTracker tm;
		private Thesaurus thesaurus;
		private JList jlist;
		private int masterTermId;
		private Term.RelationshipType relType;

		/**
		 * Constructs a new mouse listener. 
		 * @param mm
		 * @param tm
		 * @param jlist
		 * @param masterTermId
		 * @param thesaurus
		 * @param relType
		 */
		public TermListMouseListener(MessageManager mm, TermTracker tm,
				JList jlist, int masterTermId, Thesaurus thesaurus,
				Term.RelationshipType relType) {
			this.mm = mm;
			this.tm = tm;
			this.thesaurus = thesaurus;
			this.jlist = jlist;
			this.masterTermId = masterTermId;
			this.relType = relType;
		}

		/**
		 * Handles double clicks, and pressing of popup triggers.
		 * @param event
		 */
		public void mousePressed(MouseEvent event) {
			int index = jlist.locationToIndex(new Point(event.getX(), event
					.getY()));
			
			// locationToIndex gives the nearest row even below the last one, and -1 only for an
			// empty list. The row is selected first so open and delete act on the clicked term.
			if ( index >= 0 ) {
				jlist.setSelectedIndex(index);
			} else {
				// nothing under the cursor
				return;
			}

			// Get the term at that location
			Term term = (Term) jlist.getModel().getElementAt(index);

			// Handle double clicks
			if (event.getClickCount() == 2
					&& event.getButton() == MouseEvent.BUTTON1) {
						// Scope 64 is the scope TermDisplayDesktopPane registers on, so the pane
						// opens the term.
						mm.queueAsynchronousMessage(new DisplayTermMessage(
												term,
												DisplayTermMessage.Operation.OPEN,
												new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));							
			}

			// Show some options for the method if needed
			if (event.isPopupTrigger()) {
				JPopupMenu menu = new JPopupMenu();

				// Create a deletion option
				menu.add(new DeleteRelationshipAction(mm, relType, tm.getTerm(masterTermId),
						term, thesaurus));

				// Display the menu
				menu.show(jlist, event.getX(), event.getY());
			}
		}
		
		public void mouseReleased(MouseEvent event) {
			if (event.isPopupTrigger()) {
				int index = jlist.locationToIndex(new Point(event.getX(), event
						.getY()));
				
				if ( index >= 0 ) {
					jlist.setSelectedIndex(index);
				} else {
					// nothing under the cursor
					return;
				}

				// Get the term at that location
				Term term = (Term) jlist.getModel().getElementAt(index);

				JPopupMenu menu = new JPopupMenu();

				// Create a deletion option
				menu.add(new DeleteRelationshipAction(mm, relType, tm.getTerm(masterTermId),
						term, thesaurus));

				// Display the menu
				menu.show(jlist, event.getX(), event.getY());
			}
		}
	}
}
