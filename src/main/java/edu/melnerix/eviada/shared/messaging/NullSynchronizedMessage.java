/*
 * A synchronized message wrapping another one. Its description is localized from the wrapped
 * message's description, and its opposite is the wrapped message itself, so reversing it yields
 * the original.
 */
package edu.melnerix.eviada.shared.messaging;

import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NullSynchronizedMessage extends SynchronizedMessage {

	private SynchronizedMessage message;
	
	public NullSynchronizedMessage(SynchronizedMessage messageToCheat, Scope scope) {
		super(LocalizationHelper.getString(NullSynchronizedMessage.class, "message", new Object[]{messageToCheat.getDescription()}), scope);
		
		this.message = messageToCheat;
	}

	@Override
	public SynchronizedMessage getOppositeMessage() {
		return message;
	}

}
