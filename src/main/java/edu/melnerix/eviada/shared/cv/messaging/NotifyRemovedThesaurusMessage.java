/*
 * Asynchronous notification that a thesaurus was removed, keeping that thesaurus for the target
 * scope; the localized description uses its text, and the class defines no opposite message since
 * it only reports the change.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyRemovedThesaurusMessage extends AsynchronousMessage {

    private Thesaurus thesaurus;

    public NotifyRemovedThesaurusMessage(Thesaurus thesaurus, Scope target)
    {
        super(LocalizationHelper.getString(NotifyRemovedThesaurusMessage.class, "description",
                thesaurus.toString()), target);
        this.thesaurus = thesaurus;
    }

    public Thesaurus getThesaurus()
    {
        return thesaurus;
    }

}
