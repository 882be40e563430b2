/*
 * Marks a thesaurus inactive instead of removing it. A copy with the active flag cleared is sent
 * as the new state, with an unchanged copy as the old state, in an update message under the
 * thesaurus permission scope. A failed send is printed and queued as an error message for display.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.UpdateThesaurusMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DeleteThesaurusAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MessageManager mm;
	private Thesaurus thesaurus;

	public DeleteThesaurusAction(MessageManager mm, Thesaurus thesaurus) {
		// A static helper supplies the label because the super constructor call cannot use
		// instance members.
		super(getActionNameForThesaurus(thesaurus));

		this.mm = mm;
		this.thesaurus = thesaurus;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			Thesaurus updatedThesaurus = new Thesaurus(thesaurus);
			// Only the copy's flag changes; the thesaurus held by this action keeps its current
			// flag.
			updatedThesaurus.isActive = false;

			Thesaurus oldThesaurus = new Thesaurus(thesaurus);

			mm.passSequentialMessage(new UpdateThesaurusMessage(oldThesaurus, updatedThesaurus, new BitFlagScope(ScopeManager.THESAURUS_SCOPE_FLAG)));
		} catch (MessageProcessingFailedException mpfe) {
			mpfe.printStackTrace();
			mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
		}
	}

	/**
	 * Public so other code can compute the same label this action shows, which is just the
	 * thesaurus name.
	 */
	public static String getActionNameForThesaurus(Thesaurus thesaurus) {
		return thesaurus.name;
	}
}
