/*
 * Checks that ConfigurationManager reads a configuration file in a temporary folder, keeps changed
 * settings across a save and a fresh load, records an autosave file for recovery, and caps the
 * recently opened list. Each test writes its file with configFile and loads it with
 * initializeConfigurationManager. Loading the same file again with a second manager stands for a
 * restart of the program.
 */
package edu.melnerix.eviada.applications.annotator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotatorConfigurationManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Wraps the parameters and state fragments in a cfg:configuration root in the
	 * EVIA_WORKBENCH_CONFIG_SCHEMA_V1 namespace, while the inner elements carry no prefix. The
	 * name is fixed, so a test may call this only once, because TemporaryFolder.newFile fails on
	 * an existing file.
	 */
	private File configFile(String parameters, String state) throws Exception {
		File file = folder.newFile("eviadaconfig.cfx");
		Files.writeString(file.toPath(), "<cfg:configuration xmlns:cfg=\"" + ConfigurationManager.EVIA_WORKBENCH_CONFIG_SCHEMA_V1
				+ "\"><parameters>" + parameters + "</parameters><state>" + state + "</state></cfg:configuration>");
		return file;
	}

	@Test
	public void changedSettingsSaveAndLoadAgain() throws Exception {
		// Volume and one media directory come from the file, and the state holds one recent
		// project as a file: URI.
		File file = configFile("<volume>0.25</volume><mediaLocations><localDirectory>/media/a</localDirectory></mediaLocations>",
				"<recentlyOpenedFile>file:/projects/old.eviada</recentlyOpenedFile>");
		ConfigurationManager manager = ConfigurationManager.initializeConfigurationManager(file);
		assertEquals(0.25f, manager.getVolumeSetting(), 0f);
		manager.setVideoPollingRate(30);
		manager.setEventPanelBackground(new Color(10, 200, 30));
		manager.setActionWidgetForeground(new Color(1, 2, 3));
		manager.addMovieDirectory(new File("/media/b"));
		manager.notifyOpenedProject(new File("/projects/new.eviada"));
		manager.saveConfiguration();

		// Settings the file never held are expected back as defaults, such as the collection panel
		// colour (205, 170, 77) and the frame rate 29.97.
		ConfigurationManager loaded = ConfigurationManager.initializeConfigurationManager(file);
		assertEquals(0.25f, loaded.getVolumeSetting(), 0f);
		assertEquals(30, loaded.getVideoPollingRate());
		assertEquals(new Color(10, 200, 30), loaded.getEventPanelBackground());
		assertEquals(new Color(1, 2, 3), loaded.getActionWidgetForeground());
		assertEquals(new Color(205, 170, 77), loaded.getCollectionPanelBackground());
		assertEquals(29.97f, loaded.getVideoFrameRate(), 0f);
		// The directory read from the file stays first, and the one added follows it.
		assertEquals(Arrays.asList(new File("/media/a"), new File("/media/b")), loaded.getMovieDirectories());
		// The newly opened project takes index 0 and pushes the one from the state to index 1,
		// read back as a plain File.
		assertEquals(new File("/projects/new.eviada"), loaded.getRecentlyOpenedFile(0));
		assertEquals(new File("/projects/old.eviada"), loaded.getRecentlyOpenedFile(1));
	}

	@Test
	public void autosaveFileIsRecoveredUntilThePlainSave() throws Exception {
		File file = configFile("", "");
		ConfigurationManager manager = ConfigurationManager.initializeConfigurationManager(file);
		// The autosave file is recorded at once: a second manager loading the same file, with no
		// save in between, reports it as improperly closed.
		manager.notifyActiveAutoSaveFile(new File("/autosave/project 1.eviada"));
		assertEquals(new File("/autosave/project 1.eviada"),
				ConfigurationManager.initializeConfigurationManager(file).getImproperlyClosedFile());
		// A plain save clears the record, so the next load finds nothing to recover.
		manager.saveConfiguration();
		assertNull(ConfigurationManager.initializeConfigurationManager(file).getImproperlyClosedFile());
	}

	@Test
	public void recentFilesKeepTheNewestUpToTheLimit() throws Exception {
		ConfigurationManager manager = ConfigurationManager.initializeConfigurationManager(
				configFile("<maxRecentlyOpened>3</maxRecentlyOpened>", ""));
		// Trace with a limit of 3: a, b, c gives c b a. Then d pushes a out, giving d c b. Opening
		// b again moves it to the front rather than adding a duplicate, giving b d c.
		for (String name : new String[] { "a", "b", "c", "d", "b" }) {
			manager.notifyOpenedProject(new File("/p/" + name));
		}
		assertEquals(new File("/p/b"), manager.getRecentlyOpenedFile(0));
		assertEquals(new File("/p/d"), manager.getRecentlyOpenedFile(1));
		assertEquals(new File("/p/c"), manager.getRecentlyOpenedFile(2));
		// An index past the limit gives null rather than an exception.
		assertNull(manager.getRecentlyOpenedFile(3));
	}
}
