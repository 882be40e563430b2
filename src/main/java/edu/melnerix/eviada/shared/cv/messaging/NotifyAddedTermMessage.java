/*
 * Asynchronous notification carrying a term that was added, with a localized description built
 * from the term's text; it keeps no thesaurus, and a null term throws NullPointerException in the
 * constructor.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyAddedTermMessage extends AsynchronousMessage {

    private Term addedTerm;

    public NotifyAddedTermMessage(Term newTerm, Scope target) {
        super(LocalizationHelper.getString(NotifyAddedTermMessage.class, "description", newTerm.toString()), target);
        this.addedTerm = newTerm;
    }

    /**
     * @return The new term for the message, in case of add new Term
     */
    public Term getAddedTerm() {
        return addedTerm;
    }
}
