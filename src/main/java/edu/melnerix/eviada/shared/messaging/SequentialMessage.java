package edu.melnerix.eviada.shared.messaging;

/**
 * Like a {@link SynchronizedMessage} except:
 * 		<ol>
 * 			<li>It can queue supplimental actions to perform while the {@link DefaultMessageManager} is still holding its lock.</li>
 * 			<li>It can undo/redo safely.</li>
 * 			<li>It explicitly describes an opposite action that undoes it's action.</li>
 * 		</ol>
 */
public abstract class SequentialMessage extends SynchronizedMessage {

	protected SequentialMessage(String description, Scope scope) {
		super(description, scope);
	}
	
	@Override
	public abstract SynchronizedMessage getOppositeMessage();
	
	/**
	 * Return true to clear undo/redo history after this message succeeds. It is not checked when
	 * the message fails.
	 */
	public boolean invalidateUndoRedoListUponCompletion() {
		return false;
	}
}
