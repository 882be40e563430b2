/*
 * Stores thesauri, authorities, terms, term relationships and custom field settings in an Oracle
 * database over JDBC. Each public call reads or writes rows through one shared connection with
 * auto-commit off. Writes go through updatable result sets and stamp each row with this instance's
 * session id. A write to a row last stamped by a different session is refused with an
 * OptimisticLockingException that lists what that session touched. Between startAtomicAction and
 * completeAtomicAction nothing is committed, and negative provisional term ids are mapped to
 * sequence ids so later calls in the group can refer to them; any failure rolls the connection
 * back and ends the group.
 */
package edu.melnerix.eviada.shared.cv.database;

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

import oracle.jdbc.driver.OracleDriver;

/**
 * The data-changing and listing methods are synchronized on the instance, so calls that share the
 * connection, the grouping flag and the id map run one at a time; the lookup, identifier and
 * grouping methods are not synchronized.
 */
public class OracleDBThesaurusRepository implements ThesaurusRepository {

    /**
     * Opened lazily by getConnection when null. Every statement in this class except the session
     * registration in getSessionId runs on it, so one commit or rollback covers all pending
     * writes.
     */
    private Connection connection;
    /**
     * The URL and credentials are kept so getConnection can open the shared connection later and
     * getSessionId can open its own short-lived one.
     */
    private String jdbcUrl;
    private String username;
    private String password;

    /**
     * Cache of the custom field configuration. Null means it is loaded from LOCAL_FIELDS and
     * LOCAL_FIELD_OPTIONS on the next getCustomFieldConfiguration call, and a failed load sets it
     * back to null.
     */
    private CustomFieldConfiguration cfc;

    /**
     * Read once from the IDENTIFICATION table by getRepositoryIdentifier and then returned without
     * another query.
     */
    private String databaseIdentifier;
    /**
     * When true, write methods leave their changes uncommitted so completeAtomicAction can commit
     * them together. Every catch block resets it to false after rolling back, which ends the
     * group.
     */
    private boolean isGroupingActions;
    /**
     * Maps a provisional, negative term id to the id drawn from the term_id sequence for terms
     * added during the current group; completeAtomicAction clears it.
     */
    private Map<Integer, Integer> provisionalToRealTermIdMap;

    /**
     * Id of this instance's row in SESSIONS. It is -1 until getSessionId registers a session, and
     * after that every written row's MODIFYING_SESSION_ID carries this value.
     */
    private int sessionId;

    /**
     * Consulted before each new relationship row is inserted. It throws
     * InvalidTermRelationshipException to refuse a link, which aborts and rolls back the whole
     * call.
     */
    private TermRelationshipValidator termRelationshipValidator;
	/**
	 * Gives the validator a way to read terms through this repository, including rows written
	 * earlier in the same uncommitted transaction.
	 */
	private TermTracker termTracker;

    /**
     * Accepts an existing connection, which may be null. A supplied connection is used as given,
     * while one opened later by getConnection gets auto-commit turned off. No query runs here.
     */
    public OracleDBThesaurusRepository(Connection connection, String jdbcUrl,
       String username, String password,
	   TermRelationshipValidator termRelationshipValidator) {
	// loads the Oracle JDBC driver
	new OracleDriver();
	this.jdbcUrl = jdbcUrl;
	this.username = username;
	this.password = password;
	this.cfc = null;
	isGroupingActions = false;
	provisionalToRealTermIdMap = new HashMap<Integer, Integer>();

	this.connection = connection;
	this.sessionId = -1;

    this.termRelationshipValidator = termRelationshipValidator;
	this.termTracker = new TermTrackerWrapper(this);
    }

    /**
     * Same setup without a supplied connection, then opens one at once, so a bad URL or login
     * fails here with SQLException instead of on the first repository call.
     */
    public OracleDBThesaurusRepository(String jdbcUrl, String username,
      String password, TermRelationshipValidator termRelationshipValidator) throws SQLException {
	this(null, jdbcUrl, username, password, termRelationshipValidator);
	this.getConnection();
    }

    /**
     * Closes the shared connection if one was opened. It does not call commit or rollback itself.
     */
    public void close() throws ThesaurusRepositoryException {
	if (connection != null) {
	    try {
		connection.close();
	    } catch (SQLException e) {
		e.printStackTrace();
		throw new ThesaurusRepositoryException(e, true);
	    }
	}
    }

    /**
     * Opens the connection on first use and turns auto-commit off, so each method decides when its
     * writes are committed; later calls reuse the same connection.
     */
    private Connection getConnection() throws SQLException {
	if (connection == null) {
	    connection = DriverManager.getConnection(jdbcUrl, username,
	      password);
	    connection.setAutoCommit(false);
	}
	return connection;
    }

    /**
     * Creates the schema for a fresh database. Tables are created so each foreign key's target
     * exists first: SESSIONS, then AUTHORITIES and THESAURI, then TERMS, TERM_RELATIONSHIPS,
     * LOCAL_FIELDS, its options and the term values. Four id sequences and the IDENTIFICATION row
     * follow. Running it against a database that already has these objects fails on the first
     * CREATE.
     */
    public synchronized void initializeDatabase(String databaseId) throws SQLException {
	Connection c = getConnection();

	Statement sessionTable = c.createStatement();
	sessionTable.execute("CREATE TABLE  \"SESSIONS\" (" +
	  " \"ID\" NUMBER NOT NULL ENABLE," + // PK
	  " \"USERNAME\" VARCHAR2(128)," +
	  " \"SESSION_START\" TIMESTAMP(6)," + // datetime with fractional seconds precision
	  " \"CLIENT_NAME\" VARCHAR2(1024)," +
	  " CONSTRAINT \"SESSIONS_PK\" PRIMARY KEY (\"ID\") ENABLE" +
	  " )");
	sessionTable.close();

	Statement authoritiesTable = c.createStatement();
	authoritiesTable.execute("CREATE TABLE  \"AUTHORITIES\" (" +
	  " \"ID\" NUMBER NOT NULL ENABLE," + // PK
	  " \"NAME\" VARCHAR2(128)," +
	  " \"IS_ACTIVE\" VARCHAR2(1)," +
	  " \"MODIFYING_SESSION_ID\" NUMBER NOT NULL ENABLE," +
	  " CONSTRAINT \"AUTHORITIES_PK\" PRIMARY KEY (\"ID\") ENABLE," +
	  " CONSTRAINT \"AUTHORITIES_FK\" FOREIGN KEY (\"MODIFYING_SESSION_ID\") REFERENCES \"SESSIONS\" (\"ID\") ENABLE" +
	  " )");
	authoritiesTable.close();

	Statement thesauriTable = c.createStatement();
	thesauriTable.execute("CREATE TABLE  \"THESAURI\" (" +
	  " \"ID\" NUMBER NOT NULL ENABLE," + // PK
	  " \"NAME\" VARCHAR2(128) NOT NULL ENABLE," +
	  " \"DESCRIPTION\" VARCHAR2(1024)," +
	  " \"IS_ACTIVE\" VARCHAR2(1) NOT NULL ENABLE," +
	  " \"ABBREVIATED_NAME\" VARCHAR2(64)," +
	  " \"MODIFYING_SESSION_ID\" NUMBER NOT NULL ENABLE," +
	  " CONSTRAINT \"THESAURI_PK\" PRIMARY KEY (\"ID\") ENABLE," +
	  " CONSTRAINT \"THESAURI_FK\" FOREIGN KEY (\"MODIFYING_SESSION_ID\")" +
	  "      REFERENCES  \"SESSIONS\" (\"ID\") ENABLE" +
	  " )");
	thesauriTable.close();


	Statement termsTable = c.createStatement();
	// NAME is NVARCHAR2 while the note columns are VARCHAR2. AUTHORITY_ID is the one reference
	// column here that allows NULL, which is why the readers check getObject before calling
	// getInt.
	termsTable.execute("CREATE TABLE  \"TERMS\"  (" +
	  " \"ID\" NUMBER NOT NULL ENABLE," + // PK
	  " \"THESAURUS_ID\" NUMBER NOT NULL ENABLE," + // FK
	  " \"AUTHORITY_ID\" NUMBER," + // FK
	  " \"NAME\" NVARCHAR2(1024) NOT NULL ENABLE," +
	  " \"SCOPE_NOTES\" VARCHAR2(4000)," +
	  " \"INTERNAL_NOTES\" VARCHAR2(4000)," +
	  " \"SOURCE_NOTES\" VARCHAR2(4000)," +
	  " \"IS_AUTHORIZED\" VARCHAR2(1) NOT NULL ENABLE," +
	  " \"MODIFYING_SESSION_ID\" NUMBER NOT NULL ENABLE," +
	  " CONSTRAINT \"TERMS_PK\" PRIMARY KEY (\"ID\") ENABLE," +
	  " CONSTRAINT \"TERMS_FK\" FOREIGN KEY (\"THESAURUS_ID\")" +
	  "      REFERENCES  \"THESAURI\" (\"ID\") ENABLE," +
	  " CONSTRAINT \"TERMS_FK2\" FOREIGN KEY (\"AUTHORITY_ID\") REFERENCES  \"AUTHORITIES\" (\"ID\") ENABLE," +
	  " CONSTRAINT \"TERMS_FK3\" FOREIGN KEY (\"MODIFYING_SESSION_ID\")" +
	  "      REFERENCES  \"SESSIONS\" (\"ID\") ENABLE" +
	  " )");
	termsTable.close();

	Statement termRelationshipsTable = c.createStatement();
	// This table has no primary key. One row records a directed link from FIRST_TERM_ID to
	// NEXT_TERM_ID with a type code from getCode, and readers derive both terms' views from that
	// single row.
	termRelationshipsTable.execute("CREATE TABLE  \"TERM_RELATIONSHIPS\" (" +
	  " \"FIRST_TERM_ID\" NUMBER NOT NULL ENABLE," +
	  " \"NEXT_TERM_ID\" NUMBER NOT NULL ENABLE," +
	  " \"RELATIONSHIP_TYPE\" NUMBER NOT NULL ENABLE," +
	  " \"THESAURUS_ID\" NUMBER NOT NULL ENABLE," +
	  " CONSTRAINT \"TERM_RELATIONSHIPS_FK\" FOREIGN KEY (\"FIRST_TERM_ID\") REFERENCES  \"TERMS\" (\"ID\") ENABLE," +
	  " CONSTRAINT \"TERM_RELATIONSHIPS_FK2\" FOREIGN KEY (\"NEXT_TERM_ID\") REFERENCES  \"TERMS\" (\"ID\") ENABLE," +
	  " CONSTRAINT \"TERM_RELATIONSHIPS_FK3\" FOREIGN KEY (\"THESAURUS_ID\") REFERENCES  \"THESAURI\" (\"ID\") ENABLE" +
	  " )");
	termRelationshipsTable.close();

	Statement fieldTypeTable = c.createStatement();
	// LOCAL_FIELDS has no id sequence; field ids come from the definitions passed to
	// setCustomFieldConfiguration.
	fieldTypeTable.execute("CREATE TABLE  \"LOCAL_FIELDS\" ("+
	  "   \"ID\" NUMBER NOT NULL ENABLE," +
	  " \"NAME\" VARCHAR2(1024),"+
	  " CONSTRAINT \"LOCAL_FIELD_TYPE_PK\" PRIMARY KEY (\"ID\") ENABLE" +
	  " )");
	fieldTypeTable.close();

	Statement customFieldValuesTable = c.createStatement();
	customFieldValuesTable.execute("CREATE TABLE  \"LOCAL_FIELD_OPTIONS\"  ("+
	  " \"FIELD_ID\" NUMBER NOT NULL ENABLE," +
	  " \"VALUE\" VARCHAR2(128) NOT NULL ENABLE," +
	  " \"NAME\" VARCHAR2(128) NOT NULL ENABLE," +
	  " \"DESCRIPTION\" VARCHAR2(1024),"+
	  " \"RANK\" NUMBER NOT NULL ENABLE," +
	  " \"IS_DEFAULT\" VARCHAR2(1) NOT NULL ENABLE," +
	  " CONSTRAINT \"FIELD_OPTIONS_FK\" FOREIGN KEY (\"FIELD_ID\") REFERENCES  \"LOCAL_FIELDS\" (\"ID\") ENABLE" +
	  " )");
	customFieldValuesTable.close();

	Statement termFieldValuesTable = c.createStatement();
	// One row per term and field, holding the chosen value. THESAURUS_ID is repeated here so
	// getTermsForThesaurus can load all values of a thesaurus in one query.
	termFieldValuesTable.execute("CREATE TABLE  \"TERM_LOCAL_FIELDS\" ("+
	  " \"TERM_ID\" NUMBER NOT NULL ENABLE," +
	  " \"FIELD_ID\" NUMBER NOT NULL ENABLE," +
	  " \"THESAURUS_ID\" NUMBER NOT NULL ENABLE," +
	  " \"VALUE\" VARCHAR2(128),"+
	  " CONSTRAINT \"TERM_LOCAL_FIELDS_FK\" FOREIGN KEY (\"TERM_ID\") REFERENCES  \"TERMS\" (\"ID\") ENABLE," +
	  " CONSTRAINT \"TERM_LOCAL_FIELDS_FK2\" FOREIGN KEY (\"FIELD_ID\") REFERENCES  \"LOCAL_FIELDS\" (\"ID\") ENABLE," +
	  " CONSTRAINT \"TERM_LOCAL_FIELDS_FK3\" FOREIGN KEY (\"THESAURUS_ID\") REFERENCES  \"THESAURI\" (\"ID\") ENABLE" +
	  " )");
	termFieldValuesTable.close();

	Statement identificationsTable = c.createStatement();
	// Holds the repository identifier that getRepositoryIdentifier returns; only its first row is
	// read.
	identificationsTable
	  .execute("CREATE TABLE  \"IDENTIFICATION\" ("+
		" \"DATABASE_ID\" VARCHAR(1024) NOT NULL ENABLE" +
		" )");
	identificationsTable.close();

	// create ID's sequences
	Statement termIdStatement = c.createStatement();
	// The upper bound equals Integer.MAX_VALUE, so every id drawn fits the int that
	// getValueFromSequence returns. NOCYCLE makes the sequence fail instead of wrapping once that
	// bound is reached.
	termIdStatement.execute("CREATE SEQUENCE term_id "
	  + "START WITH 1 INCREMENT BY 1 MAXVALUE 2147483647 MINVALUE 0 NOCYCLE ORDER");
	termIdStatement.close();

	Statement authIdStatement = c.createStatement();
	authIdStatement.execute("CREATE SEQUENCE authority_id "
	  + "START WITH 1 INCREMENT BY 1 MAXVALUE 2147483647 MINVALUE 0 NOCYCLE ORDER");
	authIdStatement.close();

	Statement thesaurusIdStatement = c.createStatement();
	thesaurusIdStatement.execute("CREATE SEQUENCE thesaurus_id "
	  + "START WITH 1 INCREMENT BY 1 MAXVALUE 2147483647 MINVALUE 0 NOCYCLE ORDER");
	thesaurusIdStatement.close();

	Statement sessionIdStatement = c.createStatement();
	sessionIdStatement.execute("CREATE SEQUENCE session_id "
	  + "START WITH 1 INCREMENT BY 1 MAXVALUE 2147483647 MINVALUE 0 NOCYCLE ORDER");
	sessionIdStatement.close();

	PreparedStatement identificationStatement = getConnection().prepareStatement(
	  "INSERT INTO identification (database_id)" + " values(?)",
	  ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
	identificationStatement.setString(1, databaseId);
	identificationStatement.execute();
	identificationStatement.close();
	// Commits the identification row, which would otherwise stay pending on a connection with
	// auto-commit off.
	getConnection().commit();
    }

    /**
     * Registers this instance's session on first use and caches the id. It uses its own connection
     * with auto-commit on, so the SESSIONS row is committed at once and survives a rollback of the
     * shared connection. This matters because rows written later reference it through their
     * MODIFYING_SESSION_ID foreign keys. If any step fails, sessionId stays -1 and the next call
     * tries again.
     */
    private int getSessionId() throws SQLException {
	if(sessionId == -1) {
	    Statement sessionSearch = null;
		Connection c = null;
	    try {
	    	c = DriverManager.getConnection(jdbcUrl, username, password);
	    	// The value is drawn before auto-commit is switched on; Oracle sequence values advance
	    	// regardless of commit, so none is handed out twice.
	    	int newSessionId = getValueFromSequence(c, "session_id");
	    	c.setAutoCommit(true);
		    sessionSearch = c.createStatement(
		    								  ResultSet.TYPE_SCROLL_INSENSITIVE,
		    								  ResultSet.CONCUR_UPDATABLE);
	    	// The full-table query only supplies an updatable result set. Only its insert row is
	    	// used, and it receives the login name, start time, this class's simple name and the
	    	// new id.
	    	sessionSearch.execute("SELECT sessions.* from sessions");
		    ResultSet rs = sessionSearch.getResultSet();

		    rs.moveToInsertRow();
		    rs.updateString("username", username);
		    rs.updateTimestamp("session_start", new Timestamp(System.currentTimeMillis()));
		    rs.updateString("client_name", getClass().getSimpleName());

		    rs.updateInt("id", newSessionId);
		    rs.insertRow();
		    rs.close();

		    sessionId = newSessionId;
	    }
	    finally{
	    	if(sessionSearch != null) {
	    		sessionSearch.close();
	    	}
	    	if(c != null){
	    		c.close();
	    	}
	    }
	}
	return sessionId;
    }


    /**
     * Lists every thesaurus in id order. IS_ACTIVE counts as true only for the exact lowercase "y"
     * that the writers store.
     */
    public synchronized Thesaurus[] getThesauri() throws ThesaurusRepositoryException{
	try {
	    List<Thesaurus> thesauri = new ArrayList<Thesaurus>();
	    Statement si = getConnection().createStatement();
	    si.execute("SELECT * FROM thesauri ORDER BY id");
	    ResultSet rs = si.getResultSet();
	    while(rs.next()) {
	       thesauri.add(new Thesaurus(rs.getInt("id"),
			    rs.getString("name"),
			    rs.getString("abbreviated_name"),
			    rs.getString("description"),
			    rs.getString("is_active").equals("y"),
			    rs.getInt("modifying_session_id")));
	    }
	    si.close();
	    return thesauri.toArray(new Thesaurus[0]);

	} catch (SQLException e) {
	    e.printStackTrace();
	    throw new ThesaurusRepositoryException(
	      "Failed to get thesaurus listing!", e, true);
	}
    }

    /**
     * Inserts one thesaurus row. A thesaurus still holding Thesaurus.INVALID_ID gets the next
     * thesaurus_id sequence value written back into it, while one that already has an id is
     * inserted under that id. The row is stamped with this session and committed unless a group is
     * open.
     */
    public synchronized void addThesaurus(Thesaurus t)
      throws ThesaurusRepositoryException {
	// add thesaurus
	Statement si = null;
	ResultSet rs = null;
	Connection c = null;
	try {
	    c = getConnection();
	    if (t.databaseId == Thesaurus.INVALID_ID) {
		t.databaseId = getValueFromSequence(c, "thesaurus_id");
	    }
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT thesauri.* FROM thesauri");
	    rs = si.getResultSet();
	    rs.moveToInsertRow();

	    rs.updateInt("id", t.databaseId);
	    rs.updateString("name", t.name);
	    rs.updateString("abbreviated_name", t.abbreviation);
	    rs.updateString("description", t.description);
	    rs.updateString("is_active", t.isActive ? "y" : "n");
	    rs.updateInt("modifying_session_id", getSessionId());
	    rs.insertRow();
	    si.close();

	    if (!isGroupingActions) {
		c.commit();
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    if (c != null) {
		try {
		    c.rollback();
		} catch (SQLException e1) {
		    e1.printStackTrace();
		    throw new ThesaurusRepositoryException(
		      "Failed to add thesaurus.", e, false);
		}
	    }
	    throw new ThesaurusRepositoryException("Failed to add thesaurus.",
	      e, true);
	} finally {
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Deletes the thesaurus row if the stored MODIFYING_SESSION_ID matches either the session the
     * caller last saw on the object or this instance's own session. Any other value means another
     * session changed the row since it was read, and an OptimisticLockingException describing that
     * session's rows is thrown instead. Only the THESAURI row is deleted here.
     */
    public synchronized void removeThesaurus(Thesaurus t)
      throws ThesaurusRepositoryException, OptimisticLockingException {
	Statement si = null;
	ResultSet rs = null;
	Connection c = null;
	try {
	    c = getConnection();
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT thesauri.* FROM thesauri WHERE id = '"
	      + t.databaseId + "'");
	    rs = si.getResultSet();
	    rs.next();
	    
	    int modifyingSessionId = rs.getInt("modifying_session_id");
	    // Example: the caller read the row when it carried session 5 and this instance is session
	    // 9. A stored value of 5 or 9 allows the change, while 7 means session 7 wrote the row in
	    // between.
	    if((modifyingSessionId == t.lastModifiedBySessionId) 
	    		|| (modifyingSessionId == getSessionId())) {
		    rs.deleteRow();
		    si.close();

		    if (!isGroupingActions) {
		    	c.commit();
		    }
	    } else {
	    	throw getExceptionForSessionId(c, modifyingSessionId);
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    try {
		c.rollback();
	    } catch (SQLException e1) {
		e1.printStackTrace();
		throw new ThesaurusRepositoryException(
		  "Failed to remove thesaurus.", e, false);
	    }
	    if (e instanceof OptimisticLockingException) {
	    	throw (OptimisticLockingException) e;
	    } else {
	    	throw new ThesaurusRepositoryException(
	    			"Failed to remove thesaurus.", e, true);
	    }
	} finally {
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Stages the new name, abbreviation, description and active flag, then applies the same
     * session check as removeThesaurus. On success the row and the object both carry this
     * session's id, so a later update from the same object passes the check.
     */
    public synchronized void updateThesaurus(Thesaurus t)
      throws ThesaurusRepositoryException, OptimisticLockingException {
	Statement si = null;
	ResultSet rs = null;
	Connection c = null;
	try {
	    c = getConnection();
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT thesauri.* FROM thesauri WHERE id = '"
	      + t.databaseId + "'");
	    rs = si.getResultSet();
	    rs.next();

	    // These calls only stage values in the result set. Nothing is written until updateRow, so
	    // a failed session check leaves the stored row unchanged.
	    rs.updateInt("id", t.databaseId);
	    rs.updateString("name", t.name);
	    rs.updateString("abbreviated_name", t.abbreviation);
	    rs.updateString("description", t.description);
	    rs.updateString("is_active", t.isActive ? "y" : "n");
	    
	    int modifyingSessionId = rs.getInt("modifying_session_id");
	    if((modifyingSessionId == t.lastModifiedBySessionId) 
	    		|| (modifyingSessionId == getSessionId())) {
		    rs.updateInt("modifying_session_id", getSessionId());

		    rs.updateRow();
		    si.close();
		    t.lastModifiedBySessionId = getSessionId();
	
		    if (!isGroupingActions) {
		    	c.commit();
		    }
	    } else {
	    	throw getExceptionForSessionId(c, modifyingSessionId);
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    try {
		c.rollback();
	    } catch (SQLException e1) {
		e1.printStackTrace();
		throw new ThesaurusRepositoryException(
		  "Failed to update thesaurus.", e, false);
	    }

	    if (e instanceof OptimisticLockingException) {
	    	throw (OptimisticLockingException) e;
	    } else {
	    	throw new ThesaurusRepositoryException(
	    			"Failed to update thesuaurs.", e, true);
	    }
	} finally {
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }
    
   
    /**
     * Lists every authority ordered by name rather than id, reading IS_ACTIVE the same way as for
     * thesauri.
     */
    public synchronized Authority[] getAuthorities()
      throws ThesaurusRepositoryException {
	try {
	    Connection connection = getConnection();
	    ArrayList<Authority> authorities = new ArrayList<Authority>();
	    Statement si = connection.createStatement();
	    si.execute("SELECT * FROM authorities ORDER BY name");
	    ResultSet rs = si.getResultSet();
	    while(rs.next()) {
		authorities.add(new Authority(rs.getInt("id"),
		  rs.getString("name"),
		  rs.getString("is_active").equals("y"),
		  rs.getInt("modifying_session_id")));
	    }
	    si.close();
	    return authorities.toArray(new Authority[0]);

	} catch (SQLException e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    throw new ThesaurusRepositoryException("Failed to load authorities.",
	      e, true);
	}
    }

    /**
     * Inserts an authority and draws an id from the authority_id sequence when the object holds
     * -1. It records this session on the object so the object can later be updated or removed
     * without a conflict.
     */
    public synchronized void addAuthority(Authority a)
      throws ThesaurusRepositoryException {
	// add authority
	Statement si = null;
	ResultSet rs = null;
	Connection c = null;
	try {
	    c = getConnection();
	    if (a.databaseId == -1) {
		a.databaseId = getValueFromSequence(c, "authority_id");
	    }
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT authorities.* FROM authorities");
	    rs = si.getResultSet();
	    rs.moveToInsertRow();

	    rs.updateInt("id", a.databaseId);
	    rs.updateString("name", a.name);
	    rs.updateString("is_active", a.isActive ? "y" : "n");
	    rs.updateInt("modifying_session_id", getSessionId());
	    rs.insertRow();
	    si.close();

	    a.lastModifiedBySessionId = getSessionId();

	    if (!isGroupingActions) {
		c.commit();
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    if (c != null) {
		try {
		    c.rollback();
		} catch (SQLException e1) {
		    e1.printStackTrace();
		    throw new ThesaurusRepositoryException(
		      "Failed to add authority.", e, false);
		}
	    }
	    throw new ThesaurusRepositoryException("Failed to add authority.",
	      e, true);
	} finally {
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Same session check and delete as removeThesaurus, applied to the AUTHORITIES row; only that
     * row is deleted.
     */
    public synchronized void removeAuthority(Authority a)
      throws ThesaurusRepositoryException, OptimisticLockingException {
	Statement si = null;
	ResultSet rs = null;
	Connection c = null;

	try {
	    c = getConnection();
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT authorities.* FROM authorities WHERE id = '"
	      + a.databaseId + "'");
	    rs = si.getResultSet();

	    rs.next();
	    
	    int modifyingSessionId = rs.getInt("modifying_session_id");
	    if((modifyingSessionId == a.lastModifiedBySessionId) 
	    		|| (modifyingSessionId == getSessionId())) {
		    rs.deleteRow();
		    si.close();

		    if (!isGroupingActions) {
		    	c.commit();
		    }
	    } else {
	    	throw getExceptionForSessionId(c, modifyingSessionId);
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    try {
		c.rollback();
	    } catch (SQLException e1) {
		e1.printStackTrace();
		throw new ThesaurusRepositoryException(
		  "Failed to remove authority.", e, false);
	    }

	    if (e instanceof OptimisticLockingException) {
	    	throw (OptimisticLockingException) e;
	    }
	    throw new ThesaurusRepositoryException("Failed to remove authority.",
	      e, true);

	} finally {
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Stages the new name and active flag and checks the stored session as updateThesaurus does.
     * It then writes the row with this session's id and copies that id onto the object.
     */
    public synchronized void updateAuthority(Authority a)
      throws ThesaurusRepositoryException, OptimisticLockingException {
	Statement si = null;
	ResultSet rs = null;
	Connection c = null;
	try {
	    c = getConnection();
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT authorities.* FROM authorities WHERE id = '"
	      + a.databaseId + "'");
	    rs = si.getResultSet();
	    rs.next();

	    rs.updateString("name", a.name);
	    rs.updateString("is_active", a.isActive ? "y" : "n");
	    
	    int modifyingSessionId = rs.getInt("modifying_session_id");
	    if((modifyingSessionId == a.lastModifiedBySessionId) 
	    		|| (modifyingSessionId == getSessionId())) {
	    
		    rs.updateInt("modifying_session_id", getSessionId());
	
		    rs.updateRow();
		    si.close();
		    a.lastModifiedBySessionId = getSessionId();
	
		    if (!isGroupingActions) {
		    	c.commit();
		    }
	    
	    } else {
	    	throw getExceptionForSessionId(c, modifyingSessionId);
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    try {
		c.rollback();
	    } catch (SQLException e1) {
		e1.printStackTrace();
		throw new ThesaurusRepositoryException(
		  "Failed to update authority.", e, false);
	    }
	    if (e instanceof OptimisticLockingException) {
	    	throw (OptimisticLockingException) e;
	    }
	    throw new ThesaurusRepositoryException("Failed to update authority.",
	      e, true);
	} finally {
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Loads a whole thesaurus in three queries: the term rows in id order, then every relationship
     * row of the thesaurus, then every custom field value. The later two find their terms by
     * binary search, which needs the list sorted the way Term.DATABASE_COMPARATOR orders it, so
     * the ORDER BY id must stay. Field definitions come from getCustomFieldConfiguration, which
     * may load them on this first use.
     */
    public synchronized Term[] getTermsForThesaurus(Thesaurus parent)
      throws ThesaurusRepositoryException {
	try {
	    ArrayList<Term> terms = new ArrayList<Term>();
	    Connection connection = getConnection();
	    Statement si = connection.createStatement();
	    // gets each term with some description of itself.
	    si.execute("SELECT * FROM terms WHERE thesaurus_id = '"
	      + parent.databaseId + "' ORDER BY id");
	    ResultSet rs = si.getResultSet();
	    while(rs.next()) {
		Term nt = new Term();

		nt.databaseId = rs.getInt("id");
		nt.name = rs.getString("name");
		nt.scopeNotes = rs.getString("scope_notes");
		nt.internalNotes = rs.getString("internal_notes");
		nt.sourceNotes = rs.getString("source_notes");
		nt.isAuthorized = rs.getString("is_authorized").equals("y");
		nt.thesaurusId = rs.getInt("thesaurus_id");
		nt.lastModifiedBySessionId = rs.getInt("modifying_session_id");
		// getInt would turn a NULL authority into 0. Checking getObject first leaves the term's
		// own default value in place when no authority is stored.
		if (rs.getObject("authority_id") != null) {
		    nt.authorityId = rs.getInt("authority_id");
		}

		terms.add(nt);
	    }
	    si.close();

	    // adds extra information about all of the relationships from the
	    // terms
	    Statement si2 = connection.createStatement();
	    si2.execute("SELECT * FROM term_relationships WHERE "
	      + "thesaurus_id = '" + parent.databaseId + "'");
	    rs = si2.getResultSet();
	    while(rs.next()) {
		// Each stored row fills both ends. Example: a row with code 1001 from term 3 to term 8
		// gives term 8 BROADER toward 3, and gives term 3 the opposite of BROADER toward 8.
		Term first = terms.get(Collections.binarySearch(terms,
		  new Term(rs.getInt("first_term_id")),
		  Term.DATABASE_COMPARATOR));
		Term next = terms.get(Collections.binarySearch(terms,
		  new Term(rs.getInt("next_term_id")),
		  Term.DATABASE_COMPARATOR));

		RelationshipType relationship = getRelationshipForCode(rs
		  .getInt("relationship_type"));

		// add first term to the next
		first.addTerm(RelationshipType.getOpposite(relationship),
		  next.databaseId);
		// add next term to first
		next.addTerm(relationship, first.databaseId);
	    }
	    si2.close();

	    // adds local values to the terms
	    Statement valueField = connection.createStatement();
	    valueField.execute("SELECT * FROM term_local_fields WHERE"
	      + " thesaurus_id = '" + parent.databaseId + "'");
	    ResultSet values = valueField.getResultSet();
	    while(values.next()) {
		int index = Collections.binarySearch(terms, new Term(values
		  .getInt("term_id")), Term.DATABASE_COMPARATOR);
		Term target = terms.get(index);

		target.addCustomFieldValue(getCustomFieldConfiguration()
		  .getCustomFieldDefinition(values.getInt("field_id")),
		  values.getString("value"));
	    }
	    valueField.close();

	    return terms.toArray(new Term[0]);

	} catch (SQLException e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    throw new ThesaurusRepositoryException(
	      "Failed to load terms for thesaurus.", e, true);
	}
    }

    /**
     * Inserts only the TERMS row, first giving a term with a negative id a fresh value from the
     * term_id sequence. Commit and rollback are left to the caller.
     */
    private synchronized void addTermWithoutRelationshipsOrCustomFields(Term t)
      throws SQLException {
	Statement termAdd = null;
	ResultSet rs = null;
	Connection c = null;
	try {
	    c = getConnection();
	    if (t.databaseId < 0) {
		t.databaseId = getValueFromSequence(c, "term_id");
	    }

	    termAdd = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    termAdd.execute("SELECT terms.* FROM terms");
	    rs = termAdd.getResultSet();
	    rs.moveToInsertRow();
	    updateResultSet(rs, t);
	    rs.insertRow();

	    termAdd.close();

	} finally {
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	    if (termAdd != null) {
		try {
		    termAdd.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Adds a term in two phases. The TERMS row goes first, so the term has a real id and satisfies
     * the foreign keys that relationship and field value rows use. Negative ids in its
     * relationship lists are then replaced with real ones from an id map, and the relationships
     * and custom field values are written.
     */
    public synchronized void addTerm(Term t)
      throws ThesaurusRepositoryException {
	Connection c = null;
	try {
	    c = getConnection();
	    // In a group the map is shared across calls, so a later term can name an earlier one by
	    // its provisional id. Example: term A with id -1 gets sequence id 57 and the map becomes
	    // {-1: 57}. Term B with id -2, listing -1 as related, then gets 58, the map becomes {-1:
	    // 57, -2: 58}, and B's link to -1 is rewritten to 57 before its rows are written.
	    if (isGroupingActions) {
		int oldTermId = t.databaseId;
		// A repeated provisional id would overwrite the earlier mapping, so the second term is
		// refused before anything is inserted for it.
		if (provisionalToRealTermIdMap.containsKey(oldTermId)) {
		    throw new IllegalArgumentException(
		      "Two added terms have same provisional id! ("
		        + oldTermId + ")");
		}
		addTermWithoutRelationshipsOrCustomFields(t);
		provisionalToRealTermIdMap.put(oldTermId, t.databaseId);
		resolveProvisionalTermIdsInRelationships(t,
		  provisionalToRealTermIdMap);

	    } else {
		// Outside a group only the term's own old id is mapped, so negative ids can resolve only
		// to the term itself.
		HashMap<Integer, Integer> temp = new HashMap<Integer, Integer>();
		int oldId = t.databaseId;

		addTermWithoutRelationshipsOrCustomFields(t);
		temp.put(oldId, t.databaseId);
		resolveProvisionalTermIdsInRelationships(t, temp);
	    }
	    addTermRelationshipsAndCustomFields(t);

	    // Stamps the object with this session so an immediate updateTerm or removeTerm passes the
	    // session check.
	    t.lastModifiedBySessionId = getSessionId();


	    if (!isGroupingActions) {
		c.commit();
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    if (c != null) {
		try {
		    c.rollback();
		} catch (SQLException e1) {
		    e1.printStackTrace();
		    throw new ThesaurusRepositoryException(
		      "Failed to add term.", e, false);
		}
	    }
	    throw new ThesaurusRepositoryException("Failed to add term.", e,
	      true);
	}
    }

    /**
     * Replaces each negative id in every relationship list with its mapped value; ids of zero or
     * more are treated as real and left alone. Each list is copied before its loop because
     * removeTerm and addTerm change the term's lists during it.
     */
    private static void resolveProvisionalTermIdsInRelationships(Term t,
      Map<Integer, Integer> idMap) {
	RelationshipType[] relations = RelationshipType.values();

	for (RelationshipType rel : relations) {
	    List<Integer> currentTerms = new ArrayList<Integer>(t
	      .getTermIds(rel));
	    for (int related : currentTerms) {

		if (related < 0) {
		    t.removeTerm(rel, related);
		    t.addTerm(rel, idMap.get(related));
		}
	    }
	}
    }

    /**
     * Writes relationship rows for a newly inserted term, then its custom field values. Each link
     * is stored once, in a direction fixed by its type. For a right-only type the term is
     * FIRST_TERM_ID. For a left-only type the related term comes first and the opposite type's
     * code is stored, and for an either-side type the related term comes first. Types in none of
     * the three groups produce no rows.
     */
    private synchronized void addTermRelationshipsAndCustomFields(Term t)
      throws SQLException, InvalidTermRelationshipException {
	Statement termRelations = null;
	ResultSet rs = null;
	Connection c = null;
	try {
	    c = getConnection();
	    RelationshipType[] relationTypes = RelationshipType.values();
	    for (RelationshipType type : relationTypes) {
		if (RelationshipType.belongsOnlyOnRight(type)) {
		    for (Integer related : t.getTermIds(type)) {
			termRelations = c.createStatement(
			  ResultSet.TYPE_SCROLL_INSENSITIVE,
			  ResultSet.CONCUR_UPDATABLE);

			// Looks for the exact row this branch would insert, so a link already stored, for
			// example when the other term was written, is neither duplicated nor validated again.
			termRelations
			  .execute("SELECT term_relationships.* FROM term_relationships "
			    + "WHERE "
			    + "first_term_id = '"
			    + t.databaseId
			    + "' AND "
			    + "next_term_id = '"
			    + related
			    + "' AND "
			    + "relationship_type = '"
			    + getCode(type)
			    + "'");
			rs = termRelations.getResultSet();
			if (rs.next()) {
			    // already has relationship
			    termRelations.close();
			    continue;
			}

			//throws invalid term relation ship exception if invalid
			termRelationshipValidator.validateRelationship(t.databaseId, related,
				  type, this.termTracker);

			rs.moveToInsertRow();
			rs.updateInt("first_term_id", t.databaseId);
			rs.updateInt("next_term_id", related);
			rs.updateInt("relationship_type", getCode(type));
			rs.updateInt("thesaurus_id", t.thesaurusId);
			rs.insertRow();

			termRelations.close();
		    }
		} else if (RelationshipType.belongsOnlyOnLeft(type)) {
		    for (Integer related : t.getTermIds(type)) {
			termRelations = c.createStatement(
			  ResultSet.TYPE_SCROLL_INSENSITIVE,
			  ResultSet.CONCUR_UPDATABLE);

			termRelations
			  .execute("SELECT term_relationships.* FROM term_relationships "
			    + "WHERE "
			    + "first_term_id = '"
			    + related
			    + "' AND "
			    + "next_term_id = '"
			    + t.databaseId
			    + "' AND "
			    + "relationship_type = '"
			    + getCode(RelationshipType.getOpposite(type))
			    + "'");
			rs = termRelations.getResultSet();
			if (rs.next()) {
			    // already has relationship
			    termRelations.close();
			    continue;
			} 
			
			termRelationshipValidator.validateRelationship(related, t.databaseId,
				  type, this.termTracker);

			rs.moveToInsertRow();
			rs.updateInt("first_term_id", related);
			rs.updateInt("next_term_id", t.databaseId);
			rs.updateInt("relationship_type", getCode(RelationshipType
			  .getOpposite(type)));
			rs.updateInt("thesaurus_id", t.thesaurusId);
			rs.insertRow();

			termRelations.close();
		    }
		} else if (RelationshipType.belongsOnEitherSide(type)) {
		    for (Integer related : t.getTermIds(type)) {
			termRelations = c.createStatement(
			  ResultSet.TYPE_SCROLL_INSENSITIVE,
			  ResultSet.CONCUR_UPDATABLE);

			// Either-side links are matched in both column orders because the other term may
			// already have stored the link with itself first.
			termRelations
			  .execute("SELECT term_relationships.* FROM term_relationships "
			    + "WHERE "
			    + "((first_term_id = '"
			    + related
			    + "' AND "
			    + "next_term_id = '"
			    + t.databaseId
			    + "'"
			    + ") OR "
			    + "(first_term_id = '"
			    + t.databaseId
			    + "' AND "
			    + "next_term_id = '"
			    + related
			    + "')) AND "
			    + "relationship_type = '"
			    + getCode(RelationshipType.getOpposite(type))
			    + "'");
			rs = termRelations.getResultSet();
			if (rs.next()) {
			    // already has relationship
			    termRelations.close();
			    continue;
			} 
			
			termRelationshipValidator.validateRelationship(related, t.databaseId,
				  type, this.termTracker);

			rs.moveToInsertRow();
			rs.updateInt("first_term_id", related);
			rs.updateInt("next_term_id", t.databaseId);
			rs.updateInt("relationship_type", getCode(RelationshipType
			  .getOpposite(type)));
			rs.updateInt("thesaurus_id", t.thesaurusId);
			rs.insertRow();

			termRelations.close();
		    }
		}

	    }
	    // insert field values
	    termRelations = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    // The query only provides an updatable result set for inserts. A new term has no stored
	    // values, so each entry of customFieldMap becomes one new row.
	    termRelations.execute("SELECT term_local_fields.* from "
	      + "term_local_fields WHERE term_id = '" + t.databaseId + "'");
	    rs = termRelations.getResultSet();
	    for (CustomFieldDefinition def : t.customFieldMap.keySet()) {
		rs.moveToInsertRow();
		rs.updateInt("term_id", t.databaseId);
		rs.updateInt("thesaurus_id", t.thesaurusId);
		rs.updateInt("field_id", def.getFieldId());
		rs.updateString("value", t.customFieldMap.get(def));
		rs.insertRow();
	    }
	    termRelations.close();
	} finally {
	    if (rs != null) {
		rs.close();
	    }
	    if (termRelations != null) {
		termRelations.close();
	    }
	}
    }

    /**
     * After the same session check as the other removals, deletes the term's relationship rows and
     * custom field values before the TERMS row itself, because both tables hold foreign keys to
     * TERMS. All three deletes commit together unless a group is open.
     */
    public synchronized void removeTerm(Term t)
      throws ThesaurusRepositoryException, OptimisticLockingException {
	Statement si = null;
	Connection c = null;
	try {
	    c = getConnection();

	    // check that term is allowed to be deleted.
	    si = c.createStatement();
	    // For a missing id, rs.next() is false and the following getInt throws. That SQLException
	    // ends up as a ThesaurusRepositoryException after the rollback.
	    si.execute("SELECT * from terms WHERE id  = " + t.databaseId);
	    ResultSet rs = si.getResultSet();
	    rs.next();
	    
	    int modifyingSessionId = rs.getInt("modifying_session_id");
	    if((modifyingSessionId == t.lastModifiedBySessionId) 
	    		|| (modifyingSessionId == getSessionId())) {
		    
	    	// delete all related information
	    	si.close();
	    	si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
		      ResultSet.CONCUR_UPDATABLE);
	    	// Matching either column clears links the term stores itself as well as links other
	    	// terms store toward it.
	    	si.execute("DELETE FROM term_relationships WHERE first_term_id = '"
		      + t.databaseId
		      + "' OR next_term_id = '"
		      + t.databaseId + "'");
	    	si.close();

	    	si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
		      ResultSet.CONCUR_UPDATABLE);
	    	si.execute("DELETE FROM term_local_fields WHERE term_id = '"
		      + t.databaseId + "'");
	    	si.close();

	    	si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
		      ResultSet.CONCUR_UPDATABLE);
	    	si.execute("DELETE FROM terms "
		      + "WHERE id = '"
		      + t.databaseId + "'");
	    	si.close();

	    	if (!isGroupingActions) {
	    		c.commit();
	    	}
	    
	    } else {
	    	throw getExceptionForSessionId(c, modifyingSessionId);
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;

	    try {
		c.rollback();
	    } catch (SQLException e1) {
		e1.printStackTrace();
		throw new ThesaurusRepositoryException("Failed to remove term.",
		  e, false);
	    }

	    // rethrow OptimisticLockingExceptions...
	    if (e instanceof OptimisticLockingException) {
	    	throw (OptimisticLockingException) e;
	    }
	    throw new ThesaurusRepositoryException("Failed to remove term.", e,
	      true);

	} finally {
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Once the session check passes, updates a term in three steps. The TERMS row is rewritten,
     * then each relationship type's rows are synchronized. Last, the custom field values are
     * matched against the stored rows, so changed values are updated, dropped fields deleted and
     * new fields inserted. A term absent from the table raises IllegalStateException, which is
     * wrapped like other failures.
     */
    public synchronized void updateTerm(Term t)
      throws ThesaurusRepositoryException, OptimisticLockingException {

	Connection c = null;
	Statement si = null;
	ResultSet rs = null;
	try {
	    c = getConnection();
	    // if any of these have a provisional id resolve it.
	    if (isGroupingActions) {
		if (t.databaseId < 0) {
		    t.databaseId = provisionalToRealTermIdMap.get(t.databaseId);
		}
		resolveProvisionalTermIdsInRelationships(t,
		  provisionalToRealTermIdMap);
	    }

	    // check that term is allowed to be updated.
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT terms.* FROM terms WHERE id = '" + t.databaseId
	      + "'");
	    rs = si.getResultSet();

	    if (rs.next()) {
	    	int modifyingSessionId = rs.getInt("modifying_session_id");
	    	if((modifyingSessionId == t.lastModifiedBySessionId) 
	    		|| (modifyingSessionId == getSessionId())) {
			    // after it was established we were allowed to update it...
			    // update the term row.
			    updateResultSet(rs, t);
			    rs.updateRow();
			    si.close();
			    t.lastModifiedBySessionId = getSessionId();
	
			    // Each relationship type is synchronized separately. A validator refusal for any
			    // new link throws and also rolls back the row update above.
			    Term.RelationshipType[] relationshipTypes = Term.RelationshipType
			    .values();
			    for (Term.RelationshipType rel : relationshipTypes) {
			    	synchronizeRelationships(c, t, rel);
			    }
	
			    // next we need to check custom fields.
			    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				  	ResultSet.CONCUR_UPDATABLE);
	
			    // create a copy of the customField map
			    HashMap<CustomFieldDefinition, String> customFieldMap = 
			    	new HashMap<CustomFieldDefinition, String>(t.customFieldMap);
	
			    si.execute("SELECT term_local_fields.* from term_local_fields WHERE " 
			    	+ "term_id = '" + t.databaseId + "'");
			    rs = si.getResultSet();
	
			    // Example: stored values for fields 1 and 2, and a term map holding fields 1 and
			    // 3. Field 1's row gets the new value, field 2's row is deleted, and the loop
			    // below inserts a row for field 3.
			    while(rs.next()) {
			    	int fieldId = rs.getInt("field_id");
			    	CustomFieldDefinition def = 
			    		getCustomFieldConfiguration().getCustomFieldDefinition(fieldId);
		
			    	if (customFieldMap.containsKey(def)) {
				    	rs.updateString("value", customFieldMap.get(def));
				    	rs.updateRow();
				    	// we have already updated this field
				    	customFieldMap.remove(def);
			    	} else {
			    		rs.deleteRow();
			    	}
			    }
	
			    // at this point customFieldMap contains values whose fields
			    // have no value associated with them.
			    for (CustomFieldDefinition def : customFieldMap.keySet()) {
			    	rs.moveToInsertRow();
			    	rs.updateInt("term_id", t.databaseId);
			    	rs.updateInt("thesaurus_id", t.thesaurusId);
			    	rs.updateInt("field_id", def.getFieldId());
			    	rs.updateString("value", customFieldMap.get(def));
			    	rs.insertRow();
			    }
			    si.close();
	
			    if (!isGroupingActions) {
			    	c.commit();
			    }
	    	} else {
	    		throw getExceptionForSessionId(c, modifyingSessionId);
	    	}
	    } else {
	    	throw new IllegalStateException("Unabled to update \"" + t
	    			+ "\" (" + t.databaseId + ") because it is not in the "
	    			+ "database!");
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    try {
	    	c.rollback();
	    } catch (SQLException e1) {
	    	e1.printStackTrace();
	    	throw new ThesaurusRepositoryException("Failed to update term.", e,
	    			false);
	    }
	    
	    if (e instanceof OptimisticLockingException) {
	    	throw (OptimisticLockingException) e;
	    }
	    throw new ThesaurusRepositoryException("Failed to update term.", e,
	      true);
	} finally {
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Draws the next value of the named sequence with Oracle's NEXTVAL from DUAL. Each call
     * consumes one value even if the transaction that uses it rolls back, so ids can have gaps.
     */
    private static int getValueFromSequence(Connection c, String sequenceName)
      throws SQLException {
	Statement si = c.createStatement();
	si.execute("SELECT " + sequenceName + ".NEXTVAL FROM dual");
	ResultSet rs = si.getResultSet();
	rs.next();
	int t = rs.getInt(1);
	si.close();
	return t;
    }

    /**
     * Builds the configuration on the first call from LOCAL_FIELDS and, for each field, its
     * LOCAL_FIELD_OPTIONS rows. The cached object is reused until setCustomFieldConfiguration
     * replaces it. A field without option rows gets no setValues call.
     */
    public synchronized CustomFieldConfiguration getCustomFieldConfiguration()
      throws ThesaurusRepositoryException {
	if (cfc == null) {
	    try {
		Connection c = getConnection();
		cfc = new CustomFieldConfiguration();
		ArrayList<CustomFieldDefinition> fields = new ArrayList<CustomFieldDefinition>();

		// load field definition's
		Statement si = c.createStatement();
		si.execute("SELECT local_fields.* FROM local_fields");
		ResultSet rs = si.getResultSet();
		while(rs.next()) {
		    CustomFieldDefinition def = new CustomFieldDefinition();
		    def.setFieldId(rs.getInt("id"));
		    def.setFieldName(rs.getString("name"));

		    fields.add(def);
		}
		si.close();

		// load field values
		for (CustomFieldDefinition def : fields) {
		    si = c.createStatement();
		    si.execute("SELECT local_field_options.* FROM local_field_options "
		      + "WHERE field_id = '" + def.getFieldId() + "'");
		    rs = si.getResultSet();
		    ArrayList<CustomFieldDefinition.FieldValueOptionDefinition> options =
			new ArrayList<CustomFieldDefinition.FieldValueOptionDefinition>();
		    while(rs.next()) {
			FieldValueOptionDefinition fvo =
			  new FieldValueOptionDefinition();
			// Option defaults are stored as uppercase "Y"/"N", unlike the lowercase flags on the
			// other tables. This comparison matches the uppercase form that
			// setCustomFieldConfiguration writes.
			fvo
			  .setDefault(rs.getString("is_default")
			    .equals("Y"));
			fvo.setOption(rs.getString("value"));
			fvo.setOptionDisplayName(rs.getString("name"));
			fvo.setOptionDescription(rs.getString("description"));
			fvo.setOptionRank(rs.getInt("rank"));
			options.add(fvo);
		    }
		    si.close();
		    if (!options.isEmpty()) {
			def.setValues(options
			  .toArray(new FieldValueOptionDefinition[0]));
		    }
		}

		cfc.setCustomFields(fields);

	    } catch (Throwable e) {
		e.printStackTrace();
		isGroupingActions = false;
		// Clearing the partly built cache makes the next call load again rather than return an
		// incomplete configuration.
		cfc = null;
		throw new ThesaurusRepositoryException(
		  "Failed to load custom field configuration.", e, true);
	    }
	}

	return cfc;
    }

    /**
     * Brings the stored fields in line with the given configuration in three passes. Stored fields
     * the configuration lacks are deleted with their options and term values, and configuration
     * fields not yet stored are inserted. Every field with a non-null option array then has its
     * options replaced. Matching uses CustomFieldDefinition equality through List.remove.
     */
    public synchronized void setCustomFieldConfiguration(CustomFieldConfiguration configuration)
      throws ThesaurusRepositoryException {
	Statement si = null;
	ResultSet rs = null;
	Connection c = null;

	try {
	    c = getConnection();
	    List<CustomFieldDefinition> configFields = new ArrayList<CustomFieldDefinition>(configuration.getCustomFields());

	    // get rid of field definitions
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT local_fields.* FROM local_fields");
	    rs = si.getResultSet();
	    while(rs.next()) {
		CustomFieldDefinition def = new CustomFieldDefinition();
		def.setFieldId(rs.getInt("id"));
		def.setFieldName(rs.getString("name"));

		// check if configuration has the field. If not, remove it.
		if (!configFields.remove(def)) {// no longer a part of the configuration
		    // its option rows and the terms' values reference it, so they are deleted first
		    for (String dependents : new String[] {"local_field_options", "term_local_fields"}) {
			PreparedStatement delete = c.prepareStatement("DELETE FROM " + dependents + " WHERE field_id = ?");
			delete.setInt(1, def.getFieldId());
			delete.executeUpdate();
			delete.close();
		    }
		    rs.deleteRow();
		}
	    }
	    rs.close();
	    si.close();

	    // add new field definitions
	    si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	      ResultSet.CONCUR_UPDATABLE);
	    si.execute("SELECT local_fields.* FROM local_fields");
	    rs = si.getResultSet();

	    // all new fields remain in configFields
	    for (CustomFieldDefinition newDef : configFields) {
		rs.moveToInsertRow();
		rs.updateInt("id", newDef.getFieldId());
		rs.updateString("name", newDef.getFieldName());
		rs.insertRow();
	    }
	    rs.close();
	    si.close();

	    // replace field values
	    for (CustomFieldDefinition def : configuration.getCustomFields()) {
		// A field with no options has null values; its stored options are left alone.
		if (def.getValues() == null) {
		    continue;
		}

		// clear all existing field values
		si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
		  ResultSet.CONCUR_UPDATABLE);
		// Deleting first and reinserting makes the option rows match the array exactly without
		// comparing row by row.
		si.executeUpdate("DELETE from local_field_options WHERE "
		  + "field_id = '" + def.getFieldId() + "'");
		si.close();

		// add new field values
		si = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
		  ResultSet.CONCUR_UPDATABLE);
		si.execute("SELECT local_field_options.* FROM local_field_options "
		    + "WHERE field_id = '" + def.getFieldId() + "'");
		rs = si.getResultSet();
		for (FieldValueOptionDefinition value : def.getValues()) {
		    rs.moveToInsertRow();
		    rs.updateString("is_default", value.isDefault() ? "Y" : "N");
		    rs.updateString("value", value.getOption());
		    rs.updateString("name", value.getOptionDisplayName());
		    rs.updateString("description", value.getOptionDescription());
		    rs.updateInt("rank", value.getOptionRank());
		    rs.updateInt("field_id", def.getFieldId());

			rs.insertRow();
		}
		rs.close();
		si.close();
	    }

	    if (!isGroupingActions) {
		c.commit();
	    }

	    // Cached only after every pass succeeded. Within a group it is cached before the group
	    // commits.
	    this.cfc = configuration;

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    try {
		c.rollback();
	    } catch (SQLException e1) {
		e1.printStackTrace();
		throw new ThesaurusRepositoryException("Failed to set configuration.", e,
		  false);
	    }
	    throw new ThesaurusRepositoryException("Failed to set configuration.",
	      e, true);
	} finally {
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}

    }

    /**
     * Copies every TERMS column from the term into the current or insert row and stamps it with
     * this session. The authority column is written only when it is not Term.UNSET_FIELD, so an
     * inserted term without one keeps NULL, which the readers leave unset.
     */
    private synchronized void updateResultSet(ResultSet rs, Term t)
      throws SQLException {
	rs.updateInt("id", t.databaseId);
	rs.updateString("name", t.name);
	rs.updateString("scope_notes", t.scopeNotes);
	rs.updateString("internal_notes", t.internalNotes);
	rs.updateString("source_notes", t.sourceNotes);
	rs.updateString("is_authorized", t.isAuthorized ? "y" : "n");
	rs.updateInt("thesaurus_id", t.thesaurusId);
	if (t.authorityId != Term.UNSET_FIELD) {
	    rs.updateInt("authority_id", t.authorityId);
	}
	rs.updateInt("modifying_session_id", getSessionId());
    }

    /**
     * Makes the stored links of one type match the term's list for that type. It reads the rows
     * where the term sits in that type's storing position. A row whose other end is in the list is
     * kept and struck from the list, and every other row is deleted. What remains in the list is
     * validated and inserted. Example: stored 4 and 7, wanted 7 and 9; the row to 4 is deleted, 7
     * is kept, and 9 is validated and added.
     */
    private void synchronizeRelationships(Connection c, Term t,
      Term.RelationshipType type) throws SQLException, InvalidTermRelationshipException {
	Statement termUpdate = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
	  ResultSet.CONCUR_UPDATABLE);
	ArrayList<Integer> relatedTerms = new ArrayList<Integer>(t
	  .getTermIds(type));

	if (Term.RelationshipType.belongsOnlyOnLeft(type)) {
	    termUpdate
	      .execute("SELECT term_relationships.* FROM term_relationships WHERE "
		+ "next_term_id = '"
		+ t.databaseId + "' AND " + "relationship_type='" + getCode(type)
		+ "'");
	    ResultSet rs = termUpdate.getResultSet();
	    while(rs.next()) {
		// related is declared Integer so List.remove(Object) removes by value; an int would select
		// remove(int) and delete by position.
		Integer related = rs.getInt("first_term_id");
		if (!relatedTerms.remove(related)) {
		    rs.deleteRow();
		}
	    }
	    // if there are more we need to create them
	    for (Integer related : relatedTerms) {
	    	// this validation happens after we have removed all the
	    	// relations that already exist from the list of relations
	    	// we want to add.

		    //throws invalid term relation ship exception if invalid
		    termRelationshipValidator.validateRelationship(related, t.databaseId,
			  type, this.termTracker);
		    
		    rs.moveToInsertRow();
		    rs.updateInt("first_term_id", related);
		    rs.updateInt("next_term_id", t.databaseId);
		    rs.updateInt("relationship_type", getCode(type));
		    rs.updateInt("thesaurus_id", t.thesaurusId);
		    rs.insertRow();
	    }
	    termUpdate.close();
	} else if (Term.RelationshipType.belongsOnlyOnRight(type)) {
	    termUpdate
	      .execute("SELECT term_relationships.* FROM term_relationships WHERE "
		+ "first_term_id = '"
		+ t.databaseId + "' AND " + "relationship_type='" + getCode(type)
		+ "'");
	    ResultSet rs = termUpdate.getResultSet();
	    while(rs.next()) {
		Integer related = rs.getInt("next_term_id");
		if (!relatedTerms.remove(related)) {
		    rs.deleteRow();
		}
	    }
	    // if there are more we need to create them
	    for (Integer related : relatedTerms) {
	    	// this validation happens after we have removed all the
	    	// relations that already exist from the list of relations
	    	// we want to add.

		    //throws invalid term relation ship exception if invalid
		    termRelationshipValidator.validateRelationship(t.databaseId, related,
			  type, this.termTracker);

		    rs.moveToInsertRow();
		    rs.updateInt("first_term_id", t.databaseId);
		    rs.updateInt("next_term_id", related);
		    rs.updateInt("relationship_type", getCode(type));
		    rs.updateInt("thesaurus_id", t.thesaurusId);
		    rs.insertRow();

	    }
	    termUpdate.close();
	} else if (Term.RelationshipType.belongsOnEitherSide(type)) {
	    termUpdate
	      .execute("SELECT term_relationships.* FROM term_relationships WHERE "
		+ "(first_term_id = '"
		+ t.databaseId
		+ "' OR next_term_id = '"
		+ t.databaseId
		+ "') AND "
		+ "relationship_type='"
		+ getCode(type)
		+ "'");
	    ResultSet rs = termUpdate.getResultSet();
	    while(rs.next()) {
		// An either-side row may hold the term in either column, so the other end is whichever
		// column does not hold the term's id.
		Integer related = rs.getInt("next_term_id");
		if (related.equals(t.databaseId)) {
		    related = rs.getInt("first_term_id");
		}

		if (!relatedTerms.remove(related)) {
		    rs.deleteRow();
		}
	    }
	    // if there are more we need to create them
	    for (Integer related : relatedTerms) {
	    	// this validation happens after we have removed all the
	    	// relations that already exist from the list of relations
	    	// we want to add.

		    //throws invalid term relation ship exception if invalid
		    termRelationshipValidator.validateRelationship(t.databaseId, related,
			  type, this.termTracker);

		    rs.moveToInsertRow();
		    rs.updateInt("first_term_id", t.databaseId);
		    rs.updateInt("next_term_id", related);
		    rs.updateInt("relationship_type", getCode(type));
		    rs.updateInt("thesaurus_id", t.thesaurusId);
		    rs.insertRow();

	    }
	    termUpdate.close();
	}
    }

    /**
     * Returns the identifier stored by initializeDatabase, queried once and then cached. A
     * database failure surfaces as an unchecked RuntimeException because the method declares no
     * checked exception.
     */
    public String getRepositoryIdentifier() {
	// should never change
	if (databaseIdentifier != null) {
	    return databaseIdentifier;
	}

	// ask database for identification identifier
	try {
	    Statement si = getConnection().createStatement();
	    si.execute("SELECT * from identification");
	    ResultSet rs = si.getResultSet();
	    rs.next();
	    databaseIdentifier = rs.getString("database_id");
	    si.close();
	    return databaseIdentifier;
	} catch (SQLException e) {
	    e.printStackTrace();
	    throw new RuntimeException(e);
	}
    }

    /**
     * Returns the current time on each call rather than a stored modification time.
     */
    public Date getRefreshDate() {
	return new Date(); // always changing
    }

    /**
     * Returns null when no thesaurus has the id. Outside a group the read ends with a commit,
     * which closes the current transaction.
     */
    public Thesaurus lookupThesaurus(int databaseId)
      throws ThesaurusRepositoryException {
	Statement si = null;
	ResultSet rs = null;
	try {
	    Connection c = getConnection();
	    si = c.createStatement();
	    si.execute("SELECT thesauri.* from thesauri WHERE id = '"
	      + databaseId + "'");
	    rs = si.getResultSet();

	    Thesaurus t = null;
	    if (rs.next()) {
		t = new Thesaurus(rs.getInt("id"), rs.getString("name"), rs
		  .getString("abbreviated_name"), rs.getString("description"), rs
		  .getString("is_active").equals("y"), rs
		  .getInt("modifying_session_id"));
	    }
	    si.close();
	    if (!isGroupingActions) {
		c.commit();
	    }
	    return t;

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    throw new ThesaurusRepositoryException(e, true);
	} finally {
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Same as lookupThesaurus, for the AUTHORITIES table.
     */
    public Authority lookupAuthority(int databaseId)
      throws ThesaurusRepositoryException {
	Statement si = null;
	ResultSet rs = null;
	try {
	    Connection c = getConnection();
	    si = c.createStatement();
	    si.execute("SELECT authorities.* from authorities WHERE id = '"
	      + databaseId + "'");
	    rs = si.getResultSet();

	    Authority a = null;
	    if (rs.next()) {
		a = new Authority(rs.getInt("id"), rs.getString("name"), rs
		  .getString("is_active").equals("y"), rs
		  .getInt("modifying_session_id"));
	    }
	    si.close();
	    if (!isGroupingActions) {
		c.commit();
	    }
	    return a;

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    throw new ThesaurusRepositoryException(e, true);
	} finally {
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Rebuilds one term with its relationships and custom field values, or returns null when the
     * id is absent. The validator calls it through TermTrackerWrapper during writes, and because
     * it runs on the shared connection it sees rows written earlier in the same transaction.
     */
    public Term lookupTerm(int databaseId) throws ThesaurusRepositoryException {
	Statement si = null;
	ResultSet rs = null;
	try {
	    Connection c = getConnection();
	    si = c.createStatement();
	    si.execute("SELECT terms.* from terms WHERE id = '" + databaseId
	      + "'");
	    rs = si.getResultSet();

	    if (rs.next()) {
		Term t = new Term();
		t.databaseId = rs.getInt("id");
		t.name = rs.getString("name");
		t.scopeNotes = rs.getString("scope_notes");
		t.internalNotes = rs.getString("internal_notes");
		t.sourceNotes = rs.getString("source_notes");
		t.isAuthorized = rs.getString("is_authorized").equals("y");
		t.thesaurusId = rs.getInt("thesaurus_id");
		if (rs.getObject("authority_id") != null) {
		    t.authorityId = rs.getInt("authority_id");
		}

		t.lastModifiedBySessionId = rs.getInt("modifying_session_id");

		si.close();

		// get relationships
		si = c.createStatement();
		si.execute("SELECT * FROM term_relationships WHERE "
		  + "first_term_id = '"
		  + t.databaseId
		  + "' OR "
		  + "next_term_id = '" + t.databaseId + "'");
		rs = si.getResultSet();
		while(rs.next()) {
		    // find out the type of relationship and set it
		    int databaseFirstTermId = rs.getInt("first_term_id");
		    int databaseNextTermId = rs.getInt("next_term_id");
		    RelationshipType rel = getRelationshipForCode(rs
		      .getInt("relationship_type"));

		    // Reads a row as getTermsForThesaurus does. When this term is FIRST_TERM_ID it gets
		    // the opposite of the stored type toward NEXT_TERM_ID; otherwise it gets the stored
		    // type toward FIRST_TERM_ID.
		    if (databaseFirstTermId == t.databaseId) {
			t.addTerm(RelationshipType.getOpposite(rel), databaseNextTermId);
		    } else {
			t.addTerm(rel, databaseFirstTermId);
		    }
		}

		si.close();

		// insert field values
		si = c.createStatement();
		si.execute("SELECT term_local_fields.* from "
		  + "term_local_fields WHERE term_id = '" + t.databaseId + "'");
		rs = si.getResultSet();
		while(rs.next()) {
		    CustomFieldDefinition def = 
		    	getCustomFieldConfiguration().getCustomFieldDefinition(rs.getInt("field_id"));
		    t.customFieldMap.put(def, rs.getString("value"));
		}
		si.close();

		if (!isGroupingActions) {
		    c.commit();
		}

		return t;

	    } else {
		si.close();
		return null;
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	    isGroupingActions = false;
	    throw new ThesaurusRepositoryException(e, true);
	} finally {
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	    if (si != null) {
		try {
		    si.close();
		} catch (SQLException e) {
		    e.printStackTrace();
		}
	    }
	}

    }

    // maps a stored relationship code to its relationship type.
    private static RelationshipType getRelationshipForCode(int code) {
	// Only one type per code can come back. Readers get the other member of a pair through
	// RelationshipType.getOpposite, depending on which column holds the term. An unknown code
	// throws IllegalArgumentException.
	switch (code) {
	case 1001:
	    return RelationshipType.BROADER;
	case 1003:
	    return RelationshipType.RELATED;
	case 1004:
	    return RelationshipType.AUTHORIZED;
	default:
	    throw new IllegalArgumentException();
	}
    }

    // maps a relationship type to the code stored in the database.
    private static int getCode(RelationshipType type) {
	// Paired types share one code: BROADER and NARROWER map to 1001, and AUTHORIZED and
	// UNAUTHORIZED map to 1004. Direction lives in the order of FIRST_TERM_ID and NEXT_TERM_ID,
	// not in the code.
	switch (type) {
	case BROADER:
	    return 1001;
	case NARROWER:
	    return 1001;
	case RELATED:
	    return 1003;
	case AUTHORIZED:
	    return 1004;
	case UNAUTHORIZED:
	    return 1004;
	}
	throw new IllegalArgumentException();
    }

    /**
     * Ends the group first, clearing the flag and the id map, then commits all pending writes. If
     * the commit fails the connection is rolled back, so the group is not left open either way.
     */
    public void completeAtomicAction() throws ThesaurusRepositoryException {
	isGroupingActions = false;
	provisionalToRealTermIdMap.clear();
	Connection c = null;
	try {
	    c = getConnection();
	    c.commit();

	} catch (SQLException e) {
	    e.printStackTrace();
	    try {
		c.rollback();
	    } catch (SQLException e1) {
		e1.printStackTrace();
		throw new ThesaurusRepositoryException(
		  "Failed to complete operation.", e1, false);
	    }
	    throw new ThesaurusRepositoryException(
	      "Failed to update thesuaurs.", e, true);
	}
    }

    /**
     * Groups cannot nest. A second start before completeAtomicAction, or before a failure ends the
     * group, throws IllegalStateException.
     */
    public void startAtomicAction() {
	if (isGroupingActions) {
	    throw new IllegalStateException();
	}
	isGroupingActions = true;
    }

    /**
     * Reports that this repository accepts writes.
     */
    public boolean isReadOnly() {
	return false;
    }

    /**
     * Builds the conflict exception by collecting the ids of terms, thesauri and authorities whose
     * MODIFYING_SESSION_ID equals the other session, so the caller learns which rows that session
     * last wrote.
     */
    private static OptimisticLockingException getExceptionForSessionId(
    		Connection conn, int sessId) throws SQLException {
    	Statement st = null;
    	ResultSet rs = null;
    	
    	try{
	    	Collection<Integer> modTermIds = new ArrayList<Integer>();
	    	st = conn.createStatement();
	    	st.execute("SELECT id FROM terms WHERE modifying_session_id = "
	    	    + sessId);
	    	rs = st.getResultSet();
	    	while(rs.next()) {
	    		modTermIds.add(rs.getInt("id"));
	    	}
	    	st.close();
	
	    	Collection<Integer> modThesIds = new ArrayList<Integer>();
	    	st = conn.createStatement();
	    	st.execute("SELECT id FROM thesauri WHERE modifying_session_id = "
	    	    + sessId);
	    	rs = st.getResultSet();
	    	while(rs.next()) {
	    		modThesIds.add(rs.getInt("id"));
	    	}
	    	st.close();
	
	    	Collection<Integer> modAuthIds = new ArrayList<Integer>();
	    	st = conn.createStatement();
	    	st.execute("SELECT id FROM authorities WHERE modifying_session_id = "
	    	    + sessId);
	    	rs = st.getResultSet();
	    	while(rs.next()) {
	    		modAuthIds.add(rs.getInt("id"));
	    	}
	    	st.close();
	    	
	    	return new OptimisticLockingException(modTermIds, modThesIds, modAuthIds);
    	} finally {
    		if(rs != null){
    			rs.close();
    		}
    		if(st != null){
    			st.close();
    		}
    	}
    }

    /**
     * Adapts the repository to TermTracker, so the relationship validator can read terms on the
     * same connection in the middle of a transaction.
     */
    private static class TermTrackerWrapper implements TermTracker {
    	
    	private OracleDBThesaurusRepository repos;
		
    	public TermTrackerWrapper(OracleDBThesaurusRepository repos) {
			this.repos = repos;
		}
    	
		public Term getTerm(int id) {
			// The flag is saved and restored around the lookup, failed or not. A failed lookup
			// returns null.
			boolean wasGroupingActions = repos.isGroupingActions;
			Term lookupTerm;
			try {
				// Counted as grouped while it runs, so lookupTerm does not commit the write that
				// the validator checks, and a refused relationship rolls all of it back.
				repos.isGroupingActions = true;
				lookupTerm = repos.lookupTerm(id);
			} catch (ThesaurusRepositoryException e) {
				e.printStackTrace();
				return null;
			} finally {
				repos.isGroupingActions = wasGroupingActions;
			}
			
			return lookupTerm;
		}    	
    }
}
