/*
 * Asks for MySQL connection details in a dialog preset to a local root account, builds a
 * repository from what was entered, and initializes it under an identifier typed into a second
 * dialog; errors are only printed.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.tools;

import com.mysql.jdbc.Driver;

import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.gui.ConnectToDatabaseDialog;

import javax.swing.JOptionPane;

/**
 * Initializes the tables in the database.
 */
public class SetUpDatabaseTables {

	public static void main(String[] args) {
		try {
			ConnectToDatabaseDialog db = new ConnectToDatabaseDialog(new Driver(), "jdbc:mysql://localhost:3306", "root", null);
			// Only shows the dialog; the returned connection is not kept.
			db.getConnection(null);
			
			MySQLDBThesaurusRepository repository = new MySQLDBThesaurusRepository(db.getEnteredURL(), db.getEnteredUsername(), db.getEnteredPassword(), EVIADATermRelationshipValidator.getInstance());
			repository.initializeDatabase(JOptionPane.showInputDialog("Enter Database Identifier:"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
