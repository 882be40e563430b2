/*
 * Thesaurus message requesting that a thesaurus be added in a target scope; the thesaurus itself
 * is held by the ThesaurusMessage base, and the opposite is a RemoveThesaurusMessage for the same
 * thesaurus and scope.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class AddThesaurusMessage extends ThesaurusMessage {

    public AddThesaurusMessage(Thesaurus thesaurus, Scope target)
    {
        super(LocalizationHelper.getString(AddThesaurusMessage.class, "description", thesaurus.toString()), thesaurus, target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SequentialMessage getOppositeMessage() {
        return new RemoveThesaurusMessage(getThesaurus(), getScope());        
    }
}
