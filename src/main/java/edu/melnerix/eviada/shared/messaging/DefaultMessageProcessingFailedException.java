/*
 * Concrete failure holding a description and the failed message; DefaultMessageManager uses it to
 * wrap unchecked exceptions from sequential processors.
 */
package edu.melnerix.eviada.shared.messaging;

public class DefaultMessageProcessingFailedException extends MessageProcessingFailedException {

	private static final long serialVersionUID = 1L;

	public DefaultMessageProcessingFailedException(String description, Message failedMessage) {
		super(description, failedMessage);
	}

}
