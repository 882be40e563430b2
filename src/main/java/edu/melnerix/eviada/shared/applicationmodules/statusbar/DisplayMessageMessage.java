package edu.melnerix.eviada.shared.applicationmodules.statusbar;

import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import javax.swing.BoundedRangeModel;

/**
 * This {@link AsynchronousMessage} can be posted to a
 * {@link StatusBar} in order to display status messages,
 * such as progress notifications, warnings, errors, etc.
 * This is an abstract superclass, so you will have to use
 * one of the derived classes when creating an instance of
 * this.
 */
public abstract class DisplayMessageMessage extends AsynchronousMessage {
	/**
	 * Negative values so they cannot be confused with a real number of seconds.
	 */
	public static final int UNTIL_RANGE_COMPLETED = -1;
	public static final int UNTIL_CLOSED = -2;
	private int durationInSeconds;
	private String messageText;
	private BoundedRangeModel brm;
	private Object group;
	private boolean displayProgress;
	private Throwable throwable;
	
	/**
	 * The only constructor that lets the caller choose displayProgress; the four-argument one
	 * always sets it to true.
	 */
	public DisplayMessageMessage(String messageText, int durationInSeconds, Object group, boolean displayProgress, Throwable throwable) {
		super(LocalizationHelper.getString(DisplayMessageMessage.class, "displayedMessage") , StatusBar.STATUS_SCOPE);
		this.messageText = messageText;
		this.durationInSeconds = durationInSeconds;
		this.brm = null;
		this.group = group;
		this.displayProgress = displayProgress;
		this.throwable = throwable;
	}
	
	public DisplayMessageMessage(String messageText, int durationInSeconds, Object group, Throwable throwable) {
		super(LocalizationHelper.getString(DisplayMessageMessage.class, "displayedMessage"), StatusBar.STATUS_SCOPE);
		this.messageText = messageText;
		this.durationInSeconds = durationInSeconds;
		this.brm = null;
		this.group = group;
		this.displayProgress = true;
		this.throwable = throwable;
	}
	
	/**
	 * Duration is fixed to UNTIL_RANGE_COMPLETED. displayProgress stays false and getThrowable
	 * returns null for messages built here. brm must be non-null, because StatusBar reads its
	 * value and maximum.
	 */
	public DisplayMessageMessage(String messageText, BoundedRangeModel brm, Object group, Throwable e) {
		super(LocalizationHelper.getString(DisplayMessageMessage.class, "displayedMessage"), StatusBar.STATUS_SCOPE);
		this.messageText = messageText;
		this.durationInSeconds = UNTIL_RANGE_COMPLETED;
		this.brm = brm;
		this.group = group;
	}
	
	/**
	 * Reveals the amount of time to display
	 * for this message, in terms of seconds.
	 * May be a given number, {@link #UNTIL_RANGE_COMPLETED}
	 * or {@link #UNTIL_CLOSED}.
	 */
	public int getSecondToDisplay() {
		// A positive count is compared against whole elapsed seconds; 0 expires on the first
		// cleaner pass.
		return this.durationInSeconds;
	}
	
	/** Obtains the message to be displayed. */
	public String getMessage() {
		return this.messageText;
	}
	
	/**
	 * Obtains the {@link BoundedRangeModel}, if any,
	 * that maintains the value (and associated progress)
	 * of the status message to be displayed.
	 */
	public BoundedRangeModel getBoundedRangeModel() {
		return this.brm;
	}
	
	/** Some messages may be logically grouped.
	 * For instance, progress messages, paired with an
	 * event may be grouped with the originating event
	 * so that, no matter how much progress has been
	 * made, the progress message may be nullified
	 * by simply passing the originating event
	 * (more-or-less by reference) to the listener,
	 * {@link StatusBar}.  Think of the agreement
	 * used here like a contract, not unlike
	 * that of an {@link Object#equals(Object)}:
	 * Whenever a progress message is redundant
	 * to another message, their group objects are
	 * identical (and, in fact, referentially identical).
	 */
	public Object getGroup() {
		return this.group;
	}
	
	/**
	 * StatusBar only consults this for UNTIL_CLOSED messages, where it switches on the
	 * indeterminate progress bar.
	 */
	public boolean displayProgress() {
		return this.displayProgress;
	}
	
	public Throwable getThrowable() {
		return this.throwable;
	}
}
