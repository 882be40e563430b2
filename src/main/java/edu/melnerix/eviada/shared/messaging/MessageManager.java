package edu.melnerix.eviada.shared.messaging;

/**
 * <p>
 * <code>MessageManager</code> intends to take the burden of explicitly keeping track of who ought to be notified for what change 
 * so that listeners and processors don't necessarily need hard coded dependencies on their respective listeners/processors
 * </p>
 * <p>
 * <code>MessageManager</code> is capable of managing multiple types of messages. Specifically: 
 * <ul>
 * 	<li>{@link AsynchronousMessage}; asynchronous notifications that ought to broadcast to all who care.</li>
 * 	<li>{@link SynchronizedMessage}; synchronous notifications that ought to lock the application (subject to scope).</li>
 * 	<li>{@link SequentialMessage}; like a {@link SynchronizedMessage} except:
 * 		<ol>
 * 			<li>It can queue supplimental actions to perform while the lock is still held.</li>
 * 			<li>It can undo/redo safely.</li>
 * 			<li>It explicitly describes an opposite action that undoes it's action.</li>
 * 		</ol>
 * </li>
 * </p>
 * <p>
 * A list of supplimental actions to perform may be accumulated like this:
 * <ol>
 * 	<li>Request a semaphore.</li>
 * 	<li>Begin processing the original {@link SequentialMessage}.</li>
 *  <li>While processing an entry from the supplimental action list, continue to accumulate actions to perform.</li>
 *  <li>When no more actions to perform remain, release the semaphore.</li>
 * </ol>
 * </p>
 * <p>
 * The core principle at work is: 
 * You can query the DB at any time, but you may only submit synchronized requests in supplimental actions to the {@link MessageManager}.
 * </p>
 */
public interface MessageManager {	
	/** Queues the specified message to be broadcast to the listeners */
	public void queueAsynchronousMessage(AsynchronousMessage message);

	/** 
	 * Immediately processes the specified message, allowing listeners to react. 
	 * @throws MessageProcessingFailedException if any of the processors fail on this message
	 */
	public void passSynchronizedMessage(SynchronizedMessage message) throws MessageProcessingFailedException;

	/** 
	 * Immediately processes the specified message, allowing listeners to react.  The threads get started before returning.
	 * @throws MessageProcessingFailedException if any of the processors fail on this message
	 */
	public void passSequentialMessage(SequentialMessage message) throws MessageProcessingFailedException;

	/** 
	 * Appends the supplimental message to be processed as soon as the current message
	 * finishes.
	 * 
	 * This function IS sequential; you are guaranteed that any previously queued
	 * supplimental actions will be completed before the recipiant gets notified
	 * of this message.
	 */
	public void appendSupplimentalMessage(SynchronizedMessage message);

	/**
	 * Undoes a single sequential message.
	 * 
	 * @throws MessageProcessingFailedException if the undo action fails
	 */
	public void undoLastSequentialMessage() throws MessageProcessingFailedException;

	/**
	 * Redoes a single sequential message.
	 * 
	 * @throws MessageProcessingFailedException if the redo action fails
	 */
	public void redoLastSequentialMessage() throws MessageProcessingFailedException;

	/**
	 * Clears the undo and redo stacks. 
	 */
	public void clearUndoRedoStack();
	
	/** 
	 * Immediately processes the specified query, returning a result to the processor that submitted the query.
	 * @throws MessageProcessingFailedException If any of the processors fail on this query.
	 */
	public void passQueryMessage(QueryMessage query) throws MessageProcessingFailedException;
	
	/** Adds an object to the set of recipients that may be notified by {@link MessageManager#queueAsynchronousMessage(AsynchronousMessage)} */
	public void addAsynchronousMessageListener(AsynchronousMessageListener listener, Scope scope);

	/** Removes an object from the set of recipients that may be notified by {@link MessageManager#queueAsynchronousMessage(AsynchronousMessage)} */
	public void removeAsynchronousMessageListener(AsynchronousMessageListener listener);
	
	/** Adds an object to the set of processors that may process {@link SynchronizedMessage}'s passed by {@link MessageManager#passSynchronizedMessage(SynchronizedMessage)} */
	public void addSynchronizedMessageProcessor(SynchronizedMessageProcessor messageProcessor, Scope scope);

	/** Removes an object from the set of processors that may process {@link SynchronizedMessage}'s passed by {@link MessageManager#passSynchronizedMessage(SynchronizedMessage)} */
	public void removeSynchronizedMessageProcessor(SynchronizedMessageProcessor messageProcessor);
	
	/** Adds an object to the set of processors that may process {@link SequentialMessage}'s passed by {@link MessageManager#passSequentialMessage(SequentialMessage)} */
	public void addSequentialMessageProcessor(SequentialMessageProcessor messageProcessor, Scope scope);
	
	/** Removes an object from the set of processors that may process {@link SequentialMessage}'s passed by {@link MessageManager#passSequentialMessage(SequentialMessage)} */
	public void removeSequentialMessageProcessor(SequentialMessageProcessor messageProcessor);
	
	/** Adds an object to the set of processors that may fulfill {@link QueryMessage}'s passed via {@link MessageManager#passQueryMessage(QueryMessage)} **/
	public void addQueryMessageProcessor(QueryMessageProcessor queryProcessor, Scope associatedScope);
	
	/** Remove an object from the set of processors that may fulfill {@link QueryMessage}'s passed via {@link MessageManager#passQueryMessage(QueryMessage)} **/
	public void removeQueryMessageProcessor(QueryMessageProcessor queryProcessor);
	
	/** Adds an object to the set of listeners that will hear for changes in the undo/redo state */
	public void addUndoListener(UndoListener undoListener);

	/** removes an object from the set of listeners that will hear for changes in the undo/redo state */
	public void removeUndoListener(UndoListener undoListener);
}
