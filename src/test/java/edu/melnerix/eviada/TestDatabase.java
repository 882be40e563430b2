package edu.melnerix.eviada;

import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Where the tests find the MariaDB server that stands in for MySQL (CV_DB_URL and
 * CV_DB_ROOT_PASSWORD, from system properties or the environment, defaulting to this machine),
 * and fresh repository databases on it.
 */
public final class TestDatabase {
	public static final String URL = setting("CV_DB_URL", "jdbc:mysql://localhost:3306/");
	public static final String ROOT_PASSWORD = setting("CV_DB_ROOT_PASSWORD", "cvroot");
	public static final String ADMIN_PASSWORD = "adminpw";

	private TestDatabase() {
	}

	private static String setting(String name, String defaultValue) {
		String value = System.getProperty(name, System.getenv(name));
		return value == null ? defaultValue : value;
	}

	public static Connection rootConnection() throws SQLException {
		return DriverManager.getConnection(URL + "?useSSL=false", "root", ROOT_PASSWORD);
	}

	/** The JDBC URL of the named database on the test server. */
	public static String url(String dbName) {
		return URL + dbName + "?useSSL=false";
	}

	/** The admin account that {@link #createRepository(String)} makes for a database. */
	public static String admin(String dbName) {
		return dbName + "_adm";
	}

	/**
	 * Drops the named database if it exists, then creates it, its admin (password
	 * {@link #ADMIN_PASSWORD}) and read-only accounts and the repository schema, as the program does.
	 */
	public static void createRepository(String dbName) throws SQLException {
		try (Connection root = rootConnection(); Statement statement = root.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS " + dbName);
			new com.mysql.jdbc.Driver();
			MySQLDBThesaurusRepository.createDatabaseAndUsers(root, admin(dbName), ADMIN_PASSWORD, dbName + "_ro", "readpw", dbName);
		}
		MySQLDBThesaurusRepository repository = openRepository(dbName);
		repository.initializeDatabase(dbName);
		try {
			repository.close();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/** Opens the named repository database as its admin. */
	public static MySQLDBThesaurusRepository openRepository(String dbName) throws SQLException {
		return new MySQLDBThesaurusRepository(url(dbName), admin(dbName), ADMIN_PASSWORD, EVIADATermRelationshipValidator.getInstance());
	}
}
