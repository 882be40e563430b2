/*
 * Term message carrying a term to remove from a thesaurus in a target scope; the thesaurus is kept
 * by TermMessage, and the opposite is an AddTermMessage with the same term, thesaurus and scope.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class RemoveTermMessage extends TermMessage {
    
    private Term removedTerm;
    
    public RemoveTermMessage(Term removedTerm, Thesaurus thesaurus, Scope target) {
        super(LocalizationHelper.getString(RemoveTermMessage.class, "description", removedTerm.toString(), thesaurus.toString()),
              thesaurus, target);
        this.removedTerm = removedTerm;
    }
    
    /**
     * @return The removed term for the message 
     */
    public Term getRemovedTerm() {
        return removedTerm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SequentialMessage getOppositeMessage() {
        return new AddTermMessage(getRemovedTerm(), getThesaurus(), getScope());
    }
}
