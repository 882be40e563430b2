package edu.melnerix.eviada.shared.applicationmodules.statusbar;

import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Displays an error. Generally, this results
 * in a small status message <b>and</b>
 * a popup dialog box, which requires a
 * click to remove it.  Because of this, it
 * also logs an error via the application's
 * logging utilities.
 */
public class DisplayErrorMessage extends DisplayMessageMessage {
	/**
	 * Named after the package, so package-level logging configuration applies.
	 */
	private static Logger ERROR_LOGGER = Logger.getLogger(DisplayErrorMessage.class.getPackage().getName());
	private Throwable throwable;
	
	public DisplayErrorMessage(String messageText, Throwable throwable) {
		// The throwable also serves as the group, so a ClearStatusMessage given the same throwable
		// clears this message.
		super(messageText, DisplayMessageMessage.UNTIL_CLOSED, throwable, throwable);
		
		this.throwable = throwable;
		
		// Logging happens on construction, whether or not the message is ever posted.
		ERROR_LOGGER.log(Level.SEVERE, LocalizationHelper.getString(getClass(), "messageDisplayedToTheUser", new Object[] {messageText}), throwable);
	}
	
	public DisplayErrorMessage(Throwable throwable, Object group) {
		// Falls back to the class name when the throwable has no message.
		super(throwable.getMessage() == null ? throwable.getClass().getName() : throwable.getMessage(), DisplayMessageMessage.UNTIL_CLOSED, group, throwable);

		this.throwable = throwable;
		
		ERROR_LOGGER.log(Level.SEVERE, LocalizationHelper.getString(getClass(), "errorDisplayed"), throwable);
	}
	
	public DisplayErrorMessage(Throwable e) {
		this(e, e);
	}
	
	@Override
	public Throwable getThrowable() {
		return this.throwable;
	}
}
