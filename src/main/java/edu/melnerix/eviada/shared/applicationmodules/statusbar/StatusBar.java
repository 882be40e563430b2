package edu.melnerix.eviada.shared.applicationmodules.statusbar;

import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessageListener;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The status bar is used to display application messages to the user, such as
 * "Session information saved." This is a convenient, low-priority way to
 * display information to a user that maintains the feel of a native
 * application.
 * 
 * To use this, just add this {@link JComponent} to your window somewhere (the
 * bottom usually works best). Once added, you can use the
 * {@link AsynchronousMessage}s (such as {@link DisplayStatusMessage})
 * to communicate with this component.
 */
public class StatusBar extends JComponent implements AsynchronousMessageListener {
	private static final long serialVersionUID = 1L;
	private static Logger LOGGER = Logger.getLogger(StatusBar.class.getName());
	public static final Scope STATUS_SCOPE = new StatusMessageScope();
	private JFrame window;
	/**
	 * Shared with CleanerThread; every access locks this list. The last element is the newest
	 * message.
	 */
	private List<DisplayableStatusMessage> displayedMessages;
	/**
	 * Only this message is drawn; older entries stay in the list until they expire or are cleared.
	 */
	private DisplayableStatusMessage currentMessage;
	private JLabel label;
	private JProgressBar pbar;
	
	/**
	 * Each instance starts its own cleaner thread, which loops forever as a daemon, so it does not
	 * keep the program running; unregister only stops new messages from arriving.
	 */
	public StatusBar(JFrame frame) {
		this.window = frame;
		this.displayedMessages = new ArrayList<DisplayableStatusMessage>();
		
		DefaultMessageManager.getInstance().addAsynchronousMessageListener(this, STATUS_SCOPE);
		
		this.setPreferredSize(new Dimension(500, 25));
		this.setBorder(new LineBorder(new Color(100,100,100)));
		this.setLayout(new BorderLayout());
		this.label = new JLabel("");
		this.label.setBorder(new EmptyBorder(1,3,1,3));
		this.add(label, BorderLayout.CENTER);
		
		this.pbar = new JProgressBar();
		this.pbar.setVisible(false);
		this.add(pbar, BorderLayout.EAST);
		
		this.setVisible(true);
		
		// This thread is meant to seek out and remove
		// messages that are time-up.
		new CleanerThread(this).start();
	}
	
	public void unregister() {
		DefaultMessageManager.getInstance().removeAsynchronousMessageListener(this);
	}
	
	/**
	 * Sets the default font to be used
	 * for this component.  This is
	 * really a convenience rather than
	 * a better alternative to
	 * calling {@link #setFont(Font)}.
	 */
	public void setDefaultFont(Font font) {
		this.label.setFont(font);
	}
	
	/**
	 * Obtains the default font.  This
	 * is really a convenience rather than
	 * a better alternative to
	 * {@link #getFont()}.
	 */
	public Font getDefaultFont() {
		return this.label.getFont();
	}
	
	/**
	 * When new {@link DisplayMessageMessage}s are received,
	 * this displays them in the status bar. This may include
	 * things like statuses and warnings.
	 */
	@Override
	public void notifyAsynchronousMessage(AsynchronousMessage message) {
		// Only DisplayStatusMessage is queued. Warnings and errors go to a dialog and the log, so
		// they never expire and are never cleared.
		if (message instanceof DisplayMessageMessage) {
			// This is a display message. The list lock is left to addStatusMessage, so it is not
			// held while a dialog waits for the user.
			DisplayMessageMessage displayMessage = (DisplayMessageMessage)message;
			
			if (displayMessage instanceof DisplayStatusMessage) {
				this.addStatusMessage(displayMessage);
				StatusBar.LOGGER.log(Level.FINE, displayMessage.getMessage());
			} else if (displayMessage instanceof DisplayWarningMessage) {
				JOptionPane.showMessageDialog(this.window, displayMessage.getMessage(), LocalizationHelper.getString(this.getClass(), "warningDialogTitle"), JOptionPane.WARNING_MESSAGE);
				
				StatusBar.LOGGER.log(Level.WARNING, displayMessage.getMessage());
			} else if (displayMessage instanceof DisplayErrorMessage) {
				JOptionPane.showMessageDialog(this.window, displayMessage.getMessage(), LocalizationHelper.getString(this.getClass(), "errorDialogTitle"), JOptionPane.ERROR_MESSAGE);
				
				StatusBar.LOGGER.log(Level.SEVERE, displayMessage.getMessage(), ((DisplayErrorMessage)displayMessage).getThrowable());
			} else {
				// Any other DisplayMessageMessage subclass is rejected.
				throw new UnsupportedOperationException();
			}
		} else if (message instanceof ClearStatusMessage) {
			// This clears out messages with a certain ID.
			synchronized (displayedMessages) {
				// Matches are collected first because removing from an ArrayList while iterating
				// over it throws ConcurrentModificationException.
				ArrayList<DisplayableStatusMessage> killedMessages = new ArrayList<DisplayableStatusMessage>();
				
				for (DisplayableStatusMessage msg : displayedMessages) {
					// We will remove this, as well.
					if (msg.statusMessage.getGroup() == ((ClearStatusMessage)message).getMessageId()) {
						killedMessages.add(msg);
					}
				}
				
				// Remove these, now that we're not traversing
				// the ArrayList anymore.
				for (DisplayableStatusMessage msg : killedMessages) {
					this.removeStatusMessage(msg);
				}
			}
		}
	}
	
	private void addStatusMessage(DisplayMessageMessage message) {
		synchronized (this.displayedMessages) {
			// The newest message always replaces the one shown, even while older ones are still
			// pending.
			currentMessage = new DisplayableStatusMessage(message, this);
			this.displayedMessages.add(currentMessage);

			// The Thread is never started; invokeLater only calls its run on the event dispatch
			// thread.
			SwingUtilities.invokeLater(new Thread(currentMessage));
		}
	}
	
	private void removeStatusMessage(DisplayableStatusMessage msg) {
		synchronized (displayedMessages) {
			displayedMessages.remove(msg);
			
			if (this.currentMessage == msg) {
				if (!this.displayedMessages.isEmpty()) {
					// Falls back to the newest remaining message; e.g. with [A, B, C] showing C,
					// removing C shows B.
					this.currentMessage = this.displayedMessages.get(this.displayedMessages.size() - 1);
					
					SwingUtilities.invokeLater(new Thread(this.currentMessage));
				} else {
					// Nothing left to display.
					this.currentMessage = null;
					// An empty list blanks the label and hides the progress bar.
					SwingUtilities.invokeLater(new Thread(new ClearStatusBar(this)));
				}
			}
		}

	}
	
	/*
	 * This class just holds a status message object with a timestamp.
	 */
	private final static class DisplayableStatusMessage implements Runnable {
		private long birth;
		private DisplayMessageMessage statusMessage;
		private StatusBar statusBar;
		
		public DisplayableStatusMessage(DisplayMessageMessage statusMessage, StatusBar statusBar) {
			this.birth = System.currentTimeMillis();
			this.statusMessage = statusMessage;
			this.statusBar = statusBar;
		}
		
		@Override
		public void run() {
			/*
			 * This is run on the event dispatch thread,
			 * see the documentation on SwingUtilities.invokeLater().
			 */
			
			// Grab the message to display.
			this.statusBar.label.setText(statusMessage.getMessage());
			
			// Switch to the progress bar, if any.
			if (statusMessage.getSecondToDisplay() == DisplayMessageMessage.UNTIL_CLOSED && statusMessage.displayProgress()) {
				// Indeterminate progress until dismissed.
				this.statusBar.pbar.setIndeterminate(true);
				this.statusBar.pbar.setVisible(true);
			} else if (statusMessage.getSecondToDisplay() == DisplayMessageMessage.UNTIL_RANGE_COMPLETED) {
				// Progress from 0 to 100%.
				this.statusBar.pbar.setIndeterminate(false);
				// The bar shares the message's model, so value changes made by the sender show up
				// without further calls.
				this.statusBar.pbar.setModel(statusMessage.getBoundedRangeModel());
				this.statusBar.pbar.setVisible(true);
			} else {
				// No progress bar for other messages.
				this.statusBar.pbar.setVisible(false);
			}
		}
	}
	
	/*
	 * Unceremoniously clears the status bar portion of the component.
	 */
	private final static class ClearStatusBar implements Runnable {
		private StatusBar statusBar;
		
		public ClearStatusBar(StatusBar statusBar) {
			this.statusBar = statusBar;
		}
		
		@Override
		public void run() {
			this.statusBar.label.setText("");
			this.statusBar.pbar.setVisible(false);
		}
	}
	
	/*
	 * This class wakes up at intervals and checks
	 * from a list of expiring status messages.
	 */
	private static class CleanerThread extends Thread {
		private StatusBar statusBar;
		
		public CleanerThread(StatusBar statusBar) {
			this.statusBar = statusBar;
			setDaemon(true);
		}
		
		@Override
		public void run() {
			// Loop forever, waking up now and then
			// to see if anyone is ready to be cleaned up.
			while (true) {
				// Brief pause.
				try {
					// Messages are checked every 500 ms, so a timed message can stay up to about
					// half a second past its duration. An interrupt is printed and the loop
					// carries on.
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Same lock as the notifier, so additions and removals never interleave.
				// removeStatusMessage takes this lock again, which is allowed because Java
				// monitors are reentrant.
				synchronized (statusBar.displayedMessages) {
					// Prepare for modification.
					ArrayList<DisplayableStatusMessage> removalList = new ArrayList<DisplayableStatusMessage>();
					
					for (DisplayableStatusMessage statusMsg : statusBar.displayedMessages) {
						if (statusMsg.statusMessage.getSecondToDisplay() == DisplayMessageMessage.UNTIL_RANGE_COMPLETED) {
							// A range message whose value never reaches the maximum stays until it
							// is cleared by group.
							if (statusMsg.statusMessage.getBoundedRangeModel().getValue() == statusMsg.statusMessage.getBoundedRangeModel().getMaximum()) {
								removalList.add(statusMsg);
							}
						} else if (statusMsg.statusMessage.getSecondToDisplay() == DisplayMessageMessage.UNTIL_CLOSED) {
							// Do nothing for these.
						} else if ((System.currentTimeMillis() - statusMsg.birth) / 1000 >= statusMsg.statusMessage.getSecondToDisplay()) {
							// Integer division truncates: with 5 seconds, 4999 ms gives 4 and the
							// message stays; 5000 ms gives 5 and it is removed.
							removalList.add(statusMsg);
							continue;
						}
					}
					
					// Now do the removal.
					for (DisplayableStatusMessage item : removalList) {
						statusBar.removeStatusMessage(item);
					}
				}
			}
		}
	}
}
