package edu.melnerix.eviada.shared.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a representation of a very common pattern, i.e., a sequence of Synchronized
 * messages. It acts like a wrapper for a SequentialMessage, except that its "opposite"
 * message is the exact reverse of itself
 */
public abstract class CompoundSequentialMessage extends SequentialMessage {
    private List<SynchronizedMessage> componentMessages;

    /**
     * Leaves componentMessages null, so getComponentMessages fails until a subclass supplies the
     * list.
     */
    protected CompoundSequentialMessage(String description) {
        // Compound messages always carry a null scope.
        super(description, null);
    }
    
    protected CompoundSequentialMessage(String description, 
            List<SynchronizedMessage> componentMessages) {
        this(description);
        this.componentMessages = componentMessages;
    }
    
    public List<SynchronizedMessage> getComponentMessages() {
        // Read-only view; the caller's list is not copied, so later changes to it still show
        // through.
        return Collections.unmodifiableList(this.componentMessages);
    }
    
    /**
     * Undoing runs the steps backwards, so [A, B, C] becomes [C', B', A'], where X' is X's
     * opposite.
     */
    protected List<SynchronizedMessage> getReversedOppositeComponentMessages() {
        List<SynchronizedMessage> list = new ArrayList<SynchronizedMessage>();
        for (SynchronizedMessage message : this.getComponentMessages()) {
            list.add(message.getOppositeMessage());
        }
        Collections.reverse(list);
        return list;
    }
}
