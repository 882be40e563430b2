package edu.melnerix.eviada.applications.controlledvocabulary;

import edu.melnerix.eviada.applications.controlledvocabulary.gui.MarcImportingDialog;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddLeadInTermMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.BulkTermUpdateMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.NotifyDisconnectedMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ProvideAuthoritiesFromRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ProvideThesaurusFromRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.QueryImportedCustomFieldsMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.TriggerDeleteTermAndRelationshipsMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.TriggerMARCProcessingMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.ClearStatusMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayStatusMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayWarningMessage;
import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.container.OptimisticLockingException;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepository;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepositoryException;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.database.OracleDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.database.SQLServerDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.messaging.AddAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.AddRelatedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.AddTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.AddThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyAddedAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyAddedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyAddedThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyRemovedAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyRemovedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyRemovedThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.RemoveAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.RemoveRelatedTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.RemoveTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.RemoveThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.UpdateAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.UpdateTermMessage;
import edu.melnerix.eviada.shared.cv.messaging.UpdateThesaurusMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessageListener;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultMessageProcessingFailedException;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SequentialMessageProcessor;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * <p>
 * This class trades in messages to mediate the terminology
 * information between the GUI and the information in the thesaurus
 * repositories.  The most obvious
 * role is to update the GUI with information fetched from the
 * repositories, and to update the repositories with new information
 * from the GUI.  However, there are several more subtle things that
 * this class does.  These include:
 * <ol>
 * <li>Enforcing data integrity when deleting relationships.  If
 * removing a narrower term leaves that term without any broader
 * terms, then that narrower term is also removed.  This process is
 * repeated transitively.</li>
 * <li>Enforcing data integrity when deleting terms.  Term correspondence -
 * related, lead-in, broader, narrower - must be bi-directional.  Thus
 * when removing a term, all of the relationships that term participates
 * in must be tidied up.</li>
 * </ol>
 * </p>
 * 
 */

public class ThesaurusManager implements AsynchronousMessageListener,
        AuthorityTracker, SequentialMessageProcessor, TermTracker {
    /** The {@link MessageManager} for this application. */
    private MessageManager mm;
    /** Used for JOptionPane*/
    private JFrame frame;
    /** The thesaurus repository accessed by this {@link ThesaurusManager}. */
    private ThesaurusRepository thesaurusRepository;
    /** The {@link CustomFieldConfiguration} in use.  This comes from the
     * repository on initialization.*/
    private CustomFieldConfiguration cfc;
    /**
     * A mapping from term database ID to the cached version of that
     * term.
     */
    private Map<Integer, Term> idToTermMap;
    /**
     * A mapping from authority database ID to the cached version of that
     * authority.
     */
    private Map<Integer, Authority> idToAuthorityMap;
    /**
     * A mapping from thesaurus database ID to the cached version of that
     * thesaurus.
     */
    private Map<Integer, Thesaurus> idToThesaurusMap;
    /** The filename that stores the connection information to the
     * repository associated with this {@link ThesaurusManager}.
     */
    private String connectionName;

    /**
     * Instantiates a new {@link ThesaurusManager}.
     * 
     * @param mm The {@link MessageManager} that should be used.
     */
    public ThesaurusManager(MessageManager mm, JFrame frame) {
        this.mm = mm;
        this.frame = frame;
        // Sequential messages of any scope reach processSequentialMessage. Asynchronous messages
        // arrive only for BitFlagScope(128).
        this.mm
                .addSequentialMessageProcessor(this, Scope.ANY);
        this.mm
                .addAsynchronousMessageListener(this,
                        new BitFlagScope(ScopeManager.DATABASE_SCOPE_FLAG));
        thesaurusRepository = null;
        idToTermMap = new HashMap<Integer, Term>();
        idToAuthorityMap = new HashMap<Integer, Authority>();
        idToThesaurusMap = new HashMap<Integer, Thesaurus>();
    }

    /**
     * Returns whether or not there is presently an open connection to a
     * {@link ThesaurusRepository}.
     * 
     * @return <code>true</code> only if there is an open connection to a
     *         {@link ThesaurusRepository}.
     */
    public boolean isOpen() {
        // Open exactly when a repository object is held; closeDatabase clears it only after a
        // successful close.
        return thesaurusRepository != null;
    }

    /**
     * Returns the {@link File} representing the configuration file associated
     * with the present {@link ThesaurusRepository}.
     * 
     * @return The {@link File} whose name was derived upon invoking
     *         {@link #loadDatabase(RepositoryConfiguration.RepositoryDefinition)}
     *         .
     */
    public File getConfigFileForConnection() {
        // Before any repository has been loaded connectionName is null, and the File constructor
        // throws NullPointerException.
        return new File(connectionName);
    }

    /**
     * Loads the provided {@link RepositoryConfiguration.RepositoryDefinition}
     * as the underlying repository for this {@link ThesaurusManager}.
     * 
     * @param def The definition of the repository to load.
     * @throws ThesaurusRepositoryException Thrown if there was a problem
     *             establishing a connection to the specified repository.
     */
    public void loadDatabase(RepositoryConfiguration.RepositoryDefinition def)
            throws ThesaurusRepositoryException {
        // if a repository is already loaded then complain.
        if (thesaurusRepository != null) {
            // A second load is refused with a warning; the open connection and all caches are left
            // untouched.
            mm
                    .queueAsynchronousMessage(new DisplayWarningMessage(
                            LocalizationHelper.getString(this.getClass(), "alreadyOpenWarning")));
            return;
        }

        // Every return inside this block still runs the finally clause, so the status bar is
        // cleared even after a cancel or a failed connection.
        try {
            String password = def.getPassword();
            if (password == null) {
                // password not stored in repository config so prompt user
                JPasswordField pf = new JPasswordField();
                int result = JOptionPane.showConfirmDialog(frame, pf,
                        LocalizationHelper.getString(this.getClass(), "enterPassword",
                                new Object[] { def.getUsername() }),
                        JOptionPane.OK_CANCEL_OPTION);
                // Cancelling or closing the password prompt returns quietly; no connection is
                // opened and no message is shown.
                if (result != JOptionPane.OK_OPTION) {
                    return;
                }
                password = new String(pf.getPassword());
            }
            // open the connection depending on what database the user specifies
            // (MySQL,Oracle or SQLServer)
            if (def.getRepositoryClass().equals(MySQLDBThesaurusRepository.class)) {
                try {
                    thesaurusRepository = new MySQLDBThesaurusRepository(
                            def.getJdbcUrl(), def.getUsername(), password,
                            EVIADATermRelationshipValidator.getInstance());
                    // The config file name derives from the display name; for example, "Main"
                    // gives "Main_config.xml".
                    connectionName = def.getDisplayName() + "_config.xml";
                } catch (SQLException e) {
                    // On a failed connection the repository stays null, so isOpen remains false
                    // and loadDatabase may be called again.
                    e.printStackTrace();
                    mm.queueAsynchronousMessage(new DisplayErrorMessage(e));
                    return;
                }
            } else if (def.getRepositoryClass().equals(
                    OracleDBThesaurusRepository.class)) {
                // Here the name is assigned before the connection is attempted, so a failed
                // attempt still replaces it.
                connectionName = def.getDisplayName() + "_config.xml";
                try {
                    thesaurusRepository = new OracleDBThesaurusRepository(def
                            .getJdbcUrl(), def.getUsername(), password,
                            EVIADATermRelationshipValidator.getInstance());
                } catch (SQLException e) {
                    e.printStackTrace();
                    mm.queueAsynchronousMessage(new DisplayErrorMessage(e));
                    return;
                }
            } else if (def.getRepositoryClass().equals(
                    SQLServerDBThesaurusRepository.class)) {
                try {
                    connectionName = def.getDisplayName() + "_config.xml";
                    thesaurusRepository = new SQLServerDBThesaurusRepository(
                            def.getJdbcUrl(), def.getUsername(), password,
                            EVIADATermRelationshipValidator.getInstance());
                } catch (SQLException e) {
                    e.printStackTrace();
                    mm.queueAsynchronousMessage(new DisplayErrorMessage(e));
                    return;
                }
            } else {
                mm.queueAsynchronousMessage(new DisplayWarningMessage(
                        LocalizationHelper.getString(this.getClass(), "unsupportedThesaurusRepository",
                                new Object[] { def.getRepositoryClass()
                                        .getCanonicalName() })));
                return;
            }

            // GET AUTHORITIES FROM THE THESAURUS AND PROVIDE THEM
        	// 1) fetch and cache authorities
            mm
                    .queueAsynchronousMessage(new DisplayStatusMessage(
                            LocalizationHelper.getString(this.getClass(), "loadingCVMessage"), this));
            // Authorities are cached before the message is passed, so getAuthority already answers
            // for these IDs while the GUI handles it. For a duplicate databaseId the later entry
            // wins.
            Authority[] authorities = thesaurusRepository.getAuthorities();
            for (Authority authority : authorities) {
                idToAuthorityMap.put(authority.databaseId, authority);
            }
            // 2) notify GUI of found authorities
            mm
                    .passSequentialMessage(new ProvideAuthoritiesFromRepositoryMessage(
                            authorities, new BitFlagScope(ScopeManager.AUTHORITY_SCOPE_FLAG)));
            mm.queueAsynchronousMessage(new ClearStatusMessage(this));

            // LOAD THESAURUS NAMES FROM THE DATABASE
        	// 1) cache the thesauri
            mm
                    .queueAsynchronousMessage(new DisplayStatusMessage(
                    		LocalizationHelper.getString(this.getClass(), "fetchingThesaurusNamesMessage"),
                            this));
            Thesaurus[] thesauriArray = thesaurusRepository.getThesauri();
            for (Thesaurus thesaurus : thesauriArray) {
                idToThesaurusMap.put(thesaurus.databaseId, thesaurus);
            }
            mm.queueAsynchronousMessage(new ClearStatusMessage(this));

            // FETCH THE THESAURUS
        	// 1) get the custom field definitions
            mm
                    .queueAsynchronousMessage(new DisplayStatusMessage(
                    		LocalizationHelper.getString(this.getClass(), "loadingCustomFieldDefsMessage"),
                            this));
            // The custom field configuration is loaded before the terms because every
            // ProvideThesaurusFromRepositoryMessage carries it.
            cfc = thesaurusRepository.getCustomFieldConfiguration();
            mm.queueAsynchronousMessage(new ClearStatusMessage(this));
            // 2) cache terms and notify GUI of loaded terms
            for (Thesaurus thesaurus : thesauriArray) {
                mm
                        .queueAsynchronousMessage(new DisplayStatusMessage(
                                LocalizationHelper.getString(this.getClass(), "loadingTermsMessage",
                                        new Object[] { thesaurus.name }), this));
                Term[] termsArray = thesaurusRepository
                        .getTermsForThesaurus(thesaurus);
                for (Term t : termsArray) {
                    // The cache holds separately constructed Term objects, not the array elements
                    // handed to the GUI.
                    cacheTerm(new Term(t));
                }
                mm.passSequentialMessage(new ProvideThesaurusFromRepositoryMessage(
                        def.getDisplayName(), thesaurus, termsArray, cfc));
                mm.queueAsynchronousMessage(new ClearStatusMessage(this));
            }
        } catch (MessageProcessingFailedException e) {
            e.printStackTrace();
            mm
                    .queueAsynchronousMessage(new DisplayErrorMessage(
                    		LocalizationHelper.getString(this.getClass(), "failedToLoadError"), e));
            return;
        } catch (ThesaurusRepositoryException e) {
            e.printStackTrace();
            mm
                    .queueAsynchronousMessage(new DisplayErrorMessage(
                    		LocalizationHelper.getString(this.getClass(), "failedToLoadError"), e));
            return;
        } finally {
            mm.queueAsynchronousMessage(new ClearStatusMessage(this));
        }
    }

    /**
     * Closes the presently active connection to a {@link ThesaurusRepository}.
     * This method also notifies the GUI once the connection is closed.
     */
    public void closeDatabase() {
        if (thesaurusRepository != null) {
            try {
                // The field is cleared only after close succeeds; if close throws, the manager
                // still counts as open. The caches are emptied with it, so a later load starts
                // afresh.
                thesaurusRepository.close();
                thesaurusRepository = null;
                idToTermMap.clear();
                idToAuthorityMap.clear();
                idToThesaurusMap.clear();
                mm.queueAsynchronousMessage(new NotifyDisconnectedMessage());
            } catch (ThesaurusRepositoryException e) {
                e.printStackTrace();
                mm.queueAsynchronousMessage(new DisplayErrorMessage(
                		LocalizationHelper.getString(this.getClass(), "failedToCloseError"), e));
            }
        } else {
            mm.queueAsynchronousMessage(new DisplayWarningMessage(
                    LocalizationHelper.getString(this.getClass(), "alreadyClosedWarning")));
        }
    }

    /**
     * Returns the {@link Term} with the provided ID.
     * 
     * @param termId The term ID to search for.
     * @return The associated {@link Term} or <code>null</code>.
     */
    @Override
    public Term getTerm(int termId) {
        // Negative IDs are rejected. A non-negative ID that is not cached returns null.
        if (termId < 0) {
            throw new IllegalArgumentException();
        }
        if (!idToTermMap.containsKey(termId)) {
            return null;
        }
        return idToTermMap.get(termId);
    }

    /**
     * Caches the provided {@link Term}.
     * 
     * @param t The {@link Term} to store in the cache.
     */
    private void cacheTerm(Term t) {
        // Only terms with a non-negative databaseId can be cached.
        if (t.databaseId < 0) {
            throw new IllegalArgumentException();
        }
        idToTermMap.put(t.databaseId, t);
    }

    /**
     * Invalidates the indicated term if that term is present in the cache.
     * 
     * @param termId The ID of the term to remove from the cache.
     */
    private void invalidateTerm(int termId) {
        // Removing an ID that is not cached does nothing.
        idToTermMap.remove(termId);
    }

    /**
     * Update the cached version of the updated term.
     * 
     * @param update The updated term.
     */
    public void updateTerm(Term update) {
        // The term must already be cached, because getTerm returns null for an unknown ID. The
        // cached object is changed in place, so holders of that reference see the new fields.
        Term term = getTerm(update.databaseId);
        term.updateTermFieldsToMatch(update);
        // The relationships are cleared and rebuilt from update for every RelationshipType. Links
        // that update lacks are therefore dropped.
        term.removeAllTerms();
        for (Term.RelationshipType type : Term.RelationshipType.values()) {
            for (Integer termId : update.getTermIds(type)) {
                term.addTerm(type, termId);
            }
        }
        mm
                .queueAsynchronousMessage(new NotifyUpdatedTermMessage(
                		term, new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));
    }

    /** @see AuthorityTracker#getAllAuthorities() */
    @Override
    public Collection<Authority> getAllAuthorities() {
        // This is the map's live values view; later cache changes show through it.
        return idToAuthorityMap.values();
    }

    /** @see AuthorityTracker#getAuthority(int) */
    @Override
    public Authority getAuthority(int databaseId) {
        return idToAuthorityMap.get(databaseId);
    }

    /**
     * Returns all of the thesauri that belong to this repository.
     * 
     * @return A view of all of the cached thesauri that are
     *         managed by this repository.
     */
    public Collection<Thesaurus> getAllThesauri() {
        return idToThesaurusMap.values();
    }

    /** Return the thesaurus with the given database ID, if present. */
    public Thesaurus getThesaurus(int databaseId) {
        return idToThesaurusMap.get(databaseId);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void processSequentialMessage(SynchronizedMessage message)
            throws MessageProcessingFailedException {
        try {
            // handle each type of sequential message

            // AddRelatedTermMessage:
            // 1) set the related Terms of the two terms
            // 2) update the terms in the thesaurusRepository
            // 3) update the cache and notify the GUI to display updated terms
            if (message instanceof AddRelatedTermMessage) {
                // Copies of the cached terms are edited, so if either repository write throws, the
                // cache and GUI keep the old state.
                AddRelatedTermMessage m = (AddRelatedTermMessage) message;
                Term firstTerm = new Term(
                        this.getTerm(m.getFirstTermId()));
                Term nextTerm = new Term(
                        this.getTerm(m.getNextTermId()));
                // The reverse link uses the opposite type, keeping the relationship
                // bi-directional.
                firstTerm.addTerm(m.getRelType(), nextTerm.databaseId);
                nextTerm.addTerm(Term.RelationshipType.getOpposite(m
                        .getRelType()), firstTerm.databaseId);
                
                //update each term and update database and GUI to reflect changes
                thesaurusRepository.startAtomicAction();
                thesaurusRepository.updateTerm(firstTerm);
                thesaurusRepository.updateTerm(nextTerm);
                thesaurusRepository.completeAtomicAction();
                
                // The cache is refreshed only after the repository accepted both terms.
                updateTerm(firstTerm);
                updateTerm(nextTerm);

                // RemoveRelatedTermMessage:
                // 1) remove the related terms from the terms
                // 2) update the db with the new terms
                // 3) trigger Remove Term Message if either term is now
                // unauthorized and has no associated authorized terms
            } else if (message instanceof RemoveRelatedTermMessage) {
                RemoveRelatedTermMessage m = (RemoveRelatedTermMessage) message;
                Term firstTerm = new Term(
                        this.getTerm(m.getFirstTermId()));
                Term nextTerm = new Term(
                        this.getTerm(m.getNextTermId()));

                // remove relationship
                firstTerm.removeTerm(m.getRelType(), nextTerm.databaseId);
                nextTerm.removeTerm(Term.RelationshipType.getOpposite(m
                        .getRelType()), firstTerm.databaseId);

                // update terms
                thesaurusRepository.startAtomicAction();
                thesaurusRepository.updateTerm(firstTerm);
                thesaurusRepository.updateTerm(nextTerm);
                thesaurusRepository.completeAtomicAction();

                updateTerm(firstTerm);
                updateTerm(nextTerm);

                // if firstTerm is unauthorized with no authorized terms left, delete it
                if (!firstTerm.isAuthorized()
                        && firstTerm.getAuthorizedTerms().isEmpty()) {
                    mm.appendSupplimentalMessage(new RemoveTermMessage(
                            firstTerm, getThesaurus(firstTerm.thesaurusId),
                            new BitFlagScope(ScopeManager.DATABASE_SCOPE_FLAG)));
                }

                // if nextTerm is unauthorized with no authorized terms left, delete it
                if (!nextTerm.isAuthorized()
                        && nextTerm.getAuthorizedTerms().isEmpty()) {
                    mm.appendSupplimentalMessage(new RemoveTermMessage(
                            nextTerm, getThesaurus(nextTerm.thesaurusId),
                            new BitFlagScope(ScopeManager.DATABASE_SCOPE_FLAG)));
                }

                // AddTermMessage:
                // 1) add the term as specified
                // 2) notify GUI to display the term
            } else if (message instanceof AddTermMessage) {
                AddTermMessage m = (AddTermMessage) message;
                // The term is cached and announced only after the repository accepts it; if
                // addTerm throws, neither the cache nor the GUI changes.
                thesaurusRepository.addTerm(m.getAddedTerm());
                cacheTerm(new Term(m.getAddedTerm()));
                mm.queueAsynchronousMessage(new NotifyAddedTermMessage(m
                        .getAddedTerm(), new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));

                // BulkTermUpdateMessage:
                // 1) generate the list of added and removed terms
                // 2) start an atomic action on the terminology repository
                // 3) add new terms to repository
                // 4) update existing terms in repository
                // 5) remove old terms from repository
                // 6) complete the atomic action
                // 7) notify the GUI of the changes
                // TODO: this should be unified with TriggerDeleteRelationship
                // and DeleteTerm
            } else if (message instanceof BulkTermUpdateMessage) {
                BulkTermUpdateMessage m = (BulkTermUpdateMessage) message;
                thesaurusRepository.startAtomicAction();

                // Added terms are the after list minus the before list under List.removeAll, which
                // uses equals. For example, before {A, B} and after {B, C} gives added {C},
                // updated {B, C} and removed {A}.
                List<Term> addedTerms = new ArrayList<Term>(m
                        .getTermsAfterUpdate());
                addedTerms.removeAll(m.getTermsBeforeUpdate());
                for (Term term : addedTerms) {
                    // New terms are inserted with their relationships stripped. The update pass
                    // below writes the full relationships once every added term is in the
                    // repository.
                    Term cpy = new Term(term);
                    cpy.removeAllTerms();
                    thesaurusRepository.addTerm(cpy);
                }

                // This loop also covers the terms just added, so their relationships are written
                // here.
                for (Term term : m.getTermsAfterUpdate()) {
                    thesaurusRepository.updateTerm(term);
                }

                List<Term> removedTerms = new ArrayList<Term>(m
                        .getTermsBeforeUpdate());
                removedTerms.removeAll(m.getTermsAfterUpdate());
                for (Term term : removedTerms) {
                    // Removals run last, after the relationships that pointed at these terms have
                    // been rewritten by the update pass.
                    thesaurusRepository.removeTerm(term);
                }

                thesaurusRepository.completeAtomicAction();

                // The cache and GUI change only after completeAtomicAction returns, so a failure
                // in the repository leaves both untouched.
                for (Term term : addedTerms) {
                    Term cpy = new Term(term);
                    cpy.removeAllTerms();
                    // Added terms are first cached and announced without relationships. The loop
                    // below replaces them with the full after-update instance and sends an update
                    // notice.
                    cacheTerm(cpy);
                    mm.queueAsynchronousMessage(new NotifyAddedTermMessage(cpy,
                            new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));
                }

                for (Term term : m.getTermsAfterUpdate()) {
                    // The message's own Term objects are stored in the cache here, not copies.
                    cacheTerm(term);
                    mm.queueAsynchronousMessage(new NotifyUpdatedTermMessage(
                            term, new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));
                }

                for (Term term : removedTerms) {
                    invalidateTerm(term.databaseId);
                    mm.queueAsynchronousMessage(new NotifyRemovedTermMessage(
                            term, new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));
                }

                // RemoveTermMessage:
                // 1) Remove the term from the repository
                // 2) Remove the term from the cache.
                // 3) Notify GUI
            } else if (message instanceof RemoveTermMessage) {
                RemoveTermMessage m = (RemoveTermMessage) message;
                // The cache entry is dropped only after the repository removal succeeds.
                thesaurusRepository.removeTerm(m.getRemovedTerm());
                invalidateTerm(m.getRemovedTerm().databaseId);
                mm.queueAsynchronousMessage(new NotifyRemovedTermMessage(m
                        .getRemovedTerm(), new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));

                // TriggerDeleteTermAndRelationshipsMessage:
                // removes the term together with all of its relationships
            } else if (message instanceof TriggerDeleteTermAndRelationshipsMessage) {
                TriggerDeleteTermAndRelationshipsMessage m = (TriggerDeleteTermAndRelationshipsMessage) message;
                Collection<Term> termsAfterUpdate;
                Collection<Term> termsFullyRemovedFromRepository;
                {
                    // step 1: traverse outward from the root term, collecting
                    // all relationships and [transitively] degenerate terms.
                    // Degenerate terms are narrower terms which are left
                    // without any broader terms once the root term and its
                    // relationships are deleted.
                    ArrayList<Term> degenerateTList = new ArrayList<Term>();
                    // HashMap<Integer,Term>: databaseId -> term instance
                    HashMap<Integer, Term> termMap = new HashMap<Integer, Term>();
                    // The worklist starts with a copy of the cached root, so the cache stays
                    // untouched until the queued update and removal messages run.
                    degenerateTList.add(new Term(this.getTerm(m
                            .getTerm().databaseId)));
                    int index = 0;
                    // The worklist grows while it is walked, so it is indexed by position rather
                    // than iterated; the loop ends once no newly processed term adds a degenerate
                    // term.
                    while (index < degenerateTList.size()) {
                        Term t = degenerateTList.get(index);
                        // termMap keeps one working copy per ID, so edits from earlier iterations
                        // accumulate on the same object instead of being applied to a fresh copy.
                        if (termMap.containsKey(t.databaseId)) {
                            t = termMap.get(t.databaseId);
                        } else {
                            termMap.put(t.databaseId, t);
                        }
                        // remove all of the current term's relationships, on
                        // both sides of each relationship.
                        for (Term.RelationshipType relType : Term.RelationshipType
                                .values()) {
                            // The ID list is copied because removeTerm changes the collection that
                            // would otherwise be iterated.
                            ArrayList<Integer> relationshipList = new ArrayList<Integer>(
                                    t.getTermIds(relType));
                            for (Integer relId : relationshipList) {
                                Term relatedTerm = null;
                                if (termMap.containsKey(relId)) {
                                    relatedTerm = termMap.get(relId);
                                } else {
                                    relatedTerm = new Term(
                                            this.getTerm(relId));
                                    termMap.put(relId, relatedTerm);
                                }
                                // Both sides are removed so each relationship stays bi-directional
                                // in the working copies.
                                t.removeTerm(relType, relId);
                                relatedTerm.removeTerm(Term.RelationshipType
                                        .getOpposite(relType), t.databaseId);
                                // a narrower term left without broader terms
                                // just became degenerate.
                                if (relType == Term.RelationshipType.NARROWER
                                        && relatedTerm.getBroaderTerms()
                                                .isEmpty()) {
                                    degenerateTList.add(relatedTerm);
                                }
                            }
                        }
                        index++;
                    }
                    // Now that we have all of the terms that have changed
                    // relationships, as well as the degenerate terms, we can
                    // build and fire the messages: degenerate terms get
                    // removed, the other terms get re-updated.

                    // collect the modified terms for updating
                    termsAfterUpdate = termMap.values();
                    // collect the degenerate terms for removal from repository
                    termsFullyRemovedFromRepository = degenerateTList;
                }

                // step 2: queue the updates and removals.
                for (Term p : termsAfterUpdate) {
                    // mark each term as changed
                    mm.appendSupplimentalMessage(new UpdateTermMessage(
                            new Term(this.getTerm(p.databaseId)), p, m
                                    .getThesaurus(), new BitFlagScope(
                                    ScopeManager.DATABASE_SCOPE_FLAG)));
                }
                // All update messages are appended before any removal message, so relationships on
                // surviving terms are rewritten before the degenerate terms are removed.
                for (Term t : termsFullyRemovedFromRepository) {
                    // remove each degenerate term
                    mm.appendSupplimentalMessage(new RemoveTermMessage(t, m
                            .getThesaurus(), new BitFlagScope(ScopeManager.DATABASE_SCOPE_FLAG)));
                }

                // UpdateTermMessage:
                // 1) update the term in the repository
                // 2) update the cached term and notify the GUI
                // 3) trigger a term delete if the term is unauthorized && it's
                // authorized terms are now empty.
                // 4) update the term cache
            } else if (message instanceof UpdateTermMessage) {
                UpdateTermMessage m = (UpdateTermMessage) message;
                // The repository is written first, so the cache and GUI change only if the write
                // succeeds.
                thesaurusRepository.updateTerm(m.getTermAfterUpdate());
                // This edits the cached instance in place and notifies the GUI. The line after the
                // check then replaces the cache entry with a separate Term.
                updateTerm(m.getTermAfterUpdate());
                // An unauthorized term left with no authorized terms is scheduled for removal
                // after this update.
                if (!m.getTermAfterUpdate().isAuthorized
                        && m.getTermAfterUpdate().getAuthorizedTerms()
                                .isEmpty()) {
                    mm.appendSupplimentalMessage(new RemoveTermMessage(m
                            .getTermAfterUpdate(), m.getThesaurus(),
                            new BitFlagScope(ScopeManager.DATABASE_SCOPE_FLAG)));
                }

                // update the cached copy of the term
                cacheTerm(new Term(m.getTermAfterUpdate()));

                // AddThesaurusMessage:
                // 1) update the terminology repository with the new thesaurus
                // 2) cache the new thesaurus
                // 3) notify the GUI
            } else if (message instanceof AddThesaurusMessage) {
                AddThesaurusMessage addThesaurusMessage = (AddThesaurusMessage) message;

                thesaurusRepository.addThesaurus(addThesaurusMessage
                        .getThesaurus());
                // The message's Thesaurus instance itself becomes the cached entry.
                idToThesaurusMap.put(addThesaurusMessage.getThesaurus().databaseId,
                        addThesaurusMessage.getThesaurus());

                mm.queueAsynchronousMessage(new NotifyAddedThesaurusMessage(
                        addThesaurusMessage.getThesaurus(), new BitFlagScope(
                                ScopeManager.THESAURUS_REPRESENTATION_SCOPE_FLAG)));

                // UpdateThesaurusMessage:
                // 1) update the terminology repository
                // 2) update the thesaurus cache
                // 3) notify the GUI
            } else if (message instanceof UpdateThesaurusMessage) {
                UpdateThesaurusMessage m = (UpdateThesaurusMessage) message;

                thesaurusRepository.updateThesaurus(m.getUpdatedThesaurus());
                idToThesaurusMap.put(m.getUpdatedThesaurus().databaseId, m
                        .getUpdatedThesaurus());

                mm.queueAsynchronousMessage(new NotifyUpdatedThesaurusMessage(m
                        .getThesaurus(), new BitFlagScope(ScopeManager.THESAURUS_REPRESENTATION_SCOPE_FLAG)));

                // RemoveThesaurusMessage:
                // 1) remove the thesaurus from the terminology repository
                // 2) remove the thesaurus from the cache
                // 3) notify the gui
            } else if (message instanceof RemoveThesaurusMessage) {
                RemoveThesaurusMessage m = (RemoveThesaurusMessage) message;

                thesaurusRepository.removeThesaurus(m.getThesaurus());
                idToThesaurusMap.remove(m.getThesaurus().databaseId);

                mm.queueAsynchronousMessage(new NotifyRemovedThesaurusMessage(m
                        .getThesaurus(), new BitFlagScope(ScopeManager.THESAURUS_REPRESENTATION_SCOPE_FLAG)));

                // AddAuthorityMessage:
                // 1) add the authority to the repository
                // 2) add the authority to the cache
                // 3) notify the GUI
            } else if (message instanceof AddAuthorityMessage) {
                AddAuthorityMessage m = (AddAuthorityMessage) message;

                thesaurusRepository.addAuthority(m.getAuthority());
                idToAuthorityMap.put(m.getAuthority().databaseId, m
                        .getAuthority());

                mm.queueAsynchronousMessage(new NotifyAddedAuthorityMessage(m
                        .getAuthority(), new BitFlagScope(ScopeManager.AUTHORITY_REPRESENTATION_SCOPE_FLAG)));

                // RemoveAuthorityMessage:
                // 1) remove the authority from the repository
                // 2) remove the authority from the cache
                // 3) notify the GUI
            } else if (message instanceof RemoveAuthorityMessage) {
                RemoveAuthorityMessage m = (RemoveAuthorityMessage) message;

                thesaurusRepository.removeAuthority(m.getAuthority());
                idToAuthorityMap.remove(m.getAuthority().databaseId);

                mm.queueAsynchronousMessage(new NotifyRemovedAuthorityMessage(
                        m.getAuthority(), new BitFlagScope(ScopeManager.AUTHORITY_REPRESENTATION_SCOPE_FLAG)));

                // UpdateAuthorityMessage:
                // 1) update the repository
                // 2) update the authority cache
                // 3) notify the GUI
            } else if (message instanceof UpdateAuthorityMessage) {
                UpdateAuthorityMessage m = (UpdateAuthorityMessage) message;
                // Validation runs before any repository write, so a rejected update changes
                // nothing. Runtime errors from the check are turned into a processing failure
                // carrying their text.
                try {
                    assertAuthorityModificationIsValid(m.getOriginalAuthority(),
                            m.getUpdatedAuthority(), m);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    throw new DefaultMessageProcessingFailedException(e
                            .getMessage(), m);
                }

                thesaurusRepository.updateAuthority(m.getUpdatedAuthority());
                idToAuthorityMap.put(m.getUpdatedAuthority().databaseId, m
                        .getUpdatedAuthority());

                mm.queueAsynchronousMessage(new NotifyUpdatedAuthorityMessage(m
                        .getUpdatedAuthority(),
                        new BitFlagScope(ScopeManager.AUTHORITY_REPRESENTATION_SCOPE_FLAG)));

                // AddLeadInTermMessage: If there is already a lead-in term with
                // the required characteristics, then relate it to the
                // authorized term.
                // Otherwise, add a new lead-in term related to the
                // specified term. Either way, a bulk update is queued.
            } else if (!(message instanceof AddLeadInTermMessage)) {
                // perform nothing

            } else {
                // Reached only for AddLeadInTermMessage. Every other message type that matches no
                // branch above falls into the empty branch and is ignored without error.
                AddLeadInTermMessage m = (AddLeadInTermMessage) message;

                Term usefulTerm = null;
                // populate actualAuthTerm with the instance of the authorized
                // term.
                Term actualAuthTerm = new Term(m.getAuthorizedTerm());
                // search over the terms to determine if we can salvage a lead
                // in term...

                for (Term term : idToTermMap.values()) {
                    // The first matching cached term wins, and HashMap iteration order decides
                    // which one when several match. The match needs the same thesaurus, the exact
                    // case-sensitive name and an unauthorized term.
                    if ((term.thesaurusId == m.getAuthorizedTerm().thesaurusId)
                            && (term.name.equals(m
                                    .getLeadInTermName()))
                            && (term.isAuthorized != true)) {
                        usefulTerm = term;
                        break;
                    }
                }

                // no appropriate term found. Create a new lead-in term
                if (null == usefulTerm) {
                    // A new lead-in term takes its authority, thesaurus and custom fields from the
                    // authorized term.
                    Term t = new Term();
                    t.name = m.getLeadInTermName();
                    t.isAuthorized = false;
                    t.authorityId = actualAuthTerm.authorityId;
                    t.thesaurusId = actualAuthTerm.thesaurusId;
                    t.customFieldMap.putAll(actualAuthTerm.customFieldMap);
                    actualAuthTerm.addUnauthorizedTerm(t.databaseId);
                    t.addAuthorizedTerm(actualAuthTerm.databaseId);

                    // The authorized term is the only one in the before list, while t appears only
                    // in the after list. The bulk update therefore inserts t and updates the
                    // authorized term.
                    List<Term> termsBeforeUpdate = new ArrayList<Term>();
                    List<Term> termsAfterUpdate = new ArrayList<Term>();
                    termsBeforeUpdate.add(new Term(this
                            .getTerm(actualAuthTerm.databaseId)));
                    termsAfterUpdate.add(t);
                    termsAfterUpdate.add(actualAuthTerm);
                    // queue a bulk update to the backend db.
                    mm
                            .appendSupplimentalMessage(new BulkTermUpdateMessage(
                                    LocalizationHelper.getString(this.getClass(), "addedLeadInTerm"),
                                    termsBeforeUpdate, termsAfterUpdate));

                } else {
                    // add the relationships to each term
                    Term copyOfOriginalTerm = new Term(
                            usefulTerm);
                    actualAuthTerm.addUnauthorizedTerm(copyOfOriginalTerm.databaseId);
                    copyOfOriginalTerm.addAuthorizedTerm(actualAuthTerm.databaseId);

                    List<Term> termsBeforeUpdate = new ArrayList<Term>();
                    List<Term> termsAfterUpdate = new ArrayList<Term>();

                    // Both terms appear in both lists, so the bulk update rewrites them and
                    // neither inserts nor removes anything.
                    termsBeforeUpdate.add(new Term(usefulTerm));
                    termsBeforeUpdate.add(new Term(this
                            .getTerm(actualAuthTerm.databaseId)));

                    termsAfterUpdate.add(copyOfOriginalTerm);
                    termsAfterUpdate.add(actualAuthTerm);

                    mm
                            .appendSupplimentalMessage(new BulkTermUpdateMessage(
                                    LocalizationHelper.getString(this.getClass(), "addedLeadInTerm"),
                                    termsBeforeUpdate, termsAfterUpdate));
                }
            }
        } catch (OptimisticLockingException e) {
            e.printStackTrace();
            // TODO: several things could happen, and they all boil down to a
            // few cases:
            // 1) it's a different thesaurus so ignore it or notify the GUI.
            // 2) it's the same, or lesser-or-equal version as cached value so
            // ignore or notify the GUI.
            // 3) it's gone
            try {
                for (int lthesaurusID : e
                        .getThesauriModifiedByConcurrentSession()) {
                    Thesaurus copy = thesaurusRepository
                            .lookupThesaurus(lthesaurusID);
                    mm
                            .queueAsynchronousMessage(new NotifyUpdatedThesaurusMessage(
                                    copy, new BitFlagScope(ScopeManager.THESAURUS_REPRESENTATION_SCOPE_FLAG)));
                }
                for (int lauthorityID : e
                        .getAuthoritiesModifiedByConcurrentSession()) {
                    Authority copy = thesaurusRepository
                            .lookupAuthority(lauthorityID);
                    mm
                            .queueAsynchronousMessage(new NotifyUpdatedAuthorityMessage(
                                    copy, new BitFlagScope(ScopeManager.AUTHORITY_REPRESENTATION_SCOPE_FLAG)));
                }
                // Only terms are written back into the cache here; refreshed thesauri and
                // authorities go to the GUI only.
                for (int ltermID : e.getTermsModifiedByConcurrentSession()) {
                    Term copy = thesaurusRepository.lookupTerm(ltermID);
                    cacheTerm(new Term(copy));
                    mm
                            .queueAsynchronousMessage(new NotifyUpdatedTermMessage(
                                    copy, new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));
                }
                throw new DefaultMessageProcessingFailedException(
                		LocalizationHelper.getString(this.getClass(),
                				"optimisticLockingError"),
                        message);
            } catch (ThesaurusRepositoryException e2) {
                e2.printStackTrace();
                throw new DefaultMessageProcessingFailedException(
                		LocalizationHelper.getString(this.getClass(),
                				"unableToAccessError"),
                        message);
            }
        } catch (MessageProcessingFailedException e) {
            // Failures that are already built, including those from
            // assertAuthorityModificationIsValid, are rethrown with their text unchanged.
            // Exceptions thrown inside the catch clause above are not caught by these sibling
            // clauses.
            e.printStackTrace();
            throw e;
        } catch (Throwable t) {
            // Any other Throwable, including runtime exceptions and Errors, becomes a generic
            // failure; the cause is only printed.
            t.printStackTrace();
            throw new DefaultMessageProcessingFailedException(
            		LocalizationHelper.getString(this.getClass(),
            				"failedToUpdateThesaurusError"),
                    message);
        }
    }

    /**
     * Returns the {@link CustomFieldConfiguration} associated with this
     * repository, as loaded from the repository.
     * 
     * @return The current {@link CustomFieldConfiguration}.
     */
    public CustomFieldConfiguration getCustomFieldConfiguration() {
        return cfc;
    }

    /**
     * Returns a term search based on the provided parameters.
     * 
     * @param name Name of the term to search for.
     * @param thesaurusId ID of the thesaurus that contains the term.
     * @return A freshly allocated {@link Collection} of terms that match the
     *         indicated above parameters.
     */
    public synchronized Collection<Term> getTermsWithName(String name,
            int thesaurusId) {
        // Runs under the same lock as processSequentialMessage, so the scan never overlaps a
        // message changing the cache. The result is a new list holding the cached instances
        // themselves.
        Collection<Term> terms = new ArrayList<Term>();
        for (Term t : idToTermMap.values()) {
            if (t.name.equals(name) && t.thesaurusId == thesaurusId) {
                terms.add(t);
            }
        }
        return terms;
    }

    /**
     * Ensures that the update to the provided {@link Authority} is valid.
     * An active authority may not be made inactive while terms still
     * depend on it.
     * 
     * @param original The authority before the update.
     * @param updated The authority after the update.
     * @throws MessageProcessingFailedException Thrown if an invalid update is
     *             encountered.
     */
    private void assertAuthorityModificationIsValid(Authority original,
            Authority updated, SequentialMessage associatedMessage)
            throws MessageProcessingFailedException {

        // check that there are no depending terms if we're disabling the
        // authority.
        if (original == null) {
            return;
        }
        // Only the change from active to inactive is checked. A null original skips validation
        // entirely.
        if (original.isActive && !updated.isActive) {
            // check dependencies
            int count = 0;
            Term brokenDep = null;
            // Only cached terms are counted. For example, three dependent terms give the
            // multiple-term message naming the last one found and the remaining 2.
            for (Term t : idToTermMap.values()) {
                if (t.authorityId == original.databaseId) {
                    brokenDep = t;
                    count++;
                }
            }
            if (count != 0) {
                if (count == 1) {
                    throw new DefaultMessageProcessingFailedException(
                    		LocalizationHelper.getString(this.getClass(), "unableToDeleteAuthority",
                                    new Object[]{ original.name, brokenDep.name }),
                            associatedMessage);
                } else {
                    throw new DefaultMessageProcessingFailedException(
                    		LocalizationHelper.getString(this.getClass(), "unableToDeleteAuthorityMultiple",
                                    new Object[] {original.name, brokenDep.name, new Integer(count - 1)}),
                            associatedMessage);
                }
            }
            // TODO: check for multiple-preferred per lang pairs.
        }
    }

	/** Asynchronously come-in to process the {@link TriggerMARCProcessingMessage}. */
	@Override
	public void notifyAsynchronousMessage(AsynchronousMessage message) {
		if(message instanceof TriggerMARCProcessingMessage) {
			
			TriggerMARCProcessingMessage tmm = (TriggerMARCProcessingMessage)message;
			
			QueryImportedCustomFieldsMessage qicfm = new QueryImportedCustomFieldsMessage(cfc);
			try {
				// If the query fails the error is shown and no import starts, since the default
				// terms it asks for would be missing.
				mm.passQueryMessage(qicfm);
			} catch (MessageProcessingFailedException e) {
				e.printStackTrace();
				mm.queueAsynchronousMessage(new DisplayErrorMessage(e));
				return;
			}
			
			MarcImportingDialog.ImportMarcRecords(mm, frame, tmm, qicfm, this);
		}
	}

}
