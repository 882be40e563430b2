/*
 * Checks through the running window that the new-term defaults dialog writes its choices to a
 * per-connection XML file, and that a term created after disconnecting and reconnecting starts
 * with them. The steps run in order: remove any file from an earlier run, insert a custom field
 * directly as database root, connect, save the defaults and check the file text. The test then
 * reconnects, creates a root term on the event thread and polls the database until that term shows
 * up.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static edu.melnerix.eviada.applications.controlledvocabulary.RunningApplication.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.DialogDriver;
import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.AuthorityComboBox;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.ThesaurusContainer;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.CreateNewRootTermAction;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Settings > Defaults for New Terms saves the default authority and custom-field values to
 * "<display name>_config.xml"; after a reconnect, a new term starts with them.
 */
public class ConfigurationMenuTest {
	/**
	 * Schema name shared by the start call, the direct insert and the query in newTerm, so all
	 * three touch the same repository.
	 */
	private static final String DB = "h3config";

	@Test
	public void theSavedNewTermDefaultsOutliveAReconnectAndFillNewTerms() throws Exception {
		File config = new File("Load test_config.xml");
		// Deleted before starting so the later wait on its existence can only pass once this run's
		// Save has written it; a missing file is ignored.
		config.delete();
		RunningApplication app = RunningApplication.start(DB);
		try (Connection root = TestDatabase.rootConnection()) {
			// Inserted before connecting, so the connection loads a custom field with id 1, the
			// fieldId the saved XML is expected to carry.
			root.createStatement().execute("INSERT INTO " + DB + ".local_fields (id, name) VALUES (1, 'Language')");
		}
		app.click("File", "Connect to Load test");
		waitUntil(() -> app.tabTitles().equals(List.of("Art")) && app.bar.getMenuCount() == 5);

		app.click("Settings", "Defaults for New Terms...");
		Dialog dialog = DialogDriver.waitFor("New Term Defaults");
		AuthorityComboBox authority = DialogDriver.find(dialog, AuthorityComboBox.class).get(0);
		// Index 0 is the one authority the populated repository holds, stored as authorityId 1;
		// invokeAndWait finishes the selection on the event thread before the dialog is answered.
		SwingUtilities.invokeAndWait(() -> authority.setSelectedIndex(0));
		DialogDriver.answer("New Term Defaults", "Save", "Latin");
		waitUntil(config::exists);
		String saved = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// (?s) lets .* cross line breaks, and \s* allows any whitespace between the elements.
		assertTrue(saved, saved.matches("(?s).*<defaultNewTerm>\\s*<authorityId>1</authorityId>\\s*<customField fieldId=\"1\">Latin</customField>.*"));

		app.click("File", "Disconnect");
		waitUntil(() -> app.bar.getMenuCount() == 4);
		app.click("File", "Connect to Load test");
		waitUntil(() -> app.tabTitles().equals(List.of("Art")) && app.bar.getMenuCount() == 5);
		ThesaurusContainer art = (ThesaurusContainer) app.tabs.getComponentAt(0);
		// The action runs with a null event instead of through a menu; invokeLater keeps it on the
		// event thread while this thread polls.
		SwingUtilities.invokeLater(() -> new CreateNewRootTermAction(DefaultMessageManager.getInstance(), art.getThesaurus()).actionPerformed(null));
		String term = "";
		// Up to 100 polls 100 ms apart, about ten seconds, stopping at the first non-empty result.
		for (int i = 0; i < 100 && term.isEmpty(); i++) {
			Thread.sleep(100);
			term = newTerm();
		}
		assertEquals("Getty/Latin", term);
	}

	/** The authority and Language value of the term named "New Term", or "" while there is none. */
	private static String newTerm() throws Exception {
		// The inner join on authorities hides a term without an authority, so the poll keeps
		// waiting. The LEFT JOIN keeps a term without a custom value, which reads as the authority
		// name followed by "/null".
		return RunningApplication.query("SELECT a.name, f.value FROM " + DB + ".terms t JOIN " + DB + ".authorities a ON a.id = t.authority_id LEFT JOIN "
				+ DB + ".term_local_fields f ON f.term_id = t.id WHERE t.name = 'New Term'");
	}
}
