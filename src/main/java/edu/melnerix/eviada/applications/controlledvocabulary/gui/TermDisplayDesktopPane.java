package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.DisplayTermMessage;
import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.NotifyAddedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyRemovedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedTermMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessageListener;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * Desktop pane for terms.
 */
public class TermDisplayDesktopPane extends JDesktopPane implements AsynchronousMessageListener {

	private static final long serialVersionUID = 1;

	/**
	 * Message manager for this app.
	 */
	private MessageManager mm;

	/**
	 * The term tracker in use by this application
	 */
	private TermTracker tm;
	
	private AuthorityTracker at;

	/**
	 * Needed for custom fields.
	 */
	private CustomFieldConfiguration cfc;

	/**
	 * Thesaurus in use
	 */
	private Thesaurus thesaurus;

	/**
	 * Remember the last location we put a frame at.
	 */
	private int lastxoffset = 0;

	/**
	 * Remember the last location we put a frame at.
	 */
	private int lastyoffset = 0;

	/**
	 * Constructs a new desktop pane capable of managing eviada frames for
	 * terms.
	 * 
	 * @param mm
	 * @param tm
	 * @param at 
	 * @param cfc
	 * @param thesaurus
	 */
	public TermDisplayDesktopPane(MessageManager mm, TermTracker tm, AuthorityTracker at,
			CustomFieldConfiguration cfc, Thesaurus thesaurus) {
		this.mm = mm;
		this.tm = tm;
		this.at = at;
		this.thesaurus = thesaurus;
		this.cfc = cfc;

		// This is the same scope the term list uses for DisplayTermMessage, so double clicks in
		// those lists reach this pane.
		this.mm.addAsynchronousMessageListener(this, new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG));
	}

	/**
	 * We need to unregister from the mm too.
	 * 
	 */
	public void unregister() {
		// The pane stops listening before closing frames, so no queued message opens a new one.
		// Closing a frame fires internalFrameClosed, which unregisters its panel. A vetoed close
		// leaves that frame open.
		mm.removeAsynchronousMessageListener(this);
		
		// unregister any held frames
		JInternalFrame[] frames = getAllFrames();
		for ( JInternalFrame frame : frames ) {
			try {
				frame.setClosed(true);
			} catch ( PropertyVetoException pve ) {
				pve.printStackTrace();
			}
		}
	}

	/**
	 * Displays, opening if necessary, the specified term
	 * 
	 * @param databaseId
	 *            the id of the term to display.
	 */
	private void displayTerm(int databaseId) {
		// See if we find
		TermInternalFrame frame = findFrameForTermId(databaseId);

		// If we didn't, then make one
		if (frame == null) {
			frame = addFrameForTerm(databaseId);
		}
		
		// Make sure that frame is up front.
		frame.toFront();
		try {
			frame.setSelected(true);
		} catch ( PropertyVetoException pve ) {
			// The frame refused to be selected
			pve.printStackTrace();
		}
	}

	/**
	 * Closes the frame for the specified term, if one is open
	 * 
	 * @param databaseId
	 *            the id of the term to close.
	 */
	private void closeTerm(int databaseId) {
		// See if we find it
		TermInternalFrame frame = findFrameForTermId(databaseId);

		// If we do, then make it go away!
		if (frame != null) {
			try {
				frame.setClosed(true);
			} catch ( PropertyVetoException pve ) {
				// A frame that refuses to close is left open
				pve.printStackTrace();
			}
		}
	}

	/**
	 * Tries to find a frame for the specified term id
	 * 
	 * @param databaseId the id to search for
	 * @return null if not found
	 */
	private synchronized TermInternalFrame findFrameForTermId(int databaseId) {
		// walk through the frames, keep an eye out
		JInternalFrame[] frames = getAllFrames();

		// The first matching frame is returned. displayTerm reuses a found frame, so normally each
		// term has at most one frame.
		for (JInternalFrame frame : frames) {

			// If this is our type, see if it's associated with our term
			if (frame instanceof TermInternalFrame
					&& ((TermInternalFrame) frame).getTerm().databaseId == databaseId) {
				return (TermInternalFrame) frame;
			}
		}

		// didn't find anything
		return null;
	}

	/**
	 * Adds a new term internal frame for the given term id
	 * 
	 * @param databaseId the id for which to make the frame
	 * @return the new term internal frame
	 */
	private synchronized TermInternalFrame addFrameForTerm(int databaseId) {
		TermInternalFrame frame = new TermInternalFrame(mm, tm, cfc,
				thesaurus, at, tm.getTerm(databaseId));
		
		// Add it to us
		add(frame);
		
		// Position it
		positionFrame(frame);

		return frame;
	}

	/**
	 * Attempts to position a frame in an open spot in the desktoppane
	 * 
	 * @param frame
	 *            the frame to position
	 */
	private void positionFrame(JInternalFrame frame) {

		// See how much extra room we have for the new frame, we can't position
		// it off a desktop
		int maxx = Math.max(getWidth() - frame.getWidth(), 0);
		int maxy = Math.max(getHeight() - frame.getHeight(), 0);

		// Always try to update so that stuff moves around
		lastxoffset += 25;
		lastyoffset += 25;

		// Make sure that position is kosher
		lastxoffset = maxx == 0?0:(lastxoffset % maxx);
		lastyoffset = maxy == 0?0:(lastyoffset % maxy);

		frame.setLocation(lastxoffset, lastyoffset);
	}

	/**
	 * Hands every message over to the event dispatch thread for handling.
	 */
	public void notifyAsynchronousMessage(final AsynchronousMessage message) {
		// Messages may come from any thread. Handling is moved to the event dispatch thread
		// because it touches Swing frames.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				internalNotifyAsynchronousMessage(message);
			}
		});
	}

	private synchronized void internalNotifyAsynchronousMessage(
			AsynchronousMessage message) {
		// React to changes that apply to our thesaurus; added terms need
		// nothing
		if (message instanceof NotifyAddedTermMessage) {

		} else if (message instanceof NotifyRemovedTermMessage) {
			Term term = ((NotifyRemovedTermMessage) message).getRemovedTerm();

			// If the removed term is in our thesaurus, close its frame
			if (term.thesaurusId == thesaurus.databaseId) {
				closeTerm(term.databaseId);
			}
		} else if (message instanceof NotifyUpdatedTermMessage) {
			Term term = ((NotifyUpdatedTermMessage) message).getUpdatedTerm();

			// If the changed term is in our thesaurus, update the term frames
			if (term.thesaurusId == thesaurus.databaseId) {
				JInternalFrame[] frames = getAllFrames();

				for (JInternalFrame frame : frames) {
					if (frame instanceof TermInternalFrame) {

						TermInternalFrame tframe = (TermInternalFrame) frame;
						
						// Tell it about the updated term. If it is the shown term,
						// then the frame refreshes from it. If not, then the frame
						// just repaints in case it shows the term as related.
						if ( tframe.getTerm().equals(term) ) {
							tframe.notifyTermChanged(term);							
						} else {
							tframe.notifyRelatedTermChanged();
						}
					}
				}
			}
		} else if (message instanceof DisplayTermMessage) {
			DisplayTermMessage dtm = (DisplayTermMessage) message;
			// If the display request is in our thesaurus, do something about
			// it.
			if (dtm.getTerm().thesaurusId == thesaurus.databaseId) {
				switch (dtm.getOp()) {
				case OPEN:
					displayTerm(dtm.getTerm().databaseId);
					break;
				case CLOSE:
					closeTerm(dtm.getTerm().databaseId);
					break;
				// Refresh behaves like open: it brings the term's frame to the front and creates
				// it if missing.
				case REFRESH:
					displayTerm(dtm.getTerm().databaseId);
					break;
				}
			}
		}
	}
}
