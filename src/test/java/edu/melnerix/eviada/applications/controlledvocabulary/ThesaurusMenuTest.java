/*
 * Drives the Thesaurus menu of a connected program through create, rename, delete and recover,
 * waiting after each step for the tab titles and then comparing the thesauri table read as root.
 * rows returns name/abbreviation/active in id order, so the populated Art and Old come first and
 * new thesauri follow. The last step sends a RemoveThesaurusMessage straight to the message
 * manager to show that removing an inactive thesaurus takes it out of the Recover submenu.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static edu.melnerix.eviada.applications.controlledvocabulary.RunningApplication.waitUntil;
import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.RemoveThesaurusMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;

import java.util.List;

import org.junit.Test;

/**
 * Thesaurus > New, Edit, Delete and Recover in the running program: the tabs follow, and so does
 * MariaDB.
 */
public class ThesaurusMenuTest {
	private static final String DB = "h3thesaurus";

	@Test
	public void createsEditsDeletesAndRecoversThesauriWithTheirTabs() throws Exception {
		RunningApplication app = RunningApplication.connected(DB);

		app.click("Thesaurus", "New Thesaurus...");
		DialogDriver.answer("New Thesaurus", "Add", "Music", "MUS");
		waitUntil(() -> app.tabTitles().equals(List.of("Art", "Music")));
		// an empty name gets the default one
		app.click("Thesaurus", "New Thesaurus...");
		// The name is a single space and the abbreviation empty; the empty abbreviation is stored
		// as an empty string, giving the "//" in the expected row.
		DialogDriver.answer("New Thesaurus", "Add", " ", "");
		waitUntil(() -> app.tabTitles().equals(List.of("Art", "Music", "Untitled Thesaurus")));
		assertEquals(List.of("Art", "Music", "Untitled Thesaurus"), app.items("Thesaurus", "Edit Thesaurus"));
		// active is 1 for thesauri shown as tabs and 0 for Old, which was created inactive.
		assertEquals("Art/A/1 Old/O/0 Music/MUS/1 Untitled Thesaurus//1", rows());

		app.click("Thesaurus", "Edit Thesaurus", "Music");
		DialogDriver.answer("Edit Thesaurus", "Update", "Sound", "SND");
		// Renaming keeps the tab in its place between Art and Untitled Thesaurus.
		waitUntil(() -> app.tabTitles().equals(List.of("Art", "Sound", "Untitled Thesaurus")));
		assertEquals("Art/A/1 Old/O/0 Sound/SND/1 Untitled Thesaurus//1", rows());

		app.click("Thesaurus", "Delete Thesaurus", "Sound");
		waitUntil(() -> app.tabTitles().equals(List.of("Art", "Untitled Thesaurus")));
		// Deleting keeps the row with active 0 and adds the name to Recover, after Old.
		assertEquals(List.of("Old", "Sound"), app.items("Thesaurus", "Recover Thesaurus"));
		assertEquals("Art/A/1 Old/O/0 Sound/SND/0 Untitled Thesaurus//1", rows());

		app.click("Thesaurus", "Recover Thesaurus", "Sound");
		waitUntil(() -> app.tabTitles().equals(List.of("Art", "Sound", "Untitled Thesaurus")));
		app.click("Thesaurus", "Recover Thesaurus", "Old");
		// Recovered tabs are placed in id order rather than at the end: Old lands between Art and
		// Sound.
		waitUntil(() -> app.tabTitles().equals(List.of("Art", "Old", "Sound", "Untitled Thesaurus")));
		assertEquals("Art/A/1 Old/O/1 Sound/SND/1 Untitled Thesaurus//1", rows());

		// a deleted (inactive) thesaurus that is then removed leaves the Recover menu
		app.click("Thesaurus", "Delete Thesaurus", "Untitled Thesaurus");
		waitUntil(() -> app.items("Thesaurus", "Recover Thesaurus").equals(List.of("Untitled Thesaurus")));
		// Untitled Thesaurus is now the only inactive row, so the query returns one row, split
		// into its id and modifying session id.
		String[] untitled = RunningApplication.query("SELECT id, modifying_session_id FROM " + DB + ".thesauri WHERE active = 0").split("/");
		// The removed thesaurus is described by the stored id and modifying session id read just
		// above.
		DefaultMessageManager.getInstance().passSequentialMessage(new RemoveThesaurusMessage(new Thesaurus(
				Integer.parseInt(untitled[0]), "Untitled Thesaurus", "", null, false, Integer.parseInt(untitled[1])), new BitFlagScope(4)));
		waitUntil(() -> app.items("Thesaurus", "Recover Thesaurus").isEmpty());
	}

	private static String rows() throws Exception {
		return RunningApplication.query("SELECT name, abbreviated_name, active FROM " + DB + ".thesauri ORDER BY id");
	}
}
