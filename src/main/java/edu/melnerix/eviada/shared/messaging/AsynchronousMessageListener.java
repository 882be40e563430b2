package edu.melnerix.eviada.shared.messaging;

/**
 * Message listener share a similar naming scheme with their messages
 */
public interface AsynchronousMessageListener {
	/**
	 * Receives each asynchronous message passed to this listener.
	 */
	void notifyAsynchronousMessage(AsynchronousMessage message);
}
