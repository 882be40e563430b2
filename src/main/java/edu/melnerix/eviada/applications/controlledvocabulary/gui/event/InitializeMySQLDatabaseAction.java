/*
 * Creates and registers a new MySQL thesaurus database from a Swing menu action. actionPerformed
 * logs in through ConnectToDatabaseDialog with a privileged account. It then reuses one panel
 * twice to collect an admin account and a read-only account, and asks for a database name and an
 * identifier. MySQLDBThesaurusRepository creates the database and users, and the action reconnects
 * as the admin to initialize the schema. The result goes out as two queued messages on the
 * MessageManager: one to connect with the full definition, and one to add a password-less
 * definition to the repository list.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import com.mysql.jdbc.Driver;

import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddThesaurusRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ConnectToThesaurusRepositoryMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.gui.ConnectToDatabaseDialog;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The action's label comes from this class's localized "name" key; the frame and the message
 * manager are its only state and are fixed at construction.
 */
public class InitializeMySQLDatabaseAction extends AbstractAction {
    private MessageManager mm;
    /**
     * Parent component for the login dialog, both account dialogs and both input dialogs.
     */
    private JFrame mainFrame;

    public InitializeMySQLDatabaseAction(JFrame mainFrame, MessageManager mm) {
        super(LocalizationHelper.getString(InitializeMySQLDatabaseAction.class, "name"));

        this.mainFrame = mainFrame;
        this.mm = mm;
    }

    /**
     * Cancelling the login dialog, either account dialog or either name dialog ends the action quietly; any exception
     * is shown through a DisplayErrorMessage.
     */
    public void actionPerformed(ActionEvent e) {
        // Declared outside the try so the finally block can close it on every exit path, including
        // the early returns and exceptions.
        Connection connection = null;

        try {
            ConnectToDatabaseDialog dia;

            // Show dialog to ask for JDBC URL, username, and password
            dia = new ConnectToDatabaseDialog(
                    new Driver(),
                    "jdbc:mysql://localhost:3306",
                    "root",
                    null);
            
            // Connection should have sufficient privileges to create new databases and deploy schemas
            connection = dia.getConnection(mainFrame);
            // A null connection is taken as the login dialog producing no connection; nothing has
            // been created yet, so the action just ends.
            if(connection == null)
                return;

            // The same five components serve both account prompts; only their text changes between
            // the first and the second showing.
            final JLabel createAdminAccountLabel = new JLabel(LocalizationHelper.getString(getClass(), "createAdminAccount"));
            final JLabel usernameLabel = new JLabel(LocalizationHelper.getString(getClass(), "usernameLabel"));
            final JTextField usernameField = new JTextField(LocalizationHelper.getString(getClass(), "defaultAdminUsername"));
            final JLabel passwordLabel = new JLabel(LocalizationHelper.getString(getClass(), "passwordLabel"));
            final JPasswordField passwordField = new JPasswordField();
            
            final JPanel newUserDialog = new JPanel();
            newUserDialog.setLayout(new GridBagLayout());
            // The heading spans both columns of row 0, labels sit in column 0 and fields in column
            // 1 of rows 1 and 2; only the fields have weightx 1 and HORIZONTAL fill, so only they
            // widen.
            newUserDialog.add(createAdminAccountLabel, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            newUserDialog.add(usernameLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
            newUserDialog.add(usernameField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
            newUserDialog.add(passwordLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
            newUserDialog.add(passwordField, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
            
            // Any answer other than OK, including closing the window, ends the action before any
            // database or user is created.
            if(JOptionPane.showConfirmDialog(mainFrame, newUserDialog, LocalizationHelper.getString(getClass(), "createAdminAccountDialogTitle"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                return;
            
            // Get login info for the new admin user
            String adminUsername = usernameField.getText();
            // getPassword returns a char array, turned into a String here because the repository
            // calls below take String passwords.
            String adminPassword = new String(passwordField.getPassword());

            // Both final locals are assigned inside the block below, which only scopes the second
            // use of the panel.
            final String readOnlyUsername;
            final String readOnlyPassword;
            
            {
                // The password field is cleared so the admin password just typed does not carry
                // over into the read-only prompt.
                createAdminAccountLabel.setText(LocalizationHelper.getString(getClass(), "createReadOnlyAccount"));
                usernameField.setText(LocalizationHelper.getString(getClass(), "defaultReadOnlyUsername"));
                passwordField.setText("");
                
                if(JOptionPane.showConfirmDialog(mainFrame, newUserDialog, LocalizationHelper.getString(getClass(), "createReadOnlyAccountDialogTitle"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                    return;
                readOnlyUsername = usernameField.getText();
                readOnlyPassword = new String(passwordField.getPassword());
            }

            // Get database info for the database we will create
            String databaseName = JOptionPane.showInputDialog(mainFrame, LocalizationHelper.getString(getClass(), "enterDatabaseName"));
            // showInputDialog returns null only on cancel or close; an empty entry is a non-null
            // string and continues.
            if(databaseName == null)
                return;
            String databaseIdentifier = JOptionPane.showInputDialog(mainFrame, LocalizationHelper.getString(getClass(), "enterDatabaseIdentifier"));
            if(databaseIdentifier == null)
                return;

            // Create the database, the admin user and the read-only user
            MySQLDBThesaurusRepository.createDatabaseAndUsers(connection, adminUsername, adminPassword, readOnlyUsername, readOnlyPassword, databaseName);
            // The privileged login is no longer needed once the database and users exist; the
            // finally block calls close again, which JDBC defines as a no-op on a closed
            // connection.
            connection.close();

            // Reconnect to the new database as the admin user and initialize the EVIADA ViCo schema
            MySQLDBThesaurusRepository repository;
            repository = new MySQLDBThesaurusRepository(dia.getEnteredURL() + "/" + databaseName, adminUsername, adminPassword, EVIADATermRelationshipValidator.getInstance());
            // The identifier from the second input dialog is used here and also becomes the
            // display name of both definitions below.
            repository.initializeDatabase(databaseIdentifier);

            // Register the connection to the database and log in
            RepositoryConfiguration.RepositoryDefinition repo = new RepositoryConfiguration.RepositoryDefinition(
                    databaseIdentifier,
                    dia.getEnteredURL() + "/" + databaseName,
                    adminUsername, adminPassword,
                    repository.getClass());

            // Only this definition, the one sent to connect, carries the admin password.
            mm.queueAsynchronousMessage(new ConnectToThesaurusRepositoryMessage(repo));

            // Add to configuration file's list of available repositories
            RepositoryConfiguration.RepositoryDefinition repoWithoutPassword =
                new RepositoryConfiguration.RepositoryDefinition(
                    repo.getDisplayName(),
                    repo.getJdbcUrl(),
                    repo.getUsername(),
                    null,
                    repo.getRepositoryClass());
            // The copy added to the stored repository list has null in place of the password.
            mm.queueAsynchronousMessage(new AddThesaurusRepositoryMessage(repoWithoutPassword));
        } catch(Exception e1) {
            e1.printStackTrace();
            // With no message, only the localized heading is shown; otherwise the exception's
            // localized message follows it on a new line.
            if(e1.getMessage() == null)
                mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(getClass(), "Exception"), e1));
            else
                mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(getClass(), "Exception") + "\n" + e1.getLocalizedMessage(), e1));
        } finally {
            // Runs whether the action finished, returned early or failed; a close failure is only
            // printed, so it does not replace an error already queued.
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
