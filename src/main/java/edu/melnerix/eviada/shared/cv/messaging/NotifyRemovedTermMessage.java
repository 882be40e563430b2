/*
 * Asynchronous notification carrying a term that has been removed, addressed to a target scope;
 * its description embeds the term's text, so construction fails with NullPointerException when the
 * term is null, and no opposite is defined.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyRemovedTermMessage extends AsynchronousMessage {

    private Term removedTerm;

    public NotifyRemovedTermMessage(Term removedTerm, Scope target) {
        super(LocalizationHelper.getString(
                NotifyRemovedTermMessage.class, "description", removedTerm.toString()), target);
        this.removedTerm = removedTerm;
    }

    /**
     * @return The removed term for the message
     */
    public Term getRemovedTerm() {
        return removedTerm;
    }
}
