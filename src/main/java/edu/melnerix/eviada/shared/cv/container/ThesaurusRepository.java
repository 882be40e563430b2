/*
 * Declares the storage contract for thesauri, authorities and terms: listing, adding, removing,
 * updating and lookup by id for each, plus custom field configuration, repository identity, a
 * refresh date and a read-only flag. Apart from startAtomicAction and the identifier, refresh date
 * and read-only queries, each call can throw ThesaurusRepositoryException. Removals, updates and
 * completeAtomicAction can also throw OptimisticLockingException, and adding or updating a term
 * can throw InvalidTermRelationshipException.
 */
package edu.melnerix.eviada.shared.cv.container;

import java.util.Date;

public interface ThesaurusRepository {
    /**
     * Marker for no session; Term and Thesaurus put it in lastModifiedBySessionId on new
     * instances.
     */
    public static int INVALID_SESSION_ID = -1;

    public void close() throws ThesaurusRepositoryException;

    public void startAtomicAction();

    public void completeAtomicAction() throws ThesaurusRepositoryException,
            OptimisticLockingException;

    public String getRepositoryIdentifier();

    public Date getRefreshDate();

    public Thesaurus[] getThesauri() throws ThesaurusRepositoryException;

    public void addThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException;

    public void removeThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException,
            OptimisticLockingException;

    public void updateThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException,
            OptimisticLockingException;

    public Thesaurus lookupThesaurus(int id) throws ThesaurusRepositoryException;

    public Authority[] getAuthorities() throws ThesaurusRepositoryException;

    public void addAuthority(Authority authority) throws ThesaurusRepositoryException;

    public void removeAuthority(Authority authority) throws ThesaurusRepositoryException,
            OptimisticLockingException;

    public void updateAuthority(Authority authority) throws ThesaurusRepositoryException,
            OptimisticLockingException;

    public Authority lookupAuthority(int id) throws ThesaurusRepositoryException;

    public Term[] getTermsForThesaurus(Thesaurus thesaurus) throws ThesaurusRepositoryException;

    /**
     * Unlike removeTerm and updateTerm, adding declares no OptimisticLockingException, while both
     * add and update may refuse a term's links with InvalidTermRelationshipException.
     */
    public void addTerm(Term term) throws InvalidTermRelationshipException,
            ThesaurusRepositoryException;

    public void removeTerm(Term term) throws ThesaurusRepositoryException,
            OptimisticLockingException;

    public void updateTerm(Term term) throws InvalidTermRelationshipException,
            ThesaurusRepositoryException, OptimisticLockingException;

    public Term lookupTerm(int id) throws ThesaurusRepositoryException;

    public CustomFieldConfiguration getCustomFieldConfiguration()
            throws ThesaurusRepositoryException;

    public boolean isReadOnly();
}
