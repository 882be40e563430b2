package edu.melnerix.eviada.shared.messaging;

/**
 * An abstract Message type whose subclasses pass their description and scope upward.
 */
public abstract class AsynchronousMessage extends Message {
	protected AsynchronousMessage(String description, Scope scope) {
		super(description, scope);
	}
}
