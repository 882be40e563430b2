package edu.melnerix.eviada.shared.applicationmodules.statusbar;

import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

/**
 * Informs the {@link StatusBar} to remove the
 * statuses it may have previously displayed
 * for a given group.
 */
public class ClearStatusMessage extends AsynchronousMessage {
	/**
	 * Matched by reference (==) against each displayed message's group, so the very object used as
	 * the group must be passed.
	 */
	private Object messageId;
	
	public ClearStatusMessage(Object messageId) {
		// messageId must not be null, because toString is called on it.
		super(LocalizationHelper.getString(ClearStatusMessage.class, "description", new Object[] {messageId.toString()}), StatusBar.STATUS_SCOPE);
		
		this.messageId = messageId;
	}
	
	public Object getMessageId() {
		return messageId;
	}
}
