/*
 * Puts a status bar in a visible frame, sends it messages through the shared message manager and
 * watches its label, its progress bar and its logger. A status tied to a group object shows with
 * the progress bar until a clear message for that group arrives. A warning and an error each open
 * a dialog, whose text is checked before it is closed. Each is also logged with its level, and the
 * error with its exception. Messages are handled off the test thread, so every check polls through
 * waitUntil.
 */
package edu.melnerix.eviada.shared.applicationmodules.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.Test;

/**
 * The status bar shows status and progress messages from the message manager; warnings and errors
 * open a dialog and go to the log.
 */
public class StatusBarMessagesTest {

	@Test
	public void showsStatusAndProgressAndReportsWarningsAndErrorsInADialogAndTheLog() throws Exception {
		JFrame frame = new JFrame();
		StatusBar statusBar = new StatusBar(frame);
		frame.add(statusBar);
		frame.pack();
		frame.setVisible(true);
		JLabel label = DialogDriver.find(statusBar, JLabel.class).get(0);
		JProgressBar progress = DialogDriver.find(statusBar, JProgressBar.class).get(0);
		List<LogRecord> logged = new CopyOnWriteArrayList<LogRecord>();
		// A handler on the status bar's logger collects the records, so their level, message and
		// cause can be checked at the end.
		Logger.getLogger(StatusBar.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord r) { logged.add(r); }
			public void flush() { }
			public void close() { }
		});
		MessageManager mm = DefaultMessageManager.getInstance();

		Object group = new Object();
		mm.queueAsynchronousMessage(new DisplayStatusMessage("Loading terms...", group));
		waitUntil(() -> "Loading terms...".equals(label.getText()) && progress.isVisible());
		mm.queueAsynchronousMessage(new ClearStatusMessage(group));
		waitUntil(() -> "".equals(label.getText()) && !progress.isVisible());

		mm.queueAsynchronousMessage(new DisplayWarningMessage("The repository is read-only."));
		Dialog warning = DialogDriver.waitFor("Warning");
		assertEquals("The repository is read-only.", DialogDriver.message(warning));
		// a status posted while the warning is open shows and expires
		mm.queueAsynchronousMessage(new DisplayStatusMessage("Saved.", 1));
		waitUntil(() -> "Saved.".equals(label.getText()));
		waitUntil(() -> "".equals(label.getText()));
		DialogDriver.press(warning, "OK");

		Exception cause = new Exception("disk full");
		mm.queueAsynchronousMessage(new DisplayErrorMessage("Unable to save.", cause));
		Dialog error = DialogDriver.waitFor("Error");
		assertEquals("Unable to save.", DialogDriver.message(error));
		DialogDriver.press(error, "OK");

		// Exactly two records are expected: the status messages are not logged, only the warning
		// and the error.
		waitUntil(() -> logged.size() == 2);
		assertEquals(Level.WARNING, logged.get(0).getLevel());
		assertEquals("The repository is read-only.", logged.get(0).getMessage());
		assertEquals(Level.SEVERE, logged.get(1).getLevel());
		assertSame(cause, logged.get(1).getThrown());
		// the cleaner thread does not keep the program running
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("StatusBar$CleanerThread")).allMatch(Thread::isDaemon));
	}

	/**
	 * Checks up to 100 times 50 ms apart, about 5 seconds, then asserts once more so that a
	 * condition still false fails the test.
	 */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
