package edu.melnerix.eviada.shared.messaging;

/**
 * Called on its own thread, possibly at the same time as other processors handling the same
 * message.
 */
public interface SequentialMessageProcessor {	
	/**
	 * Processes the message.
	 * 			
	 * @param sequentialAction The {@link SynchronizedMessage} to perform.
	 * @throws MessageProcessingFailedException if the action failed
	 */
	public void processSequentialMessage(SynchronizedMessage sequentialAction) throws MessageProcessingFailedException;
	
}
