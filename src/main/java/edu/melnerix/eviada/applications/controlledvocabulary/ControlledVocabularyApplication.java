/*
 * Builds and shows the controlled-vocabulary main window, then reacts to messages from the shared
 * message manager. The constructor sends logging to a file, reads repositories.xml into a
 * RepositoryConfiguration, lays out the frame and registers this object as both sequential
 * processor and asynchronous listener. Each incoming message is moved to the Swing event thread
 * with invokeLater and handled there by instanceof dispatch. Thesaurus containers live either as
 * tabs in the tabbed pane, if active, or in the deactivated list. The mode radio buttons,
 * connection and disconnection change both groups, so every open thesaurus stays in the same
 * display mode.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import edu.melnerix.eviada.applications.controlledvocabulary.gui.ThesaurusContainer;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddThesaurusRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ConnectToThesaurusRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.DisconnectFromThesaurusRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.DisplayTermMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.NotifyDisconnectedMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ProvideThesaurusFromRepositoryMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.StatusBar;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepositoryException;
import edu.melnerix.eviada.shared.cv.messaging.NotifyAddedThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyRemovedThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.TermMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessageListener;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.messaging.SequentialMessageProcessor;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.DOMUtilities;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main class encapsulating the ControlledVocabulary Application.
 */
public class ControlledVocabularyApplication implements ActionListener,
SequentialMessageProcessor, AsynchronousMessageListener 
{
    /**
     * The location of the log files to be generated.
     */
    public static final String LOG_FILE_PATTERN = "log/cv%u.log";
    
    /**
     * The level at and above which to log in the generated log files.
     */
    public static final Level LOGGING_LEVEL = Level.INFO;


    
    /**
     * Action command of the alphabetical radio button; actionPerformed checks for it to switch
     * every container, shown or deactivated, to alphabetical display.
     */
    public static final String SWITCH_TO_ALPHABETICAL_MODE_COMMAND =
        "ALPHABETICAL";
    
    
    /**
     * Action command of the hierarchical radio button, the mode selected at start-up.
     */
    public static final String SWITCH_TO_HIERARCHICAL_MODE_COMMAND =
        "HIERARCHICAL";
    
    
    /**
     * The instance is not stored; its constructor does all the set-up and makes the window
     * visible.
     */
    public static void main(String[] args) 
    {
        new ControlledVocabularyApplication();
    }
    
    /**
     * Singleton from DefaultMessageManager.getInstance(), cast to the default class; the same
     * instance goes to the thesaurus manager, menu bar, configuration manager and every container.
     */
    private DefaultMessageManager messageManager;

    /**
     * <code>ConfigurationManager</code> handling configuration issues.
     */
    private ConfigurationManager cm;

    /**
     * <code>RepositoryConfiguration</code> with the available
     * repositories.
     */
    private RepositoryConfiguration rc;

    /**
     * <code>ThesaurusManager</code> managing the connection with the repository.
     */
    private ThesaurusManager tm;

    /**
     * <code>JFrame</code> being the application's main window.
     */
    private JFrame mainWindow = null;

    /**
     * <code>JRadioButton</code> for toggling to hierarchical mode.
     */
    private JRadioButton hiearchical;
    
    /**
     * <code>JRadioButton</code> for toggling to alphabetical mode.
     */
    private JRadioButton alphabetical;
    
    /**
     * <code>JTabbedPane</code> with a group of <code>JPanels<code> one
     * for each open thesaurus.
     */
    private JTabbedPane thesaurusTabbedPane;
    
    /**
     * <code>List</code> of <code>ThesaurusContainer<code> with non-active
     * thesauri. These containers are not displayed in the
     * <code>thesaurusTabbedPane</code>.
     */
    private List<ThesaurusContainer> deactivatedThesaurusContainers;

    /**
     * <code>StatusBar</code> displaying the current status.
     */
    private StatusBar statusBar;

    /**
     * <code>ApplicationMenuBar</code> encapsulating the different
     * menus available in the ControlledVocabularyManager.
     */
    private ApplicationMenuBar menuBar;

    /**
     * Constructor. Builds a new <code>ControlledVocabularyApplication</code>.
     */
    public ControlledVocabularyApplication() 
    {

        // Look-and-feel errors are only printed, and the application continues with whatever look
        // and feel is already installed.
        try 
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (ClassNotFoundException exception) 
        {
            exception.printStackTrace();
        }
        catch (InstantiationException exception) 
        {
            exception.printStackTrace();
        }
        catch (IllegalAccessException exception) 
        {
            exception.printStackTrace();
        }
        catch (UnsupportedLookAndFeelException exception) 
        {
            exception.printStackTrace();
        }

        try
        {
            // Log all messages at level INFO and is only logging to the 
            // trace file 1000000 bytes long maximum and only a maximum of one 
            // trace file
            Logger logger = Logger.getLogger("");            
            logger.setLevel(LOGGING_LEVEL);
            Handler[] handlers = logger.getHandlers();            
            // Each log file holds at most 1000000 bytes, only one file is used, and records are
            // appended across runs; %u becomes a number that keeps the name unique when the file
            // is locked, and a missing log directory makes this constructor throw.
            Handler file = new FileHandler(LOG_FILE_PATTERN, 1000000, 1, true);
            file.setFormatter(new SimpleFormatter());
            file.setLevel(LOGGING_LEVEL);            
            logger.addHandler(file);            
            // The handlers array was read before the file handler was added, so only the root
            // handlers that existed earlier are removed and records reach only the log file.
            for (Handler handler: handlers) 
            {
                logger.removeHandler(handler);
            }
        }
        catch (Exception exception)
        {
            // When the handler cannot be created, the removal loop above is never reached, so the
            // earlier root handlers stay and receive this SEVERE record.
            exception.printStackTrace();
            Logger.getLogger("").log(Level.SEVERE, 
            "Unable to generate log file!", exception);
        }
        
        mainWindow = 
            new JFrame(LocalizationHelper.getString(getClass(), 
            "applicationName")); //$NON-NLS-1$
        
        // create the message manager
        messageManager = (DefaultMessageManager)
        DefaultMessageManager.getInstance();
        
        // create a ThesaurusManager
        tm = new ThesaurusManager(messageManager, mainWindow);
        
        // create an empty RepositoryConfiguration
        rc = new RepositoryConfiguration();

        // read the RepositoryConfiguration from the required location
        FileInputStream in = null;
        
        // The file name is resolved against the working directory; if it is missing or cannot be
        // parsed, the empty configuration built just above is kept and the error is only printed.
        try 
        {
            File repositories = new File("repositories.xml");
            in = new FileInputStream(repositories);            
            rc = new RepositoryConfiguration(
                    DOMUtilities.readDocumentFromXMLStream(in)
                    .getDocumentElement());
            // Closing the stream and setting it to null here means the finally block closes it
            // only when reading or parsing threw first.
            in.close();
            in = null;
        }
        catch (Throwable exception)
        {
            exception.printStackTrace();
        }
        finally 
        {
            if (in != null) 
            {
                try 
                {
                    in.close();
                }
                catch (IOException exception)
                {
                    exception.printStackTrace();
                    messageManager.queueAsynchronousMessage(new 
                            DisplayErrorMessage(exception));
                }
            }            
        }        

        deactivatedThesaurusContainers = new ArrayList();

        // The preferred size matches the actual size, so a later pack() would keep the 800x600
        // window.
        mainWindow.setSize(new Dimension(800,600));
        mainWindow.setPreferredSize(new Dimension(800, 600));
        
        // center the window
        Toolkit toolkit =  Toolkit.getDefaultToolkit();
        // Centres the fixed 800x600 frame; on a 1920x1080 screen the corner lands at
        // ((1920-800)/2, (1080-600)/2) = (560, 240).
        mainWindow.setLocation
        ((toolkit.getScreenSize().width - 800) / 2, 
                (toolkit.getScreenSize().height - 600) / 2);

        thesaurusTabbedPane = new JTabbedPane();
        // The tab pane stays hidden until connectToDatabase succeeds, and disconnectFromDatabase
        // hides it again.
        thesaurusTabbedPane.setVisible(false);

        statusBar = new StatusBar(mainWindow);

        // The OR of the six flags is 0x02|0x10|0x04|0x20|0x40|0x100 = 0x176, so authority,
        // database, configuration and authority-representation messages are not routed here.
        messageManager.addSequentialMessageProcessor(this, 
                new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG
                | ScopeManager.APPLICATION_SCOPE_FLAG | ScopeManager.THESAURUS_SCOPE_FLAG 
                | ScopeManager.SEARCH_RESULTS_SCOPE_FLAG | ScopeManager.TERM_DISPLAY_SCOPE_FLAG
                | ScopeManager.THESAURUS_REPRESENTATION_SCOPE_FLAG));

        // listen to notifications in the same scopes
        messageManager.addAsynchronousMessageListener(this, 
                new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG 
                | ScopeManager.APPLICATION_SCOPE_FLAG | ScopeManager.THESAURUS_SCOPE_FLAG 
                | ScopeManager.SEARCH_RESULTS_SCOPE_FLAG | ScopeManager.TERM_DISPLAY_SCOPE_FLAG
                | ScopeManager.THESAURUS_REPRESENTATION_SCOPE_FLAG));

        // Both mode buttons start disabled because there is nothing to switch until a repository
        // is open.
        alphabetical = new JRadioButton(
                LocalizationHelper.getString(getClass(), 
                "alphabeticalModeLabel")); //$NON-NLS-1$
        
        alphabetical.setActionCommand(SWITCH_TO_ALPHABETICAL_MODE_COMMAND);
        alphabetical.addActionListener(this);
        alphabetical.setEnabled(false);
        hiearchical = new JRadioButton(
                LocalizationHelper.getString(getClass(), 
                "hierarchicalModeLabel")); //$NON-NLS-1$
        
        hiearchical.setActionCommand(SWITCH_TO_HIERARCHICAL_MODE_COMMAND);
        hiearchical.addActionListener(this);
        // Hierarchical is the initial mode, so containers are switched to alphabetical only when
        // that button is selected.
        hiearchical.setSelected(true);
        hiearchical.setEnabled(false);
        
        // The group makes the two buttons mutually exclusive, and each selection fires an
        // ActionEvent to actionPerformed.
        ButtonGroup viewMode = new ButtonGroup();
        viewMode.add(alphabetical);
        viewMode.add(hiearchical);

        JPanel viewModePanel = new JPanel();
        viewModePanel.setLayout(
                new BoxLayout(viewModePanel, BoxLayout.X_AXIS));
        viewModePanel.add(alphabetical);
        viewModePanel.add(hiearchical);

        mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainWindow.getContentPane().setLayout(new BorderLayout());
        mainWindow.add(thesaurusTabbedPane, BorderLayout.CENTER);
        mainWindow.add(statusBar, BorderLayout.SOUTH);
        mainWindow.add(viewModePanel, BorderLayout.NORTH);

        // The menu bar gets the same RepositoryConfiguration object that
        // AddThesaurusRepositoryMessage extends later.
        menuBar = new ApplicationMenuBar(mainWindow,
                messageManager, rc);
        
        mainWindow.setJMenuBar(menuBar);

        // Shown only after all components and the menu bar are attached, so the first paint
        // already has the full layout.
        mainWindow.setVisible(true);
    }

    /**
     * Connects to the given database.
     * 
     * @param definition <code>RepositoryDefintion<code> with the definition
     *          of the repository to be used.
     */
    public void connectToDatabase(final RepositoryConfiguration.RepositoryDefinition definition) 
    {
        // A failed load is reported on the status bar through an asynchronous DisplayErrorMessage
        // instead of being thrown to the message handler.
        try
        {            
            // connect to the database
            tm.loadDatabase(definition);            
        }
        catch (ThesaurusRepositoryException e) 
        {
            e.printStackTrace();
            messageManager.queueAsynchronousMessage(
                    new DisplayErrorMessage(e));
        }

        // Checked even after an exception, so a failed connection leaves the interface
        // disconnected; on success the undo history is cleared and a configuration manager is
        // built from the connection's custom fields and config file, with its menu stored under
        // the key "CONFIG".
        if (tm.isOpen())
        {
            messageManager.clearUndoRedoStack();
            cm = new ConfigurationManager
                    (messageManager, tm, tm.getCustomFieldConfiguration(), 
                            thesaurusTabbedPane, tm.getConfigFileForConnection());
            menuBar.addExtraMenu("CONFIG", cm.getConfigurationMenu());            
            menuBar.setThesaurusOpen();
            alphabetical.setEnabled(true);
            hiearchical.setEnabled(true);
            thesaurusTabbedPane.setVisible(true);
        }                
    }
    

    /**
     * Disconnects the currently connected thesaurus.
     */
    private void disconnectFromDatabase() 
    {
        // Undoes connectToDatabase: the undo history is dropped, the "CONFIG" menu is removed and
        // the mode buttons and tab pane are disabled and hidden.
        tm.closeDatabase();
        menuBar.setThesaurusClosed();
        messageManager.clearUndoRedoStack();
        menuBar.removeExtraMenu("CONFIG");
        // cm is set to null afterwards, so a later connectToDatabase builds a fresh configuration
        // manager.
        messageManager.removeQueryMessageProcessor(cm);
        cm = null;
        alphabetical.setEnabled(false);
        hiearchical.setEnabled(false);
        thesaurusTabbedPane.setVisible(false);
    }

    /**
     * Processes the given <code>SynchronizedMessage</code>.
     * 
     * @param message <code>SynchronizedMessage</code> with the message
     * to process.
     */
    public void processSequentialMessage(final SynchronizedMessage 
            message)
    throws MessageProcessingFailedException 
    {
        // Returns at once; the message is handled later on the event thread, so Swing components
        // are only touched there.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                internalProcessSequentialMessage(message);
            }
        });
    }

    /**
     * Sent to the EDT, this method processes the given <code>
     * SynchronizedMessage</code> for real.
     * 
     * @param message <code>SynchronizedMessage</code> with the message
     * to process.
     */
    public void internalProcessSequentialMessage(SynchronizedMessage 
            message) 
    {
        // The repository's thesaurus and its terms become a new container that takes the current
        // display mode and goes to a tab or to the deactivated list.
        if (message instanceof ProvideThesaurusFromRepositoryMessage) 
        {
            ProvideThesaurusFromRepositoryMessage pt =
                (ProvideThesaurusFromRepositoryMessage) message;

            try 
            {
                ThesaurusContainer tc =
                    new ThesaurusContainer(
                            messageManager, tm, tm,
                            new Thesaurus(pt.getThesaurus()),
                            pt.getTerms(), pt.getCustomFieldConfiguration());

                if (alphabetical.isSelected()) 
                {
                    tc.switchToAlphabeticalMode();
                }

                // Active thesauri get a sorted tab; inactive ones are kept off-screen so that mode
                // switches and later update messages still reach them.
                if (tc.getThesaurus().isActive) 
                {
                    addTab(tc);
                }
                else 
                {
                    deactivatedThesaurusContainers.add(tc);
                }
            }
            catch (NoClassDefFoundError e) 
            {
                // NoClassDefFoundError is caught before Throwable so the message can name the
                // class that was not found.
                e.printStackTrace();

                messageManager.queueAsynchronousMessage(
                        new DisplayErrorMessage(
                                "Unable to locate class: " 
                                        + e.getLocalizedMessage(), e));
            }
            catch (Throwable e) 
            {
                e.printStackTrace();
                messageManager.queueAsynchronousMessage(
                        new DisplayErrorMessage(
                                "Error displaying thesaurus!", e));
            }
        }
        else if (message instanceof TermMessage) 
        {
            // This local tm hides the ThesaurusManager field for the rest of the branch.
            TermMessage tm = (TermMessage) message;
            ThesaurusContainer c = getThesaurusComponent(
                    tm.getThesaurus().databaseId);
            // Brings the tab of the message's thesaurus to the front, found by its database id.
            thesaurusTabbedPane.setSelectedComponent(c);
        }
    }

    /**
     * Processes the given <code>AsynchronousMessage</code>.
     * 
     * @param message <code>AsynchronousMessage</code> with the message
     * to process.
     */
    public void notifyAsynchronousMessage(final AsynchronousMessage 
            message) 
    {
        // Same hand-off as processSequentialMessage, so handlers below, including connect and
        // disconnect, run on the event thread.
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() 
            {
                internalNotifyAsynchronousMessage(message);
            }
        });
    }

    /**
     * Sent to the EDT, processes the given <code>
     * AsynchronousMessage</code> for real.
     * 
     * @param message <code>AsynchronousMessage</code> with the message
     * to process.
     */
    public void internalNotifyAsynchronousMessage(AsynchronousMessage 
            message) 
    {
        if (message instanceof DisplayTermMessage) 
        {
            DisplayTermMessage dtm = (DisplayTermMessage) message;
            // A CLOSE operation changes no tab selection; every other operation selects the tab of
            // the term's thesaurus.
            if (dtm.getOp().equals(DisplayTermMessage.Operation.CLOSE)) 
            {
                // closing a term. nothing to do at the moment
            }
            else 
            {
                // select one of the already open thesauri(required to display one TERM)
                ThesaurusContainer container = getThesaurusComponent(
                        dtm.getTerm().thesaurusId);
                thesaurusTabbedPane.setSelectedComponent(container);
            }
        }
        else if (message instanceof AddThesaurusRepositoryMessage) 
        {
            AddThesaurusRepositoryMessage atm = (AddThesaurusRepositoryMessage) message;
            // The definition is added in memory first, then the whole configuration is written
            // back to repositories.xml.
            rc.addRepository(atm.getRepositoryDefinition());
            try 
            {
                DOMUtilities.writeFileFromDom(rc.getDocument(), new 
                        File("repositories.xml"));
            }
            catch (Throwable t) 
            {
                t.printStackTrace();
                // If saving fails, the new repository is still available for this session but is
                // not in the file, and a localized warning names repositories.xml.
                messageManager.queueAsynchronousMessage(
                        new DisplayErrorMessage(
                                LocalizationHelper.getString(getClass(), 
                                        "unableToSaveRepositoryDefinitionWarning", 
                                        new Object[]{"repositories.xml"}),t));
            }
        }
        else if (message instanceof ConnectToThesaurusRepositoryMessage) 
        {
            connectToDatabase(
                    ((ConnectToThesaurusRepositoryMessage) message)
                    .getRepositoryDefinition());
        }
        else if (message instanceof DisconnectFromThesaurusRepositoryMessage) 
        {
            disconnectFromDatabase();
        }
        else if (message instanceof NotifyAddedThesaurusMessage) 
        {
            NotifyAddedThesaurusMessage nmt =
                (NotifyAddedThesaurusMessage) message;
            Thesaurus th = new Thesaurus(nmt.getThesaurus());
            // Unlike the provide-from-repository path, no terms are passed, and the custom field
            // configuration comes from the current connection.
            ThesaurusContainer tc =
                new ThesaurusContainer(messageManager, tm, tm, th, null, 
                        tm.getCustomFieldConfiguration());

            if (alphabetical.isSelected()) 
            {
                tc.switchToAlphabeticalMode();
            }

            if (th.isActive) 
            {
                addTab(tc);
            }
            else 
            {
                deactivatedThesaurusContainers.add(tc);
            }
        }
        else if (message instanceof NotifyRemovedThesaurusMessage) 
        {
            NotifyRemovedThesaurusMessage rtm =
                (NotifyRemovedThesaurusMessage) message;

            // remove it from the display, or from the deactivated containers, and stop its
            // container listening
            ThesaurusContainer tc = removeContainer(rtm.getThesaurus());
            // removeContainer returns null when the thesaurus is neither shown nor deactivated;
            // unregister() is called only for a container that was found.
            if (tc != null) 
            {
                tc.unregister();
            }
        }
        else if (message instanceof NotifyUpdatedThesaurusMessage) 
        {
            NotifyUpdatedThesaurusMessage utm =
                (NotifyUpdatedThesaurusMessage) message;
            // Removing and then adding again re-sorts the tab by a possibly renamed title, and
            // moves the container between tab pane and deactivated list when its active flag
            // changed.
            ThesaurusContainer tc = removeContainer(utm.getThesaurus());

            tc.getThesaurus().updateToMatch(utm.getThesaurus());
            if (tc.getThesaurus().isActive) 
            {
                addTab(tc);
            }
            else 
            {
                deactivatedThesaurusContainers.add(tc);
            }
        }
        else if (message instanceof NotifyDisconnectedMessage) 
        {
            // Each container, shown or deactivated, is unregistered before it is dropped.
            for (Component c: thesaurusTabbedPane.getComponents())
            {
                // Only ThesaurusContainer children are unregistered; any other component in the
                // pane is skipped.
                if (c instanceof ThesaurusContainer) 
                {
                    ((ThesaurusContainer)c).unregister();                    
                }
            }
            for (ThesaurusContainer tc: deactivatedThesaurusContainers)
            {
                tc.unregister();
            }
            
            // The containers are dropped only after all of them were unregistered, which leaves
            // the pane and the list empty for the next connection.
            thesaurusTabbedPane.removeAll();
            deactivatedThesaurusContainers.clear();
        }
    }

    /**
     * Retrieves the <code>Component</code> for the thesaurus with the
     * given id among those in the <code>thesaurusTabbedPane</code>.
     * 
     * @param thesaurusId <code>int</code> with the database id of the
     * thesaurus whose <code>Component</code> is needed.
     * 
     * @return <code>ThesaurusContainer</code> 
     * displaying the thesaurus, or <code>null</code> if there is none.
     */
    private ThesaurusContainer getThesaurusComponent(int thesaurusId) 
    {
        // Linear search by databaseId that returns the first match, or null when no tab shows that
        // thesaurus; deactivated containers are not searched.
        for (Component c:thesaurusTabbedPane.getComponents()) 
        {
            if (c instanceof ThesaurusContainer) 
            {
                ThesaurusContainer tc = (ThesaurusContainer) c;
                if (tc.getThesaurus().databaseId == thesaurusId) 
                {
                    return tc;
                }
            }            
        }
        return null;
    }

	
    /**
     * Adds a <code>ThesaurusContainer</code> to the <code>thesaurusTabbedPane</code>.
     * 
     * @param thesaurusContainer the <code>ThesaurusContainer</code> to be added.
     * 
     * The tab should be added at a position determined by an alphabetical 
     * string comparison of the thesaurus name with other present tabs
     */
	private void addTab(ThesaurusContainer thesaurusContainer)
    {
        // Keeps tabs ordered by String.compareTo of the titles: with tabs "Art" and "Music",
        // adding "Geology" stops at index 1 because "Music" compares greater. Uppercase sorts
        // before lowercase, and equal titles go after the existing one.
        for (int i = 0; i < thesaurusTabbedPane.getTabCount(); i++) {
        	
        	if (thesaurusTabbedPane.getTitleAt(i).compareTo(thesaurusContainer.getThesaurus().toString()) > 0) {
        		thesaurusTabbedPane.insertTab(thesaurusContainer.getThesaurus().toString(), 
        				null, 
        				thesaurusContainer, 
        				null, 
        				i);
        		thesaurusTabbedPane.setSelectedIndex(i);
        		return;
        		
        	}
        	
        }
        // Reached when no title compares greater, including an empty pane, so the tab is appended
        // at the end and selected.
        thesaurusTabbedPane.addTab(thesaurusContainer.getThesaurus().toString(),thesaurusContainer);
        thesaurusTabbedPane.setSelectedComponent(thesaurusContainer);
    }

	/**
     * Removes the <code>ThesaurusContainer</code> containing the
     * given <code>Thesaurus</code> from the
     * <code>thesaurusTabbedPane</code>.
     * 
     * @param thesaurus <code>Thesaurus</code> to remove the <code>
     * ThesaurusContainer</code> containing.
     * 
     * @return <code>ThesaurusContainer</code> that has been removed.
     */
    private ThesaurusContainer removeTab(Thesaurus thesaurus)
    {
        // Matches with Thesaurus.equals and removes by index, returning the first container that
        // matches.
        for (int i=0; i<thesaurusTabbedPane.getTabCount(); i++)
        {
            ThesaurusContainer panel =
                (ThesaurusContainer) thesaurusTabbedPane.getComponentAt(i);
            if (panel.getThesaurus().equals(thesaurus))
            {
                thesaurusTabbedPane.remove(i);
                return panel;
            }
        }        
        return null;
    }

    /**
     * Removes the <code>ThesaurusContainer</code> containing the given
     * <code>Thesaurus</code> from the <code>thesaurusTabbedPane</code>, or
     * else from the deactivated containers.
     * 
     * @return <code>ThesaurusContainer</code> that has been removed, or
     * <code>null</code> if there is none.
     */
    private ThesaurusContainer removeContainer(Thesaurus thesaurus)
    {
        // Tabs are searched first; the deactivated list is searched only when no tab holds the
        // thesaurus.
        ThesaurusContainer tc = removeTab(thesaurus);

        if (tc == null) 
        {
            for (ThesaurusContainer deactivatedtc:deactivatedThesaurusContainers) 
            {
                if (deactivatedtc.getThesaurus().equals(thesaurus)) 
                {
                    tc = deactivatedtc;
                    // The loop stops before the list is changed; removal happens after the loop,
                    // so the iteration never sees a modified list.
                    break;
                }
            }

            if (tc != null) 
            {
                deactivatedThesaurusContainers.remove(tc);
            }                
        }
        return tc;
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public synchronized void actionPerformed(ActionEvent e) 
    {
        // Compares by reference, which matches because both buttons were given these same constant
        // String objects as action commands.
        if (e.getActionCommand() == SWITCH_TO_ALPHABETICAL_MODE_COMMAND)
        {
            for (int i=0; i<thesaurusTabbedPane.getTabCount(); i++)
            {
                ((ThesaurusContainer) thesaurusTabbedPane.getComponentAt(i))
                .switchToAlphabeticalMode();
            }

            // Deactivated containers are switched too, so one that becomes active later shows in
            // the current mode.
            for (ThesaurusContainer tc:deactivatedThesaurusContainers)
            {
                tc.switchToAlphabeticalMode();
            }

        }
        else if (e.getActionCommand() == SWITCH_TO_HIERARCHICAL_MODE_COMMAND)
        {
            for (int i=0; i<thesaurusTabbedPane.getTabCount(); i++)
            {
                ((ThesaurusContainer) thesaurusTabbedPane.getComponentAt(i))
                .switchToHierarchicalMode();
            }

            for (ThesaurusContainer tc:deactivatedThesaurusContainers)
            {
                tc.switchToHierarchicalMode();
            }
        }
    }
}
