/*
 * Builds status bar messages that never carry a throwable: a timed message with no progress bar,
 * one tracking a BoundedRangeModel, or a grouped one shown until cleared with indeterminate
 * progress unless displayProgress is false.
 */
package edu.melnerix.eviada.shared.applicationmodules.statusbar;

import javax.swing.BoundedRangeModel;

/**
 * Displays a simple, non-persistent status message,
 * such as a progress status.
 */
public class DisplayStatusMessage extends DisplayMessageMessage {
	/**
	 * StatusBar checks every 500 ms and drops the message once its whole elapsed seconds reach
	 * durationInSeconds, so 3 lasts from 3.0 to about 3.5 seconds.
	 */
	public DisplayStatusMessage(String messageText, int durationInSeconds) {
		super(messageText, durationInSeconds, null, false, null);
	}
	
	public DisplayStatusMessage(String messageText, BoundedRangeModel model) {
		super(messageText, model, null, null);
	}
	
	public DisplayStatusMessage(String messageText, Object group) {
		super(messageText, DisplayMessageMessage.UNTIL_CLOSED, group, null);
	}
	
	public DisplayStatusMessage(String messageText, Object group, boolean displayProgress) {
		super(messageText, DisplayMessageMessage.UNTIL_CLOSED, group, displayProgress, null);
	}
}
