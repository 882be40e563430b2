package edu.melnerix.eviada.shared.messaging;

/**
 * Called after each successful sequential message and on clear, redo description first, both under
 * the manager's stack lock. Either value may be null.
 */
public interface UndoListener {
	
	/**
	 * Called when the undo or redo message descriptions change.
	 * 
	 * If either value is <code>null</code> this implies there are no
	 * current undo descriptions.
	 * 
	 * @param newDescription the new description for the current undo action.  this may be null if there is no undoable action.
	 */
	public void notifyCurrentUndoMessageDescription(String newDescription);
	
	/**
	 * Called when the undo or redo message descriptions change.
	 * 
	 * If either value is <code>null</code> this implies there are no
	 * current undo descriptions.
	 * 
	 * @param newDescription the description of the next redo action. This may be null if there is no redoable action.
	 */
	public void notifyCurrentRedoMessageDescription(String newDescription);
}
