package edu.melnerix.eviada.shared.messaging;

/**
 * The super class of all messages that can be broadcast through the 
 * MessageManager and processed by SequentialMessageProcessor.
 */
public abstract class SynchronizedMessage extends Message {
	
	protected SynchronizedMessage(String description, Scope scope) {
		super(description, scope);
	}
	
	/**
	 * Used for rollback and undo, so it must reverse what processors did with this message.
	 */
	public abstract SynchronizedMessage getOppositeMessage();
}
