package edu.melnerix.eviada.shared.applicationmodules.statusbar;

/**
 * Displays a warning via a {@link StatusBar}.
 */
public class DisplayWarningMessage extends DisplayMessageMessage {
	public DisplayWarningMessage(String messageText, Object group) {
		// StatusBar shows warnings in a dialog without queueing them, so these 30 seconds are not
		// used there.
		super(messageText, 30, group, null);
	}
	
	public DisplayWarningMessage(String messageText) {
		this(messageText, null);
	}
}
