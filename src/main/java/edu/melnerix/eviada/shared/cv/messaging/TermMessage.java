/*
 * Abstract base for sequential term messages that adds the thesaurus a term operation applies to;
 * subclasses build their own description and pass it up together with the thesaurus and target
 * scope.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;

public abstract class TermMessage extends SequentialMessage {
    
    private Thesaurus thesaurus;
    
    protected TermMessage(String description, Thesaurus thesaurus, Scope target) {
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
