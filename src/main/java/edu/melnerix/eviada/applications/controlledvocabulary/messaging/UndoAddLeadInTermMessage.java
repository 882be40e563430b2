/*
 * Reverses an AddLeadInTermMessage: it takes that message's scope and gives the original message
 * back as its own opposite, so undo followed by redo replays the same add request.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class UndoAddLeadInTermMessage extends SynchronizedMessage {
	private AddLeadInTermMessage message;

	public UndoAddLeadInTermMessage(AddLeadInTermMessage message) {
		super(LocalizationHelper.getString(UndoAddLeadInTermMessage.class, "description"), message.getScope());
		
		this.message = message;
	}

	public SynchronizedMessage getOppositeMessage() {
		return message;
	}

}
