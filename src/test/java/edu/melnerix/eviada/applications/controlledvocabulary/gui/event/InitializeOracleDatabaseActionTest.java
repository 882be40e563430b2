/*
 * Runs the Oracle database-creation action on the Swing event thread and answers its dialogs from
 * the test thread. It fills the connection dialog, then cancels the identifier prompt. Every
 * asynchronous message on scope 16 or the status-bar scope is collected, and the test expects the
 * action to send none.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.StatusBar;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Create Database > Oracle, driven through its real dialogs against the Oracle stand-in.
 */
public class InitializeOracleDatabaseActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cancellingTheIdentifierDialogEndsTheActionQuietly() throws Exception {
		MessageManager mm = DefaultMessageManager.getInstance();
		List<AsynchronousMessage> sent = new CopyOnWriteArrayList<AsynchronousMessage>();
		mm.addAsynchronousMessageListener(sent::add, new BitFlagScope(16));
		mm.addAsynchronousMessageListener(sent::add, StatusBar.STATUS_SCOPE);

		// The action runs on the event thread so that the test thread stays free to find and
		// answer the dialogs it opens.
		SwingUtilities.invokeLater(() -> new InitializeOracleDatabaseAction(null, mm).actionPerformed(null));
		DialogDriver.answer("Connect to Database", "Connect", "jdbc:oraclestandin:" + folder.getRoot() + "/thesauri", "cvadmin", "secret");
		DialogDriver.press(DialogDriver.waitFor("Input"), "Cancel");
		// Gives any message still being queued time to reach the listeners, so the empty-list
		// check is not made too early.
		Thread.sleep(1500);

		assertEquals(List.of(), sent);
	}
}
