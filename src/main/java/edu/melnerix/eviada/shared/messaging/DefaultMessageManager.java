/*
 * Routes messages to registered receivers whose stored Scope the message's scope matches.
 * Asynchronous messages are copied into a queue, one entry per matching listener, and two
 * background servicer threads deliver them. Synchronized messages and queries run inline on the
 * caller's thread. Sequential messages hold a one-permit semaphore while their leaves run: each
 * leaf goes to one thread per matching processor, messages that processors append are run next,
 * and the whole run is pushed as one compound undo record. On any failure, completed steps receive
 * their opposite messages in reverse order. A Deadlocksmith watchdog dumps every thread's stack if
 * a synchronized or sequential pass outlives the timeout.
 */
package edu.melnerix.eviada.shared.messaging;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class DefaultMessageManager implements MessageManager {
	
	/**
	 * Created when the class initializes, so the first call to getInstance also starts the
	 * servicer threads.
	 */
	private static final DefaultMessageManager INSTANCE = new DefaultMessageManager();

	/**
	 * Each of these maps takes a receiver to the scope it registered with; matches is called on
	 * the message's scope, with the stored scope as the argument.
	 */
	private Map<SequentialMessageProcessor, Scope> sequentialProcessorToScopeMap;
	private Map<AsynchronousMessageListener, Scope> listenerToScopeMap;
    private Map<SynchronizedMessageProcessor, Scope> synchronizedProcessorToScopeMap;
	private Map<QueryMessageProcessor, Scope> queryProcessorToScopeMap;
	/**
	 * undoStack holds compound records of performed leaves, and redoStack holds records moved off
	 * it by undo; undoStack's monitor guards both stacks.
	 */
	private Stack<SequentialMessage> undoStack;
	private Stack<SequentialMessage> redoStack;
	private ArrayList<UndoListener> undoListeners;

	/**
	 * Each entry pairs one message with one recipient, so a message with three matching listeners
	 * becomes three entries.
	 */
	private ConcurrentLinkedQueue<AddressedAsynchronousMessage> asynchronousMessageQueue;
	/**
	 * Leaves waiting to run under the currently held permit; it must be empty when a new pass
	 * starts.
	 */
	private ConcurrentLinkedQueue<SynchronizedMessage> supplimentalActionQueue;
	/**
	 * One permit: zero available means a sequential pass is running, which is the condition
	 * appendSupplimentalMessage checks.
	 */
	private Semaphore sequentialMessageLock;
	/**
	 * The leaf now being processed; the pass loop ends when this becomes null.
	 */
	private SynchronizedMessage sequentialMessageBeingProcessed;
	/**
	 * True during undo and redo, so appended messages are dropped; the undo record already
	 * contains the supplemental leaves of the original pass, and queuing them again would run them
	 * twice.
	 */
	private boolean ignoreSupplimentalActions;
	
	/** the number of {@link Thread}s to spawn to process messages */
	public static final int SERVICER_THREAD_COUNT = 2;

	/** the number of miliseconds to wait before assuming that a deadlock has occured */
	private static final int OPERATION_TIMEOUT = 20000;
	
	private DefaultMessageManager() {
		this.sequentialProcessorToScopeMap = new ConcurrentHashMap<SequentialMessageProcessor, Scope>();
		this.listenerToScopeMap = new ConcurrentHashMap<AsynchronousMessageListener, Scope>();
		this.synchronizedProcessorToScopeMap = new ConcurrentHashMap<SynchronizedMessageProcessor, Scope>();
        this.queryProcessorToScopeMap = new ConcurrentHashMap<QueryMessageProcessor, Scope>();
		this.undoListeners = new ArrayList<UndoListener>();
		this.undoStack = new Stack<SequentialMessage>();
		this.redoStack = new Stack<SequentialMessage>();
		this.asynchronousMessageQueue = new ConcurrentLinkedQueue<AddressedAsynchronousMessage>();
		this.supplimentalActionQueue = new ConcurrentLinkedQueue<SynchronizedMessage>();
		this.sequentialMessageLock = new Semaphore(1);
		this.sequentialMessageBeingProcessed = null;
		this.ignoreSupplimentalActions = false;
		
		for(int i = 0; i < SERVICER_THREAD_COUNT; i++) {
			new NonSequentialQueueServicer(this).start();
		}
	}

	/**
	 * Queues a {@link AsynchronousMessage} for processing.
	 * 
	 * @param message the {@link AsynchronousMessage} to queue
	 */
	@Override
	public void queueAsynchronousMessage(AsynchronousMessage message) {
		// Holding the queue's monitor keeps all copies of one message contiguous when callers
		// race, though the two servicers may still deliver them in any order.
		synchronized(asynchronousMessageQueue) {
			Collection<AsynchronousMessageListener> recipients = new ArrayList<AsynchronousMessageListener>();
			
			// find the recipients
			synchronized(this.listenerToScopeMap) {
				for(AsynchronousMessageListener possibleRecipient : this.listenerToScopeMap.keySet()) {
					if(message.getScope().matches(this.listenerToScopeMap.get(possibleRecipient))) 
						recipients.add(possibleRecipient);
				}
			}
			
			// queue the message
			for(AsynchronousMessageListener addressee : recipients) {
				// If no listener matches, nothing is queued and the message is dropped.
				this.asynchronousMessageQueue.add(new AddressedAsynchronousMessage(message, addressee));
			}
		}
	}
	
	private static class AddressedAsynchronousMessage {
		
		public AsynchronousMessage message;
		public AsynchronousMessageListener recipiant;
		
		public AddressedAsynchronousMessage(AsynchronousMessage message, AsynchronousMessageListener recipiant) {
			this.message = message;
			this.recipiant = recipiant;
		}
	}

	/**
	 * Performs the specified synchronized message, locking all other messages from processing.
	 * 
	 * @param message the message to perform
	 * 
	 * @throws MessageProcessingFailedException if the function could not be performed
	 */
	@Override
	public void passSynchronizedMessage(SynchronizedMessage message) throws MessageProcessingFailedException {
		// Started before any work and stopped in finally, so it only reports a pass that is still
		// running after OPERATION_TIMEOUT ms.
		Deadlocksmith deadlocksmith = new Deadlocksmith(OPERATION_TIMEOUT);

		deadlocksmith.start();
		
		try {
			// Serializes synchronized passes with each other; add and remove of synchronized
			// processors do not take this lock.
			synchronized(synchronizedProcessorToScopeMap) {
				List<SynchronizedMessage> processedMessages = new ArrayList<SynchronizedMessage>();
				
				for(SynchronizedMessage singleMessage : expandAction(message)) {
					ArrayList<SynchronizedMessageProcessor> performed = new ArrayList<SynchronizedMessageProcessor>();

					// On failure, processors that already handled this leaf get its opposite, then
					// earlier leaves are reversed newest first. Example: leaves A,B and processors
					// P,Q; Q fails on B, so P gets opposite(B), then P and Q get opposite(A).
					for(SynchronizedMessageProcessor performer : getMatchingSynchronizedProcessors(singleMessage.getScope())) {
						try {
							performer.processSynchronizedMessage(singleMessage);
						} catch (MessageProcessingFailedException e) {
							e.printStackTrace();
							
							// undo whatever we've done
							for(SynchronizedMessageProcessor completed : performed) {
								completed.processSynchronizedMessage(singleMessage.getOppositeMessage());
							}
							
							Collections.reverse(processedMessages);

							for(SynchronizedMessage completedMessage : processedMessages) {
								for(SynchronizedMessageProcessor laterPasser : getMatchingSynchronizedProcessors(completedMessage.getScope())) {
									laterPasser.processSynchronizedMessage(completedMessage.getOppositeMessage());
								}
							}
							
							// Rethrows the original failure once rollback is done; an exception
							// thrown during rollback propagates instead.
							throw e;
						}
						
						performed.add(performer);
					}
					
					processedMessages.add(singleMessage);
				}
			}
		} finally {
			deadlocksmith.setDone();
		}
	}

	/**
	 * Performs the specified sequential message, locking all other messages from processing if they have synchronized interaction.
	 * 
	 * @param message the message to perform
	 * 
	 * @throws MessageProcessingFailedException if the function could not be performed
	 */
	@Override
	public synchronized void passSequentialMessage(SequentialMessage message) throws MessageProcessingFailedException {
		// The manager's monitor serializes this with undo and redo, so only one of them can reach
		// the semaphore at a time.
		Deadlocksmith deadlocksmith = new Deadlocksmith(OPERATION_TIMEOUT);

		deadlocksmith.start();

		try {
			internalPassSequentialMessage(message, false, false);
			
			// Reached only after success, so a failed message leaves the undo and redo history
			// untouched.
			if(message.invalidateUndoRedoListUponCompletion())
				clearUndoRedoStack();
		} finally {
			deadlocksmith.setDone();
		}
	}

	/**
	 * Used when a sequential message needs to perform actions that aren't synchronized (like requesting an element from the document)
	 * it queues the actions to perform.  All supplimental actions queued here will be performed in the same lock.
	 * 
	 * This function throws an {@link IllegalStateException} if the lock is not held. 
	 * 
	 * @param message the sub-action to perform.
	 */
	@Override
	public void appendSupplimentalMessage(SynchronizedMessage message) throws IllegalStateException {
		// The check only shows that some pass holds the permit, not that the caller is running
		// inside it.
		if(this.sequentialMessageLock.availablePermits() != 0) throw new IllegalStateException("There are " + this.sequentialMessageLock.availablePermits() + " available permits!");
		
		if(!this.ignoreSupplimentalActions) {
			for(SynchronizedMessage action : expandAction(message)) {
				// Offered to the tail, so these leaves run after every leaf already queued, in
				// order.
				this.supplimentalActionQueue.offer(action);
			}
		}
	}

	/**
	 * Undoes a single sequential message.
	 * 
	 * @throws Exception if there is nothing to undo, etc
	 */
	@Override
	public synchronized void undoLastSequentialMessage() throws MessageProcessingFailedException {
		synchronized(this.undoStack) {
			// peek leaves the record in place; the stacks change in internalPassSequentialMessage
			// only when the pass succeeds and the opposite is itself a SequentialMessage. An empty
			// stack throws EmptyStackException.
			SynchronizedMessage oppositeAction = this.undoStack.peek().getOppositeMessage();
		
			internalPassSequentialMessage(oppositeAction, true, false);
		}
	}
	
	/**
	 * Redoes a single sequential message.
	 * 
	 * @throws Exception if there is nothing to redo, etc
	 */
	@Override
	public synchronized void redoLastSequentialMessage() throws MessageProcessingFailedException {
		synchronized(this.undoStack) {
			// Replays the top redo record unchanged; on success it moves back onto the undo stack.
			internalPassSequentialMessage(this.redoStack.peek(), false, true);
		}
	}
	
	/**
	 * Clears the undo and redo stacks. 
	 */
	@Override
	public void clearUndoRedoStack() {
		synchronized(this.undoStack) {
			this.undoStack.clear();
			this.redoStack.clear();
			
			synchronized(this.undoListeners) {
				for(UndoListener listener : this.undoListeners) {
					// null tells listeners that nothing is left to undo or redo.
					listener.notifyCurrentRedoMessageDescription(null);
					listener.notifyCurrentUndoMessageDescription(null);
				}
			}
		}
	}
	
	/**
	 * Performs the specified query to return data.
	 * 
	 * @param query the query to perform
	 * 
	 * @throws MessageProcessingFailedException if the function could not succeed
	 */
	@Override
	public void passQueryMessage(QueryMessage query) throws MessageProcessingFailedException {
		// Matching processors run in turn on the caller's thread while the map lock is held; the
		// first failure propagates, and there is no rollback for queries.
		Collection<QueryMessageProcessor> performers = new ArrayList<QueryMessageProcessor>();

		synchronized(this.queryProcessorToScopeMap) {
		
			for(QueryMessageProcessor possiblePerformer : this.queryProcessorToScopeMap.keySet()) {
				if(query.getScope().matches(this.queryProcessorToScopeMap.get(possiblePerformer))) 
					performers.add(possiblePerformer);
			}
			
			for(QueryMessageProcessor performer : performers) {
				performer.processQueryMessage(query);
			}
		}
	}
	
	/**
	 * Flow: take the permit, snapshot the processors, flatten the message, run the first leaf,
	 * then drain the queue, then update the undo stacks and release.
	 */
	private synchronized void internalPassSequentialMessage(SynchronizedMessage message, boolean undo, boolean redo)
			throws MessageProcessingFailedException {
		try {
			// Blocks until the previous pass releases; an interrupt here becomes
			// SequentialMessageDeadlockException without the permit having been acquired.
			this.sequentialMessageLock.acquire(1);
			this.ignoreSupplimentalActions = undo || redo;
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new SequentialMessageDeadlockException(message);
		}
		
		if(!this.supplimentalActionQueue.isEmpty()) throw new IllegalStateException();
		
		ArrayList<SynchronizedMessage> performed = new ArrayList<SynchronizedMessage>();

		Map<SequentialMessageProcessor, Scope> performerMap;
		synchronized(this.sequentialProcessorToScopeMap) {
			// Copy of the registry, so processors added or removed during the pass do not change
			// who receives its leaves or their rollback.
			performerMap = new HashMap<SequentialMessageProcessor, Scope>(this.sequentialProcessorToScopeMap);
		}

		List<SynchronizedMessage> vanillaMessages = expandAction(message);
		
		// Remaining leaves are queued ahead of anything processors append. An empty compound makes
		// remove(0) throw IndexOutOfBoundsException, so the lock is released first.
		if(vanillaMessages.isEmpty()) this.sequentialMessageLock.release();
		// The first leaf becomes current; the rest are queued so they run before anything
		// processors append.
		this.sequentialMessageBeingProcessed = vanillaMessages.remove(0);
		
		for(SynchronizedMessage childAction : vanillaMessages) {
			this.supplimentalActionQueue.offer(childAction);
		}

		// poll returns null once the queue is empty, which includes messages appended while a leaf
		// was running.
		while(this.sequentialMessageBeingProcessed != null) {
			try {
				processMessageAtomically(this.sequentialMessageBeingProcessed, performerMap);
				
				// Every leaf that ran is recorded, supplemental ones included, so the undo record
				// and any rollback cover them.
				performed.add(this.sequentialMessageBeingProcessed);
				this.sequentialMessageBeingProcessed = this.supplimentalActionQueue.poll();
			} catch (MessageProcessingFailedException e) {
				e.printStackTrace();
				
				// Newest first. Example: A, B, then supplemental C fails; opposite(B) runs, then
				// opposite(A).
				Collections.reverse(performed);

				try {
					// undo whatever we've done
					for(SynchronizedMessage toUndo : performed) {
						processMessageAtomically(toUndo.getOppositeMessage(), performerMap);
					}
				} finally {
					this.supplimentalActionQueue.clear();
					this.ignoreSupplimentalActions = false;
					// Released on failure too, even when an opposite fails, otherwise the next
					// sequential message would block on acquire.
					this.sequentialMessageLock.release();
				}
				
				throw e;
			} 
		}
		
		// we made it this far, so must have been successful
		synchronized(this.undoStack) {
			// Undo moves the top record to redo and redo moves it back. A fresh message clears
			// redo and pushes one compound made of every leaf performed, under the message's own
			// description.
			if(message instanceof SequentialMessage) {
				// update the undo stack
				if(undo) this.redoStack.push(this.undoStack.pop());
				else if(redo) this.undoStack.push(this.redoStack.pop());
				else {
					this.redoStack.clear();
					DefaultCompoundSequentialMessage undoAction = new DefaultCompoundSequentialMessage(message.getDescription(), performed);
					undoStack.push(undoAction);
				}
				
				// notify the undo listeners what the current UNDO description is
				String undoDescription = getUndoMessageDescription();
				String redoDescription = getRedoMessageDescription();
				
				synchronized(this.undoListeners) {
					for(UndoListener listener : undoListeners) {
						listener.notifyCurrentRedoMessageDescription(redoDescription);
						listener.notifyCurrentUndoMessageDescription(undoDescription);
					}
				}
			}
		}
		
		this.sequentialMessageBeingProcessed = null;
		// Appends arriving after this point, before a new pass resets the flag, are dropped.
		this.ignoreSupplimentalActions = true;
		
		this.sequentialMessageLock.release();
	}

	/**
	 * Reads the live map; passSynchronizedMessage calls it while holding that map's lock.
	 */
	private List<SynchronizedMessageProcessor> getMatchingSynchronizedProcessors(Scope scope) {
		List<SynchronizedMessageProcessor> synchronizedProcessors = new ArrayList<SynchronizedMessageProcessor>();

		for(SynchronizedMessageProcessor possibleSynchronizedProcessor : this.synchronizedProcessorToScopeMap.keySet()) {
			if(scope.matches(this.synchronizedProcessorToScopeMap.get(possibleSynchronizedProcessor))) 
				synchronizedProcessors.add(possibleSynchronizedProcessor);
		}

		return synchronizedProcessors;
	}

	private static List<SequentialMessageProcessor> getMatchingPerformers(Scope scope, Map<SequentialMessageProcessor, Scope> performerMap) {
		List<SequentialMessageProcessor> performers = new ArrayList<SequentialMessageProcessor>();

		for(SequentialMessageProcessor possiblePerformer : performerMap.keySet()) {
			if(scope.matches(performerMap.get(possiblePerformer))) 
				performers.add(possiblePerformer);
		}

		return performers;
	}
	
	/**
	 * Starts one thread per matching processor before joining any, so all processors handle the
	 * leaf concurrently. If any fail, the ones that succeeded receive the opposite on this thread,
	 * and the last failure in list order is rethrown. Example: P, Q, R with Q failing; P and R get
	 * the opposite, and Q's exception is thrown.
	 */
	private static void processMessageAtomically(SynchronizedMessage message, Map<SequentialMessageProcessor, Scope> performerMap) throws MessageProcessingFailedException {
		ArrayList<ParalelleProcessThread> performerThreads = new ArrayList<ParalelleProcessThread>();

		for(SequentialMessageProcessor performer : getMatchingPerformers(message.getScope(), performerMap)) {
			ParalelleProcessThread thread = new ParalelleProcessThread(performer, message);
			thread.start();
			performerThreads.add(thread);
		}
		
		MessageProcessingFailedException seen = null;
		
		// if any fail, undo everything
		for(ParalelleProcessThread thread : performerThreads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Threads not yet joined keep running after this exception.
				throw new SequentialMessageDeadlockException(message);
			}
		
			if(thread.exception != null) {
				seen = thread.exception;
			}
		}
		
		if(seen != null) {
			// undo everything
			for(ParalelleProcessThread thread : performerThreads) {
				if(thread.exception == null) thread.processor.processSequentialMessage(thread.message.getOppositeMessage());
			}
			
			throw seen;
		}
	}
	
	/**
	 * If <code>singleAction</code> is a {@link CompoundSequentialMessage} then the contents of <code>singleAction</code>
	 * will be added to the list.  If <code>singleAction</code> is a {@link SynchronizedMessage} then expandAction will
	 * return the action wrapped in a {@link List}.
	 * 
	 * @param singleAction the action to expand
	 * @return the expanded messages
	 */
	private static List<SynchronizedMessage> expandAction(SynchronizedMessage singleAction) {
		// Depth-first, so nested compounds give their leaves in order; an empty compound gives an
		// empty list.
		ArrayList<SynchronizedMessage> actions = new ArrayList<SynchronizedMessage>();
		
		if(singleAction instanceof CompoundSequentialMessage) {
			for(SynchronizedMessage childAction : ((CompoundSequentialMessage)singleAction).getComponentMessages()) {
				actions.addAll(expandAction(childAction));
			}
		} else {
			actions.add(singleAction);
		}
		
		return actions;
	}
	
	/**
	 * Loops forever, delivering one queued message per iteration on its own thread and checking
	 * again every 50 ms when the queue is empty.
	 */
	public static class NonSequentialQueueServicer extends Thread {
		
		private DefaultMessageManager actionManager;
		
		public NonSequentialQueueServicer(DefaultMessageManager actionManager) {
			this.actionManager = actionManager;
		}
		
		public void run() {
			while(true) {
				
				AddressedAsynchronousMessage addressedMessage = this.actionManager.asynchronousMessageQueue.poll();
				
				if(addressedMessage == null) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					addressedMessage.recipiant.notifyAsynchronousMessage(addressedMessage.message);
				}
			}
		}
	}
	
	public static class ParalelleProcessThread extends Thread {
		/**
		 * Shared counter that numbers the debug log lines across all instances.
		 */
		private static int i = 0;
		private synchronized int getI() { return i++; }
		
		private SequentialMessageProcessor processor;
		private SynchronizedMessage message;
		/**
		 * Set by process() and read by the caller only after join, so it reports whether this
		 * processor failed.
		 */
		private MessageProcessingFailedException exception;
		/**
		 * Only set through the three-argument constructor; processMessageAtomically uses the
		 * two-argument one, so it never logs.
		 */
		private PrintStream debug;
		
		public ParalelleProcessThread(SequentialMessageProcessor processor, SynchronizedMessage message) {
			this(processor, message, null);
		}
		
		public ParalelleProcessThread(SequentialMessageProcessor processor, SynchronizedMessage message, OutputStream loggingStream) {
			this.processor = processor;
			this.message = message;
			
			if(loggingStream != null) this.debug = new PrintStream(loggingStream);
		}
		
		public void run() {
			if(debug != null) {
				long start = System.currentTimeMillis();
				int myI = getI();
				debug.println(myI + ". " + this.processor.getClass().getSimpleName() + ".processMessage(" + this.message.getClass().getName() + ")...");
				process();
				debug.println(myI + ". " + this.processor.getClass().getSimpleName() + ".processMessage(" + this.message.getClass().getName() + ") completed in " + (System.currentTimeMillis() - start) + "ms.");
			} else {
				process();
			}
		}

		/** Runs the processor, keeping its failure, or an unchecked exception as a failure, for the caller. */
		private void process() {
			try {
				this.processor.processSequentialMessage(this.message);
			} catch (MessageProcessingFailedException e) {
				e.printStackTrace();
				this.exception = e;
			} catch (RuntimeException e) {
				e.printStackTrace();
				// Wraps unchecked exceptions so that the rollback in processMessageAtomically
				// treats them like declared failures, keeping the original as the cause.
				this.exception = (MessageProcessingFailedException) new DefaultMessageProcessingFailedException(e.toString(), this.message).initCause(e);
			}
		}
	}

	static public MessageManager getInstance() {
		return INSTANCE;
	}
	
	public static class Deadlocksmith extends Thread {
		
		private long milisecondsToWait;
		/**
		 * setDone sets this and interrupts the sleep, so the loop ends early instead of waiting
		 * out the full period.
		 */
		private boolean stop = false;
		
		public Deadlocksmith(long milisecondsToWait) {
			this.milisecondsToWait = milisecondsToWait;
		}
		
		public void setDone() {
			this.stop = true;
			this.interrupt();
		}
		
		public void run() {
			// Each sleep lasts OPERATION_TIMEOUT, so with the 20000 ms timeout passed by callers
			// one sleep covers the whole wait unless it is interrupted.
			long endTime = System.currentTimeMillis() + this.milisecondsToWait;
			
			while(System.currentTimeMillis() < endTime && !this.stop) {
				try {
					sleep(OPERATION_TIMEOUT);
				} catch (InterruptedException ignore) {
				}
			}
			
			// Only prints diagnostics; the stuck pass is neither interrupted nor stopped.
			if(!this.stop) {
				System.out.println("It appears as if the application is deadlocked!");
				
				System.out.println("Debug Information:");
				
				for(Thread thread:Thread.getAllStackTraces().keySet()) {
					System.out.println();
					System.out.println(thread.getName() + ", (" + thread.getId() + ")");
				
					for(StackTraceElement element : thread.getStackTrace()) {
						System.out.println(element);
					}
				}
				
				System.out.println("Please copy the above output and e-mail it to support@mail.example and then forcefully close the application.");
			}
		}		
	}

	
	@Override
	public void addAsynchronousMessageListener(AsynchronousMessageListener listener, Scope scope) {
		// Registering an existing listener again replaces its scope rather than adding a second
		// entry.
		this.listenerToScopeMap.put(listener, scope);
	}

	@Override
	public void removeAsynchronousMessageListener(AsynchronousMessageListener listener) {
		this.listenerToScopeMap.remove(listener);
	}

	@Override
	public void addSynchronizedMessageProcessor(SynchronizedMessageProcessor processor, Scope scope) {
		this.synchronizedProcessorToScopeMap.put(processor, scope);
	}

	@Override
	public void removeSynchronizedMessageProcessor(SynchronizedMessageProcessor processor) {
		this.synchronizedProcessorToScopeMap.remove(processor);
	}

	@Override
	public void addSequentialMessageProcessor(SequentialMessageProcessor processor, Scope scope) {
		// Takes the same lock as the copy made in internalPassSequentialMessage, so a change is
		// never interleaved with that copy.
		synchronized(this.sequentialProcessorToScopeMap) {
			this.sequentialProcessorToScopeMap.put(processor, scope);
		}
	}

	@Override
	public void removeSequentialMessageProcessor(SequentialMessageProcessor processor) {
		synchronized(this.sequentialProcessorToScopeMap) {
			this.sequentialProcessorToScopeMap.remove(processor);
		}
	}
	
	@Override
	public void addQueryMessageProcessor(QueryMessageProcessor queryProcessor, Scope associatedScope) {
		this.queryProcessorToScopeMap.put(queryProcessor, associatedScope);
	}

	@Override
	public void removeQueryMessageProcessor(QueryMessageProcessor queryProcessor) {
		this.queryProcessorToScopeMap.remove(queryProcessor);
	}
	
	@Override
	public void addUndoListener(UndoListener listener) {
		// The plain ArrayList is guarded by its own monitor; adding a listener twice makes it
		// notified twice, and remove drops one occurrence.
		synchronized(this.undoListeners) {
			this.undoListeners.add(listener);
		}
	}

	@Override
	public void removeUndoListener(UndoListener listener) {
		synchronized(this.undoListeners) {
			this.undoListeners.remove(listener);
		}
	}

	/**
	 * Returns null for an empty stack, which UndoListener reads as nothing to undo.
	 */
	private String getUndoMessageDescription() {
		synchronized(this.undoStack) {
			if(undoStack.isEmpty()) return null;
			else return this.undoStack.peek().getDescription();
		}
	}
	
	private String getRedoMessageDescription() {
		synchronized(this.undoStack) {
			if(redoStack.isEmpty()) return null;
			else return this.redoStack.peek().getDescription();
		}
	}

}
