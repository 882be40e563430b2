package edu.melnerix.eviada.applications.annotator;

import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * A class which holds a registry of configuration parameters as well as
 * handling the reading and writing of them to the configuration file. This
 * is done per installation and is not related to the project files making up
 * an EVIA annotation effort.
 */
public class ConfigurationManager {
	/**
	 * Namespace given to the cfg-prefixed root element of every written configuration file.
	 */
	public static final String EVIA_WORKBENCH_CONFIG_SCHEMA_V1 = 
		"http://www.digital-archive.example/xml/eviaWorkbenchConfiguration/version1.0/";
	
	/**
	 * Just one instance needed.
	 */
	private static ConfigurationManager INSTANCE;
	
	/**
	 * For debugging and error reporting.
	 */
	private static Logger LOGGER = Logger.getLogger(ConfigurationManager.class.getPackage().toString());
	
	/**
	 * Holds all configuration parameters.
	 */
	private Map<String, String> configurationParameters = new HashMap<String, String>();

	/**
	 * List of local directories to search for media files.
	 */
	private List<File> movieDirectories = new ArrayList<File>();
	
	/**
	 * List of locations of custom layout files.
	 */
	private List<File> layoutFiles = new ArrayList<File>();
	
	/**
	 * The underlying file containing the configuration.
	 */
	private File configFile;
	
	/**
	 * The file that was last opened that should be automatically reopened in
	 * response to crashes or improper program closure.
	 */
	private File improperlyClosedFile;
	
	/**
	 * As a convenience, we also provide a list a of recently opened 
	 * projects.
	 */
	private List<File> recentlyOpenedFiles = new LinkedList<File>();
	
	//Private constructor - use factory methods instead!
	private ConfigurationManager() throws IOException
	{	
		// Same as passing null: the configuration is loaded from the default file in the working
		// directory.
		this(null);
	}
	
	/**
	 * @param configFile file containing the configuration
	 */
	private ConfigurationManager(File configFile) throws IOException
	{
		// A null file means the default name is resolved against the working directory. The file
		// must already exist, because loadConfiguration opens it for reading.
		if (configFile != null) {
			this.configFile = configFile;
		} else {
			//Fall back to the config file in the working directory
			this.configFile = new File("eviadaconfig.cfx");
		}
		loadConfiguration();
	}
	
	/**
	 * Updates the {@link ConfigurationManager} with the configuration file on 
	 * disk.
	 * @throws IOException
	 */
	private void loadConfiguration() throws IOException
	{
		// A missing configuration file makes this throw FileNotFoundException, which leaves the
		// constructor, so no instance is created. Parse errors below are only logged. The manager
		// then keeps whatever readXML had stored before the failure, and every other value uses
		// its default.
		FileInputStream fileIn = new FileInputStream(configFile);
		try {
			readXML(fileIn);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.WARNING, "Error loading \"" + configFile.getAbsolutePath() + "\"!", e);
		}
		fileIn.close();
	}
	
	/**
	 * Writes the current state of the ConfigurationManager out to the configuration
	 * file.
	 * @throws IOException
	 */
	public void saveConfiguration() throws IOException
	{
		// Opening the stream truncates the existing file before anything new is written.
		FileOutputStream fileOut = new FileOutputStream(configFile);
		try {
			writeXML(fileOut);
		} catch (TransformerException e) {
			e.printStackTrace();
			LOGGER.log(Level.WARNING, "Error saving \"" + configFile.getAbsolutePath() + "\"!", e);
		} finally {
			fileOut.close();
		}
	}
	
	/**
	 * @return list of local directories to search for media files
	 */
	public List<File> getMovieDirectories() {
		// The returned list is a read-only view, so it reflects later add and remove calls rather
		// than a snapshot.
		return Collections.unmodifiableList(movieDirectories);
	}
	
	/**
	 * @return list of custom layout files
	 */
	public List<File> getLayoutFiles()
	{
		return Collections.unmodifiableList(layoutFiles);
	}
	
	/**
	 * Adds a new directory to the list of media locations.
	 * @param f the directory to add to the list
	 */
	public void addMovieDirectory(File f)
	{
		// Duplicates are judged by File.equals on the path as given. Two different spellings of
		// the same directory can both be kept.
		if (!movieDirectories.contains(f))
			movieDirectories.add(f);
	}
	
	/**
	 * Removes a directory from the list of media locations.
	 * @param f the directory to remove
	 */
	public void removeMovieDirectory(File f)
	{
		movieDirectories.remove(f);
	}
	
	/**
	 * @return directory containing recognizers
	 */
	public File getToolsDirectory()
	{
		// A relative default is resolved against the working directory, not the configuration
		// file's folder.
		String value = configurationParameters.get("toolsDirectory");
		if (value == null) {
			//TODO: Smarter default value
			return new File("tools");
		}
		return new File(value);
	}
	
	/**
	 * Updates the last used volume setting in the configuration file.
	 * @param volumeLevel between 0.0 and 1.0 inclusive
	 */
	public void setVolumeSetting(float volumeLevel)
	{
		// Stored with Float.toString, so getVolumeSetting can read it back with parseFloat.
		String value = Float.toString(volumeLevel);
		configurationParameters.put("volume", value);
	}
	
	/**
	 * @return default font used to type into categories
	 */
	public Font getDefaultInputTextFont(int style)
	{
		String fontName = configurationParameters.get("defaultInputFontName");
		if (fontName == null) {
			//Default to a font with wide Unicode coverage
			fontName = "Arial Unicode MS";
		}
		String baseSizeStr = configurationParameters.get("inputFontBaseSize");
		if (baseSizeStr == null) {
			baseSizeStr = "12";
		}
		// The size must be a whole number; "12.5" makes parseInt throw NumberFormatException. The
		// style argument is passed to Font unchanged.
		return new Font(fontName, style, Integer.parseInt(baseSizeStr));
	}
	
	/**
	 * @return default font used to display categories
	 */
	public Font getDefaultLabelTextFont(int style)
	{
		String fontName = configurationParameters.get("defaultLabelFontName");
		if (fontName == null) {
			//Default to a font with wide Unicode coverage
			fontName = "Arial Unicode MS";
		}
		String baseSizeStr = configurationParameters.get("labelFontBaseSize");
		if (baseSizeStr == null) {
			baseSizeStr = "12";
		}
		// Same rules as getDefaultInputTextFont, but read from the label keys.
		return new Font(fontName, style, Integer.parseInt(baseSizeStr));
	}
	
	/**
	 * @return volume level last used between 0.0 and 1.0 inclusive
	 */
	public float getVolumeSetting()
	{
		if (configurationParameters.containsKey("volume")) {
			// A stored value that is not a float makes parseFloat throw. Only a missing key falls
			// back to 0.5.
			return Float.parseFloat(configurationParameters.get("volume"));
		} else {
			return .5f;
		}
	}
	
	/**
	 * @return Location of control vocabularies file on disk
	 */
	public File getCVSetFile()
	{
		// As with the tools directory, the default is relative to the working directory.
		String value = configurationParameters.get("cvSetFile");
		if (value == null) {
			//TODO: Smarter default value
			return new File("cvset.sar");
		}
		return new File(value);
	}
	
	//UI preferences
	
	/**
	 * @return radius of sweep's proximity to aggregates of sweeps that will auto-snap
	 * to these sweeps
	 */
	public int getSnapToSweepRadius()
	{
		String value = configurationParameters.get("snapToSweepRadius");
		if (value == null) {
			return 5;
		}
		return Integer.parseInt(value);
	}
	
	public void setSnapToSweepRadius(int snapToSweepRadius)
	{
		configurationParameters.put("snapToSweepRadius", String.valueOf(snapToSweepRadius));
	}
	
	/**
	 * @return number of times per second that video timeline is checked & refreshed
	 */
	public int getVideoPollingRate()
	{
		String value = configurationParameters.get("videoPollingRate");
		if (value == null) {
			return 89;
		}
		return Integer.parseInt(value);
	}
	
	public void setVideoPollingRate(int videoPollingRate)
	{
		configurationParameters.put("videoPollingRate", String.valueOf(videoPollingRate));
	}

	/**
	 * @return percentage radius of event label that when exceeded, the event's
	 * snap indicator should be turned red
	 */
	public float getSnapBackPercentage()
	{
		String value = configurationParameters.get("snapBackPercentage");
		if (value == null) {
			return .2f;
		}
		return Float.parseFloat(value);
	}
	
	public void setSnapBackPercentage(Float snapBackPercent)
	{
		configurationParameters.put("snapBackPercentage", String.valueOf(snapBackPercent));
	}
	
	/**
	 * @return percent of radius around center of the event's snap indicator that
	 * should be ignored for snapping purposes
	 */
	public float getRadiusToIgnore()
	{
		// The stored key differs from the method name. Files written earlier use "sizeOfCenter",
		// so the getter and setter must keep using it.
		String value = configurationParameters.get("sizeOfCenter");
		if (value == null) {
			return .35f;
		}
		return Float.parseFloat(value);
	}
	
	public void setRadiusToIgnore(Float radiusToIgnore)
	{
		configurationParameters.put("sizeOfCenter", String.valueOf(radiusToIgnore));
	}
	

	/**
	 * @return stored password for the controlled vocabulary database
	 */
	public String getControlledVocabularyDBPassword()
	{
		return configurationParameters.get("cvDatabasePassword");
	}
	
	public void setControlledVocabularyDBPassword(String password) {
		configurationParameters.put("cvDatabasePassword", password);
	}

	/**
	 * @return frame rate of current video
	 */
	public Float getVideoFrameRate() {
		String value = configurationParameters.get("videoFrameRate");
		if (value == null) {
			//No frame rate configured, so pick something reasonable
			return 29.97f;
		}
		return Float.valueOf(value);
	}
	
	public void setVideoFrameRate(Float frameRate) {
		configurationParameters.put("videoFrameRate", String.valueOf(frameRate));
	}
	
	//Colors for the various panels and widgets
	public Color getCollectionPanelBackground() {
		if (!configurationParameters.containsKey("collectionPanelBackgroundColor")) {
			return new Color(205, 170, 77);
		} else {
			String color = configurationParameters.get("collectionPanelBackgroundColor");
			// Expects at least three comma-separated integers in red, green, blue order. Fewer
			// parts throw ArrayIndexOutOfBoundsException and extra parts are ignored.
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setCollectionPanelBackground(Color backgroundColor) {
		// Stores only red, green and blue, joined with ", ". Any alpha in the given colour is not
		// kept.
		configurationParameters.put("collectionPanelBackgroundColor", Integer.toString(backgroundColor.getRed()) + ", " + 
				Integer.toString(backgroundColor.getGreen()) + ", " +
				Integer.toString(backgroundColor.getBlue()));
	}
	
	public Color getEventPanelBackground() {
		if (!configurationParameters.containsKey("eventPanelBackgroundColor")) {
			return new Color(205, 122, 77);
		} else {
			String color = configurationParameters.get("eventPanelBackgroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setEventPanelBackground(Color backgroundColor) {
		configurationParameters.put("eventPanelBackgroundColor", Integer.toString(backgroundColor.getRed()) + ", " + 
				Integer.toString(backgroundColor.getGreen()) + ", " +
				Integer.toString(backgroundColor.getBlue()));
	}

	public Color getScenePanelBackground() {
		if (!configurationParameters.containsKey("scenePanelBackgroundColor")) {
			return new Color(180, 192, 66);
		} else {
			String color = configurationParameters.get("scenePanelBackgroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setScenePanelBackground(Color backgroundColor) {
		configurationParameters.put("scenePanelBackgroundColor", Integer.toString(backgroundColor.getRed()) + ", " + 
				Integer.toString(backgroundColor.getGreen()) + ", " +
				Integer.toString(backgroundColor.getBlue()));
	}

	public Color getActionPanelBackground() {
		if (!configurationParameters.containsKey("actionPanelBackgroundColor")) {
			return new Color(77, 95, 205);
		} else {
			String color = configurationParameters.get("actionPanelBackgroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setActionPanelBackground(Color backgroundColor) {
		configurationParameters.put("actionPanelBackgroundColor", Integer.toString(backgroundColor.getRed()) + ", " + 
				Integer.toString(backgroundColor.getGreen()) + ", " +
				Integer.toString(backgroundColor.getBlue()));
	}
	
	public Color getCollectionPanelForeground() {
		// The getter and setter share this exact key spelling. Changing it in only one of them
		// would disconnect stored values from what is read back.
		if (!configurationParameters.containsKey("collectionPanelForgroundColor")) {
			return new Color(0, 0, 0);
		} else {
			String color = configurationParameters.get("collectionPanelForgroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setCollectionPanelForeground(Color foregroundColor) {
		configurationParameters.put("collectionPanelForgroundColor", Integer.toString(foregroundColor.getRed()) + ", " + 
				Integer.toString(foregroundColor.getGreen()) + ", " +
				Integer.toString(foregroundColor.getBlue()));
	}
	
	public Color getEventPanelForeground() {
		if (!configurationParameters.containsKey("eventPanelForegroundColor")) {
			return new Color(0, 0, 0);
		} else {
			String color = configurationParameters.get("eventPanelForegroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setEventPanelForeground(Color foregroundColor) {
		configurationParameters.put("eventPanelForegroundColor", Integer.toString(foregroundColor.getRed()) + ", " + 
				Integer.toString(foregroundColor.getGreen()) + ", " +
				Integer.toString(foregroundColor.getBlue()));
	}

	public Color getScenePanelForeground() {
		if (!configurationParameters.containsKey("scenePanelForegroundColor")) {
			return new Color(0, 0, 0);
		} else {
			String color = configurationParameters.get("scenePanelForegroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setScenePanelForeground(Color foregroundColor) {
		configurationParameters.put("scenePanelForegroundColor", Integer.toString(foregroundColor.getRed()) + ", " + 
				Integer.toString(foregroundColor.getGreen()) + ", " +
				Integer.toString(foregroundColor.getBlue()));
	}

	public Color getActionPanelForeground() {
		if (!configurationParameters.containsKey("actionPanelForegroundColor")) {
			return new Color(0, 0, 0);
		} else {
			String color = configurationParameters.get("actionPanelForegroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setActionPanelForeground(Color foregroundColor) {
		configurationParameters.put("actionPanelForegroundColor", Integer.toString(foregroundColor.getRed()) + ", " + 
				Integer.toString(foregroundColor.getGreen()) + ", " +
				Integer.toString(foregroundColor.getBlue()));
	}	

	public Color getCollectionWidgetBackground() {
		if (!configurationParameters.containsKey("collectionWidgetBackgroundColor")) {
			return new Color(228, 191, 96);
		} else {
			String color = configurationParameters.get("collectionWidgetBackgroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setCollectionWidgetBackground(Color backgroundColor) {
		configurationParameters.put("collectionWidgetBackgroundColor", Integer.toString(backgroundColor.getRed()) + ", " + 
				Integer.toString(backgroundColor.getGreen()) + ", " +
				Integer.toString(backgroundColor.getBlue()));
	}
	
	public Color getEventWidgetBackground() {
		if (!configurationParameters.containsKey("eventWidgetBackgroundColor")) {
			return new Color(227, 142, 94);
		} else {
			String color = configurationParameters.get("eventWidgetBackgroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setEventWidgetBackground(Color backgroundColor) {
		configurationParameters.put("eventWidgetBackgroundColor", Integer.toString(backgroundColor.getRed()) + ", " + 
				Integer.toString(backgroundColor.getGreen()) + ", " +
				Integer.toString(backgroundColor.getBlue()));
	}
	
	public Color getSceneWidgetBackground() {
		if (!configurationParameters.containsKey("sceneWidgetBackgroundColor")) {
			return new Color(203, 214, 86);
		} else {
			String color = configurationParameters.get("sceneWidgetBackgroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setSceneWidgetBackground(Color backgroundColor) {
		configurationParameters.put("sceneWidgetBackgroundColor", Integer.toString(backgroundColor.getRed()) + ", " + 
				Integer.toString(backgroundColor.getGreen()) + ", " +
				Integer.toString(backgroundColor.getBlue()));
	}
	
	public Color getActionWidgetBackground() {
		if (!configurationParameters.containsKey("actionWidgetBackgroundColor")) {
			return new Color(97, 114, 228);
		} else {
			String color = configurationParameters.get("actionWidgetBackgroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setActionWidgetBackground(Color backgroundColor) {
		configurationParameters.put("actionWidgetBackgroundColor", Integer.toString(backgroundColor.getRed()) + ", " + 
				Integer.toString(backgroundColor.getGreen()) + ", " +
				Integer.toString(backgroundColor.getBlue()));
	}	
	
	public Color getCollectionWidgetForeground() {
		if (!configurationParameters.containsKey("collectionWidgetForegroundColor")) {
			return new Color(0, 0, 0);
		} else {
			String color = configurationParameters.get("collectionWidgetForegroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setCollectionWidgetForeground(Color foregroundColor) {
		configurationParameters.put("collectionWidgetForegroundColor", Integer.toString(foregroundColor.getRed()) + ", " + 
				Integer.toString(foregroundColor.getGreen()) + ", " +
				Integer.toString(foregroundColor.getBlue()));
	}
	
	public Color getEventWidgetForeground() {
		if (!configurationParameters.containsKey("eventWidgetForegroundColor")) {
			return new Color(0, 0, 0);
		} else {
			String color = configurationParameters.get("eventWidgetForegroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setEventWidgetForeground(Color foregroundColor) {
		configurationParameters.put("eventWidgetForegroundColor", Integer.toString(foregroundColor.getRed()) + ", " + 
				Integer.toString(foregroundColor.getGreen()) + ", " +
				Integer.toString(foregroundColor.getBlue()));
	}

	public Color getSceneWidgetForeground() {
		if (!configurationParameters.containsKey("sceneWidgetForegroundColor")) {
			return new Color(0, 0, 0);
		} else {
			String color = configurationParameters.get("sceneWidgetForegroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setSceneWidgetForeground(Color foregroundColor) {
		configurationParameters.put("sceneWidgetForegroundColor", Integer.toString(foregroundColor.getRed()) + ", " + 
				Integer.toString(foregroundColor.getGreen()) + ", " +
				Integer.toString(foregroundColor.getBlue()));
	}

	public Color getActionWidgetForeground() {
		if (!configurationParameters.containsKey("actionWidgetForegroundColor")) {
			return new Color(0, 0, 0);
		} else {
			String color = configurationParameters.get("actionWidgetForegroundColor");
			String[] rgbVals = color.split(",\\s*");
			return new Color(Integer.parseInt(rgbVals[0]),
				Integer.parseInt(rgbVals[1]), Integer.parseInt(rgbVals[2]));
		}
	}
	
	public void setActionWidgetForeground(Color foregroundColor) {
		configurationParameters.put("actionWidgetForegroundColor", Integer.toString(foregroundColor.getRed()) + ", " + 
				Integer.toString(foregroundColor.getGreen()) + ", " +
				Integer.toString(foregroundColor.getBlue()));
	}
	
	
	/**
	 * @return true if sweeps should be hidden while being dragged around
	 */
	public boolean getDontRedrawWhileDragging() {
		String value = configurationParameters.get("hideSweepWhileDragging");
		// Only the exact lowercase "true" enables the flag. Any other value, including "TRUE",
		// counts as false.
		if (value != null && value.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setDontRedrawWhileDraggging(boolean skipDrawing) {
		// False removes the key instead of storing "false", so the flag is not written out at all.
		if (skipDrawing) {
			configurationParameters.put("hideSweepWhileDragging", "true");
		} else {
			configurationParameters.remove("hideSweepWhileDragging");
		}
	}
	
	/**
	 * @return seconds to clip from video start for newly created media
	 */
	public int getSecondsToClipFromVideoStart() {
		String value = configurationParameters.get("defaultSecondsToClipFromVideoStart");
		if (value != null) {
			// A non-integer stored value throws NumberFormatException instead of falling back to
			// 0.
			return Integer.parseInt(value);
		} else {
			return 0;
		}
	}
	
	public void setSecondsToClipFromVideoStart(int clipSeconds) {
		configurationParameters.put("defaultSecondsToClipFromVideoStart",
				String.valueOf(clipSeconds));
	}
	
	/**
	 * @return seconds to clip from video end for newly created media
	 */
	public int getSecondsToClipFromVideoEnd() {
		String value = configurationParameters.get("defaultSecondsToClipFromVideoEnd");
		if (value != null) {
			return Integer.parseInt(value);
		} else {
			return 0;
		}
	}
	
	public void setSecondsToClipFromVideoEnd(int clipSeconds) {
		configurationParameters.put("defaultSecondsToClipFromVideoEnd",
				String.valueOf(clipSeconds));
	}

	/**
	 * @param changesPerSave number of unique annotation changes before an
	 * autosave is triggered
	 */
	public void setAutosaveChangesPerSave(int changesPerSave) {
		configurationParameters.put("autosaveChangesPerSave", 
				String.valueOf(changesPerSave));
	}
	
	public int getAutosaveChangesPerSave() {
		String value = configurationParameters.get("autosaveChangesPerSave");
		if (value != null) {
			return Integer.parseInt(value);
		} else {
			// With the default of 1, every change triggers an autosave.
			return 1;
		}
	}
	
	/**
	 * @return directory that autosaves will be saved to.  This will be null
	 * if no location has been specified
	 */
	public File getAutosaveDirectory() {
		String value = configurationParameters.get("autosaveDirectory");
		// No default exists here; callers must handle null.
		if (value == null) {
			return null;
		} else {
			return new File(value);
		}
	}
	
	/**
	 * @return true if administrative capabilities are enabled.  This
	 * includes the ability to directly edit controlled vocabulary terms and
	 * color-coded track markers.
	 */
	public boolean isAdministrativeMode()
	{
		String value = configurationParameters.get("administrativeMode");
		if (value != null && value.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return directory that HTML summaries and their images will be output
	 * to.
	 */
	public File getSummaryOutputDirectory() {
		String directory = configurationParameters.get("htmlOutputDirectory");
		if (directory == null) {
			// A relative default, resolved against the working directory.
			directory = "output";
		} 
		return new File(directory);
	}
	
	/**
	 * @return level of log messages that will be written out.  Messages lower
	 * than this level will be suppressed.
	 */
	public Level getLogLevel() {
		String value = configurationParameters.get("loggingLevel");
		if (value == null) {
			return Level.INFO;
		} else {
			// Level.parse accepts level names such as "WARNING" or integer values. An unrecognised
			// string throws IllegalArgumentException.
			return Level.parse(value);
		}
	}
	
	/**
	 * @return the string pattern that the log file should be saved into, as
	 * per the java.util.logging.FileHandler documentation.  Defaults to 
	 * "%h/awb%u.log". 
	 */
	public String getLogFilePattern() {
		String value = configurationParameters.get("logFilePattern");
		if (value == null) {
			return "%h/awb%u.log";
		} else {
			return value;
		}
	}
	
	/**
	 * @return limit of size of log file before rotation occurs
	 */
	public int getLogSizeLimit() {
		String value = configurationParameters.get("logSizeLimit");
		if (value == null) {
			return 1000000;
		} else {
			return Integer.parseInt(value);
		}
	}

	public boolean shouldLogToConsole() {
		String value = configurationParameters.get("logToConsole");
		if (value != null && value.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return true if video length validation should be skipped when
	 * dropping videos into project.
	 */
	public boolean skipVideoLengthValidation() {
		String value = configurationParameters.get("skipVideoLengthValidation");
		if (value != null && value.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean useNativeFileChooser() {
		String value = configurationParameters.get("useNativeFileChooser");
		if (value != null && value.equals("true")) {
			return true;
		} else {
			return false;
		}		
	}
	
	/**
	 * Optional file containing mapping from project categories to 
	 * controlled vocabulary terms for serialization to ELAN.
	 */
	public File getCategoryMappingFile()
	{
		// Returns null when the key is absent. The file is not checked for existence.
		String path = configurationParameters.get("categoryMappingFile");
		if (path != null) {
			return new File(path);
		} else {
			return null;
		}
	}

	/**
	 * Optional file containing mapping from identifiers for multiword
	 * terms to their full phrasings.
	 */
	public File getTermMappingFile()
	{
		String path = configurationParameters.get("termMappingFile");
		if (path != null) {
			return new File(path);
		} else {
			return null;
		}
	}
	
	public File getCVConfigFile()
	{
		String path = configurationParameters.get("cvconfigFile");
		// The default is relative to the working directory.
		if (path == null) {
			return new File("cvconfig.xml");
		} else {
			return new File(path);
		}
	}

	/**
	 * @return true if we should ask the user if they want to open the .smil 
	 * file that exists for the video being opened
	 */
	public boolean useSmilFile() {
		String value = configurationParameters.get("disableSmilFile");
		// Unlike the other flags, this one is matched ignoring case. Note that "true" here turns
		// the feature off.
		if (value != null && value.equalsIgnoreCase("true")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * @return default directory to show users when looking for existing projects.  If it
	 * isn't set, this will return null.
	 */
	public File getProjectDirectory()
	{
		String path = configurationParameters.get("projectDirectory");
		if (path == null) {
			return null;
		} else {
			File f = new File(path);
			// A stored path that is no longer a directory yields null, but the stored value itself
			// is kept.
			if (f.isDirectory()) {
				return f;
			} else {
				//The default directory may have been deleted!
				return null;
			}
		}
	}
	
	/**
	 * The default directory to show users when looking for existing projects.
	 */
	public void setProjectDirectory(File directory)
	{
		// Stored as an absolute path, so later changes of working directory do not affect it. A
		// null directory throws NullPointerException.
		configurationParameters.put("projectDirectory", directory.getAbsolutePath());
	}
	
	/**
	 * @return the maximum number of recently opened projects that the user can access from
	 * the UI.  If this entry is missing, 4 projects will be shown by default.
	 */
	public int getMaxRecentlyOpened() {
		// An unparsable value is reported and replaced by 4 rather than thrown. The value is read
		// on each call, so a change takes effect at the next notifyOpenedProject.
		String value = configurationParameters.get("maxRecentlyOpened");
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (Throwable t) {
				t.printStackTrace();
				return 4;
			}
		} else {
			return 4;
		}
	}
	
	/**
	 * @return if the program was not closed properly during the last run, this
	 * will return the location of the file that was open as it will contain the
	 * most recent changes.  Returns null if no such preserved file exists.
	 */
	public File getImproperlyClosedFile()
	{
		return improperlyClosedFile;
	}
		
	/**
	 * Makes a change to the configuration file so that if the mediator
	 * closed improperly or crashes, the configuration manager can 
	 * auto-load the given file and reduce data loss.  Note that it is
	 * the <b>auto-saved</b> file that you must supply here, not the one
	 * specified by the user.
	 */
	public void notifyActiveAutoSaveFile(File savedProject) throws IOException {
		// This rewrites the whole configuration, not just the recovery entry, so all current
		// parameters and lists are saved too. A later saveConfiguration() writes no unsavedFile
		// element, so that save also clears the recovery marker.
		FileOutputStream fileOut = new FileOutputStream(configFile);
		try {
			writeXML(fileOut, savedProject);
		} catch (TransformerException e) {
			e.printStackTrace();
			LOGGER.log(Level.WARNING, "Error saving \"" + configFile.getAbsolutePath() + "\"!", e);
		} finally {
			fileOut.close();
		}
	}
	
	/**
	 * @param recentFileIndex number of recent file to be returned.  This
	 * should be between 0 and {@link getMaxRecentlyOpened()} - 1, but no
	 * verification will be made on this number (e.g. if 2 projects have
	 * been opened, and you ask for recent file #4, null will be returned)
	 * 
	 * @return the file that was opened {@code recentFileIndex} projects
	 * ago stored in the program configuration file.
	 */
	public File getRecentlyOpenedFile(int recentFileIndex) {
		// An index at or beyond the list size gives null. A negative index reaches LinkedList.get
		// and throws IndexOutOfBoundsException.
		if (recentlyOpenedFiles.size() <= recentFileIndex) {
			return null;
		} else {
			return recentlyOpenedFiles.get(recentFileIndex);
		}
	}
	
	/**
	 * Updates information in the configuration that a project has been opened,
	 * keeping the most recently opened project first in the list.
	 */
	public void notifyOpenedProject(File proj) {
		// Removing first keeps each project in the list at most once, so reopening it promotes it
		// instead of duplicating it.
		recentlyOpenedFiles.remove(proj);
		recentlyOpenedFiles.add(0, proj);
		if (recentlyOpenedFiles.size() > getMaxRecentlyOpened()) {
			// The entries past the limit are cut from the list itself. With a limit of 4 and four
			// entries, opening a new project gives five and the oldest is dropped; reopening a
			// listed project only moves it to the front.
			recentlyOpenedFiles.subList(getMaxRecentlyOpened(), recentlyOpenedFiles.size()).clear();
		}
	}
	
	
	/**
	 * Writes out the state of the configuration manager to a file.
	 * @throws IOException If the file's not accessible
	 */
	private void writeXML(OutputStream stream) throws IOException, TransformerException {	
		writeXML(stream, null);
	}
	
	/**
	 * Writes out the state of the configuration manager to a file.
	 * @param usedProject Save file to record as the last "active"
	 * working file, to be auto-reopened in case of improper exiting
	 * of the application.  If null, this entry will not be put
	 * in the configuration
	 * @throws IOException If the file's not accessible
	 */
	private void writeXML(OutputStream stream, File usedProject) throws IOException, TransformerException {
		Document doc = DOMUtilities.createDom(EVIA_WORKBENCH_CONFIG_SCHEMA_V1, 
			"cfg:configuration");

		// Each key becomes an element name, so keys must be valid XML names. getParamsElement
		// creates the parameters element on the first call and returns that same element
		// afterwards, so all entries share one parent.
		for (String key : configurationParameters.keySet()) {
			DOMUtilities.addElement(doc, getParamsElement(doc), null, key, 
				configurationParameters.get(key));
		}

		if (movieDirectories.size() != 0) {
			// Media and layout lists are nested inside the parameters element, next to the plain
			// keys. readXML tells them apart by these element names.
			Element movieDirs = DOMUtilities.addElement(doc, getParamsElement(doc), null, "mediaLocations");
			for (File d : movieDirectories) {
				DOMUtilities.addElement(doc, movieDirs, null, "localDirectory", d.toString());
			}
		}
		
		if (layoutFiles.size() != 0) {
			Element customLayouts = DOMUtilities.addElement(doc, getParamsElement(doc), null, "layoutFiles");
			for (File l : layoutFiles) {
				DOMUtilities.addElement(doc, customLayouts, null, "file", l.toString());
			}
		}
		
		// The recovery entry is written only when a project is passed in. This is how a plain save
		// drops it from the file.
		if (usedProject != null) {
			DOMUtilities.addElement(doc, getStateElement(doc), null, "unsavedFile", usedProject.toURI().toString());
		}
		
		for (File recentFile : recentlyOpenedFiles) {
			DOMUtilities.addElement(doc, getStateElement(doc), null, "recentlyOpenedFile", recentFile.toURI().toString());
		}
		
		// The document is built and serialized completely before this single write, encoded as
		// UTF-8.
		stream.write(DOMUtilities.getStringFromDom(doc).getBytes("UTF-8"));
		stream.flush();
	}
	
	/**
	 * Reads in a configuration file and sets the configuration manager to the
	 * configuration specified.
	 */
	private void readXML(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
		Document doc = DOMUtilities.readDocumentFromXMLStream(stream);

		NodeList containedNodeList = getParamsElement(doc).getChildNodes();
		for (int i = 0; i < containedNodeList.getLength(); i++)
		{
			Node containedNode = containedNodeList.item(i);
			// Only the names mediaLocations and layoutFiles are treated as lists. A configuration
			// parameter stored under either key would be read back as a list and lost as a
			// parameter.
			if (containedNode instanceof Element && 
				containedNode.getNodeName().equals("mediaLocations")) 
			{
				//Process movies
				NodeList movieDirs = 
					((Element) containedNode).getElementsByTagName("localDirectory");
				
				for (int j = 0; j < movieDirs.getLength(); j++) {
					// An element with no child node makes getFirstChild() null. The resulting
					// exception ends the whole read in loadConfiguration, and everything after it
					// in the file is skipped.
					String localDir = movieDirs.item(j).getFirstChild().getNodeValue();
					// Entries are appended without the duplicate check in addMovieDirectory, so a
					// path listed twice in the file appears twice here.
					movieDirectories.add(new File(localDir));
				}
			} else if (containedNode instanceof Element && 
				containedNode.getNodeName().equals("layoutFiles"))
			{
				NodeList layoutFiles = 
					((Element) containedNode).getElementsByTagName("file");
				for (int j = 0; j < layoutFiles.getLength(); j++) {
					String layoutLoc = layoutFiles.item(j).getFirstChild().getNodeValue();
					this.layoutFiles.add(new File(layoutLoc));
				}
			} else if (containedNode instanceof Element &&
				containedNode.getFirstChild() instanceof Text)
			{
				Element child = (Element) containedNode;
				configurationParameters.put(child.getTagName(), 
					child.getFirstChild().getNodeValue());
			}
		}
	
		
		//Retrieve any state info saved in the configuration
		Element stateElement = getStateElement(doc);
		// The list is not trimmed to getMaxRecentlyOpened() here. It only shrinks on the next
		// notifyOpenedProject call.
		for (String uri : 
			DOMUtilities.getValueOfChildrenWithName(stateElement, "recentlyOpenedFile")) {
			try {
				// Recent files are stored as file URIs (see writeXML). A URI that fails to parse
				// is skipped, but File(URI) throws IllegalArgumentException for a non-file URI.
				// That exception is not caught here, so it ends the load.
				recentlyOpenedFiles.add(new File(new URI(uri)));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				LOGGER.log(Level.WARNING, "Error parsing recently opened file URI.",
						e);
				//No sense in throwing an exception here - just skip the URI
				continue;
			}
		}
		
		Element unsavedElement = DOMUtilities.getFirstChildWithName(stateElement, "unsavedFile");
		if (unsavedElement != null) {
			try {
				// An element with no child makes getFirstChild() null, and the resulting
				// NullPointerException is not one of the two exceptions caught here.
				improperlyClosedFile = new File(new URI(unsavedElement.getFirstChild().getNodeValue()));
			} catch (DOMException e) {
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, "Error determining auto-recover filename!", e);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, "Error determining auto-recover filename!", e);
			}
		}
	}
	
	/**
	 * @return the element which will contain all the user-friendly parameters for 
	 * the configuration.
	 */
	private Element getParamsElement(Document doc) {
		// getElementsByTagName searches the whole document, so the first element named parameters
		// at any depth is used. If there is none, one is added under the root.
		NodeList list = doc.getElementsByTagName("parameters");
		if (list.getLength() != 0) {
			return (Element) list.item(0);
		} else {
			return DOMUtilities.addElement(doc, doc.getDocumentElement(), 
				null, "parameters");
		}
	}
	
	/**
	 * @return the element which exists to store metadata about the state
	 * of the configuration.
	 */
	private Element getStateElement(Document doc) {
		// Same lookup-or-create rule as getParamsElement, for the state element.
		NodeList list = doc.getElementsByTagName("state");
		if (list.getLength() != 0) {
			return (Element) list.item(0);
		} else {
			return DOMUtilities.addElement(doc, doc.getDocumentElement(), 
				null, "state");
		}
	}
	
	public static ConfigurationManager initializeConfigurationManager(File fileToUse) throws IOException {
		// Each call builds and loads a fresh instance and replaces the previous one. Holders of
		// the old instance keep the old state.
		INSTANCE = new ConfigurationManager(fileToUse);
		return INSTANCE;
	}
	
	public static ConfigurationManager getSingletonInstance() {
		// Returns null until initializeConfigurationManager has run.
		return INSTANCE;
	}
}
