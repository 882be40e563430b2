/*
 * Base checked exception for a message that could not be processed, keeping that message for
 * getFailedMessage. The description is either given, optionally with a cause, or localized.
 */
package edu.melnerix.eviada.shared.messaging;

import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public abstract class MessageProcessingFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	private Message failedMessage;
	
	public MessageProcessingFailedException(Throwable cause, String description, Message failedMessage) {
		super(description, cause);
		this.failedMessage = failedMessage;
	}

	public MessageProcessingFailedException(String description, Message failedMessage) {
		super(description);
		this.failedMessage = failedMessage;
	}
	
	public MessageProcessingFailedException(Message failedMessage) {
		// The text is built from LocalizationHelper key messageFailed with the message's
		// description, so failedMessage must not be null here.
		super(LocalizationHelper.getString(MessageProcessingFailedException.class, "messageFailed", new Object[]{failedMessage.getDescription()}));
		this.failedMessage = failedMessage;
	}
	
	public Message getFailedMessage() { return this.failedMessage; }
}
