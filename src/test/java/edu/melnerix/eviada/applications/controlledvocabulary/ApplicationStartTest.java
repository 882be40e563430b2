/*
 * Runs the whole program in the test JVM and inspects its Swing frame, menus and dialogs through
 * DialogDriver.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.StatusBar;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Starts the program with no repositories.xml, as a first run does, and checks its main window.
 */
public class ApplicationStartTest {

	@Test
	public void startsWithItsMenusAndWarnsThatNoDatabaseIsConfigured() throws Exception {
		// Removing repositories.xml from the working directory is what raises the warning below.
		new File("repositories.xml").delete();
		new ControlledVocabularyApplication();

		// Takes the first frame as the main window, so the test assumes no other frame was made
		// earlier in the same JVM.
		JFrame frame = (JFrame) Frame.getFrames()[0];
		assertEquals("Controlled Vocabulary Manager", frame.getTitle());
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			menus.add(bar.getMenu(i).getText());
		}
		assertEquals(List.of("File", "Edit", "Thesaurus", "Authority"), menus);
		List<String> modes = new ArrayList<String>();
		// Both view modes are expected to be disabled while no database is loaded.
		for (JRadioButton mode : DialogDriver.find(frame.getContentPane(), JRadioButton.class)) {
			modes.add(mode.getText());
			assertFalse(mode.isEnabled());
		}
		assertEquals(List.of("Alphabetical", "Hierarchical"), modes);
		assertEquals(1, DialogDriver.find(frame.getContentPane(), StatusBar.class).size());

		// waitFor polls, so the warning may appear after the constructor has returned.
		Dialog warning = DialogDriver.waitFor("Warning");
		assertEquals("No thesaurus databases are configured.", DialogDriver.message(warning));
		DialogDriver.press(warning, "OK");

		// File > Create Database > MySQL opens the connection dialog
		JMenu createDb = (JMenu) bar.getMenu(0).getItem(0);
		// The click is posted with invokeLater, so the test thread is not held while it runs and
		// can go on to wait for the dialog it opens.
		SwingUtilities.invokeLater(createDb.getItem(0)::doClick);
		DialogDriver.press(DialogDriver.waitFor("Connect to Database"), "Cancel");
	}
}
