/*
 * Undo side of a ProvideAuthoritiesFromRepositoryMessage: it reuses the wrapped message's scope
 * and returns that message as its own reverse. The protected constructor limits creation to this
 * package and to subclasses.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class RevokeAuthoritiesFromRepositoryMessage extends SequentialMessage {
	private ProvideAuthoritiesFromRepositoryMessage m;
	
	protected RevokeAuthoritiesFromRepositoryMessage(ProvideAuthoritiesFromRepositoryMessage m) {
		super(LocalizationHelper.getString(RevokeAuthoritiesFromRepositoryMessage.class, "description"), m.getScope());
		this.m = m;
	}

	public SynchronizedMessage getOppositeMessage() {
		return m;
	}
}
