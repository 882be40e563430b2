/*
 * Drives the Authority menu of a program that RunningApplication has connected to a populated
 * database. After each action, the test checks both the menu items and the rows of the authorities
 * table. waitUntil polls for each expected menu state before the table is queried.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static edu.melnerix.eviada.applications.controlledvocabulary.RunningApplication.waitUntil;
import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.AuthorityComboBox;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Authority > New, Edit, Delete and Recover in the running program, against MariaDB.
 */
public class AuthorityMenuTest {
	private static final String DB = "h3authority";

	@Test
	public void createsEditsDeletesAndRecoversAuthoritiesButKeepsOneThatTermsUse() throws Exception {
		// The database is expected to start with the authority Getty and the term Painting that
		// uses it.
		RunningApplication app = RunningApplication.connected(DB);
		// Built with an empty list, the combo box learns of authorities only through the message
		// manager. It should end up holding Iconclass alone, the one authority created after it.
		AuthorityComboBox combo = new AuthorityComboBox(DefaultMessageManager.getInstance(),
				Authority.ALPHABETICAL_COMPARATOR, new ArrayList<Authority>());

		app.click("Authority", "New Authority");
		DialogDriver.answer("New Authority", "OK", "Iconclass");
		waitUntil(() -> app.items("Authority", "Delete Authority").equals(List.of("Getty", "Iconclass")));
		assertEquals(List.of("Getty", "Iconclass"), app.items("Authority", "Edit Authority"));
		waitUntil(() -> combo.getItemCount() == 1 && "Iconclass".equals(combo.getItemAt(0).toString()));
		// Each expected row reads name/active in id order, so Getty/1 Iconclass/1 means both
		// authorities are active.
		assertEquals("Getty/1 Iconclass/1", rows());

		app.click("Authority", "Edit Authority", "Iconclass");
		DialogDriver.answer("Edit Authority", "Save Changes", "ICONCLASS");
		waitUntil(() -> app.items("Authority", "Edit Authority").equals(List.of("Getty", "ICONCLASS")));
		assertEquals("Getty/1 ICONCLASS/1", rows());

		// Painting still uses Getty: the program refuses, says why, and changes nothing
		app.click("Authority", "Delete Authority", "Getty");
		Dialog error = DialogDriver.waitFor("Error");
		assertEquals("Cannot delete authority \"Getty\" because the term \"Painting\" still uses it.", DialogDriver.message(error));
		DialogDriver.press(error, "OK");
		waitUntil(() -> app.items("Authority", "Delete Authority").equals(List.of("Getty", "ICONCLASS")));
		assertEquals("Getty/1 ICONCLASS/1", rows());

		// Deleting an unused authority only sets active to 0: the row stays, and the authority
		// moves from the Delete menu to the Recover menu.
		app.click("Authority", "Delete Authority", "ICONCLASS");
		waitUntil(() -> app.items("Authority", "Recover Authority").equals(List.of("ICONCLASS")));
		assertEquals(List.of("Getty"), app.items("Authority", "Delete Authority"));
		assertEquals("Getty/1 ICONCLASS/0", rows());

		// Recovering sets active back to 1 on the same row.
		app.click("Authority", "Recover Authority", "ICONCLASS");
		waitUntil(() -> app.items("Authority", "Delete Authority").equals(List.of("Getty", "ICONCLASS")));
		assertEquals("Getty/1 ICONCLASS/1", rows());
	}

	private static String rows() throws Exception {
		return RunningApplication.query("SELECT name, active FROM " + DB + ".authorities ORDER BY id");
	}
}
