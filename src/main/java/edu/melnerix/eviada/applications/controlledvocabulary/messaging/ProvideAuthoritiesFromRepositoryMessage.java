/*
 * Hands an array of authority records read from a repository to receivers in the caller's scope.
 * Its description is a fixed English string rather than a localized one.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;

public class ProvideAuthoritiesFromRepositoryMessage extends SequentialMessage {
	private Authority[] authorities;
	
	public ProvideAuthoritiesFromRepositoryMessage(Authority[] authorities, Scope scope) {
		super("Read authority records from database.", scope);
		this.authorities = authorities;
	}
	
	public Authority[] getAuthorities() { return authorities; }

	/**
	 * This message has no reverse: asking for one throws UnsupportedOperationException.
	 */
	public SynchronizedMessage getOppositeMessage() {
		throw new UnsupportedOperationException();
	}
}
