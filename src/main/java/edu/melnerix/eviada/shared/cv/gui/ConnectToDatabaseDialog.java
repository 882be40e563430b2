package edu.melnerix.eviada.shared.cv.gui;

import edu.melnerix.eviada.shared.gui.WindowUtilities;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Once a connection is made it is kept and returned by every later call; this class never closes
 * or clears it.
 */
public class ConnectToDatabaseDialog extends JComponent implements ActionListener {
    /**
     * This class provides a common dialog that can be used to request
     * information about a database from a user. The dialog itself collects the
     * JDBC URL, username, and password of a database instance, and then makes
     * the connection. The connection can then be obtained by calling
     * getConnection().
     */
    //
    // Serializable
    private static final long serialVersionUID = 1L;

    //
    // JDBC
    private Driver jdbcDriver;

    // 
    // Cached Parameters
    private String suggestedURL;
    private String suggestedUsername;
    private String cachedPassword;

    // 
    // UI
    //
    private JTextField urlField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JButton connectButton;
    private JButton cancelButton;
    
    private Connection connection;
    private JDialog openDialog;

    // Internationalization Support.
    private String title;

    /**
     * Read only in getDialog, so it must be set before getConnection opens the dialog. When true,
     * Cancel is disabled and closing the window does nothing.
     */
    private boolean requireSuccess;

    public ConnectToDatabaseDialog(Driver jdbcDriver) {
        this(jdbcDriver, null, null, null);
    }

    public ConnectToDatabaseDialog(Driver jdbcDriver, String suggestedURL, String suggestedUsername, String cachedPassword) {
        this.jdbcDriver = jdbcDriver;

        this.suggestedURL = suggestedURL;
        this.suggestedUsername = suggestedUsername;
        this.cachedPassword = cachedPassword;

        urlField = new JTextField(suggestedURL);
        usernameField = new JTextField(suggestedUsername);
        passwordField = new JPasswordField();

        connectButton = new JButton(LocalizationHelper.getString(getClass(), "connectButton"));
        cancelButton = new JButton(LocalizationHelper.getString(getClass(), "cancelButton"));
        connectButton.addActionListener(this);
        cancelButton.addActionListener(this);

        openDialog = null;
        title = LocalizationHelper.getString(getClass(), "title");
    }


    public void setRequireSuccess(boolean requireSuccess) {
        this.requireSuccess = requireSuccess;
    }

    public boolean getRequireSuccess() {
        return requireSuccess;
    }


    private JDialog getDialog(JFrame parent) {
        JDialog dialog = new JDialog(parent);

        //
        // Apply Parameters
        dialog.setTitle(getTitle());
        // Modal, so setVisible(true) in getConnection blocks until the dialog is hidden.
        dialog.setModal(true);
        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        //
        // Layout
        dialog.setLayout(new GridBagLayout());
        Insets margin = new Insets(4, 4, 4, 4);

        // 1st row
        dialog.add(new JLabel(LocalizationHelper.getString(getClass(), "jdbcUrlLabel")), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, margin, 0, 0));
        dialog.add(urlField, new GridBagConstraints(1, 0, 1, 1, 4.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, margin, 0, 0));

        // 2nd row
        dialog.add(new JLabel(LocalizationHelper.getString(getClass(), "usernameLabel")), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, margin, 0, 0));
        dialog.add(usernameField, new GridBagConstraints(1, 1, 1, 1, 4.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, margin, 0, 0));

        // 3rd row
        dialog.add(new JLabel(LocalizationHelper.getString(getClass(), "passwordLabel")), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, margin, 0, 0));
        // A new field replaces the earlier one each time a dialog is built, so the dialog always
        // opens with an empty password, and actionPerformed reads this new field.
        passwordField = new JPasswordField();
        dialog.add(passwordField, new GridBagConstraints(1, 2, 1, 1, 4.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, margin, 0, 0));

        // 4th row
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout());
        buttonsPanel.add(connectButton);
        buttonsPanel.add(cancelButton);
        dialog.add(buttonsPanel, new GridBagConstraints(0, 3, 2, 1, 5.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, margin, 0, 0));

        //
        // Size and center window
        dialog.setSize(435, 150);
        if (parent != null) {
            WindowUtilities.centerComponent(parent, dialog);
        } else {
            WindowUtilities.centerComponentOnScreen(dialog);
        }

        // Set after DISPOSE_ON_CLOSE so it overrides it; with both this and Cancel disabled, the
        // dialog closes only after a connection succeeds or an error prompt is declined.
        if (requireSuccess) {
            cancelButton.setEnabled(false);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }
        return dialog;
    }

    public Connection getConnection(Container parent) {
        //
        // Return an existing connection, if one can be made without user intervention (i.e., if the correct parameters are cached)
        if (getConnectionWithoutDialog() != null) {
            return connection;
        }

        //
        // If we get to this point, then we need to return to the user for a new set of parameters
        if (parent instanceof JFrame) {
            openDialog = getDialog((JFrame) parent);
        } else {
            // If no JFrame encloses the parent, or the parent is null, the dialog gets no owner
            // and is centered on the screen.
            openDialog = getDialog((JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, parent));
        }
        // On return the connection is still null if the user cancelled, closed the window or
        // declined an error prompt.
        openDialog.setVisible(true);
        // This is a modal dialog, so the following will not execute until an action provokes us to close it
        return connection;
    }

    public Connection getConnectionWithoutDialog() {
        //
        // Method: Let's see if we can get a connection without opening a dialog and asking the user for anything. . . .
        //
        if (connection != null) {
            // If we have one already, great!  Return it.
            return connection;
        }

        // 1) If we know login details, let's try them
        if ((suggestedURL != null) && (suggestedUsername != null) && (cachedPassword != null)) {
            try {
                // On failure the stack trace is printed and null is returned, so getConnection
                // falls through to the dialog.
                makeConnection(suggestedURL, suggestedUsername, cachedPassword);
                return connection;
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        //
        // Record button pushes and other "action performed" events:
        //
        if (actionEvent.getSource() == connectButton) {
            assert openDialog != null;
            try {
                makeConnection(getEnteredURL(), getEnteredUsername(), new String(passwordField.getPassword()));
                // No exception, everything went right!
                openDialog.setVisible(false);
                openDialog.dispose();
            } catch (Exception e) {
                // Something hasn't gone right.
                e.printStackTrace();
                // OK leaves the dialog open for another try; any other answer closes it. The
                // connection field is only assigned on success, so it keeps its earlier value.
                if (JOptionPane.showConfirmDialog(openDialog,
                                                  LocalizationHelper.getString(getClass(), "connectionErrorDialogMessage") +
                                                          ((e.getMessage() == null) ? "" : ("\n(" + e.getMessage() + ")")),
                                                  LocalizationHelper.getString(getClass(), "connectionErrorDialogTitle"),
                                                  JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.ERROR_MESSAGE)
                        != JOptionPane.OK_OPTION) {
                    openDialog.setVisible(false);
                    openDialog.dispose();
                } // else keep the dialog open so the user can try again
            }
        } else if (actionEvent.getSource() == cancelButton) {
            openDialog.setVisible(false);
            openDialog.dispose();
        }
    }

    private void makeConnection(String url, String username, String password) throws SQLException {
        DriverManager.registerDriver(jdbcDriver);
        connection = DriverManager.getConnection(url, username, password);
    }


    // Accessors and Mutators:

    public String getSuggestedURL() {
        return suggestedURL;
    }

    public void setSuggestedURL(String suggestedURL) {
        this.suggestedURL = suggestedURL;
        // Once connected, the visible fields are left alone; only the stored suggestion changes.
        if (connection == null) {
            urlField.setText(suggestedURL);
        }
    }

    public String getSuggestedUsername() {
        return suggestedUsername;
    }

    public void setSuggestedUsername(String suggestedUsername) {
        this.suggestedUsername = suggestedUsername;
        if (connection == null) {
            usernameField.setText(suggestedUsername);
        }
    }

    public String getCachedPassword() {
        return cachedPassword;
    }

    public void setCachedPassword(String cachedPassword) {
        this.cachedPassword = cachedPassword;
        if (connection == null) {
            passwordField.setText(cachedPassword);
        }
    }

    public String getEnteredURL() {
        return urlField.getText();
    }

    public String getEnteredUsername() {
        return usernameField.getText();
    }

    public String getEnteredPassword() {
        return new String(passwordField.getPassword());
    }


    // Internationalization Support
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
