package edu.melnerix.eviada.shared.messaging;

/**
 * An action that is only intended to signal the undo/redo system that something should be undone.  Its
 * opposite is a {@link NullSynchronizedMessage}.
 */
public class TriggerUndoableAction extends SequentialMessage {

	protected TriggerUndoableAction(String description, Scope scope) {
		super(description, scope);
	}

	@Override
	public SynchronizedMessage getOppositeMessage() {
		// Returns a new wrapper around this on each call, so undo followed by redo reissues this
		// same trigger.
		return new NullSynchronizedMessage(this, getScope());
	}

}
