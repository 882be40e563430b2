/*
 * Interactive console tool that sets up a new MySQL database for controlled vocabulary data. It
 * asks for a root JDBC URL and an account allowed to create databases, connects with the MySQL
 * driver, then asks for the database name and for an administrative account and a read-only
 * account. The database and both users are created in one transaction on that connection. The
 * repository is then opened as the new administrator and initialized. Any error prints a trace,
 * and the root connection, if one was opened, is rolled back and closed.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.tools;

import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This tool initializes a MySQL repository for storing controlled vocabulary
 * data.
 */
public class InitializeDatabase {
    public static void main(String[] args) {
        // Declared outside the try so the catch can roll back and close it.
        Connection connection = null;
        try {
            BufferedReader keyIn = new BufferedReader(new InputStreamReader(
                    System.in));
            System.out
                    .println("*********************************************");
            System.out
                    .println("* Controlled Vocabulary Database Setup Tool *");
            System.out
                    .println("*********************************************");
            System.out.println();
            System.out
                    .println("    This utility will initialize a MySQL database\n"
                            + "for storing controlled vocabulary term information.");
            System.out.println();

            System.out
                    .println("Please enter the JDBC connection URL for root of");
            System.out
                    .println("the database.  (example: jdbc:mysql://server-name:3306/");
            System.out.println();

            System.out.println("JDBC URL: ");
            String rootUrl = keyIn.readLine();
            System.out.println();

            System.out
                    .println("Please enter the username of a user with permission to");
            System.out.println("create new databases.");
            System.out.println("Username: ");
            String rootUser = keyIn.readLine();
            System.out.println("Password: ");
            String rootPassword = keyIn.readLine();

            // Get the MySQL connection.
            Class.forName("com.mysql.jdbc.Driver");
            // Fails into the catch with connection still null, so no rollback is tried.
            connection = DriverManager.getConnection(rootUrl, rootUser,
                    rootPassword);

            // Get the name of the database.
            System.out.println();
            System.out
                    .println("Enter the name for the new controlled vocabulary database. ");
            System.out.println("DB name: ");
            String dbName = keyIn.readLine();

            // Create the first user in the DB.
            System.out.println();
            System.out.println("You must set up an administrative account for the '"
                    + dbName + "' database.");
            System.out.println("This user will have all privilages for the database.");
            System.out.println("Username: ");
            String adminUser = keyIn.readLine();
            System.out.println("Password: ");
            String adminPassword = keyIn.readLine();

            // Create a second user for the DB.
            System.out.println();
            System.out.println("You must set up a read-only account for the '"
                    + dbName + "' database.");
            System.out.println("This user may view the data, but may not make changes.");
            System.out.println("Username: ");
            String readonlyUser = keyIn.readLine();
            System.out.println("Password: ");
            String readonlyPassword = keyIn.readLine();
            System.out.println();

            // Create the database.
            connection.setAutoCommit(false); // Ensure that we create the database as an atomic operation.
            // With auto-commit off, the work done on this root connection is kept only by the
            // commit on the next line, or undone by the rollback in the catch.
            MySQLDBThesaurusRepository.createDatabaseAndUsers(connection, adminUser, adminPassword, readonlyUser, readonlyPassword, dbName);
            connection.commit(); // Now wrap up.
            // After this close, a failure in the repository steps still reaches the rollback,
            // which throws SQLException on the closed connection and is only printed.
            connection.close();
            System.out.println("The database has been successfully configured!");

            MySQLDBThesaurusRepository repository = new MySQLDBThesaurusRepository(
                    rootUrl + dbName, // Append the schema name to the url.
                    adminUser, adminPassword, EVIADATermRelationshipValidator.getInstance());

            repository.initializeDatabase(dbName);
        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("An error was encountered: database creation halted!");

            if (connection != null) {
                try {
                    connection.rollback();
                    connection.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }

        }
    }
}
