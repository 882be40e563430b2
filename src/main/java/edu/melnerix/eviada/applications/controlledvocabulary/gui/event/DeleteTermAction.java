/*
 * Deletes the selected term by sending one trigger message that carries the term, the thesaurus
 * and the term permission scope; the actual removal is left to that message's handler. A failure
 * is printed and queued as an error message for display.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.TriggerDeleteTermAndRelationshipsMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.TermSelector;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DeleteTermAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MessageManager mm;
	private Thesaurus thesaurus;
	private TermSelector termSelector;

	public DeleteTermAction(MessageManager mm, Thesaurus thesaurus, TermSelector termSelector) {
		super(LocalizationHelper.getString(DeleteTermAction.class, "name"));

		this.mm = mm;
		this.thesaurus = thesaurus;
		this.termSelector = termSelector;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The selection is read when the action fires, not when it is built, so the term sent
			// is whichever one is selected at that moment.
			mm.passSequentialMessage(new TriggerDeleteTermAndRelationshipsMessage(termSelector.getSelectedTerm(), thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG)));
		} catch (MessageProcessingFailedException mpfe) {
			mpfe.printStackTrace();
			mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
		}
	}

}
