/*
 * Stores authorities, thesauri, terms, term relationships and custom field definitions and values
 * in MySQL tables over JDBC, through one long-lived connection kept with autocommit off. Every
 * update or remove first compares the row's modifying_session_id with the caller's
 * lastModifiedBySessionId and with this repository's own session id. On a mismatch it throws an
 * OptimisticLockingException listing what the other session last modified; on success it stamps
 * the row with its own session. Between startAtomicAction and completeAtomicAction the
 * isGroupingActions flag suppresses each call's commit, so the calls share one transaction, and
 * terms added in that span may carry negative provisional ids that are mapped to database ids as
 * they are inserted. A failed write clears the flag and rolls the open transaction back, and every
 * new relationship is checked by the validator, which reads terms back through TermTrackerWrapper.
 */
package edu.melnerix.eviada.shared.cv.database;

import com.mysql.jdbc.Driver;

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

/**
 * A MySQL based thesaurus repository. Concurrent modifications are detected
 * by comparing the session that last modified a record with the session
 * known to the caller.
 *
 */
public class MySQLDBThesaurusRepository implements ThesaurusRepository {

    /**
     * The three codes allowed by the relationship_type ENUM of term_relationships. Each code
     * stands for a pair of RelationshipType values (see getRelationshipString), so a stored row
     * carries only the pair; which term sits in first_term_id and which in next_term_id gives the
     * direction.
     */
    private static final String BT_NT_RELATIONSHIP = "BT/NT";
    private static final String USE_UF_RELATIONSHIP = "USE/UF";
    private static final String RELATED_RELATIONSHIP = "RT";
    /**
     * Opened lazily by getConnection and set to null by a successful close, so a call after close
     * opens a fresh connection with the same URL and credentials.
     */
    private Connection connection;
    /**
     * The same URL and credentials also open the short-lived autocommit connection that
     * getSessionId uses to register the session.
     */
    private String jdbcUrl;
    private String username;
    private String password;
    /**
     * Cache of the custom field configuration: filled by the first getCustomFieldConfiguration,
     * replaced by setCustomFieldConfiguration, and reset to null when loading fails so the next
     * call reloads from the tables.
     */
    private CustomFieldConfiguration cfc;
    /**
     * Cached content of the identification table, read on the first getRepositoryIdentifier call
     * and not reloaded afterwards.
     */
    private String databaseIdentifier;
    /**
     * True between startAtomicAction and completeAtomicAction; while set, methods skip their own
     * commit. Each caught failure sets it back to false, which ends the group.
     */
    private boolean isGroupingActions;
    /**
     * Id of the row this repository inserted into sessions; -1 until getSessionId creates that
     * row. Rows written here are stamped with it, and the optimistic checks accept a row stamped
     * with it as changed by this repository.
     */
    private int sessionId;
    /**
     * Within one group, maps each provisional (negative) term id handed to addTerm to the database
     * id its insert produced; addTerm and updateTerm read it to rewrite later references. Emptied
     * by completeAtomicAction.
     */
    private Map<Integer, Integer> provisionalToRealTermIdMap;
    private TermRelationshipValidator termRelationshipValidator;
    /**
     * Handed to the validator so it can look up terms, including terms inserted earlier in the
     * still uncommitted transaction.
     */
    private TermTracker termTracker;

    /**
     * Creates a new thesaurus repository and opens its database connection.
     *
     * @param jdbcUrl
     *            The JDBC URL for making the connection
     * @param username
     *            The username for connecting to the JDBC database (may need to
     *            be fully qualified, including machine if connection is
     *            required over a network.
     * @param password
     *            The associated password.
     * @param validator
     *            the validator for evaluating single relationships among terms
     */
    public MySQLDBThesaurusRepository(String jdbcUrl, String username, String password, TermRelationshipValidator validator) throws SQLException {
        // Passing null as the connection makes the private constructor open a new one through
        // getConnection.
        this(null, jdbcUrl, username, password, validator);
    }

    private MySQLDBThesaurusRepository(Connection conn, String jdbcUrl, String username, String password, TermRelationshipValidator validator) throws SQLException {
        this.connection = conn;
        // Creating the instance loads com.mysql.jdbc.Driver, whose class loading registers it with
        // DriverManager before any connection is requested; the instance itself is not kept.
        new Driver();
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
        this.isGroupingActions = false;
        this.provisionalToRealTermIdMap = new HashMap<Integer, Integer>();
        // Runs after the URL and credentials are assigned because getConnection reads them;
        // opening here makes a wrong URL or wrong credentials fail the constructor with
        // SQLException instead of the first repository call.
        getConnection();
        this.sessionId = -1; //provoke a session creation when we need one
        this.termRelationshipValidator = validator;
        // The wrapper holds this repository and forwards term lookups to lookupTerm.
        this.termTracker = new TermTrackerWrapper(this);

    }

    /**
     * Closes the JDBC connection.
     */
    @Override
    public void close() throws ThesaurusRepositoryException {
        // With no open connection close returns at once, so a second close does nothing.
        if (connection != null)
            try {
                connection.close();
                // Only reached when closing succeeded; after a failed close the field still refers
                // to the old connection.
                connection = null;
            } catch (SQLException ex) {
                ex.printStackTrace();
                throw new ThesaurusRepositoryException(ex, true);
            }
    }

    /**
     * Returns the connection used to access this driver. If there is no
     * connection, one is initiated with the parameters used to setup the
     * driver.
     */
    private Connection getConnection() throws SQLException {
        // Reuses the held connection and opens a new one only when none is held, on first use or
        // after close.
        if (connection == null) {
            connection = DriverManager.getConnection(jdbcUrl, username, password);
        }
        // Autocommit is switched off on every call, not only for a new connection, so all
        // statements through this connection stay in one transaction until the calling method
        // commits or rolls back.
        connection.setAutoCommit(false);
        return connection;
    }

    /**
     * Lazily registers this client in the sessions table and caches the generated id. It uses its
     * own connection with autocommit on, so the session row is committed at once: the data tables
     * reference sessions(id) by foreign key, and a rollback on the main connection must not remove
     * the session row with it. If the insert fails, sessionId stays -1 and the next call tries
     * again.
     */
    private int getSessionId() throws SQLException {
        if (sessionId == -1) {
            Statement statement = null;
            Connection conn = null;
            try {
                conn = DriverManager.getConnection(jdbcUrl, username, password);
                conn.setAutoCommit(true);
                statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                // Selecting the whole table yields an updatable result set whose insert row
                // supplies the column layout for the new session.
                statement.execute("SELECT * from sessions");
                ResultSet results = statement.getResultSet();
                results.moveToInsertRow();
                results.updateString("username", username);
                results.updateTimestamp("session_start", new Timestamp(System.currentTimeMillis()));
                results.updateString("client_name", this.getClass().getSimpleName());
                results.insertRow();
                // The generated id is read from the last row of the result set, which the code
                // takes to be the row just inserted; if auto_increment gives it 5, sessionId
                // becomes 5.
                results.last();
                sessionId = results.getInt("id");
                results.close();
            } finally {
                if (statement != null)
                    statement.close();
                if (conn != null)
                    conn.close();
            }
        }
        return sessionId;
    }

    /**
     * Creates an empty database and grants full access to an admin user and
     * read access to a read-only user. NEVER USE THIS FUNCTION as part of the
     * implementation of a product in an internet-facing environment!!! Doing
     * so will create a major security hole.
     *
     * @throws SQLException
     */
    public static void createDatabaseAndUsers(Connection connection, String adminUserName, String adminPassword, String readOnlyUserName, String readOnlyPassword, String dbName) throws SQLException {
        // Runs on a connection the caller supplies, before any repository exists, and commits
        // nothing itself because CREATE DATABASE and GRANT commit implicitly in MySQL. Each grant
        // names both the 'localhost' and the '%' host pattern, since MySQL matches accounts by
        // user and host, so the account works locally and from other hosts. IF NOT EXISTS leaves
        // an existing database and its data in place.
        Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE DATABASE IF NOT EXISTS " + dbName);
        statement.close();
        statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("GRANT ALL ON " + dbName + ".* TO '" + adminUserName + "'@'localhost' IDENTIFIED BY '" + adminPassword + "', '" + adminUserName + "'@'%' IDENTIFIED BY '" + adminPassword + "'");
        statement.close();
        statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("GRANT SELECT ON " + dbName + ".* TO '" + readOnlyUserName + "'@'localhost' IDENTIFIED BY '" + readOnlyPassword + "', '" + readOnlyUserName + "'@'%' IDENTIFIED BY '" + readOnlyPassword + "'");
        statement.close();
    }

    /**
     * Initializes the database within which this repository lives. No data will
     * be overwritten or removed as a result of make this call.
     *
     * @throws SQLException
     * @postcondition All tables for making the database into a repository will
     *                have been created.
     */
    public synchronized void initializeDatabase(String databaseID) throws SQLException {
        // Tables are created parents first because InnoDB checks each FOREIGN KEY target when the
        // table is created: sessions before authorities and thesauri, those before terms,
        // local_fields before local_field_options and term_local_fields, and terms and thesauri
        // before term_relationships. ENGINE=INNODB provides the foreign keys and the transactions
        // the rest of the class relies on, and IF NOT EXISTS skips any table already there.
        Statement statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS local_fields ( id int(11) NOT NULL auto_increment,"
                + " name varchar(1024) NOT NULL, PRIMARY KEY (id)) ENGINE=INNODB");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS local_field_options ( id int(11) NOT NULL auto_increment,"
                + " field_id int(11) NOT NULL, value varchar(1024) NOT NULL, name varchar(1024) NOT NULL, description text, rank int(11) NOT NULL,"
                + " is_default boolean NOT NULL, PRIMARY KEY (id), FOREIGN KEY (field_id) REFERENCES local_fields(id) ON DELETE CASCADE) ENGINE=INNODB");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS sessions (id int(11) NOT NULL auto_increment, username varchar(128), session_start datetime, "
                + "client_name varchar(1024), INDEX(id), PRIMARY KEY (id)) ENGINE=INNODB");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS authorities ( id int(11) NOT NULL auto_increment,"
                + " name varchar(1024) NOT NULL, active boolean NOT NULL, modifying_session_id int(11), INDEX(id), PRIMARY KEY (id), FOREIGN KEY (modifying_session_id) REFERENCES sessions(id)) ENGINE=INNODB");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS thesauri ( id int(11) NOT NULL auto_increment,"
                + " name varchar(1024) NOT NULL, abbreviated_name varchar(1024), description text, active boolean NOT NULL, modifying_session_id int(11), INDEX(id, name(32), active), PRIMARY KEY (id), FOREIGN KEY (modifying_session_id) REFERENCES sessions(id)) ENGINE=INNODB");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS terms ( id int(11) NOT NULL auto_increment,"
                + " thesaurus_id int(11) NOT NULL, authority_id int(11), name varchar(1024) NOT NULL,"
                + " scope_notes text, internal_notes text, source_notes text, authorized boolean, modifying_session_id int(11), INDEX(id, thesaurus_id, authority_id, name(32), authorized), PRIMARY KEY (id), FOREIGN KEY (thesaurus_id) REFERENCES thesauri(id), FOREIGN KEY (authority_id) REFERENCES authorities(id), FOREIGN KEY (modifying_session_id) REFERENCES sessions(id)) ENGINE=INNODB");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS term_local_fields ( id int(11) NOT NULL auto_increment,"
                + " term_id int(11) NOT NULL, field_id int(11) NOT NULL,"
                + " value varchar(1024), INDEX(id, term_id, value), PRIMARY KEY (id), FOREIGN KEY (term_id) REFERENCES terms(id), FOREIGN KEY (field_id) REFERENCES local_fields(id)) ENGINE=INNODB");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS term_relationships ( id int(11) NOT NULL auto_increment,"
                + " first_term_id int(11) NOT NULL, next_term_id int(11) NOT NULL,"
                + " relationship_type ENUM('" + BT_NT_RELATIONSHIP + "', '" + USE_UF_RELATIONSHIP + "', '" + RELATED_RELATIONSHIP + "'),"
                + " thesaurus_id int(11) NOT NULL, INDEX(id, first_term_id, next_term_id, relationship_type, thesaurus_id), PRIMARY KEY (id), FOREIGN KEY (first_term_id) REFERENCES terms(id), FOREIGN KEY (next_term_id) REFERENCES terms(id), FOREIGN KEY (thesaurus_id) REFERENCES thesauri(id)) ENGINE=INNODB");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("CREATE TABLE IF NOT EXISTS identification ( database_id varchar(1024) NOT NULL ) ENGINE=INNODB");
        statement.close();
        // Unlike the tables, this row is inserted on every call, so initializing an already
        // initialized database adds a second identification row; getRepositoryIdentifier reads
        // whichever row the SELECT returns first.
        PreparedStatement insertStatement = getConnection().prepareStatement("INSERT INTO identification (database_id) values(?)");
        insertStatement.setString(1, databaseID);
        insertStatement.execute();
        insertStatement.close();
        // With autocommit off the identification insert only persists through this commit; the
        // CREATE TABLE statements were already committed implicitly by MySQL.
        getConnection().commit();
    }

    /**
     * Drops all tables of this repository.
     *
     * @throws SQLException
     */
    private synchronized void clearDatabase() throws SQLException {
        // Drops children before parents so no foreign key blocks a drop: relationships and term
        // field values first, then field options, fields, terms, thesauri, authorities and last
        // sessions. The identification table stays. DROP TABLE without IF EXISTS fails on the
        // first missing table, and the tables after it are not dropped.
        Statement statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("DROP TABLE term_relationships");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("DROP TABLE term_local_fields");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("DROP TABLE local_field_options");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("DROP TABLE local_fields");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("DROP TABLE terms");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("DROP TABLE thesauri");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("DROP TABLE authorities");
        statement.close();
        statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        statement.execute("DROP TABLE sessions");
        statement.close();
    }

    /**
     * Inserts the authority through an updatable result set and writes the generated id and this
     * session back into the passed object, so a later update or remove of the same object passes
     * the session check.
     */
    @Override
    public synchronized void addAuthority(Authority authority) throws ThesaurusRepositoryException {
        Statement statement = null;
        ResultSet results = null;
        Connection conn = null;
        try {
            conn = getConnection();
            // The SELECT only serves to get an updatable result set whose insert row has the
            // table's columns; the second getConnection call returns the same connection held in
            // conn.
            statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT * from authorities");
            results = statement.getResultSet();
            results.moveToInsertRow();
            results.updateString("name", authority.name);
            results.updateBoolean("active", authority.isActive);
            results.updateInt("modifying_session_id", getSessionId());
            // -1 means no id yet and leaves auto_increment to choose; any other value is written
            // as the primary key, and an id already in use makes insertRow fail and the call roll
            // back.
            if (authority.databaseId != -1)
                results.updateInt("id", authority.databaseId);
            results.insertRow();
            results.last();
            authority.databaseId = results.getInt("id");
            results.close();
            authority.lastModifiedBySessionId = getSessionId();
            // Inside a group the commit is left to completeAtomicAction.
            if (!isGroupingActions)
                conn.commit();
        } catch (Throwable t) {
            t.printStackTrace();
            // Clearing the flag and rolling back discard the failed insert together with all
            // uncommitted work of an open group, so a failure inside a group abandons the whole
            // group.
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    // When the rollback itself fails, the exception is built with false instead of
                    // true, and the rollback error is only printed.
                    throw new ThesaurusRepositoryException("Failed to add authority.", t, false);
                }
            throw new ThesaurusRepositoryException("Failed to add authority.", t, true);
        } finally {
            try {
                if (statement != null)
                    statement.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inserts the term row, then its relationships and custom field values, in one transaction.
     * Inside a group the provisional id is recorded against the new id so later terms of the same
     * group can refer to it. Example: term A given -1 is inserted as 57, so the map holds -1 to
     * 57; term B given -2 with a link to -1 is inserted as 58, and its reference -1 becomes 57
     * before its relationships are stored.
     */
    @Override
    public synchronized void addTerm(Term term) throws ThesaurusRepositoryException, InvalidTermRelationshipException {
        Connection conn = null;
        try {
            conn = getConnection();
            if (isGroupingActions) {
                int originalId = term.databaseId;
                // A repeated provisional id would overwrite the earlier mapping, so later
                // references could not tell the two terms apart; the repeat is refused before
                // anything is inserted.
                if (provisionalToRealTermIdMap.containsKey(originalId))
                    throw new IllegalArgumentException("Two added terms have same provisional id! (" + originalId + ")");
                addTermWithoutRelationshipsOrCustomFields(conn, term, getSessionId());
                provisionalToRealTermIdMap.put(originalId, term.databaseId);
                resolveProvisionalTermIdsInRelationships(term, provisionalToRealTermIdMap);
            } else {
                // Outside a group the map holds only this term's own original id, so only a
                // reference to its own provisional id can be rewritten.
                Map<Integer, Integer> map = new HashMap<Integer, Integer>();
                int originalId = term.databaseId;
                addTermWithoutRelationshipsOrCustomFields(conn, term, getSessionId());
                map.put(originalId, term.databaseId);
                resolveProvisionalTermIdsInRelationships(term, map);
            }
            // Relationships and field values are written only after the insert because their rows
            // need the term's database id as foreign key.
            addTermRelationships(conn, term);
            addTermCustomFields(conn, term);
            // Stamping the object with this session lets the caller update or remove the term
            // later without an optimistic locking conflict.
            term.lastModifiedBySessionId = getSessionId();
            if (!isGroupingActions)
                conn.commit();
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to add term.", t, false);
                }
            // A validator refusal is rethrown as its own type after the rollback, so the caller
            // can tell a rejected relationship from a database failure.
            if (t instanceof InvalidTermRelationshipException)
                throw (InvalidTermRelationshipException) t;
            else
                throw new ThesaurusRepositoryException("Failed to add term.", t, true);
        }
    }

    /**
     * Same insert pattern as addAuthority for the thesauri table, with Thesaurus.INVALID_ID
     * marking an object that has no id yet.
     */
    @Override
    public synchronized void addThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException {
        Statement statement = null;
        ResultSet results = null;
        Connection conn = null;
        try {
            conn = getConnection();
            statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT * from thesauri"); //the result set must be updatable to insert into it
            results = statement.getResultSet();
            results.moveToInsertRow();
            results.updateString("name", thesaurus.name);
            results.updateString("abbreviated_name", thesaurus.abbreviation);
            results.updateString("description", thesaurus.description);
            results.updateBoolean("active", thesaurus.isActive);
            results.updateInt("modifying_session_id", getSessionId());
            if (thesaurus.databaseId != Thesaurus.INVALID_ID)
                results.updateInt("id", thesaurus.databaseId);
            results.insertRow();
            results.last();
            thesaurus.databaseId = results.getInt("id");
            results.close();
            thesaurus.lastModifiedBySessionId = getSessionId();
            if (!isGroupingActions)
                conn.commit();
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to add thesaurus.", t, false);
                }
            throw new ThesaurusRepositoryException("Failed to add thesaurus.", t, true);
        } finally {
            // The result set is closed again here for the case where the try left early; closing
            // an already closed JDBC result set has no effect.
            if (results != null)
                try {
                    results.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Returns every authority sorted by name; an empty table yields an empty array. Outside a
     * group the commit ends the read transaction, so under InnoDB's default isolation a later read
     * is not held to this snapshot. A failure clears the grouping flag but does not roll back.
     */
    @Override
    public synchronized Authority[] getAuthorities() throws ThesaurusRepositoryException {
        try {
            Connection conn = getConnection();
            ArrayList<Authority> authorities = new ArrayList<Authority>();
            Statement statement = conn.createStatement();
            statement.execute("SELECT * FROM authorities ORDER BY name");
            ResultSet results = statement.getResultSet();
            while (results.next())
                authorities.add(new Authority(results.getInt("id"), results.getString("name"), results.getBoolean("active"), results.getInt("modifying_session_id")));
            statement.close();
            if (!isGroupingActions)
                conn.commit();
            return authorities.toArray(new Authority[0]);
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            throw new ThesaurusRepositoryException("Failed to load authorities.", t, true);
        }
    }

    /**
     * Built once and cached; repeat calls return the same object until setCustomFieldConfiguration
     * replaces it or a load fails. Fields are read first, then one option query per field, so n
     * fields cost n + 1 queries. A field without option rows never gets setValues called. Unlike
     * the other reads, this method does not commit.
     */
    @Override
    public synchronized CustomFieldConfiguration getCustomFieldConfiguration() throws ThesaurusRepositoryException {
        if (cfc == null)
            try {
                //create the configuration object
                Connection conn = getConnection();
                // The cache is assigned before it is filled, which is why the catch resets it to
                // null: the next call then reloads instead of returning a partly built
                // configuration.
                cfc = new CustomFieldConfiguration();
                ArrayList<CustomFieldDefinition> fields = new ArrayList<CustomFieldDefinition>();
                // query for field definitions
                Statement statement = conn.createStatement();
                statement.execute("SELECT local_fields.* FROM local_fields");
                ResultSet results = statement.getResultSet();
                while (results.next()) {
                    CustomFieldDefinition field = new CustomFieldDefinition();
                    field.setFieldId(results.getInt("id"));
                    field.setFieldName(results.getString("name"));
                    fields.add(field);
                }
                statement.close();
                // query for field value options
                for (CustomFieldDefinition field : fields) {
                    statement = conn.createStatement();
                    // Options come in whatever order the database returns them; rank is loaded as
                    // a value and not used for ordering.
                    statement.execute("SELECT local_field_options.* FROM local_field_options WHERE field_id = '" + field.getFieldId() + "'");
                    results = statement.getResultSet();
                    ArrayList<FieldValueOptionDefinition> fieldValues = new ArrayList<FieldValueOptionDefinition>();
                    while (results.next()) {
                        FieldValueOptionDefinition option = new FieldValueOptionDefinition();
                        option.setDefault(results.getBoolean("is_default"));
                        option.setOption(results.getString("value"));
                        option.setOptionDisplayName(results.getString("name"));
                        option.setOptionDescription(results.getString("description"));
                        option.setOptionRank(results.getInt("rank"));
                        fieldValues.add(option);
                    }
                    statement.close();
                    if (!fieldValues.isEmpty())
                        field.setValues(fieldValues.toArray(new FieldValueOptionDefinition[0]));
                }
                cfc.setCustomFields(fields);
            } catch (Throwable t) {
                t.printStackTrace();
                cfc = null;
                isGroupingActions = false;
                throw new ThesaurusRepositoryException("Failed to load custom field configuration.", t, true);
            }
        return cfc;
    }

    /**
     * Makes the stored field definitions match the given configuration in three passes: delete
     * stored fields the configuration lacks, insert configured fields not yet stored, then replace
     * the options of each field that has values. Stored and configured fields are matched by
     * CustomFieldDefinition.equals on an object built from id and name. Deleting a local_fields
     * row cascades to its options, but term_local_fields references it without a cascade, so
     * removing a field that terms still use fails and the whole call rolls back.
     */
    public synchronized void setCustomFieldConfiguration(CustomFieldConfiguration configuration) throws ThesaurusRepositoryException {
        Statement statement = null;
        ResultSet results = null;
        Connection conn = null;
        try {
            conn = getConnection();
            // Working on a copy lets the delete pass strike each matched field without changing
            // the list returned by getCustomFields; what remains after that pass are the fields to
            // insert.
            List<CustomFieldDefinition> fieldsToAdd = new ArrayList<CustomFieldDefinition>(configuration.getCustomFields());
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT local_fields.* FROM local_fields");
            results = statement.getResultSet();
            // delete fields that are no longer configured
            while (results.next()) {
                CustomFieldDefinition field = new CustomFieldDefinition();
                field.setFieldId(results.getInt("id"));
                field.setFieldName(results.getString("name"));
                // remove returns true only when an equal definition was in the list, and takes it
                // out so it is not inserted again below.
                if (!fieldsToAdd.remove(field)) // field not in the new configuration
                    results.deleteRow();       // delete field from database
            }
            results.close();
            statement.close();
            // add new fields
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT local_fields.* FROM local_fields");
            results = statement.getResultSet();
            for (CustomFieldDefinition field : fieldsToAdd) {
                // A field with no id yet (0) gets one from auto_increment, read back from the last
                // row; a field copied from another repository keeps its id, which its terms' values
                // refer to.
                results.moveToInsertRow();
                if (field.getFieldId() > 0)
                    results.updateInt("id", field.getFieldId());
                results.updateString("name", field.getFieldName());
                results.insertRow();  // insert field into database
                results.last();
                field.setFieldId(results.getInt("id")); // update the id, in case we need it when inserting options
            }
            results.close();
            statement.close();

            // replace field value options
            for (CustomFieldDefinition field : configuration.getCustomFields()) {
                // A field whose values are null keeps its stored options; a field with values has
                // all its options deleted and rewritten, so an empty array removes them all.
                if (field.getValues() != null) {
                    statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    statement.executeUpdate("DELETE from local_field_options WHERE field_id = '" + field.getFieldId() + "'");
                    statement.close();

                    statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    // After the delete this SELECT returns no rows; it runs only to get an
                    // updatable result set for inserting the options.
                    statement.execute("SELECT local_field_options.* FROM local_field_options WHERE field_id = '" + field.getFieldId() + "'");

                    results = statement.getResultSet();
                    // add all new options
                    for (CustomFieldDefinition.FieldValueOptionDefinition option : field.getValues()) {
                        results.moveToInsertRow();
                        results.updateBoolean("is_default", option.isDefault());
                        results.updateString("value", option.getOption());
                        results.updateString("name", option.getOptionDisplayName());
                        results.updateString("description", option.getOptionDescription());
                        results.updateInt("rank", option.getOptionRank());
                        // field_id comes from the definition, which the insert pass above updated
                        // with the generated id for new fields.
                        results.updateInt("field_id", field.getFieldId());
                        results.insertRow();
                    }
                    results.close();
                    statement.close();
                }
            }
            if (!isGroupingActions)
                conn.commit();
            // The cache takes the passed object itself, so later changes the caller makes to it
            // show up in getCustomFieldConfiguration. Inside a group it is set before the group
            // commits.
            cfc = configuration;
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to set configuration.", t, false);
                }
            throw new ThesaurusRepositoryException("Failed to set configuration.", t, true);
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    @Override
    public Date getRefreshDate() {
        return new Date();
    }

    @Override
    public String getRepositoryIdentifier() {
        if (databaseIdentifier != null)
            return databaseIdentifier;
        else
            try {
                Statement statement = getConnection().createStatement();
                statement.execute("SELECT * from identification");
                ResultSet results = statement.getResultSet();
                results.next();
                databaseIdentifier = results.getString("database_id");
                statement.close();
                return databaseIdentifier;
            } catch (SQLException ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
    }

    /**
     * Loads all terms of one thesaurus with three queries: the term rows, the relationship rows
     * tagged with the thesaurus, and the field values joined to those terms. Each relationship or
     * field row finds its terms by binary search on id in the loaded list, instead of one query
     * per term.
     */
    @Override
    public synchronized Term[] getTermsForThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException {
        try {
            ArrayList<Term> resultTerms = new ArrayList<Term>();
            Connection conn = getConnection();
            Statement statement = conn.createStatement();
            // ORDER BY id keeps resultTerms sorted by id, which Collections.binarySearch needs to
            // find the terms below.
            statement.execute("SELECT * FROM terms WHERE thesaurus_id = '" + thesaurus.databaseId + "' ORDER BY id");
            ResultSet results = statement.getResultSet();
            while (results.next()) {
                Term term = new Term();
                term.databaseId = results.getInt("id");
                term.name = results.getString("name");
                term.scopeNotes = results.getString("scope_notes");
                term.internalNotes = results.getString("internal_notes");
                term.sourceNotes = results.getString("source_notes");
                term.isAuthorized = results.getBoolean("authorized");
                term.thesaurusId = results.getInt("thesaurus_id");
                term.lastModifiedBySessionId = results.getInt("modifying_session_id");
                // getInt returns 0 for SQL NULL, so the null check keeps a missing authority from
                // being stored as id 0 and leaves the Term's own default.
                if (results.getObject("authority_id") != null)
                    term.authorityId = results.getInt("authority_id");
                resultTerms.add(term);
            }
            statement.close();
            Statement relationshipStatement = conn.createStatement();
            relationshipStatement.execute("SELECT * FROM term_relationships WHERE thesaurus_id = '" + thesaurus.databaseId + "'");
            ResultSet relationshipResults = relationshipStatement.getResultSet();
            while (relationshipResults.next()) {
                // Each row becomes two links: the next_term_id term gets the decoded type toward
                // the first term, and the first term gets the opposite type toward the next term.
                // Example: a row with first 3, next 9 and code BT/NT gives term 9 BROADER to 3 and
                // term 3 the opposite of BROADER to 9. Both ids are expected among this
                // thesaurus's terms, as a failed search gives a negative index and get then
                // throws.
                Term left = resultTerms.get(Collections.binarySearch(resultTerms, new Term(relationshipResults.getInt("first_term_id")), Term.DATABASE_COMPARATOR));
                Term right = resultTerms.get(Collections.binarySearch(resultTerms, new Term(relationshipResults.getInt("next_term_id")), Term.DATABASE_COMPARATOR));
                RelationshipType relationship = getRelationshipForCode(relationshipResults.getString("relationship_type"));
                left.addTerm(RelationshipType.getOpposite(relationship), right.databaseId);
                right.addTerm(relationship, left.databaseId);
            }
            relationshipStatement.close();
            Statement customFieldsSelect = conn.createStatement();
            // term_local_fields has no thesaurus_id column, so the join to terms is what limits
            // the rows to this thesaurus.
            customFieldsSelect.execute("SELECT * FROM term_local_fields LEFT OUTER JOIN terms ON term_local_fields.term_id = terms.id WHERE thesaurus_id = '" + thesaurus.databaseId + "'");
            ResultSet customFieldsResults = customFieldsSelect.getResultSet();
            while (customFieldsResults.next()) {
                Term term = resultTerms.get(Collections.binarySearch(resultTerms, new Term(customFieldsResults.getInt("term_id")), Term.DATABASE_COMPARATOR));
                // The configuration is cached after its first load, so calling it per row does not
                // repeat the field queries.
                CustomFieldDefinition config = getCustomFieldConfiguration().getCustomFieldDefinition(customFieldsResults.getInt("field_id"));
                term.addCustomFieldValue(config, customFieldsResults.getString("value"));
            }
            customFieldsSelect.close();
            if (!isGroupingActions)
                conn.commit();
            return resultTerms.toArray(new Term[0]);
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            throw new ThesaurusRepositoryException("Failed to load terms for thesaurus.", t, true);
        }
    }

    /**
     * Returns every thesaurus sorted by name and commits outside a group; a failure clears the
     * grouping flag without a rollback.
     */
    @Override
    public synchronized Thesaurus[] getThesauri() throws ThesaurusRepositoryException {
        try {
            Connection connection = getConnection();
            List<Thesaurus> resultList = new ArrayList<Thesaurus>();
            Statement statement = connection.createStatement();
            statement.execute("SELECT * FROM thesauri ORDER BY name");
            ResultSet results = statement.getResultSet();
            while (results.next())
                resultList.add(new Thesaurus(results.getInt("id"), results.getString("name"), results.getString("abbreviated_name"), results.getString("description"), results.getBoolean("active"), results.getInt("modifying_session_id")));
            statement.close();
            if (!isGroupingActions)
                connection.commit();
            return resultList.toArray(new Thesaurus[0]);
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            throw new ThesaurusRepositoryException("Failed to get thesaurus listing!", t, true);
        }
    }

    @Override
    public synchronized Authority lookupAuthority(int authorityNumber) throws ThesaurusRepositoryException {
        Statement statement = null;
        ResultSet results = null;
        try {
            Connection conn = getConnection();
            statement = conn.createStatement();
            statement.execute("SELECT authorities.* from authorities WHERE id = '" + authorityNumber + "'");//number should be sanitized on its own...
            results = statement.getResultSet();
            Authority resultValue = null;
            if (results.next()) {
                resultValue = new Authority(results.getInt("id"), results.getString("name"), results.getBoolean("active"), results.getInt("modifying_session_id"));
            }
            results.close();
            // Setting the locals to null after closing keeps the finally block from closing them a
            // second time on the normal path.
            results = null;
            statement.close();
            statement = null;
            if (!isGroupingActions)
                conn.commit();
            return resultValue;
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            throw new ThesaurusRepositoryException(t, true);
        } finally {
            if (results != null)
                try {
                    results.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Finds terms by exact name across all thesauri. For each match two more queries load the
     * relationships touching the term and its field values, so n matches cost 2n + 1 queries;
     * related terms come back only as ids, not loaded.
     */
    public synchronized List<Term> findTermsWithName(String termName) throws ThesaurusRepositoryException {
        PreparedStatement statement = null;
        ResultSet results = null;
        List<Term> resultList = new ArrayList<Term>();
        try {
            Connection conn = getConnection();
            statement = conn.prepareStatement("SELECT terms.* from terms WHERE name=?");
            statement.setString(1, termName);
            statement.execute();
            results = statement.getResultSet();
            while (results.next()) {
                Term resultValue = new Term();
                resultList.add(resultValue);
                resultValue.databaseId = results.getInt("id");
                resultValue.name = results.getString("name");
                resultValue.scopeNotes = results.getString("scope_notes");
                resultValue.internalNotes = results.getString("internal_notes");
                resultValue.sourceNotes = results.getString("source_notes");
                resultValue.isAuthorized = results.getBoolean("authorized");
                resultValue.thesaurusId = results.getInt("thesaurus_id");
                if (results.getObject("authority_id") != null)
                    resultValue.authorityId = results.getInt("authority_id");
                resultValue.lastModifiedBySessionId = results.getInt("modifying_session_id");
                // get relationships (don't do the whole recursive structure, not efficient to do it this way).
                PreparedStatement detailStatement = conn.prepareStatement("SELECT * FROM term_relationships WHERE first_term_id = '" + resultValue.databaseId + "' OR next_term_id = '" + resultValue.databaseId + "'");
                detailStatement.execute();
                ResultSet detailResults = detailStatement.getResultSet();
                while (detailResults.next()) {
                    int leftId = detailResults.getInt("first_term_id");
                    int rightId = detailResults.getInt("next_term_id");
                    RelationshipType type = getRelationshipForCode(detailResults.getString("relationship_type"));
                    // The stored type describes the next_term_id side, so when this term is the
                    // first term the opposite type is used toward the other one, matching how
                    // getTermsForThesaurus reads the same row.
                    if (leftId == resultValue.databaseId)
                        // invert relationship and add from current term's point of view
                        resultValue.addTerm(RelationshipType.getOpposite(type), rightId);
                    else
                        resultValue.addTerm(type, leftId);
                }
                detailStatement.close();
                // get custom term fields.
                detailStatement = conn.prepareStatement("SELECT term_local_fields.* from term_local_fields WHERE term_id = '" + resultValue.databaseId + "'");
                detailStatement.execute();
                detailResults = detailStatement.getResultSet();
                while (detailResults.next()) {
                    CustomFieldDefinition config = getCustomFieldConfiguration().getCustomFieldDefinition(detailResults.getInt("field_id"));
                    // Unlike getTermsForThesaurus, values go straight into customFieldMap, keyed
                    // by the definition taken from the cached configuration.
                    resultValue.customFieldMap.put(config, detailResults.getString("value"));
                }
                detailStatement.close();
            }
            statement.close();
            if (!isGroupingActions)
                conn.commit();
            return resultList;
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            throw new ThesaurusRepositoryException(t, true);
        } finally {
            if (results != null)
                try {
                    results.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Returns the ids, as strings, of terms in any thesaurus whose value for the given field
     * equals fieldValue exactly; no match gives an empty list.
     */
    public synchronized List<String> findTermIdsWithFieldValue(CustomFieldDefinition fieldConfiguration, String fieldValue) throws ThesaurusRepositoryException {
        PreparedStatement statement = null;
        ResultSet results = null;
        List<String> resultList = new ArrayList<String>();
        try {
            Connection conn = getConnection();
            statement = conn.prepareStatement("SELECT terms.id FROM terms, term_local_fields WHERE terms.id=term_id AND field_id=? AND value=?");
            statement.setInt(1, fieldConfiguration.getFieldId());
            statement.setString(2, fieldValue);
            statement.execute();
            results = statement.getResultSet();
            while (results.next())
                resultList.add(results.getString("terms.id"));
            results.close();
            statement.close();
            if (!isGroupingActions)
                conn.commit();
            return resultList;
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            throw new ThesaurusRepositoryException(t, true);
        } finally {
            if (results != null)
                try {
                    results.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Loads one term with its relationship ids and field values, or returns null when the id is
     * absent; both paths commit outside a group. TermTrackerWrapper calls it with the grouping
     * flag forced on, so no commit happens in the middle of another write.
     */
    @Override
    public synchronized Term lookupTerm(int termNumber) throws ThesaurusRepositoryException {
        Statement statement = null;
        ResultSet results = null;
        try {
            Connection conn = getConnection();
            statement = conn.createStatement();
            statement.execute("SELECT terms.* from terms WHERE id = '" + termNumber + "'");//number should be sanitized on its own...
            results = statement.getResultSet();
            if (results.next()) {
                Term resultValue = new Term();
                resultValue.databaseId = results.getInt("id");
                resultValue.name = results.getString("name");
                resultValue.scopeNotes = results.getString("scope_notes");
                resultValue.internalNotes = results.getString("internal_notes");
                resultValue.sourceNotes = results.getString("source_notes");
                resultValue.isAuthorized = results.getBoolean("authorized");
                resultValue.thesaurusId = results.getInt("thesaurus_id");
                if (results.getObject("authority_id") != null)
                    resultValue.authorityId = results.getInt("authority_id");
                resultValue.lastModifiedBySessionId = results.getInt("modifying_session_id");
                // Closing a statement also closes its result set, so the term row's result is
                // released before the variables are reused for the relationship query.
                statement.close();
                // get relationships (don't do the whole recursive structure, not efficient to do it this way).
                statement = conn.createStatement();
                statement.execute("SELECT * FROM term_relationships WHERE first_term_id = '" + resultValue.databaseId + "' OR next_term_id = '" + resultValue.databaseId + "'");
                results = statement.getResultSet();
                while (results.next()) {
                    int leftId = results.getInt("first_term_id");
                    int rightId = results.getInt("next_term_id");
                    RelationshipType type = getRelationshipForCode(results.getString("relationship_type"));
                    if (leftId == resultValue.databaseId)
                        // invert relationship and add from current term's point of view
                        resultValue.addTerm(RelationshipType.getOpposite(type), rightId);
                    else
                        resultValue.addTerm(type, leftId);
                }
                statement.close();
                // get custom term fields.
                statement = conn.createStatement();
                statement.execute("SELECT term_local_fields.* from term_local_fields WHERE term_id = '" + resultValue.databaseId + "'");
                results = statement.getResultSet();
                while (results.next()) {
                    CustomFieldDefinition config = getCustomFieldConfiguration().getCustomFieldDefinition(results.getInt("field_id"));
                    resultValue.customFieldMap.put(config, results.getString("value"));
                }
                statement.close();
                if (!isGroupingActions)
                    conn.commit();
                return resultValue;
            }
            // Reached only when no term row matched.
            statement.close();
            if (!isGroupingActions)
                conn.commit();
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            throw new ThesaurusRepositoryException(t, true);
        } finally {
            if (results != null)
                try {
                    results.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Returns null when no thesaurus has that id.
     */
    @Override
    public synchronized Thesaurus lookupThesaurus(int thesaurusNumber) throws ThesaurusRepositoryException {
        Statement statement = null;
        ResultSet results = null;
        try {
            Connection conn = getConnection();
            statement = conn.createStatement();
            statement.execute("SELECT thesauri.* from thesauri WHERE id = '" + thesaurusNumber + "'");//number should be sanitized on its own...
            results = statement.getResultSet();
            Thesaurus resultValue = null;
            if (results.next())
                resultValue = new Thesaurus(results.getInt("id"), results.getString("name"), results.getString("abbreviated_name"), results.getString("description"), results.getBoolean("active"), results.getInt("modifying_session_id"));
            statement.close();
            if (!isGroupingActions)
                conn.commit();
            return resultValue;
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            throw new ThesaurusRepositoryException(t, true);
        } finally {
            if (results != null)
                try {
                    results.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Deletes the authority only if its row still carries the session the caller last saw or this
     * repository's session. Example: the caller read it under session 12 and this repository is
     * session 15; a row stamped 12 or 15 is deleted, while one stamped 20 by another client raises
     * an OptimisticLockingException listing what session 20 last changed. A missing row makes
     * getInt fail on the empty result, which ends as a ThesaurusRepositoryException.
     */
    @Override
    public synchronized void removeAuthority(Authority authority) throws ThesaurusRepositoryException, OptimisticLockingException {
        Statement statement = null;
        ResultSet results = null;
        Connection conn = null;
        try {
            conn = getConnection();
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT authorities.* FROM authorities where authorities.id = " + authority.databaseId);
            results = statement.getResultSet();
            results.next();
            int dbSession = results.getInt("modifying_session_id");
            // terms.authority_id references authorities without a cascade, so deleting an
            // authority a term still names fails and the call rolls back.
            if (dbSession == authority.lastModifiedBySessionId || dbSession == getSessionId())
                results.deleteRow();
            else
                throw getExceptionForSessionId(conn, dbSession);
            statement.close();
            if (!isGroupingActions)
                conn.commit();
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to remove authority.", t, false);
                }
            // The locking exception is rethrown as its own type after the rollback so callers can
            // tell a conflict from a database failure; everything else is wrapped.
            if (t instanceof OptimisticLockingException)
                throw (OptimisticLockingException) t;
            else
                throw new ThesaurusRepositoryException("Failed to remove authority.", t, true);
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Removes a term after the same session check as removeAuthority, deleting its relationship
     * rows and field values first: both tables reference terms(id) without a cascade, so the term
     * row cannot go while they exist.
     */
    @Override
    public synchronized void removeTerm(Term term) throws ThesaurusRepositoryException, OptimisticLockingException {
        Statement statement = null;
        Connection conn = null;
        try {
            conn = getConnection();
            statement = conn.createStatement();
            statement.execute("SELECT * from terms WHERE id  = " + term.databaseId);
            ResultSet results = statement.getResultSet();
            results.next();
            int dbSession = results.getInt("modifying_session_id");
            statement.close();
            if (dbSession == term.lastModifiedBySessionId || dbSession == getSessionId()) {
                statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                // Rows in both directions are removed, which also drops this term from the other
                // terms' links.
                statement.execute("DELETE FROM term_relationships WHERE first_term_id = '" + term.databaseId + "' OR next_term_id = '" + term.databaseId + "'");//number should be sanitized on its own...
                statement.close();
                statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                statement.execute("DELETE FROM term_local_fields WHERE term_id = '" + term.databaseId + "'");
                statement.close();
                statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                statement.execute("DELETE FROM terms WHERE id = '" + term.databaseId + "'");
                statement.close();
                if (!isGroupingActions)
                    conn.commit();
            } else
                throw getExceptionForSessionId(conn, dbSession);
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to remove term.", t, false);
                }
            if (t instanceof OptimisticLockingException)
                throw (OptimisticLockingException) t;
            else
                throw new ThesaurusRepositoryException("Failed to remove term.", t, true);
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Deletes the thesaurus row after the session check. Terms and term_relationships reference
     * thesauri without a cascade, so a thesaurus that still has terms or relationships cannot be
     * deleted and the call rolls back.
     */
    @Override
    public synchronized void removeThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException, OptimisticLockingException {
        Statement statement = null;
        ResultSet results = null;
        Connection conn = null;
        try {
            conn = getConnection();
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT thesauri.* FROM thesauri WHERE id = '" + thesaurus.databaseId + "'");//number should be sanitized on its own...
            results = statement.getResultSet();
            results.next();
            int dbSession = results.getInt("modifying_session_id");
            if (dbSession == thesaurus.lastModifiedBySessionId || dbSession == getSessionId())
                results.deleteRow();
            else
                throw getExceptionForSessionId(conn, dbSession);
            statement.close();
            if (!isGroupingActions)
                conn.commit();
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to remove thesaurus.", t, false);
                }
            if (t instanceof OptimisticLockingException)
                throw (OptimisticLockingException) t;
            else
                throw new ThesaurusRepositoryException("Failed to remove thesaurus.", t, true);
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Writes name and active flag after the session check and restamps the row with this session.
     */
    @Override
    public synchronized void updateAuthority(Authority authority) throws ThesaurusRepositoryException, OptimisticLockingException {
        Statement statement = null;
        ResultSet results = null;
        Connection conn = null;
        try {
            conn = getConnection();
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT authorities.* FROM authorities WHERE id = '" + authority.databaseId + "'");//number should be sanitized on its own...
            results = statement.getResultSet();
            // The row is assumed to exist: with no row, next returns false, the first update call
            // fails, and the call ends as a ThesaurusRepositoryException after rollback.
            results.next();
            // The new values are only staged in the result set; unless the session check passes,
            // updateRow is never called and they are discarded with the statement.
            results.updateString("name", authority.name);
            results.updateBoolean("active", authority.isActive);
            int dbSession = results.getInt("modifying_session_id");
            if (dbSession == authority.lastModifiedBySessionId || dbSession == getSessionId()) {
                results.updateInt("modifying_session_id", getSessionId());
                results.updateRow();
                statement.close();
                // Keeping the object's session in step with the row lets the same caller update it
                // again without a conflict.
                authority.lastModifiedBySessionId = getSessionId();
                if (!isGroupingActions)
                    conn.commit();
            } else
                throw getExceptionForSessionId(conn, dbSession);
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to update authority.", t, false);
                }
            if (t instanceof OptimisticLockingException)
                throw (OptimisticLockingException) t;
            else
                throw new ThesaurusRepositoryException("Failed to update authority.", t, true);
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Updates the term row, then rewrites its relationships type by type and brings its field
     * values in line with the object's map, all in one transaction after the session check. A term
     * missing from the table ends as an IllegalStateException wrapped in a
     * ThesaurusRepositoryException.
     */
    @Override
    public synchronized void updateTerm(Term term) throws ThesaurusRepositoryException, OptimisticLockingException, InvalidTermRelationshipException {
        Connection conn = null;
        Statement statement = null;
        ResultSet results = null;
        try {
            conn = getConnection();
            if (isGroupingActions) {
                if (term.databaseId < 0)  //if this is true, term has been added previously in the same atomic block 
                    term.databaseId = provisionalToRealTermIdMap.get(term.databaseId);
                // Provisional ids in the relationship lists are rewritten too, so the rows written
                // below name real terms; outside a group no id is rewritten.
                resolveProvisionalTermIdsInRelationships(term, provisionalToRealTermIdMap);
            }
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT terms.* FROM terms WHERE id = '" + term.databaseId + "'");//number should be sanitized on its own...
            results = statement.getResultSet();
            if (results.next()) {
                int dbSession = results.getInt("modifying_session_id");
                if (dbSession == term.lastModifiedBySessionId || dbSession == getSessionId()) {
                    // updateTermResultSet also stamps the row with this session and rewrites the
                    // id with its own value.
                    updateTermResultSet(results, term, getSessionId());
                    results.updateRow();
                    statement.close();
                    term.lastModifiedBySessionId = getSessionId();
                    // Each relationship type is brought in line separately;
                    // synchronizeTermRelationships decides which stored rows stay, go or get
                    // added.
                    for (Term.RelationshipType type : Term.RelationshipType.values())
                        synchronizeTermRelationships(conn, term, type);
                    statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    // get custom term fields; we need a map copy since we remove fields when we go along.
                    java.util.Map<CustomFieldDefinition, String> customFields = new HashMap<CustomFieldDefinition, String>(term.customFieldMap);
                    statement.execute("SELECT term_local_fields.* from term_local_fields WHERE term_id = '" + term.databaseId + "'");
                    results = statement.getResultSet();
                    // Example: the object holds values for fields A and B and the table holds A
                    // and C; A's row gets the new value, C's row is deleted, and B, still in the
                    // copy, is inserted below.
                    while (results.next()) {
                        CustomFieldDefinition config = getCustomFieldConfiguration().getCustomFieldDefinition(results.getInt("field_id"));
                        // update fields that already exist.
                        if (customFields.containsKey(config)) {
                            results.updateString("value", customFields.get(config));
                            results.updateRow(); // update the row with a new value
                            customFields.remove(config);
                        } else
                            // if the configuration does not exist in the new set, then it needs to be deleted.
                            results.deleteRow();
                    }
                    // add the missing configuration values to the local fields table
                    for (CustomFieldDefinition config : customFields.keySet()) {
                        // The insert row of the same result set is used, so the inserts need no
                        // new query.
                        results.moveToInsertRow();
                        results.updateInt("term_id", term.databaseId);
                        results.updateInt("field_id", config.getFieldId());
                        results.updateString("value", customFields.get(config));
                        results.insertRow(); // insert the updated row
                    }
                    statement.close();
                    if (!isGroupingActions)
                        conn.commit();
                } else
                    throw getExceptionForSessionId(conn, dbSession);
            } else
                throw new IllegalStateException("Unabled to update \"" + term + "\" (" + term.databaseId + ") because it is not in the database!");
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to update term.", t, false);
                }
            if (t instanceof OptimisticLockingException)
                throw (OptimisticLockingException) t;
            else if (t instanceof InvalidTermRelationshipException)
                throw (InvalidTermRelationshipException) t;
            else
                throw new ThesaurusRepositoryException("Failed to update term.", t, true);
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Same session-checked update as updateAuthority, also writing abbreviation and description;
     * the id is rewritten with its own value.
     */
    @Override
    public synchronized void updateThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException, OptimisticLockingException {
        Statement statement = null;
        ResultSet results = null;
        Connection conn = null;
        try {
            conn = getConnection();
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT thesauri.* FROM thesauri WHERE id = '" + thesaurus.databaseId + "'");//number should be sanitized on its own...
            results = statement.getResultSet();
            // As in updateAuthority, a missing row makes the first update call fail and the call
            // roll back.
            results.next();
            results.updateInt("id", thesaurus.databaseId);
            results.updateString("name", thesaurus.name);
            results.updateString("abbreviated_name", thesaurus.abbreviation);
            results.updateString("description", thesaurus.description);
            results.updateBoolean("active", thesaurus.isActive);
            int dbSession = results.getInt("modifying_session_id");
            if (dbSession == thesaurus.lastModifiedBySessionId || dbSession == getSessionId()) {
                results.updateInt("modifying_session_id", getSessionId());
                results.updateRow();
                statement.close();
                thesaurus.lastModifiedBySessionId = getSessionId();
                if (!isGroupingActions)
                    conn.commit();
            } else
                throw getExceptionForSessionId(conn, dbSession);
        } catch (Throwable t) {
            t.printStackTrace();
            isGroupingActions = false;
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to update thesaurus.", t, false);
                }
            if (t instanceof OptimisticLockingException)
                throw (OptimisticLockingException) t;
            else
                throw new ThesaurusRepositoryException("Failed to update thesuaurs.", t, true);
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
    }

    // internal methods to make the implementation easier.
    private static void addTermWithoutRelationshipsOrCustomFields(Connection conn, Term term, int sessionId) throws SQLException {
        // Inserts only the term row, on the caller's connection with the caller's session id and
        // without committing, then writes the generated id into term.databaseId, replacing any
        // provisional id.
        Statement statement = null;
        ResultSet results = null;
        try {
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT * from terms limit 1"); //an updatable result set with all of the table's columns, used to insert the new row
            results = statement.getResultSet();
            results.moveToInsertRow();
            updateTermResultSet(results, term, sessionId);
            results.insertRow();
            // The generated id is read from the last row, which the code relies on being the row
            // just inserted.
            results.last();
            term.databaseId = results.getInt("id");
            results.close();
        } finally {
            if (results != null)
                try {
                    results.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Replaces every negative id in each relationship list of the term with the id mapped to it.
     * Example: with the map holding -1 to 57, a BROADER list holding 12 and -1 ends up holding 12
     * and 57. Ids of 0 and above are left alone.
     */
    private static void resolveProvisionalTermIdsInRelationships(Term term, Map<Integer, Integer> provisionalToRealTermIdMap) {
        for (final Term.RelationshipType relationship : Term.RelationshipType.values()) {
            //we do this rather contorted copy actions in order to avoid a concurrent modification exception
            for (int id : new ArrayList<Integer>(term.getTermIds(relationship))) {
                if (id < 0) {
                    term.removeTerm(relationship, id);
                    term.addTerm(relationship, provisionalToRealTermIdMap.get(id));
                }
            }
        }
    }

    /**
     * Writes one row per relationship id of a newly inserted term, skips any link already stored,
     * and asks the validator before each insert. The branch sets which term goes in first_term_id:
     * for types that belong only on the right this term is first, otherwise the other term is. A
     * refusal throws InvalidTermRelationshipException out of the loop, and the calling method
     * rolls the transaction back.
     */
    private void addTermRelationships(Connection conn, Term term) throws SQLException, InvalidTermRelationshipException {
        Statement statement = null;
        ResultSet results = null;
        try {
            for (RelationshipType relationship : Term.RelationshipType.values())
                if (Term.RelationshipType.belongsOnlyOnRight(relationship))
                    for (int id : term.getTermIds(relationship)) {
                        statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        statement.execute("SELECT term_relationships.* FROM term_relationships WHERE first_term_id = '" + term.databaseId + "' AND next_term_id = '" + id + "' AND relationship_type = '" + getRelationshipString(relationship) + "'");
                        results = statement.getResultSet();
                        // An existing row means the link is already stored, for example by the
                        // other term when it was added, so no duplicate is written.
                        if (!results.next()) {
                            results.moveToInsertRow();
                            this.termRelationshipValidator.validateRelationship(term.databaseId, id, relationship, termTracker);
                            updateTermRelationshipResultSet(results, term.databaseId, id, term.thesaurusId, relationship);
                            results.insertRow();
                        }
                        statement.close();
                    }
                else if (Term.RelationshipType.belongsOnlyOnLeft(relationship))
                    for (int id : term.getTermIds(relationship)) {
                        statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        statement.execute("SELECT term_relationships.* FROM term_relationships WHERE first_term_id = '" + id + "' AND next_term_id = '" + term.databaseId + "' AND relationship_type = '" + getRelationshipString(RelationshipType.getOpposite(relationship)) + "'");
                        results = statement.getResultSet();
                        if (!results.next()) {
                            results.moveToInsertRow();
                            // In this branch the validator gets the ids in stored order, the other
                            // term first.
                            this.termRelationshipValidator.validateRelationship(id, term.databaseId, relationship, this.termTracker);
                            updateTermRelationshipResultSet(results, id, term.databaseId, term.thesaurusId, relationship);
                            results.insertRow();
                        }
                        statement.close();
                    }
                else if (Term.RelationshipType.belongsOnEitherSide(relationship))
                    for (int id : term.getTermIds(relationship)) {
                        statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        // For either-side types both directions are searched, since the same link
                        // may have been stored from either term.
                        statement.execute("SELECT term_relationships.* FROM term_relationships WHERE ((first_term_id = '" + id + "' AND next_term_id = '" + term.databaseId + "') OR (" +
                                "first_term_id = '" + term.databaseId + "' AND next_term_id = '" + id + "')) AND relationship_type = '" + getRelationshipString(RelationshipType.getOpposite(relationship)) + "'");
                        results = statement.getResultSet();
                        if (!results.next()) {
                            results.moveToInsertRow();
                            // Here too the other term is passed first and stored as first_term_id.
                            this.termRelationshipValidator.validateRelationship(id, term.databaseId, relationship, this.termTracker);
                            updateTermRelationshipResultSet(results, id, term.databaseId, term.thesaurusId, relationship);
                            results.insertRow();
                        }
                        statement.close();
                    }
        } finally {
            // Only the last statement can still be open here; each loop step closes its own.
            if (results != null)
                results.close();
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Inserts one term_local_fields row per entry of the term's customFieldMap. It runs right
     * after the term row is inserted, so stored rows are not checked; the SELECT only provides an
     * updatable result set.
     */
    private static void addTermCustomFields(Connection conn, Term term) throws SQLException {
        Statement statement = null;
        ResultSet results = null;
        try {
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            statement.execute("SELECT term_local_fields.* from term_local_fields WHERE term_id = '" + term.databaseId + "'");
            results = statement.getResultSet();
            for (CustomFieldDefinition field : term.customFieldMap.keySet()) {
                results.moveToInsertRow();
                results.updateInt("term_id", term.databaseId);
                results.updateInt("field_id", field.getFieldId());
                results.updateString("value", term.customFieldMap.get(field));
                results.insertRow();
            }
            statement.close();
        } finally {
            if (results != null)
                results.close();
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Makes the stored rows for one relationship type match the term's id list for that type: rows
     * whose other term is in the list are kept and struck from a copy of the list, the rest are
     * deleted, and ids left over are validated and inserted. Example: a left-only type with ids 2
     * and 7, stored rows with first_term_id 2 and 4 pointing at this term: the 2 row stays, the 4
     * row is deleted, and 7 is inserted as first with this term as next.
     */
    private void synchronizeTermRelationships(Connection conn, Term term, RelationshipType type) throws SQLException, InvalidTermRelationshipException {
        Statement statement = null;
        ResultSet results = null;
        try {
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ArrayList<Integer> ids = new ArrayList<Integer>(term.getTermIds(type));
            if (Term.RelationshipType.belongsOnlyOnLeft(type)) {
                statement.execute("SELECT term_relationships.* FROM term_relationships WHERE next_term_id = '" + term.databaseId + "' AND relationship_type='" + getRelationshipString(type) + "'");
                results = statement.getResultSet();
                // Integer.valueOf makes List.remove take the object overload; with a plain int,
                // remove(int) would treat the id as a list index.
                while (results.next())
                    if (!ids.remove(Integer.valueOf(results.getInt("first_term_id"))))
                        results.deleteRow();
                // add missing relationships
                for (int id : ids) {
                    results.moveToInsertRow();
                    // Each missing link is validated before insertRow, so a refusal stops the pass
                    // midway and the caller's rollback undoes rows already deleted or inserted for
                    // this type.
                    this.termRelationshipValidator.validateRelationship(id, term.databaseId, type, this.termTracker);
                    updateTermRelationshipResultSet(results, id, term.databaseId, term.thesaurusId, type);
                    results.insertRow();
                }
                statement.close();
            } else if (Term.RelationshipType.belongsOnlyOnRight(type)) {
                statement.execute("SELECT term_relationships.* FROM term_relationships WHERE first_term_id = '" + term.databaseId + "' AND relationship_type='" + getRelationshipString(type) + "'");
                results = statement.getResultSet();
                while (results.next())
                    if (!ids.remove(Integer.valueOf(results.getInt("next_term_id"))))
                        results.deleteRow();
                // add missing relationships
                for (int id : ids) {
                    results.moveToInsertRow();
                    this.termRelationshipValidator.validateRelationship(term.databaseId, id, type, this.termTracker);
                    updateTermRelationshipResultSet(results, term.databaseId, id, term.thesaurusId, type);
                    results.insertRow();

                }
                statement.close();
            } else if (Term.RelationshipType.belongsOnEitherSide(type)) {
                statement.execute("SELECT term_relationships.* FROM term_relationships WHERE (first_term_id = '" + term.databaseId + "' OR next_term_id = '" + term.databaseId + "') AND relationship_type='" + getRelationshipString(type) + "'");
                results = statement.getResultSet();
                while (results.next()) {
                    // For either-side types the other term is whichever column does not hold this
                    // term's id; keeping it as Integer makes ids.remove match by value, not by
                    // index.
                    Integer i = results.getInt("next_term_id");
                    if (i.equals(term.databaseId))
                        i = results.getInt("first_term_id");
                    if (!ids.remove(i))
                        results.deleteRow();
                }
                // add missing relationships
                for (int id : ids) {
                    results.moveToInsertRow();
                    this.termRelationshipValidator.validateRelationship(term.databaseId, id, type, this.termTracker);
                    updateTermRelationshipResultSet(results, term.databaseId, id, term.thesaurusId, type);
                    results.insertRow();
                }
                statement.close();
            }
        } finally {
            if (results != null)
                results.close();
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Fills an insert or update row from the term. The id is written only when positive, so on
     * insert a provisional negative id or 0 leaves auto_increment to choose. authority_id is
     * written only when set, so an insert leaves it NULL and an update keeps the stored value. The
     * row is always stamped with the given session.
     */
    private static void updateTermResultSet(ResultSet results, Term term, int sessionId) throws SQLException {
        if (term.databaseId > 0)
            results.updateInt("id", term.databaseId);
        results.updateString("name", term.name);
        results.updateString("scope_notes", term.scopeNotes);
        results.updateString("internal_notes", term.internalNotes);
        results.updateString("source_notes", term.sourceNotes);
        results.updateBoolean("authorized", term.isAuthorized);
        results.updateInt("thesaurus_id", term.thesaurusId);
        if (term.authorityId != Term.UNSET_FIELD)
            results.updateInt("authority_id", term.authorityId);
        results.updateInt("modifying_session_id", sessionId);
    }

    /**
     * The row holds only the pair code; direction is carried by which id goes in first_term_id and
     * which in next_term_id.
     */
    private static void updateTermRelationshipResultSet(ResultSet results, Integer leftTermId, Integer rightTermId,
                                                        Integer thesaurusId, RelationshipType relationship) throws SQLException {
        results.updateInt("first_term_id", leftTermId);
        results.updateInt("next_term_id", rightTermId);
        results.updateString("relationship_type", getRelationshipString(relationship));
        results.updateInt("thesaurus_id", thesaurusId);
    }

    /**
     * Decodes a stored code into the type the readers assign to the next_term_id side; the first
     * term gets its opposite. An unknown code throws IllegalArgumentException.
     */
    private static RelationshipType getRelationshipForCode(String relationshipString) {
        if (relationshipString.equals(BT_NT_RELATIONSHIP))
            return RelationshipType.BROADER;
        else if (relationshipString.equals(RELATED_RELATIONSHIP))
            return RelationshipType.RELATED;
        else if (relationshipString.equals(USE_UF_RELATIONSHIP))
            return RelationshipType.AUTHORIZED;
        else
            throw new IllegalArgumentException();
    }

    private static String getRelationshipString(RelationshipType type) {
        // Each pair of types shares one code: BROADER and NARROWER store BT/NT, AUTHORIZED and
        // UNAUTHORIZED store USE/UF. Any other constant throws IllegalArgumentException.
        switch (type) {
            case BROADER:
            case NARROWER:
                return BT_NT_RELATIONSHIP;
            case RELATED:
                return RELATED_RELATIONSHIP;
            case AUTHORIZED:
            case UNAUTHORIZED:
                return USE_UF_RELATIONSHIP;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Ends a group by committing everything done since startAtomicAction. The flag and id map are
     * cleared before the commit, so even a failed commit leaves the repository outside a group
     * with an empty map; that failure also rolls the transaction back. Called without a group, it
     * just commits.
     */
    @Override
    public void completeAtomicAction() throws ThesaurusRepositoryException {
        this.isGroupingActions = false;
        this.provisionalToRealTermIdMap.clear();

        Connection conn = null;
        try {
            conn = this.getConnection();
            conn.commit();
        } catch (SQLException ex) {
            ex.printStackTrace();
            if (conn != null)
                try {
                    conn.rollback();
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new ThesaurusRepositoryException("Failed to complete operation.", e, false);
                }
            throw new ThesaurusRepositoryException("Failed to update thesuaurs.", ex, true);
        }

    }

    /**
     * Opens a group; calling it again before completeAtomicAction throws IllegalStateException.
     * Nothing is written here: the shared transaction begins with the next data call on the
     * connection.
     */
    @Override
    public void startAtomicAction() {
        if (this.isGroupingActions)
            throw new IllegalStateException();
        this.isGroupingActions = true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Builds the conflict report for a session mismatch from the ids of all terms, thesauri and
     * authorities whose rows carry the conflicting session. Example: if session 20 last changed
     * terms 4 and 9 and thesaurus 2, the exception holds 4 and 9, then 2, then an empty authority
     * list. It runs on the caller's connection, so the caller's uncommitted changes are counted
     * too.
     */
    private static OptimisticLockingException getExceptionForSessionId(Connection conn, int dbSession) throws SQLException {
        Statement statement = null;
        ResultSet results = null;
        try {
            Collection<Integer> conflictingTermIds = new ArrayList<Integer>();
            statement = conn.createStatement();
            statement.execute("SELECT id FROM terms WHERE modifying_session_id = " + dbSession);
            results = statement.getResultSet();
            while (results.next())
                conflictingTermIds.add(results.getInt("id"));
            statement.close();

            ArrayList<Integer> conflictingThesaurusIds = new ArrayList<Integer>();
            statement = conn.createStatement();
            statement.execute("SELECT id FROM thesauri WHERE modifying_session_id = " + dbSession);
            results = statement.getResultSet();
            while (results.next())
                conflictingThesaurusIds.add(results.getInt("id"));
            statement.close();

            ArrayList<Integer> conflictingAuthorityIds = new ArrayList<Integer>();
            statement = conn.createStatement();
            statement.execute("SELECT id FROM authorities WHERE modifying_session_id = " + dbSession);
            results = statement.getResultSet();
            while (results.next())
                conflictingAuthorityIds.add(results.getInt("id"));
            statement.close();
            return new OptimisticLockingException(conflictingTermIds, conflictingThesaurusIds, conflictingAuthorityIds);
        } finally {
            if (results != null)
                results.close();
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Adapts the repository to the TermTracker interface so the relationship validator fetches
     * terms by id through lookupTerm.
     */
    private static class TermTrackerWrapper implements TermTracker {
        private MySQLDBThesaurusRepository repos;

        public TermTrackerWrapper(MySQLDBThesaurusRepository repos) {
            this.repos = repos;
        }

        @Override
        public Term getTerm(int termId) {
            Term result = null;
            // The validator reads terms through this wrapper while a repository method already
            // holds the monitor. lookupTerm is synchronized, but Java monitors are reentrant, so
            // the nested call does not block. It uses the same connection, so terms inserted
            // earlier in the open transaction are visible. The grouping flag is put back after the
            // lookup, failed or not, so a lookup never ends the caller's block by itself. A failed
            // lookup is thrown on, so the calling write fails and rolls back instead of taking it
            // for a missing term.
            boolean oldGroupingState = this.repos.isGroupingActions;
            try {
                // Counted as grouped while it runs, so lookupTerm does not commit the caller's open
                // transaction, and a refused relationship still rolls the whole write back.
                this.repos.isGroupingActions = true;
                result = this.repos.lookupTerm(termId);
            } catch (ThesaurusRepositoryException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                this.repos.isGroupingActions = oldGroupingState;
            }
            return result;
        }
    }
}
