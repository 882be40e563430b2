/*
 * Sequential message describing a typed relationship between two term ids that should be removed;
 * the opposite is an AddRelatedTermMessage with identical ids, type and scope, so the two messages
 * answer each other.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class RemoveRelatedTermMessage extends SequentialMessage {
    
    private int firstTermId, nextTermId;
    private Term.RelationshipType relType;
    
    public RemoveRelatedTermMessage(int firstTermId, int nextTermId, Term.RelationshipType relType,
        Scope target)
    {
        // The description receives three arguments in this order: the relationship type's text,
        // then the first id, then the next id, so ids 4 and 9 appear as 4 then 9; a null relType
        // throws NullPointerException.
        super(LocalizationHelper.getString(RemoveRelatedTermMessage.class, "description",
            relType.toString(), firstTermId, nextTermId), target);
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
        return new AddRelatedTermMessage(firstTermId, nextTermId, relType, getScope());
    }

}
