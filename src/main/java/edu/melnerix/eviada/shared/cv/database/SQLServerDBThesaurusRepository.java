/*
 * Stores thesauri, their terms, authorities and custom field definitions in a SQL Server database
 * over JDBC, keeping one shared connection with auto-commit off. Each write reads or inserts rows
 * through scrollable, updatable result sets, stamps them with this instance's session id, and
 * commits at once unless an atomic action opened by startAtomicAction is in progress;
 * completeAtomicAction then commits the whole group. Updates and removals compare the stored
 * modifying_session_id with the caller's copy or this session before changing anything, and raise
 * OptimisticLockingException otherwise. Terms added inside an atomic action may carry negative
 * provisional ids, which a shared map turns into database ids so later calls in the same action
 * can refer to them. A failure in any write rolls back the shared transaction, ends the grouping
 * and wraps the cause in ThesaurusRepositoryException.
 */
package edu.melnerix.eviada.shared.cv.database;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition.FieldValueOptionDefinition;
import edu.melnerix.eviada.shared.cv.container.InvalidTermRelationshipException;
import edu.melnerix.eviada.shared.cv.container.OptimisticLockingException;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Term.RelationshipType;
import edu.melnerix.eviada.shared.cv.container.TermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepository;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepositoryException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLServerDBThesaurusRepository implements ThesaurusRepository {

	/**
	 * Code stored in relationship_type for broader/narrower pairs. getRelationshipString writes it
	 * for both BROADER and NARROWER, and getRelationshipForCode reads it back as BROADER.
	 */
	private static final String BT_NT_RELATIONSHIP = "BT/NT";

	/**
	 * Code for the authorized/unauthorized pair. Both AUTHORIZED and UNAUTHORIZED are written with
	 * it, and it is read back as AUTHORIZED.
	 */
	private static final String USE_UF_RELATIONSHIP = "USE/UF";

	/**
	 * Code for RELATED, the one type that has no partner type sharing its code.
	 */
	private static final String RELATED_RELATIONSHIP = "RT";

	/**
	 * Shared connection that every method except getSessionId works on. It is opened by
	 * getConnection when null and kept with auto-commit off, so a commit or rollback covers all
	 * work done on it since the last commit, grouped or not.
	 */
	private Connection connection;

	/**
	 * Connection settings used both for the shared connection and for the separate connection
	 * getSessionId opens to register the session.
	 */
	private String jdbcUrl;

	private String username;

	private String password;

	/**
	 * Cached custom field configuration. getCustomFieldConfiguration fills it on first use,
	 * setCustomFieldConfiguration replaces it after writing, and a failed load resets it to null
	 * so the next call loads again.
	 */
	private CustomFieldConfiguration cfc;

	/**
	 * Cached value of the identification table, read by getRepositoryIdentifier on its first call
	 * and reused afterwards.
	 */
	private String databaseIdentifier;

	/**
	 * Set by startAtomicAction; while it is true, methods skip their own commit so
	 * completeAtomicAction can commit everything at once. Every catch block sets it back to false,
	 * so the first failure ends the grouping, and TermTrackerWrapper changes it for the length of
	 * one lookup.
	 */
	private boolean isGroupingActions;

	/**
	 * Stays -1 until getSessionId inserts a sessions row; afterwards it holds that row's id, which
	 * is written as modifying_session_id on every row this instance adds or updates.
	 */
	private int sessionId;

	/**
	 * During an atomic action, maps the id a term carried before addTerm to the id the database
	 * gave it, for example -3 to 57, so terms added later and updateTerm can point at terms added
	 * earlier in the same action. Only completeAtomicAction clears it.
	 */
	private Map<Integer, Integer> provisionalToRealTermIdMap;

	/**
	 * Asked to approve each relationship before its row is inserted; it may throw
	 * InvalidTermRelationshipException, which the calling method passes on after rolling back.
	 */
	private TermRelationshipValidator termRelationshipValidator;

	/**
	 * Given to the validator so it can read terms back through this repository, including rows
	 * written in the still uncommitted transaction.
	 */
	private TermTracker termTracker;

	/**
	 * Keeps the given connection, which may be null, and opens or prepares the shared connection
	 * at once so bad settings fail here. No session row is created yet; that waits for the first
	 * write that calls getSessionId.
	 */
	public SQLServerDBThesaurusRepository(Connection connection, String jdbcUrl, String username, String password, TermRelationshipValidator termRelationshipValidator) throws SQLException {
		this.connection = connection;

		// Creating a driver instance loads the driver class, which registers it with DriverManager
		// before getConnection or getSessionId asks DriverManager for a connection.
		new SQLServerDriver();

		this.jdbcUrl = jdbcUrl;
		this.username = username;
		this.password = password;

		this.isGroupingActions = false;
		this.provisionalToRealTermIdMap = new HashMap<Integer, Integer>();

		// Also turns auto-commit off on a connection that was passed in, since every method relies
		// on committing explicitly.
		getConnection();

		this.sessionId = -1;

		this.termRelationshipValidator = termRelationshipValidator;
		this.termTracker = new TermTrackerWrapper(this);
	}

	/**
	 * Passes no connection, so the main constructor opens one from the URL and credentials.
	 */
	public SQLServerDBThesaurusRepository(String jdbcUrl, String username, String password, TermRelationshipValidator termRelationshipValidator) throws SQLException {
		this(null, jdbcUrl, username, password, termRelationshipValidator);
	}

	@Override
	public void close() throws ThesaurusRepositoryException {
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ThesaurusRepositoryException(e, true);
			}
		}
	}

	/**
	 * Opens the shared connection the first time and returns the same object on every later call.
	 * Auto-commit is switched off on every call, so even a connection handed in by the caller ends
	 * up in manual-commit mode; callers commit or roll back but never close it.
	 */
	private Connection getConnection() throws SQLException {
		if (this.connection == null) {
			this.connection = DriverManager.getConnection(this.jdbcUrl, this.username, this.password);
		}

		this.connection.setAutoCommit(false);

		return this.connection;
	}

	/**
	 * Registers this repository in the sessions table on first use and caches the new row's id.
	 * The row is written on a separate, short-lived connection in auto-commit mode, so it is
	 * committed at once and is not undone when the shared transaction rolls back, which keeps it
	 * available for the modifying_session_id values that point at it.
	 */
	private int getSessionId() throws SQLException {

		if (this.sessionId == -1) {
			Statement statement = null;
			Connection connection = null;

			try {
				connection = DriverManager.getConnection(this.jdbcUrl, this.username, this.password);
				// Auto-commit makes the insert below permanent as soon as insertRow runs, before
				// this connection is closed.
				connection.setAutoCommit(true);
				// A scrollable, updatable result set is needed so a row can be inserted through it
				// and the cursor then moved to read the generated id.
				statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				statement.execute("SELECT * from sessions");

				ResultSet rs = statement.getResultSet();
				// The insert row is a staging row; the updates below fill it and insertRow sends
				// it to the table.
				rs.moveToInsertRow();
				rs.updateString("username", this.username);
				rs.updateTimestamp("session_start", new Timestamp(System.currentTimeMillis()));
				// Records the client as this class's simple name, SQLServerDBThesaurusRepository.
				rs.updateString("client_name", this.getClass().getSimpleName());

				rs.insertRow();
				// The id is read from whatever the result set holds as its last row once the
				// insert is done.
				rs.last();

				// If any step above throws, sessionId stays -1, so the next call tries to register
				// again.
				this.sessionId = rs.getInt("id");

				rs.close();
			} finally {
				// Free up resources.
				if (statement != null) {
					statement.close();
				}

				if (connection != null) {
					connection.close();
				}
			}
		}

		return this.sessionId;
	}

	/**
	 * Creates the database, an admin login that owns it and a read-only login that may only read
	 * it. SQL Server takes no parameters in CREATE DATABASE, CREATE LOGIN or CREATE USER, so each
	 * batch gets the names and passwords as parameters and quotes them with QUOTENAME into the
	 * statement it runs. The connection must be in auto-commit mode, because SQL Server creates no
	 * database inside a transaction.
	 */
	public static void createDatabaseAndUsers(Connection connection, String databaseName, String adminUsername, String adminPassword, String username, String password) throws SQLException {
		// CREATE DATABASE cannot take a parameter, so the name is passed as one and QUOTENAME
		// turns it into a bracketed identifier inside the dynamic SQL run by EXEC.
		PreparedStatement statement = connection.prepareStatement("DECLARE @sql nvarchar(max) = N'CREATE DATABASE ' + QUOTENAME(?); EXEC (@sql)");
		statement.setString(1, databaseName);
		statement.execute();
		statement.close();

		// The database has to exist before the logins, because each login's batch switches into it
		// with USE to create the matching user.
		createLoginAndUser(connection, databaseName, adminUsername, adminPassword, "db_owner");
		createLoginAndUser(connection, databaseName, username, password, "db_datareader");
	}

	/**
	 * Runs one batch that creates a server login, switches to the database, creates a user mapped
	 * to that login and adds it to the given role. QUOTENAME with a single-quote delimiter wraps
	 * the password as a string literal and doubles any quote inside it, so ab'c becomes 'ab''c'.
	 */
	private static void createLoginAndUser(Connection connection, String databaseName, String username, String password, String role) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("DECLARE @database sysname = ?, @user sysname = ?, @password sysname = ?, @role sysname = ?; "
				+ "DECLARE @sql nvarchar(max) = N'CREATE LOGIN ' + QUOTENAME(@user) + N' WITH PASSWORD = ' + QUOTENAME(@password, '''') + N'; USE ' + QUOTENAME(@database)"
				+ " + N'; CREATE USER ' + QUOTENAME(@user) + N' FOR LOGIN ' + QUOTENAME(@user) + N'; ALTER ROLE ' + QUOTENAME(@role) + N' ADD MEMBER ' + QUOTENAME(@user); EXEC (@sql)");
		// The four parameters fill the DECLARE list in order: database, user, password, role.
		statement.setString(1, databaseName);
		statement.setString(2, username);
		statement.setString(3, password);
		statement.setString(4, role);
		statement.execute();
		statement.close();
	}

	/**
	 * Creates the tables of MySQLDBThesaurusRepository's schema in the connected database, in SQL
	 * Server's types, and stores the identification row. Tables are created before the tables
	 * whose foreign keys name them. SQL Server has no CREATE TABLE IF NOT EXISTS, so this is meant
	 * for an empty database: where a table already exists it fails rather than touch it.
	 */
	public synchronized void initializeDatabase(String databaseId) throws SQLException {
		// Runs on the shared connection, where auto-commit is off, so all the tables and the
		// identification row become visible to other connections together at the commit at the
		// end.
		final Connection connection = getConnection();
		final String[] tables = { "CREATE TABLE local_fields (id int IDENTITY(1,1) NOT NULL, name nvarchar(1024) NOT NULL, PRIMARY KEY (id))",
				"CREATE TABLE local_field_options (id int IDENTITY(1,1) NOT NULL, field_id int NOT NULL, [value] nvarchar(1024) NOT NULL, name nvarchar(1024) NOT NULL, description nvarchar(max),"
						+ " rank int NOT NULL, is_default bit NOT NULL, PRIMARY KEY (id), FOREIGN KEY (field_id) REFERENCES local_fields(id) ON DELETE CASCADE)",
				"CREATE TABLE sessions (id int IDENTITY(1,1) NOT NULL, username nvarchar(128), session_start datetime2, client_name nvarchar(1024), PRIMARY KEY (id))",
				"CREATE TABLE authorities (id int IDENTITY(1,1) NOT NULL, name nvarchar(1024) NOT NULL, active bit NOT NULL, modifying_session_id int, PRIMARY KEY (id),"
						+ " FOREIGN KEY (modifying_session_id) REFERENCES sessions(id))",
				"CREATE TABLE thesauri (id int IDENTITY(1,1) NOT NULL, name nvarchar(1024) NOT NULL, abbreviated_name nvarchar(1024), description nvarchar(max), active bit NOT NULL,"
						+ " modifying_session_id int, PRIMARY KEY (id), FOREIGN KEY (modifying_session_id) REFERENCES sessions(id))",
				"CREATE TABLE terms (id int IDENTITY(1,1) NOT NULL, thesaurus_id int NOT NULL, authority_id int, name nvarchar(1024) NOT NULL, scope_notes nvarchar(max), internal_notes nvarchar(max),"
						+ " source_notes nvarchar(max), authorized bit, modifying_session_id int, PRIMARY KEY (id), FOREIGN KEY (thesaurus_id) REFERENCES thesauri(id),"
						+ " FOREIGN KEY (authority_id) REFERENCES authorities(id), FOREIGN KEY (modifying_session_id) REFERENCES sessions(id))",
				"CREATE TABLE term_local_fields (id int IDENTITY(1,1) NOT NULL, term_id int NOT NULL, field_id int NOT NULL, [value] nvarchar(1024), PRIMARY KEY (id),"
						+ " FOREIGN KEY (term_id) REFERENCES terms(id), FOREIGN KEY (field_id) REFERENCES local_fields(id))",
				// The check takes the place of MySQL's ENUM, with the same codes.
				"CREATE TABLE term_relationships (id int IDENTITY(1,1) NOT NULL, first_term_id int NOT NULL, next_term_id int NOT NULL, relationship_type nvarchar(8) CHECK (relationship_type IN ('"
						+ BT_NT_RELATIONSHIP + "', '" + USE_UF_RELATIONSHIP + "', '" + RELATED_RELATIONSHIP + "')), thesaurus_id int NOT NULL, PRIMARY KEY (id),"
						+ " FOREIGN KEY (first_term_id) REFERENCES terms(id), FOREIGN KEY (next_term_id) REFERENCES terms(id), FOREIGN KEY (thesaurus_id) REFERENCES thesauri(id))",
				"CREATE TABLE identification (database_id nvarchar(1024) NOT NULL)" };

		// Each CREATE TABLE runs on its own statement, in the array's order.
		for (final String table : tables) {
			final Statement statement = connection.createStatement();
			statement.execute(table);
			statement.close();
		}

		// Writes the single row that getRepositoryIdentifier later reads.
		final PreparedStatement statement = connection.prepareStatement("INSERT INTO identification (database_id) VALUES (?)");
		statement.setString(1, databaseId);
		statement.execute();
		statement.close();

		connection.commit();
	}

	@Override
	public synchronized void addAuthority(Authority authority) throws ThesaurusRepositoryException {

		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {

			connection = getConnection();
			// getConnection returns the same connection held in the local variable; it is called
			// again only to create the statement.
			statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT * from authorities");

			resultSet = statement.getResultSet();
			resultSet.moveToInsertRow();
			resultSet.updateString("name", authority.name);
			resultSet.updateBoolean("active", authority.isActive);
			// The first write of this instance registers the session here, on getSessionId's own
			// connection.
			resultSet.updateInt("modifying_session_id", getSessionId());

			resultSet.insertRow();
			// The cursor moves to the result set's last row and that row's id is taken as the new
			// authority's id.
			resultSet.last();

			authority.databaseId = resultSet.getInt("id");
			resultSet.close();

			// update the last modifying session id for the authority container
			authority.lastModifiedBySessionId = this.getSessionId();

			// Inside an atomic action the insert stays pending until completeAtomicAction commits
			// it.
			if (!this.isGroupingActions) {
				connection.commit();
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			if (connection != null) {
				try {
					connection.rollback();
				} catch (SQLException se) {
					se.printStackTrace();
					throw new ThesaurusRepositoryException("Failed to add authority.", t, false);
				}
			}

			throw new ThesaurusRepositoryException("Failed to add authority.", t, true);
		} finally {
			// The result set was already closed on success; closing it again in JDBC has no
			// effect.
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}

			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void addTerm(Term term) throws ThesaurusRepositoryException, InvalidTermRelationshipException {

		Connection connection = null;

		try {
			connection = getConnection();

			// if atomic actions just add the term now; otherwise fool the addTermWithoutRelationshipsOrCustomFieldsMethod
			if (this.isGroupingActions) {
				// Whatever id the term carries before insertion is used as its provisional key.
				int oldTermId = term.databaseId;

				// Two terms added in one action with the same prior id, for example both -1,
				// cannot both be mapped; the second is refused, and the catch below rolls back the
				// whole action and wraps the error in ThesaurusRepositoryException.
				if (this.provisionalToRealTermIdMap.containsKey(oldTermId)) {
					throw new IllegalArgumentException("Two added terms have same provisional id! (" + oldTermId + ")");
				}

				// Replaces term.databaseId with the id the database generated.
				addTermWithoutRelationshipsOrCustomFields(connection, term, getSessionId());

				// For example -1 maps to 57, so a term added later with -1 among its related ids
				// is written as pointing to 57.
				this.provisionalToRealTermIdMap.put(oldTermId, term.databaseId);
				resolveProvisionalTermIdsInRelationships(term, this.provisionalToRealTermIdMap);

			} else {
				// Outside an atomic action a fresh map is used, so only the term's own former id
				// resolves; earlier additions are already committed under real ids.
				Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();

				int oldTermId = term.databaseId;
				addTermWithoutRelationshipsOrCustomFields(connection, term, getSessionId());
				idMap.put(oldTermId, term.databaseId);
				resolveProvisionalTermIdsInRelationships(term, idMap);
			}

			// The validator runs inside this step, on rows not yet committed, and may throw
			// InvalidTermRelationshipException.
			addTermRelationships(connection, term);
			addTermCustomFields(connection, term);

			// update the last modifying session id
			term.lastModifiedBySessionId = this.getSessionId();

			// commit the actions
			if (!this.isGroupingActions) {
				connection.commit();
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			if (connection != null) {
				try {
					connection.rollback();
				} catch (SQLException se) {
					se.printStackTrace();
					throw new ThesaurusRepositoryException("Failed to add term.", t, false);
				}
			}

			// The validator's rejection reaches the caller unchanged, after the rollback, rather
			// than wrapped.
			if (t instanceof InvalidTermRelationshipException) {
				throw (InvalidTermRelationshipException) t;
			}

			throw new ThesaurusRepositoryException("Failed to add term.", t, true);
		}
	}

	@Override
	public synchronized void addThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException {

		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {

			connection = getConnection();
			statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT * from thesauri");

			resultSet = statement.getResultSet();
			resultSet.moveToInsertRow();
			resultSet.updateString("name", thesaurus.name);
			resultSet.updateString("abbreviated_name", thesaurus.abbreviation);
			resultSet.updateString("description", thesaurus.description);
			resultSet.updateBoolean("active", thesaurus.isActive);
			resultSet.updateInt("modifying_session_id", getSessionId());

			resultSet.insertRow();
			resultSet.last();

			thesaurus.databaseId = resultSet.getInt("id");
			resultSet.close();

			// update the last modifying session id for the thesaurus container
			thesaurus.lastModifiedBySessionId = this.getSessionId();

			if (!this.isGroupingActions) {
				connection.commit();
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			if (connection != null) {
				try {
					connection.rollback();
				} catch (SQLException se) {
					se.printStackTrace();
					throw new ThesaurusRepositoryException("Failed to add thesaurus.", t, false);
				}
			}

			throw new ThesaurusRepositoryException("Failed to add thesaurus.", t, true);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}

			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized Authority[] getAuthorities() throws ThesaurusRepositoryException {

		try {
			final Connection connection = getConnection();
			final List<Authority> authorities = new ArrayList<Authority>();
			final Statement statement = connection.createStatement();

			statement.execute("SELECT * FROM authorities ORDER BY name");

			final ResultSet resultSet = statement.getResultSet();
			while (resultSet.next()) {
				authorities.add(new Authority(resultSet.getInt("id"), resultSet.getString("name"), resultSet.getBoolean("active"), resultSet.getInt("modifying_session_id")));
			}

			statement.close();
			// Commits only to end the read transaction; inside an atomic action the open
			// transaction is left alone.
			if (!this.isGroupingActions) {
				connection.commit();
			}

			return authorities.toArray(new Authority[0]);
		} catch (final Throwable t) {
			t.printStackTrace();
			this.isGroupingActions = false;
			throw new ThesaurusRepositoryException("Failed to load authorities.", t, true);
		}
	}

	@Override
	public synchronized CustomFieldConfiguration getCustomFieldConfiguration() throws ThesaurusRepositoryException {
		if (this.cfc == null) {
			try {
				final Connection connection = getConnection();

				// The cache is assigned before loading finishes; the catch below resets it to null
				// so a failed load is retried on the next call.
				this.cfc = new CustomFieldConfiguration();

				final ArrayList<CustomFieldDefinition> fields = new ArrayList<CustomFieldDefinition>();
				Statement statement = connection.createStatement();

				statement.execute("SELECT local_fields.* FROM local_fields");

				ResultSet resultSet = statement.getResultSet();
				while (resultSet.next()) {
					final CustomFieldDefinition field = new CustomFieldDefinition();
					field.setFieldId(resultSet.getInt("id"));
					field.setFieldName(resultSet.getString("name"));

					fields.add(field);
				}

				statement.close();

				for (final CustomFieldDefinition field : fields) {
					statement = connection.createStatement();

					// The id is written as a quoted literal, which SQL Server converts to int for
					// the comparison with field_id.
					statement.execute("SELECT local_field_options.* FROM local_field_options WHERE field_id = '" + field.getFieldId() + "'");

					resultSet = statement.getResultSet();
					final ArrayList<FieldValueOptionDefinition> values = new ArrayList<FieldValueOptionDefinition>();
					while (resultSet.next()) {
						final FieldValueOptionDefinition fvd = new FieldValueOptionDefinition();
						fvd.setDefault(resultSet.getBoolean("is_default"));
						fvd.setOption(resultSet.getString("value"));
						fvd.setOptionDisplayName(resultSet.getString("name"));
						fvd.setOptionDescription(resultSet.getString("description"));
						fvd.setOptionRank(resultSet.getInt("rank"));

						values.add(fvd);
					}
					statement.close();
					// A field with no option rows keeps its values unset rather than an empty
					// array; setCustomFieldConfiguration treats unset values as leaving stored
					// options alone.
					if (!values.isEmpty()) {
						field.setValues(values.toArray(new FieldValueOptionDefinition[0]));
					}
				}

				this.cfc.setCustomFields(fields);
			} catch (final Throwable t) {
				t.printStackTrace();
				this.isGroupingActions = false;
				this.cfc = null;
				throw new ThesaurusRepositoryException("Failed to load custom field configuration.", t, true);
			}
		}

		return this.cfc;
	}

	/**
	 * Makes local_fields match the given configuration: matching rows are kept, rows with no match
	 * are deleted along with their term values, the rest are inserted, and then options are
	 * rewritten for each field whose values are set. For example, with A and C stored and A and B
	 * given, C is deleted, B is inserted and gets an id, and A and B get fresh options.
	 */
	public synchronized void setCustomFieldConfiguration(CustomFieldConfiguration cfc) throws ThesaurusRepositoryException {
		Statement statement = null;
		Connection connection = null;

		try {
			connection = getConnection();
			// A copy, so taking out matched fields does not shrink the caller's list; its elements
			// are still the caller's definitions, so the ids set on them below are visible to the
			// caller and to the cache.
			final List<CustomFieldDefinition> fieldsToAdd = new ArrayList<CustomFieldDefinition>(cfc.getCustomFields());

			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT local_fields.* FROM local_fields");

			final ResultSet fieldResultSet = statement.getResultSet();
			while (fieldResultSet.next()) {
				final CustomFieldDefinition field = new CustomFieldDefinition();
				field.setFieldId(fieldResultSet.getInt("id"));
				field.setFieldName(fieldResultSet.getString("name"));

				// Fields already in the table, matched with equals on the definition, are taken
				// out of fieldsToAdd and kept. Table rows with no match are deleted, and whatever
				// stays in fieldsToAdd is new and is inserted below.
				if (!fieldsToAdd.remove(field)) {
					// The terms' values reference the field, so they are deleted first. Its options
					// go with it through ON DELETE CASCADE.
					final PreparedStatement valuesStatement = connection.prepareStatement("DELETE FROM term_local_fields WHERE field_id = ?");
					valuesStatement.setInt(1, field.getFieldId());
					valuesStatement.executeUpdate();
					valuesStatement.close();
					fieldResultSet.deleteRow();
				}
			}

			fieldResultSet.close();
			statement.close();

			// A second result set is opened for the inserts, after the deletions of the first pass
			// have been applied.
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT local_fields.* FROM local_fields");

			final ResultSet newFieldResultSet = statement.getResultSet();
			for (final CustomFieldDefinition field : fieldsToAdd) {
				newFieldResultSet.moveToInsertRow();
				newFieldResultSet.updateString("name", field.getFieldName());

				newFieldResultSet.insertRow();
				// The new field's id is taken from the last row and stored in the definition,
				// which the option rows written below need as field_id.
				newFieldResultSet.last();

				field.setFieldId(newFieldResultSet.getInt("id"));
			}

			newFieldResultSet.close();
			statement.close();

			// delete and recreate the field values for each field
			for (final CustomFieldDefinition field : cfc.getCustomFields()) {
				// A field without values keeps its stored options.
				if (field.getValues() == null) {
					continue;
				}

				// Options are replaced wholesale: all existing rows for the field are deleted,
				// then the now-empty selection serves as an updatable result set to insert the new
				// ones into.
				statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				// delete all the values for this field
				statement.executeUpdate("DELETE from local_field_options WHERE field_id = '" + field.getFieldId() + "'");
				statement.close();

				// add back the field values
				statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				statement.execute("SELECT local_field_options.* FROM local_field_options WHERE field_id = '" + field.getFieldId() + "'");

				final ResultSet newFieldValueResultSet = statement.getResultSet();
				for (final FieldValueOptionDefinition fieldValueOptionDefinition : field.getValues()) {
					newFieldValueResultSet.moveToInsertRow();
					newFieldValueResultSet.updateBoolean("is_default", fieldValueOptionDefinition.isDefault());
					newFieldValueResultSet.updateString("value", fieldValueOptionDefinition.getOption());
					newFieldValueResultSet.updateString("name", fieldValueOptionDefinition.getOptionDisplayName());
					newFieldValueResultSet.updateString("description", fieldValueOptionDefinition.getOptionDescription());
					newFieldValueResultSet.updateInt("rank", fieldValueOptionDefinition.getOptionRank());

					// Uses the id the field had in the table or the one it was given by the insert
					// above.
					newFieldValueResultSet.updateInt("field_id", field.getFieldId());

					newFieldValueResultSet.insertRow();
				}

				newFieldValueResultSet.close();
				statement.close();
			}

			if (!this.isGroupingActions) {
				connection.commit();
			}

			// The cache is replaced after the commit, or right away inside an atomic action, where
			// the changes are not yet committed.
			this.cfc = cfc;

		} catch (Throwable t) {
			t.printStackTrace();
			this.isGroupingActions = false;

			try {
				connection.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
				throw new ThesaurusRepositoryException("Failed to set configuration.", t, false);
			}

			throw new ThesaurusRepositoryException("Failed to set configuration.", t, true);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}

	}

	@Override
	public Date getRefreshDate() {
		return new Date();
	}

	@Override
	public String getRepositoryIdentifier() {
		if (this.databaseIdentifier != null) {
			return this.databaseIdentifier;
		} else {

			try {
				final Statement statement = getConnection().createStatement();

				statement.execute("SELECT * from identification");
				final ResultSet resultSet = statement.getResultSet();
				resultSet.next();
				this.databaseIdentifier = resultSet.getString("database_id");
				statement.close();

				return this.databaseIdentifier;
			} catch (final SQLException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public synchronized Term[] getTermsForThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException {

		try {
			final List<Term> terms = new ArrayList<Term>();
			final Connection connection = getConnection();
			Statement statement = connection.createStatement();
			statement.execute("SELECT * FROM terms WHERE thesaurus_id = '" + thesaurus.databaseId + "' ORDER BY id");

			ResultSet resultSet = statement.getResultSet();
			while (resultSet.next()) {
				final Term newTerm = new Term();

				newTerm.databaseId = resultSet.getInt("id");
				newTerm.name = resultSet.getString("name");
				newTerm.scopeNotes = resultSet.getString("scope_notes");
				newTerm.internalNotes = resultSet.getString("internal_notes");
				newTerm.sourceNotes = resultSet.getString("source_notes");
				newTerm.isAuthorized = resultSet.getBoolean("authorized");
				newTerm.thesaurusId = resultSet.getInt("thesaurus_id");
				newTerm.lastModifiedBySessionId = resultSet.getInt("modifying_session_id");

				if (resultSet.getObject("authority_id") != null) {
					newTerm.authorityId = resultSet.getInt("authority_id");
				}

				terms.add(newTerm);
			}

			statement.close();

			statement = connection.createStatement();
			statement.execute("SELECT * FROM term_relationships WHERE thesaurus_id = '" + thesaurus.databaseId + "'");

			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				// A relationship whose term is not in this list makes binarySearch return a
				// negative index, so get throws and the whole load fails with
				// ThesaurusRepositoryException.
				final Term currentTerm = terms.get(Collections.binarySearch(terms, new Term(resultSet.getInt("first_term_id")), Term.DATABASE_COMPARATOR));
				final Term relatedTerm = terms.get(Collections.binarySearch(terms, new Term(resultSet.getInt("next_term_id")), Term.DATABASE_COMPARATOR));
				final RelationshipType relationshipType = getRelationshipForCode(resultSet.getString("relationship_type"));

				// Each row gives both sides a link: the first term gets the opposite of the stored
				// type pointing to the next term, and the next term gets the stored type pointing
				// to the first. For a BT/NT row with first 5 and next 9, term 9 gets BROADER to 5
				// and term 5 gets the opposite of BROADER to 9.
				currentTerm.addTerm(RelationshipType.getOpposite(relationshipType), relatedTerm.databaseId);
				relatedTerm.addTerm(relationshipType, currentTerm.databaseId);
			}

			statement.close();

			statement = connection.createStatement();
			// term_local_fields has no thesaurus_id, so the join to terms supplies it for the
			// filter.
			statement.execute("SELECT * FROM term_local_fields LEFT OUTER JOIN terms ON term_local_fields.term_id = terms.id WHERE thesaurus_id = '" + thesaurus.databaseId + "'");

			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				final Term currentTerm = terms.get(Collections.binarySearch(terms, new Term(resultSet.getInt("term_id")), Term.DATABASE_COMPARATOR));
				// The field definition comes from the cached configuration, which is loaded here
				// within this transaction if it has not been loaded yet.
				currentTerm.addCustomFieldValue(getCustomFieldConfiguration().getCustomFieldDefinition(resultSet.getInt("field_id")), resultSet.getString("value"));
			}

			statement.close();

			if (!this.isGroupingActions) {
				connection.commit();
			}

			return terms.toArray(new Term[0]);
		} catch (final Throwable t) {
			t.printStackTrace();
			this.isGroupingActions = false;
			throw new ThesaurusRepositoryException("Failed to load terms for thesaurus.", t, true);
		}
	}

	@Override
	public synchronized Thesaurus[] getThesauri() throws ThesaurusRepositoryException {
		final Statement statement;
		final ResultSet resultSet;
		Connection connection = null;
		List<Thesaurus> thesauri;

		try {
			connection = getConnection();
			thesauri = new ArrayList<Thesaurus>();

			statement = connection.createStatement();

			statement.execute("SELECT * FROM thesauri ORDER BY name");
			resultSet = statement.getResultSet();

			while (resultSet.next()) {
				thesauri.add(new Thesaurus(resultSet.getInt("id"), resultSet.getString("name"), resultSet.getString("abbreviated_name"), resultSet.getString("description"), resultSet.getBoolean("active"),
						resultSet.getInt("modifying_session_id")));
			}

			statement.close();
			if (!this.isGroupingActions) {
				connection.commit();
			}

			return thesauri.toArray(new Thesaurus[0]);
		} catch (Throwable t) {
			t.printStackTrace();
			this.isGroupingActions = false;
			throw new ThesaurusRepositoryException("Failed to get thesaurus listing!", t, true);
		}
	}

	@Override
	public synchronized Authority lookupAuthority(int authorityId) throws ThesaurusRepositoryException {
		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {
			connection = getConnection();

			statement = connection.createStatement();
			statement.execute("SELECT authorities.* from authorities WHERE id = '" + authorityId + "'");
			resultSet = statement.getResultSet();

			Authority newAuthority = null;

			if (resultSet.next()) {
				newAuthority = new Authority(resultSet.getInt("id"), resultSet.getString("name"), resultSet.getBoolean("active"), resultSet.getInt("modifying_session_id"));
			}

			resultSet.close();
			resultSet = null;

			statement.close();
			statement = null;

			if (!this.isGroupingActions) {
				connection.commit();
			}

			return newAuthority;
		} catch (Throwable t) {
			t.printStackTrace();
			this.isGroupingActions = false;
			throw new ThesaurusRepositoryException(t, true);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}

			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized Term lookupTerm(int termId) throws ThesaurusRepositoryException {
		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {
			connection = getConnection();

			statement = connection.createStatement();
			statement.execute("SELECT terms.* from terms WHERE id = '" + termId + "'");
			resultSet = statement.getResultSet();

			if (resultSet.next()) {
				final Term term = new Term();

				// assign the term values
				term.databaseId = resultSet.getInt("id");
				term.name = resultSet.getString("name");
				term.scopeNotes = resultSet.getString("scope_notes");
				term.internalNotes = resultSet.getString("internal_notes");
				term.sourceNotes = resultSet.getString("source_notes");
				term.isAuthorized = resultSet.getBoolean("authorized");
				term.thesaurusId = resultSet.getInt("thesaurus_id");

				if (resultSet.getObject("authority_id") != null) {
					term.authorityId = resultSet.getInt("authority_id");
				}

				term.lastModifiedBySessionId = resultSet.getInt("modifying_session_id");

				// Closing the statement also closes its result set, so the finally block only has
				// to deal with the last one opened.
				statement.close();

				// add the relationship values for the term
				statement = connection.createStatement();
				statement.execute("SELECT * FROM term_relationships WHERE first_term_id = '" + term.databaseId + "' OR next_term_id = '" + term.databaseId + "'");
				resultSet = statement.getResultSet();

				while (resultSet.next()) {
					int firstTermId = resultSet.getInt("first_term_id");
					int nextTermId = resultSet.getInt("next_term_id");
					RelationshipType relationshipType = getRelationshipForCode(resultSet.getString("relationship_type"));

					// The same rule as getTermsForThesaurus: as the first term it takes the
					// opposite of the stored type toward the next term, otherwise it takes the
					// stored type toward the first term, so both ways of loading give a term the
					// same links.
					if (firstTermId == term.databaseId) {
						term.addTerm(RelationshipType.getOpposite(relationshipType), nextTermId);
					} else {
						term.addTerm(relationshipType, firstTermId);
					}
				}

				statement.close();

				// add the custom fields for the term
				statement = connection.createStatement();
				statement.execute("SELECT term_local_fields.* from term_local_fields WHERE term_id = '" + term.databaseId + "'");
				resultSet = statement.getResultSet();

				while (resultSet.next()) {
					// assuming that a term can only have a single instance of each field
					CustomFieldDefinition fieldDef = getCustomFieldConfiguration().getCustomFieldDefinition(resultSet.getInt("field_id"));
					// Written straight into the map, so if a term had two rows for the same field
					// the later row's value would replace the earlier one.
					term.customFieldMap.put(fieldDef, resultSet.getString("value"));
				}

				statement.close();

				// TermTrackerWrapper sets the grouping flag before calling, so lookups made for
				// the validator never commit here.
				if (!this.isGroupingActions) {
					connection.commit();
				}

				return term;
			} else {
				statement.close();

				if (!this.isGroupingActions) {
					connection.commit();
				}

				return null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			this.isGroupingActions = false;
			throw new ThesaurusRepositoryException(t, true);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized Thesaurus lookupThesaurus(int thesaurusId) throws ThesaurusRepositoryException {
		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {
			connection = getConnection();
			statement = connection.createStatement();
			statement.execute("SELECT thesauri.* from thesauri WHERE id = '" + thesaurusId + "'");
			resultSet = statement.getResultSet();

			Thesaurus newThesaurus = null;

			if (resultSet.next()) {
				newThesaurus = new Thesaurus(resultSet.getInt("id"), resultSet.getString("name"), resultSet.getString("abbreviated_name"), resultSet.getString("description"), resultSet.getBoolean("active"),
						resultSet.getInt("modifying_session_id"));
			}

			statement.close();

			if (!this.isGroupingActions) {
				connection.commit();
			}

			return newThesaurus;
		} catch (Throwable t) {
			t.printStackTrace();
			this.isGroupingActions = false;
			throw new ThesaurusRepositoryException(t, true);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void removeAuthority(Authority authority) throws ThesaurusRepositoryException, OptimisticLockingException {
		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {
			connection = getConnection();

			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT authorities.* FROM authorities where authorities.id = " + authority.databaseId);

			resultSet = statement.getResultSet();
			// The result of next is not checked; when no row has the id, the following getInt
			// throws and the error is wrapped after the rollback.
			resultSet.next();

			int authorityLastModifyingSessionId = resultSet.getInt("modifying_session_id");

			if (authorityLastModifyingSessionId == authority.lastModifiedBySessionId || authorityLastModifyingSessionId == getSessionId()) {
				// Terms still pointing at the authority through the foreign key make this delete
				// fail, and the whole transaction is rolled back.
				resultSet.deleteRow();
				statement.close();

				// commit the actions
				if (!this.isGroupingActions) {
					connection.commit();
				}
			} else {
				throw getExceptionForSessionId(connection, authorityLastModifyingSessionId);
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			try {
				connection.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
				throw new ThesaurusRepositoryException("Failed to remove authority.", t, false);
			}

			// The conflict exception reaches the caller unchanged, after the rollback.
			if (t instanceof OptimisticLockingException) {
				throw (OptimisticLockingException) t;
			}

			throw new ThesaurusRepositoryException("Failed to remove authority.", t, true);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void removeTerm(Term term) throws ThesaurusRepositoryException, OptimisticLockingException {
		Statement statement = null;
		Connection connection = null;

		try {
			connection = getConnection();

			statement = connection.createStatement();
			statement.execute("SELECT * from terms WHERE id  = " + term.databaseId);

			ResultSet resultSet = statement.getResultSet();
			resultSet.next();

			int termLastModifyingSessionId = resultSet.getInt("modifying_session_id");

			if (termLastModifyingSessionId == term.lastModifiedBySessionId || termLastModifyingSessionId == getSessionId()) {
				// delete the relationships associated with the term
				statement.close();
				statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				statement.execute("DELETE FROM term_relationships WHERE first_term_id = '" + term.databaseId + "' OR next_term_id = '" + term.databaseId + "'");
				statement.close();

				// delete the custom field values associated with the term
				statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				statement.execute("DELETE FROM term_local_fields WHERE term_id = '" + term.databaseId + "'");
				statement.close();

				// delete the term
				statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				statement.execute("DELETE FROM terms WHERE id = '" + term.databaseId + "'");
				statement.close();

				// commit the actions
				if (!this.isGroupingActions) {
					connection.commit();
				}
			} else {
				throw getExceptionForSessionId(connection, termLastModifyingSessionId);
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			try {
				connection.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
				throw new ThesaurusRepositoryException("Failed to remove term.", t, false);
			}

			if (t instanceof OptimisticLockingException) {
				throw (OptimisticLockingException) t;
			}

			throw new ThesaurusRepositoryException("Failed to remove term.", t, true);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void removeThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException, OptimisticLockingException {

		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {
			connection = getConnection();

			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT thesauri.* FROM thesauri WHERE id = '" + thesaurus.databaseId + "'");

			resultSet = statement.getResultSet();
			resultSet.next();

			int thesaurusLastModifyingSessionId = resultSet.getInt("modifying_session_id");

			if (thesaurusLastModifyingSessionId == thesaurus.lastModifiedBySessionId || thesaurusLastModifyingSessionId == getSessionId()) {
				resultSet.deleteRow();
				statement.close();

				// commit the actions
				if (!this.isGroupingActions) {
					connection.commit();
				}
			} else {
				throw getExceptionForSessionId(connection, thesaurusLastModifyingSessionId);
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			try {
				connection.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
				throw new ThesaurusRepositoryException("Failed to remove thesaurus.", t, false);
			}

			if (t instanceof OptimisticLockingException) {
				throw (OptimisticLockingException) t;
			}

			throw new ThesaurusRepositoryException("Failed to remove thesaurus.", t, true);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void updateAuthority(Authority authority) throws ThesaurusRepositoryException, OptimisticLockingException {
		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {
			connection = getConnection();

			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT authorities.* FROM authorities WHERE id = '" + authority.databaseId + "'");

			resultSet = statement.getResultSet();
			resultSet.next();

			// update the row contents
			resultSet.updateString("name", authority.name);
			resultSet.updateBoolean("active", authority.isActive);

			int authorityLastModifyingSessionId = resultSet.getInt("modifying_session_id");

			if (authorityLastModifyingSessionId == authority.lastModifiedBySessionId || authorityLastModifyingSessionId == getSessionId()) {
				// update the current session id
				resultSet.updateInt("modifying_session_id", getSessionId());

				// add the row
				resultSet.updateRow();
				statement.close();

				// update the authority container's last session id
				authority.lastModifiedBySessionId = getSessionId();

				// commit the actions
				if (!this.isGroupingActions) {
					connection.commit();
				}
			} else {
				throw getExceptionForSessionId(connection, authorityLastModifyingSessionId);
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			try {
				connection.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
				throw new ThesaurusRepositoryException("Failed to update authority.", t, false);
			}

			if (t instanceof OptimisticLockingException) {
				throw (OptimisticLockingException) t;
			}

			throw new ThesaurusRepositoryException("Failed to update authority.", t, true);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void updateTerm(Term term) throws ThesaurusRepositoryException, OptimisticLockingException, InvalidTermRelationshipException {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		try {

			connection = getConnection();

			if (this.isGroupingActions) {
				if (term.databaseId < 0) {
					// A negative id with no entry in the map gets null from the map, and unboxing
					// it throws, which is wrapped after the rollback.
					term.databaseId = this.provisionalToRealTermIdMap.get(term.databaseId);
				}

				resolveProvisionalTermIdsInRelationships(term, this.provisionalToRealTermIdMap);
			}

			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT terms.* FROM terms WHERE id = '" + term.databaseId + "'");

			resultSet = statement.getResultSet();

			if (resultSet.next()) {
				int termLastModifyingSessionId = resultSet.getInt("modifying_session_id");

				if (termLastModifyingSessionId == term.lastModifiedBySessionId || termLastModifyingSessionId == getSessionId()) {
					updateTermResultSet(resultSet, term, getSessionId());

					resultSet.updateRow();

					statement.close();
				} else {
					throw getExceptionForSessionId(connection, termLastModifyingSessionId);
				}
			} else {
				// An id with no row is an error here rather than an insert; the catch wraps it
				// after rolling back.
				throw new IllegalStateException("Unabled to update \"" + term + "\" (" + term.databaseId + ") because it is not in the database!");
			}

			// update the container's last modified session id
			term.lastModifiedBySessionId = getSessionId();

			// update the relationships with the terms
			for (RelationshipType type : RelationshipType.values()) {
				synchronizeTermRelationships(connection, term, type);
			}

			// update the custom field values
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// A copy, so matched entries can be taken out: stored fields still in the map are
			// updated, stored fields missing from it are deleted, and what remains is inserted.
			// For stored A=x, B=y and a term holding A=z, C=w, A becomes z, B is deleted and C is
			// added.
			Map<CustomFieldDefinition, String> customFields = new HashMap<CustomFieldDefinition, String>(term.customFieldMap);

			statement.execute("SELECT term_local_fields.* from term_local_fields WHERE term_id = '" + term.databaseId + "'");
			resultSet = statement.getResultSet();

			while (resultSet.next()) {
				// assuming that a term can only have a single instance of each field
				CustomFieldDefinition fieldDef = getCustomFieldConfiguration().getCustomFieldDefinition(resultSet.getInt("field_id"));

				if (customFields.containsKey(fieldDef)) {
					resultSet.updateString("value", customFields.get(fieldDef));

					resultSet.updateRow();
					customFields.remove(fieldDef);
				} else {
					resultSet.deleteRow();
				}
			}

			// New values are inserted through the same updatable result set once the existing rows
			// have been processed.
			for (CustomFieldDefinition field : customFields.keySet()) {
				resultSet.moveToInsertRow();
				resultSet.updateInt("term_id", term.databaseId);
				resultSet.updateInt("field_id", field.getFieldId());
				resultSet.updateString("value", customFields.get(field));

				resultSet.insertRow();
			}

			statement.close();

			// commit the actions
			if (!this.isGroupingActions) {
				connection.commit();
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			try {
				connection.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
				throw new ThesaurusRepositoryException("Failed to update term.", t, false);
			}

			if (t instanceof OptimisticLockingException) {
				throw (OptimisticLockingException) t;
			}

			if (t instanceof InvalidTermRelationshipException) {
				throw (InvalidTermRelationshipException) t;
			}

			throw new ThesaurusRepositoryException("Failed to update term.", t, true);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void updateThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException, OptimisticLockingException {
		Statement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;

		try {
			connection = getConnection();

			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT thesauri.* FROM thesauri WHERE id = '" + thesaurus.databaseId + "'");

			resultSet = statement.getResultSet();
			resultSet.next();

			// update the row contents
			resultSet.updateString("name", thesaurus.name);
			resultSet.updateString("abbreviated_name", thesaurus.abbreviation);
			resultSet.updateString("description", thesaurus.description);
			resultSet.updateBoolean("active", thesaurus.isActive);

			int thesaurusLastModifyingSessionId = resultSet.getInt("modifying_session_id");

			if (thesaurusLastModifyingSessionId == thesaurus.lastModifiedBySessionId || thesaurusLastModifyingSessionId == getSessionId()) {

				// update the current session id
				resultSet.updateInt("modifying_session_id", getSessionId());

				// update the row in the database
				resultSet.updateRow();
				statement.close();

				// update the lastSession information for the container
				thesaurus.lastModifiedBySessionId = getSessionId();

				// commit the actions
				if (!this.isGroupingActions) {
					connection.commit();
				}
			} else {
				throw getExceptionForSessionId(connection, thesaurusLastModifyingSessionId);
			}
		} catch (Throwable t) {
			t.printStackTrace();

			this.isGroupingActions = false;

			try {
				connection.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
				throw new ThesaurusRepositoryException("Failed to update thesaurus.", t, false);
			}

			if (t instanceof OptimisticLockingException) {
				throw (OptimisticLockingException) t;
			}

			// The same wrapping as the other updates, after the rollback.
			throw new ThesaurusRepositoryException("Failed to update thesuaurs.", t, true);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inserts only the term row and overwrites term.databaseId with the generated id, read from
	 * the result set's last row, so callers save any provisional id before calling.
	 */
	private static void addTermWithoutRelationshipsOrCustomFields(Connection connection, Term term, int sessionId) throws SQLException {
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT * from terms");

			resultSet = statement.getResultSet();
			resultSet.moveToInsertRow();
			// Also used for updates, so both paths write the same columns.
			updateTermResultSet(resultSet, term, sessionId);

			resultSet.insertRow();
			resultSet.last();

			term.databaseId = resultSet.getInt("id");
			resultSet.close();
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}

			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces every negative id in the term's relationship lists with the real id mapped to it,
	 * for example NARROWER ids 12 and -2 with -2 mapped to 40 become 12 and 40. Each id list is
	 * copied first because the loop removes from and adds to the list it reads.
	 */
	private static void resolveProvisionalTermIdsInRelationships(Term term, Map<Integer, Integer> provisionalToRealIdMap) {
		for (RelationshipType type : RelationshipType.values()) {
			for (int id : new ArrayList<Integer>(term.getTermIds(type))) {
				if (id < 0) {
					term.removeTerm(type, id);
					term.addTerm(type, provisionalToRealIdMap.get(id));
				}
			}
		}
	}

	/**
	 * For each type and related id, inserts a relationship row unless a matching one already
	 * exists, with the term and its partner placed in the columns that type calls for. Each new
	 * pair is validated after the insert row is staged and before insertRow, so a refusal inserts
	 * nothing for that pair and reaches addTerm's rollback.
	 */
	private void addTermRelationships(Connection connection, Term term) throws SQLException, InvalidTermRelationshipException {
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			for (RelationshipType type : RelationshipType.values()) {
				// The term goes in first_term_id and the related term in next_term_id.
				if (RelationshipType.belongsOnlyOnRight(type)) {
					for (Integer termId : term.getTermIds(type)) {
						statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

						statement.execute("SELECT term_relationships.* FROM term_relationships WHERE first_term_id = '" + term.databaseId + "' AND next_term_id = '" + termId + "' AND relationship_type = '"
								+ getRelationshipString(type) + "'");
						resultSet = statement.getResultSet();

						// if no relationship exists in the database with this signature, add the relationship to the database
						if (!resultSet.next()) {
							resultSet.moveToInsertRow();
							this.termRelationshipValidator.validateRelationship(term.databaseId, termId, type, this.termTracker);
							updateTermRelationshipResultSet(resultSet, term.databaseId, termId, term.thesaurusId, type);
							resultSet.insertRow();
						}
						statement.close();

					}
				} else if (RelationshipType.belongsOnlyOnLeft(type)) {
					for (Integer termId : term.getTermIds(type)) {
						statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

						statement.execute("SELECT term_relationships.* FROM term_relationships WHERE first_term_id = '" + termId + "' AND next_term_id = '" + term.databaseId + "' AND relationship_type = '"
								+ getRelationshipString(RelationshipType.getOpposite(type)) + "'");
						resultSet = statement.getResultSet();

						// if no relationship exists in the database with this signature, add the relationship to the database
						if (!resultSet.next()) {
							resultSet.moveToInsertRow();
							this.termRelationshipValidator.validateRelationship(termId, term.databaseId, type, this.termTracker);
							updateTermRelationshipResultSet(resultSet, termId, term.databaseId, term.thesaurusId, type);
							resultSet.insertRow();
						}
						statement.close();
					}
				} else if (RelationshipType.belongsOnEitherSide(type)) {
					for (Integer termId : term.getTermIds(type)) {
						statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

						statement.execute("SELECT term_relationships.* FROM term_relationships WHERE ((first_term_id = '" + termId + "' AND next_term_id = '" + term.databaseId + "') OR ("
								+ "first_term_id = '" + term.databaseId + "' AND next_term_id = '" + termId + "')) AND relationship_type = '" + getRelationshipString(RelationshipType.getOpposite(type)) + "'");

						resultSet = statement.getResultSet();

						// if no relationship exists in the database with this signature, add the relationship to the database
						if (!resultSet.next()) {
							resultSet.moveToInsertRow();
							this.termRelationshipValidator.validateRelationship(termId, term.databaseId, type, this.termTracker);
							updateTermRelationshipResultSet(resultSet, termId, term.databaseId, term.thesaurusId, type);
							resultSet.insertRow();
						}
						statement.close();
					}
				}
			}
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}

			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * Inserts one term_local_fields row per entry in the term's custom field map. The selection is
	 * only the updatable target for the inserts; for a term just added it holds no rows.
	 */
	private static void addTermCustomFields(Connection connection, Term term) throws SQLException {
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			// add the custom fields for the term
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute("SELECT term_local_fields.* from term_local_fields WHERE term_id = '" + term.databaseId + "'");
			resultSet = statement.getResultSet();

			for (CustomFieldDefinition def : term.customFieldMap.keySet()) {
				resultSet.moveToInsertRow();
				resultSet.updateInt("term_id", term.databaseId);
				resultSet.updateInt("field_id", def.getFieldId());
				resultSet.updateString("value", term.customFieldMap.get(def));

				resultSet.insertRow();
			}

			statement.close();
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}

			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * Brings the stored rows of one relationship type in line with the term's list for that type.
	 * Rows whose partner is in the list are kept and taken out of termsToAdd, other rows are
	 * deleted, and the remaining ids are validated and inserted; with stored partners 3 and 5 and
	 * a list of 5 and 8, the row with 3 is deleted, 5 stays and 8 is added.
	 */
	private void synchronizeTermRelationships(Connection connection, Term term, RelationshipType type) throws SQLException, InvalidTermRelationshipException {
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

			List<Integer> termsToAdd = new ArrayList<Integer>(term.getTermIds(type));
			if (RelationshipType.belongsOnlyOnLeft(type)) {

				// if the type belongs on the left, only check for terms that have the current term as the next term
				statement.execute("SELECT term_relationships.* FROM term_relationships WHERE next_term_id = '" + term.databaseId + "' AND " + "relationship_type='" + getRelationshipString(type) + "'");
				resultSet = statement.getResultSet();

				while (resultSet.next()) {
					// Integer.valueOf makes this List.remove(Object), which removes the matching
					// value; remove with a plain int would remove by index.
					if (!termsToAdd.remove(Integer.valueOf(resultSet.getInt("first_term_id")))) {
						resultSet.deleteRow();
					}
				}

				// add the new term relationships
				for (Integer termId : termsToAdd) {
					resultSet.moveToInsertRow();

					this.termRelationshipValidator.validateRelationship(termId, term.databaseId, type, this.termTracker);
					updateTermRelationshipResultSet(resultSet, termId, term.databaseId, term.thesaurusId, type);

					resultSet.insertRow();
				}

				statement.close();
			} else if (RelationshipType.belongsOnlyOnRight(type)) {

				// if the type belongs on the right, only check for terms with the current term as the first term
				statement.execute("SELECT term_relationships.* FROM term_relationships WHERE first_term_id = '" + term.databaseId + "' AND " + "relationship_type='" + getRelationshipString(type) + "'");
				resultSet = statement.getResultSet();

				while (resultSet.next()) {
					if (!termsToAdd.remove(Integer.valueOf(resultSet.getInt("next_term_id")))) {
						resultSet.deleteRow();
					}
				}

				// add the new term relationships
				for (Integer termId : termsToAdd) {
					resultSet.moveToInsertRow();

					this.termRelationshipValidator.validateRelationship(term.databaseId, termId, type, this.termTracker);
					updateTermRelationshipResultSet(resultSet, term.databaseId, termId, term.thesaurusId, type);

					resultSet.insertRow();
				}

				statement.close();
			} else if (RelationshipType.belongsOnEitherSide(type)) {

				// if the relationship type belongs on either side, check for terms on either side
				statement.execute("SELECT term_relationships.* FROM term_relationships WHERE " + "(first_term_id = '" + term.databaseId + "' OR next_term_id = '" + term.databaseId + "') AND "
						+ "relationship_type='" + getRelationshipString(type) + "'");
				resultSet = statement.getResultSet();

				while (resultSet.next()) {
					// if the other term id is in termsToAdd, the relationship is already in the database

					Integer termId = resultSet.getInt("next_term_id");

					// The partner is whichever column does not hold this term; the unboxed
					// comparison with term.databaseId picks it.
					if (termId.equals(term.databaseId)) {
						termId = resultSet.getInt("first_term_id");
					}

					if (!termsToAdd.remove(termId)) {
						resultSet.deleteRow();
					}
				}

				// add the new term relationships
				for (Integer termId : termsToAdd) {
					resultSet.moveToInsertRow();

					this.termRelationshipValidator.validateRelationship(term.databaseId, termId, type, this.termTracker);
					updateTermRelationshipResultSet(resultSet, term.databaseId, termId, term.thesaurusId, type);

					resultSet.insertRow();
				}

				statement.close();
			}
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}

			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * Fills the term columns of a row being inserted or updated. authority_id is written only when
	 * set, so an unset value leaves the column NULL on insert and unchanged on update.
	 */
	private static void updateTermResultSet(ResultSet resultSet, Term term, int modifyingSessionId) throws SQLException {
		resultSet.updateString("name", term.name);
		resultSet.updateString("scope_notes", term.scopeNotes);
		resultSet.updateString("internal_notes", term.internalNotes);
		resultSet.updateString("source_notes", term.sourceNotes);
		resultSet.updateBoolean("authorized", term.isAuthorized);
		resultSet.updateInt("thesaurus_id", term.thesaurusId);

		if (term.authorityId != Term.UNSET_FIELD) {
			resultSet.updateInt("authority_id", term.authorityId);
		}

		resultSet.updateInt("modifying_session_id", modifyingSessionId);
	}

	/**
	 * Writes the type's code, so partner types sharing a code are distinguished only by which term
	 * is in first_term_id. The thesaurus id comes from the term being saved.
	 */
	private static void updateTermRelationshipResultSet(ResultSet resultSet, Integer firstTermId, Integer secondTermId, Integer thesaurusId, RelationshipType type) throws SQLException {
		resultSet.updateInt("first_term_id", firstTermId);
		resultSet.updateInt("next_term_id", secondTermId);
		resultSet.updateString("relationship_type", getRelationshipString(type));
		resultSet.updateInt("thesaurus_id", thesaurusId);
	}

	/**
	 * Reads a stored code back as BROADER, RELATED or AUTHORIZED; callers derive the other side
	 * with getOpposite. An unknown code throws IllegalArgumentException, and a NULL code throws
	 * NullPointerException at equals.
	 */
	private static RelationshipType getRelationshipForCode(String code) {
		if (code.equals(BT_NT_RELATIONSHIP)) {
			return RelationshipType.BROADER;
		}

		if (code.equals(RELATED_RELATIONSHIP)) {
			return RelationshipType.RELATED;
		}

		if (code.equals(USE_UF_RELATIONSHIP)) {
			return RelationshipType.AUTHORIZED;
		}

		throw new IllegalArgumentException();
	}

	private static String getRelationshipString(RelationshipType type) {
		switch (type) {
		case BROADER:
		case NARROWER:
			return BT_NT_RELATIONSHIP;
		case RELATED:
			return RELATED_RELATIONSHIP;
		case AUTHORIZED:
		case UNAUTHORIZED:
			return USE_UF_RELATIONSHIP;
		// Any type without a code throws, which ends the caller's save in a rollback.
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void completeAtomicAction() throws ThesaurusRepositoryException {
		this.isGroupingActions = false;
		this.provisionalToRealTermIdMap.clear();
		Connection connection = null;

		try {
			connection = getConnection();
			connection.commit();
		} catch (SQLException se) {
			se.printStackTrace();

			try {
				connection.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ThesaurusRepositoryException("Failed to complete operation.", e, false);
			}

			throw new ThesaurusRepositoryException("Failed to update thesuaurs.", se, true);
		}
	}

	@Override
	public void startAtomicAction() {
		if (this.isGroupingActions) {
			throw new IllegalStateException();
		} else {
			this.isGroupingActions = true;
			return;
		}
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Builds the conflict exception from the ids of every term, thesaurus and authority whose
	 * latest stamp is the conflicting session, so the caller learns all rows that session changed,
	 * not only the one in conflict. The reads run in the current transaction, which the caller
	 * then rolls back.
	 */
	private static OptimisticLockingException getExceptionForSessionId(Connection connection, int modifyingSessionId) throws SQLException {
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			Collection<Integer> invalidTerms = new ArrayList<Integer>();

			statement = connection.createStatement();
			statement.execute("SELECT id FROM terms WHERE modifying_session_id = " + modifyingSessionId);
			resultSet = statement.getResultSet();

			while (resultSet.next()) {
				invalidTerms.add(resultSet.getInt("id"));
			}

			statement.close();

			Collection<Integer> invalidThesauri = new ArrayList<Integer>();

			statement = connection.createStatement();
			statement.execute("SELECT id FROM thesauri WHERE modifying_session_id = " + modifyingSessionId);
			resultSet = statement.getResultSet();

			while (resultSet.next()) {
				invalidThesauri.add(resultSet.getInt("id"));
			}

			statement.close();

			Collection<Integer> invalidAuthorities = new ArrayList<Integer>();

			statement = connection.createStatement();
			statement.execute("SELECT id FROM authorities WHERE modifying_session_id = " + modifyingSessionId);
			resultSet = statement.getResultSet();

			while (resultSet.next()) {
				invalidAuthorities.add(resultSet.getInt("id"));
			}

			statement.close();

			return new OptimisticLockingException(invalidTerms, invalidThesauri, invalidAuthorities);
		} finally {
			// free up resources from the method call
			if (resultSet != null) {
				resultSet.close();
			}

			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * Lets the relationship validator read terms through lookupTerm on the shared connection, so
	 * it sees rows the current save has not committed yet. The validator is called from
	 * synchronized methods of the same repository, and Java monitors are reentrant, so the
	 * synchronized lookupTerm runs on the same thread without blocking.
	 */
	private static class TermTrackerWrapper implements TermTracker {

		private SQLServerDBThesaurusRepository repos;

		public TermTrackerWrapper(SQLServerDBThesaurusRepository repos) {
			this.repos = repos;
		}

		@Override
		public Term getTerm(int termId) {
			// A term that does not exist also yields null, because lookupTerm returns null for a
			// missing id.
			Term t = null;
			// lookupTerm resets isGroupingActions to false when it fails, so the flag is saved
			// here and put back after the lookup, failed or not. A failed lookup returns null, the
			// same as a missing term.
			boolean wasGroupingActions = this.repos.isGroupingActions;

			try {
				// Counted as grouped while it runs, so lookupTerm does not commit the write that the
				// validator checks, and a refused relationship rolls all of it back.
				this.repos.isGroupingActions = true;
				t = this.repos.lookupTerm(termId);
			} catch (ThesaurusRepositoryException e) {
				e.printStackTrace();
				return null;
			} finally {
				this.repos.isGroupingActions = wasGroupingActions;
			}

			return t;
		}

	}
}
