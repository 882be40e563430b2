/*
 * Opens the create-thesaurus dialog over the given frame and, when it yields a thesaurus, sends an
 * add-thesaurus message under the thesaurus permission scope. A failed send is printed and queued
 * as an error message for display.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.ThesaurusModificationDialog;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.AddThesaurusMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CreateThesaurusAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MessageManager mm;
	private Frame frame;

	public CreateThesaurusAction(MessageManager mm, Frame frame) {
		super(LocalizationHelper.getString(CreateThesaurusAction.class, "name"));

		this.mm = mm;
		// The frame is used only as the owner of the dialog.
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog builds the thesaurus; this action only forwards it.
		Thesaurus thesaurus = ThesaurusModificationDialog.showCreateThesaurusDialog(frame);
		// A null result from the dialog sends nothing.
		if (thesaurus != null) {
			try {
				// permission bit for thesaurus updates
				mm.passSequentialMessage(new AddThesaurusMessage(thesaurus, new BitFlagScope(ScopeManager.THESAURUS_SCOPE_FLAG)));
			} catch (MessageProcessingFailedException mpfe) {
				mpfe.printStackTrace();
				mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
			}
		}
	}
}
