/*
 * Failure raised when a sequential pass is interrupted while acquiring the permit or joining a
 * processor thread; its text is localized from the message's description.
 */
package edu.melnerix.eviada.shared.messaging;

import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class SequentialMessageDeadlockException extends MessageProcessingFailedException {

	private static final long serialVersionUID = 1L;

	public SequentialMessageDeadlockException(Message message) {
		super(LocalizationHelper.getString(SequentialMessageDeadlockException.class, "message", new Object[]{message.getDescription()}), message);
	}
}
