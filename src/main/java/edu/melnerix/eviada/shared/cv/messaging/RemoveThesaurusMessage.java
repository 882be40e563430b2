/*
 * Thesaurus message requesting that a thesaurus be removed in a target scope; the thesaurus is
 * stored by the ThesaurusMessage base, and the opposite is an AddThesaurusMessage carrying the
 * same thesaurus and scope.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class RemoveThesaurusMessage extends ThesaurusMessage {

    public RemoveThesaurusMessage(Thesaurus thesaurus, Scope target)
    {
        super(LocalizationHelper.getString(RemoveThesaurusMessage.class, "description", thesaurus.toString()), thesaurus, target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SequentialMessage getOppositeMessage() {
        return new AddThesaurusMessage(getThesaurus(), getScope());        
    }
}
