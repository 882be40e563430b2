/*
 * Asynchronous notification that a thesaurus was added, storing it for the target scope; the
 * description is looked up for this class with the thesaurus text as argument, so the thesaurus
 * must be non-null.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyAddedThesaurusMessage extends AsynchronousMessage {

    private Thesaurus thesaurus;

    public NotifyAddedThesaurusMessage(Thesaurus thesaurus, Scope target)
    {
        super(LocalizationHelper.getString(NotifyAddedThesaurusMessage.class, "description",
                thesaurus.toString()), target);
        this.thesaurus = thesaurus;
    }

    public Thesaurus getThesaurus()
    {
        return thesaurus;
    }
}
