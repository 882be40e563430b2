package edu.melnerix.eviada.shared.messaging;

/**
 * Intended to be sent to elicit a response from "interested" parties.
 * <p>
 * See: {@link QueryMessage}, {@link QueryMessageProcessor}, and {@link MessageManager}. 
 */
public abstract class QueryMessage extends Message {

	/**
	 * Abstract, so every query is a subclass carrying its own description and scope.
	 */
	protected QueryMessage(String description, Scope scope) {
		super(description, scope);
	}
}
