/*
 * Abstract base for sequential messages acting on a whole thesaurus, storing it beside the
 * description and scope handled by SequentialMessage; UpdateThesaurusMessage treats the stored
 * value as the updated state.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;

public abstract class ThesaurusMessage extends SequentialMessage {

    private Thesaurus thesaurus;

    protected ThesaurusMessage(String description, Thesaurus thesaurus, Scope target) {
        super(description, target);
        this.thesaurus = thesaurus;
    }

    /**
     * @return The thesaurus for the message
     */
    public Thesaurus getThesaurus() {
        return thesaurus;
    }
}
