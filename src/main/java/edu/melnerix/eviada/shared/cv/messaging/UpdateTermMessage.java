/*
 * Term message pairing a term before and after an update inside one thesaurus and scope; the
 * description names the updated term and the thesaurus, and the opposite swaps before and after
 * while keeping the thesaurus.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class UpdateTermMessage extends TermMessage {

    private Term originalTerm, updatedTerm;

    public UpdateTermMessage(Term originalTerm, Term updatedTerm, Thesaurus thesaurus, Scope target) {
        super(LocalizationHelper.getString(UpdateTermMessage.class, "description", updatedTerm.toString(), thesaurus.toString()),
              thesaurus, target);
        this.originalTerm = originalTerm;
        this.updatedTerm = updatedTerm;
    }

    /**
     * @return The term for the message before it was updated
     */
    public Term getTermBeforeUpdate() {
        return originalTerm;
    }

    /**
     * @return The term for the message after it was updated
     */
    public Term getTermAfterUpdate() {
        return updatedTerm;
    }

    @Override
    public SynchronizedMessage getOppositeMessage() {
        // Swapping the arguments makes the reverse message describe originalTerm, because the
        // constructor builds its description from its second term argument.
        return new UpdateTermMessage(updatedTerm, originalTerm, getThesaurus(), getScope());
    }
}
