/*
 * Sets one authority's active flag by sending an update message under the authority permission
 * scope. The new state copies the authority's id, name and last-modifying session id and takes its
 * active flag from the constructor's undelete argument. The old state rebuilds the same fields
 * with the current active flag.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.messaging.UpdateAuthorityMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DeleteAuthorityAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MessageManager mm;
	private Authority authority;
	private boolean undelete;

	public DeleteAuthorityAction(MessageManager mm, Authority authority, boolean undelete) {
		// The menu label is the authority's own name, so the authority must be non-null here.
		super(authority.name);

		this.mm = mm;
		this.authority = authority;
		this.undelete = undelete;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// An undelete value of true makes the new state active, and false makes it inactive.
		Authority updatedAuthority = new Authority(authority.databaseId, authority.name, undelete, authority.lastModifiedBySessionId);
		try {
			// The old state is rebuilt from the fields, so the message carries its own
			// before-snapshot instead of the held authority object.
			mm.passSequentialMessage(new UpdateAuthorityMessage(new Authority(authority.databaseId, authority.name, authority.isActive, authority.lastModifiedBySessionId), updatedAuthority,
			      new BitFlagScope(ScopeManager.AUTHORITY_SCOPE_FLAG)));
		} catch (MessageProcessingFailedException mpfe) {
			mpfe.printStackTrace();
			mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
		}
	}

}
