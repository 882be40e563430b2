/*
 * Term message that carries a new term to be added to a thesaurus in a target scope; its opposite
 * is a RemoveTermMessage for the same term, thesaurus and scope.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class AddTermMessage extends TermMessage {

    public Term newTerm;

    public AddTermMessage(Term newTerm, Thesaurus thesaurus, Scope target)
    {
        // Both newTerm and thesaurus are rendered with toString for the description, so neither
        // may be null.
        super(LocalizationHelper.getString(AddTermMessage.class, "description", newTerm.toString(), thesaurus.toString()), thesaurus, target);
        this.newTerm = newTerm;
    }

    /**
     * @return The new term for the message, in case of add new Term
     */
    public Term getAddedTerm() {
        return newTerm;
    }
    
    @Override
    public SynchronizedMessage getOppositeMessage() {
        return new RemoveTermMessage(getAddedTerm(), getThesaurus(), getScope());
    }
}
