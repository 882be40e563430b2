/*
 * Sequential message describing a relationship of a given type to add between two terms identified
 * by integer ids; its opposite is a RemoveRelatedTermMessage with the same ids, type and scope, so
 * each of the pair can be answered by the other.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class AddRelatedTermMessage extends SequentialMessage {
    
    private int firstTermId, nextTermId;
    private Term.RelationshipType relType;
    
    public AddRelatedTermMessage(int firstTermId, int nextTermId, Term.RelationshipType relType,
        Scope target)
    {
        // Unlike the removal counterpart, the description lookup passes no arguments, so the text
        // does not name the ids or the relationship type.
        super(LocalizationHelper.getString(AddRelatedTermMessage.class, "description"), target);
        this.firstTermId = firstTermId;
        this.nextTermId = nextTermId;
        this.relType = relType;
    }

    public int getFirstTermId()
    {
        return firstTermId;
    }
    public int getNextTermId()
    {
        return nextTermId;
    }

    public Term.RelationshipType getRelType()
    {
        return relType;
    }

    @Override
    public SynchronizedMessage getOppositeMessage() {
        return new RemoveRelatedTermMessage(firstTermId, nextTermId, relType, getScope());
    }
}
