/*
 * A concrete compound message. Its opposite is a new compound that undoes each component in
 * reverse order, with a localized label built around the original description.
 */
package edu.melnerix.eviada.shared.messaging;

import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Standard concrete implementation.
 */
public class DefaultCompoundSequentialMessage extends CompoundSequentialMessage {
    public DefaultCompoundSequentialMessage(String description, List<SynchronizedMessage> componentMessages) {
        super(description, componentMessages);
    }

    /** Convenience constructor that copies arguments into a list */
    public DefaultCompoundSequentialMessage(String description, SynchronizedMessage message1, SynchronizedMessage message2) {
        // Arrays.asList gives a fixed-size list, so components cannot be added or removed later.
        super(description, Arrays.asList(message1, message2));
    }

	@Override
	public SynchronizedMessage getOppositeMessage() {
		// Components A, B yield an opposite holding opposite(B) then opposite(A). Each call builds
		// a new message.
		return new DefaultCompoundSequentialMessage(LocalizationHelper.getString(this.getClass(), "description", new Object[] {this.getDescription()}),
				this.getReversedOppositeComponentMessages());
	}
}
