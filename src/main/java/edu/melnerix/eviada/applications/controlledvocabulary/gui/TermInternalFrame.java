package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Internal frame for term displays. Handles events, updates, that sort of thing.
 *
 */
public class TermInternalFrame extends JInternalFrame implements InternalFrameListener {

	private static final long serialVersionUID = 1;

	/**
	 * Panel in use as the contents pane. Either an unauthorized or an
	 * authorized term panel, depending on the term.
	 */
	private TermPanel termPanel;

	/**
	 * Constructs a new term frame.
	 * 
	 * @param mm
	 * @param tm
	 * @param cfc
	 * @param thesaurus
	 * @param at
	 * @param term
	 */
	public TermInternalFrame(MessageManager mm, TermTracker tm,
			CustomFieldConfiguration cfc, Thesaurus thesaurus,
			AuthorityTracker at,
			Term term) {
		// The flags make the frame resizable, closable, maximizable and iconifiable.
		super(term.name, true, true, true, true);

		// The size is set here because the desktop pane reads it to place the frame after adding
		// it.
		setSize(375, 425);
		setVisible(true);

		// Only add unauthorized panel for unauthorized terms
		if (!term.isAuthorized()) {
			termPanel = new UnauthorizedTermPanel(mm, tm, cfc, thesaurus, at, term,
					LocalizationHelper.getString(this.getClass(), "unauthorizedTermFrameTitle"));
		} else {
			termPanel = new AuthorizedTermPanel(mm, tm, cfc, thesaurus, at, term,
					LocalizationHelper.getString(this.getClass(), "authorizedTermFrameTitle"), null);
		}

		getContentPane().add(termPanel);

		// The frame listens to itself so that closing it reaches internalFrameClosed.
		addInternalFrameListener(this);
	}

	/**
	 * Notifies the frame that the term it shows has been changed in some way.
	 * 
	 * @param term
	 *            the new form of the term.
	 */
	public void notifyTermChanged(Term term) {
		// getTerm returns this field, so the desktop pane's lookups by id see the new form of the
		// term.
		termPanel.term = term;
		termPanel.refreshFromTerm();
	}
	
	/**
	 * Called when a related term is changed.
	 *
	 */
	public void notifyRelatedTermChanged() {
		// repaint so the fields show the current state of related terms
		termPanel.repaint();
	}

	/**
	 * Display-only accessor for use by other elements. Returned term may not be
	 * up to date, as it is only set on construction and change notifications.
	 * 
	 * @return the term currently hosted by the panel.
	 */
	public Term getTerm() {
		return termPanel.term;
	}

	/**
	 * Dummy implementation
	 * 
	 * @param e
	 */
	public void internalFrameOpened(InternalFrameEvent e) {
	}

	/**
	 * Dummy implementation
	 * 
	 * @param e
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
	}

	/**
	 * Need to unregister the term panel.
	 * 
	 * @param e
	 */
	public void internalFrameClosed(InternalFrameEvent e) {
		// Cleanup runs on closed, not closing, so a close that is vetoed or cancelled keeps the
		// panel registered.
		termPanel.unregister();
	}

	/**
	 * Dummy implementation
	 * 
	 * @param e
	 */
	public void internalFrameIconified(InternalFrameEvent e) {
	}

	/**
	 * Dummy implementation
	 * 
	 * @param e
	 */
	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	/**
	 * Dummy implementation
	 * 
	 * @param e
	 */
	public void internalFrameActivated(InternalFrameEvent e) {
	}

	/**
	 * Dummy implementation
	 * 
	 * @param e
	 */
	public void internalFrameDeactivated(InternalFrameEvent e) {
	}
}
