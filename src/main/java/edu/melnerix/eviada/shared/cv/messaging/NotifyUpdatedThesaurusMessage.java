/*
 * Asynchronous notification that a thesaurus was updated, holding only the thesaurus passed in
 * rather than the original and updated pair kept by UpdateThesaurusMessage; the description uses
 * its text.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyUpdatedThesaurusMessage extends AsynchronousMessage {

    private Thesaurus thesaurus;

    public NotifyUpdatedThesaurusMessage(Thesaurus thesaurus, Scope target)
    {
        super(LocalizationHelper.getString(NotifyUpdatedThesaurusMessage.class, "description",
                thesaurus.toString()), target);
        this.thesaurus = thesaurus;
    }

    public Thesaurus getThesaurus()
    {
        return thesaurus;
    }

}
