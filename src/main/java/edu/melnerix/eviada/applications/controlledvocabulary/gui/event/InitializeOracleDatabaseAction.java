/*
 * Initializes and registers an Oracle thesaurus schema from a Swing menu action, reusing the login
 * account instead of creating new ones. actionPerformed opens ConnectToDatabaseDialog with the
 * Oracle driver and a local default URL, then asks for a database identifier. It builds
 * OracleDBThesaurusRepository from the URL, username and password entered at login and initializes
 * its schema under that identifier. The outcome goes out as two queued MessageManager messages,
 * one to connect with the full definition and one to add a copy without the password to the
 * repository list. The finally block closes the login connection.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddThesaurusRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ConnectToThesaurusRepositoryMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.database.OracleDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.gui.ConnectToDatabaseDialog;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import oracle.jdbc.driver.OracleDriver;

public class InitializeOracleDatabaseAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private MessageManager mm;
    private JFrame mainFrame;

    public InitializeOracleDatabaseAction(JFrame mainFrame, MessageManager mm) {
        super(LocalizationHelper.getString(InitializeOracleDatabaseAction.class, "name"));

        this.mainFrame = mainFrame;
        this.mm = mm;
    }

    public void actionPerformed(ActionEvent e) {
        // Held outside the try so the finally block can close it on every path, including early
        // returns.
        Connection connection = null;

        try {
            ConnectToDatabaseDialog dia;

            // Show dialog to ask for JDBC URL, username, and password
            dia = new ConnectToDatabaseDialog(
                    new OracleDriver(),
                    "jdbc:oracle:thin:@localhost:1521:xe",
                    null, null);
            
            // Connection should have sufficient privileges to deploy schemas
            connection = dia.getConnection(mainFrame);
            // Null means the login dialog gave no connection; the action ends before anything is
            // initialized.
            if(connection == null)
                return;

            // Get info for the database we will create
            String databaseIdentifier = JOptionPane.showInputDialog(LocalizationHelper.getString(getClass(), "enterDatabaseIdentifier"));
            if(databaseIdentifier == null)
                return;

            // Initialize the EVIADA ViCo schema
            OracleDBThesaurusRepository repository;
            // The repository uses exactly the URL, username and password entered in the login
            // dialog; no database name is appended to the URL.
            repository = new OracleDBThesaurusRepository(dia.getEnteredURL(), dia.getEnteredUsername(), dia.getEnteredPassword(), EVIADATermRelationshipValidator.getInstance());
            repository.initializeDatabase(databaseIdentifier);

            // Register the connection to the database and log in
            RepositoryConfiguration.RepositoryDefinition repo = new RepositoryConfiguration.RepositoryDefinition(
                    databaseIdentifier,
                    dia.getEnteredURL(),
                    dia.getEnteredUsername(), dia.getEnteredPassword(),
                    repository.getClass());

            // The connect message gets the definition holding the login password.
            mm.queueAsynchronousMessage(new ConnectToThesaurusRepositoryMessage(repo));

            // Add to configuration file's list of available repositories
            RepositoryConfiguration.RepositoryDefinition repoWithoutPassword =
                new RepositoryConfiguration.RepositoryDefinition(
                    repo.getDisplayName(),
                    repo.getJdbcUrl(),
                    repo.getUsername(),
                    null,
                    repo.getRepositoryClass());
            // The stored copy keeps the URL, username and repository class but sets the password
            // to null.
            mm.queueAsynchronousMessage(new AddThesaurusRepositoryMessage(repoWithoutPassword));
        } catch(Exception e1) {
            e1.printStackTrace();
            // The error text is the localized heading, followed on a new line by the exception's
            // localized message when getMessage is non-null.
            if(e1.getMessage() == null)
                mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(getClass(), "Exception"), e1));
            else
                mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(getClass(), "Exception") + "\n" + e1.getLocalizedMessage(), e1));
        } finally {
            // A close failure is only printed, so it cannot replace an error already queued in the
            // catch block.
            try {
                if(connection != null)  {
                    connection.close();
                }
            } catch (SQLException e2) {
                e2.printStackTrace();
            }
        }
    }

}
