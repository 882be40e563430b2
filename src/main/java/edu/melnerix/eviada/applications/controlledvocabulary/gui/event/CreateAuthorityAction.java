/*
 * Asks the user for a name in an input dialog and, if one is given, sends an add-authority message
 * built from it under the authority permission scope. A failure is printed and then queued as an
 * error message for display rather than thrown back to the caller.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.messaging.AddAuthorityMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CreateAuthorityAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MessageManager mm;

	public CreateAuthorityAction(MessageManager mm) {
		// The action label comes from the same localized name key that titles the input dialog.
		super(LocalizationHelper.getString(CreateAuthorityAction.class, "name"));

		this.mm = mm;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String authorityName = JOptionPane.showInputDialog(null, LocalizationHelper.getString(getClass(), "dialogMessage"), LocalizationHelper.getString(CreateAuthorityAction.class, "name"),
		JOptionPane.PLAIN_MESSAGE);
		// showInputDialog returns null when the dialog is cancelled or closed, and then nothing is
		// sent.
		if (authorityName != null) {
			try {
				Authority newAuthority = new Authority(authorityName, true);
				// permission bit for authority updates
				mm.passSequentialMessage(new AddAuthorityMessage(newAuthority, new BitFlagScope(ScopeManager.AUTHORITY_SCOPE_FLAG)));
			} catch (MessageProcessingFailedException mpfe) {
				mpfe.printStackTrace();
				// The error message is queued rather than passed, so this handler returns without
				// waiting for it to be shown.
				mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
			}
		}
	}
}
