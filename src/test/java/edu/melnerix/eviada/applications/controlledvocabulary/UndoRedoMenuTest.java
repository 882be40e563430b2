/*
 * Checks that the first two Edit items undo and redo the addition of an authority, with labels
 * naming the change, and that each step reaches the database, where count gives the number of
 * active rows with the new name. The steps depend on each other and run in order: add, undo, redo.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static edu.melnerix.eviada.applications.controlledvocabulary.RunningApplication.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.melnerix.eviada.DialogDriver;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Edit > Undo and Redo reverse and replay the last change, and say which change they mean.
 */
public class UndoRedoMenuTest {
	private static final String DB = "h3undomenu";

	@Test
	public void undoAndRedoNameTheChangeAndReverseAndReplayIt() throws Exception {
		RunningApplication app = RunningApplication.connected(DB);
		// Taken by position, 0 and 1, and kept; the later checks read their changing text and
		// enabled state.
		JMenuItem undo = ((JMenu) app.item("Edit")).getItem(0);
		JMenuItem redo = ((JMenu) app.item("Edit")).getItem(1);
		assertEquals("Undo", undo.getText());
		assertFalse(undo.isEnabled());

		app.click("Authority", "New Authority");
		DialogDriver.answer("New Authority", "OK", "Iconclass");
		// The undo label names the change only while there is one to undo.
		waitUntil(() -> undo.isEnabled() && "Undo Add authority \"Iconclass\"".equals(undo.getText()));
		assertEquals("1", count());

		SwingUtilities.invokeLater(undo::doClick);
		waitUntil(() -> redo.isEnabled() && "Redo Add authority \"Iconclass\"".equals(redo.getText())
				&& app.items("Authority", "Delete Authority").equals(List.of("Getty")));
		assertEquals("Undo", undo.getText());
		assertFalse(undo.isEnabled());
		// count sees only active rows, so after undo it reads 0.
		assertEquals("0", count());

		SwingUtilities.invokeLater(redo::doClick);
		// After redo the redo label is back to plain "Redo" and the new authority is listed again.
		waitUntil(() -> undo.isEnabled() && "Redo".equals(redo.getText())
				&& app.items("Authority", "Delete Authority").equals(List.of("Getty", "Iconclass")));
		assertEquals("1", count());
	}

	private static String count() throws Exception {
		return RunningApplication.query("SELECT COUNT(*) FROM " + DB + ".authorities WHERE name='Iconclass' AND active");
	}
}
