package edu.melnerix.eviada.shared.messaging;

/** 
 * Fulfills {@link QueryMessage}s sent by {@link MessageManager#passQueryMessage(QueryMessage)} 
 */
public interface QueryMessageProcessor {
	/**
	 * Runs on the querying thread while the manager holds its query-map monitor.
	 */
	public void processQueryMessage(QueryMessage qeury) throws MessageProcessingFailedException;
}
