package edu.melnerix.eviada.shared.messaging;

/**
 * Called on the passing thread while the manager holds its synchronized-processor monitor.
 */
public interface SynchronizedMessageProcessor {	
	/**
	 * Processes the message. 
	 * 			
	 * @param action The {@link Message} to perform.
	 * @throws MessageProcessingFailedException if the action failed
	 */
	public void processSynchronizedMessage(SynchronizedMessage action) throws MessageProcessingFailedException;
	
}
