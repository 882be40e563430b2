/*
 * Asynchronous notification carrying a term after an update, addressed to a target scope; it keeps
 * only the one term passed in, not the earlier version, and its description embeds that term's
 * text.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyUpdatedTermMessage extends AsynchronousMessage {

    private Term updatedTerm;

    public NotifyUpdatedTermMessage(Term updatedTerm, Scope target) {
        super(LocalizationHelper.getString(NotifyUpdatedTermMessage.class, "description", updatedTerm.toString()), target);
        this.updatedTerm = updatedTerm;
    }

    /**
     * @return The updated term for the message
     */
    public Term getUpdatedTerm() {
        return updatedTerm;
    }
}
