/*
 * Thesaurus message for an update, keeping the prior thesaurus here and the new one in the
 * ThesaurusMessage base; the opposite swaps them, so the reverse message's base thesaurus is the
 * original.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class UpdateThesaurusMessage extends ThesaurusMessage {

    private Thesaurus originalThesaurus;

    public UpdateThesaurusMessage(Thesaurus originalThesaurus, Thesaurus thesaurus, Scope target)
    {
        super(LocalizationHelper.getString(UpdateThesaurusMessage.class, "description",
                thesaurus.toString()), thesaurus, target);
        this.originalThesaurus = originalThesaurus;
    }

    public Thesaurus getOriginalThesaurus()
    {
        return originalThesaurus;
    }
    public Thesaurus getUpdatedThesaurus()
    {
        // The updated state is whatever the base stores, because the constructor passes its second
        // argument, not originalThesaurus, to super.
        return super.getThesaurus();
    }

    @Override
    public SynchronizedMessage getOppositeMessage() {
        return new UpdateThesaurusMessage(getUpdatedThesaurus(), getOriginalThesaurus(), getScope());
    }
}
