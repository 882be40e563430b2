/*
 * Announces that a disconnect has taken place, as an asynchronous message with Scope.ANY so that
 * it is not bound to one scope flag.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyDisconnectedMessage extends AsynchronousMessage {
	public NotifyDisconnectedMessage() {
		super(LocalizationHelper.getString(NotifyDisconnectedMessage.class, "description"), Scope.ANY);
	}
}
