/*
 * A checked exception carrying the ids of the terms, thesauri and authorities that a concurrent
 * session has changed, in three separate collections. The getters return the collections given to
 * the constructor, not copies.
 */
package edu.melnerix.eviada.shared.cv.container;

import java.util.Collection;

public class OptimisticLockingException extends Exception
{
    private final static long serialVersionUID = 1L;
    private Collection<Integer> termsToUpdate;
    private Collection<Integer> thesauriToUpdate;
    private Collection<Integer> authoritiesToUpdate;
    
    /**
     * Stores each collection without checking it, so callers must handle whatever was passed,
     * including null.
     */
    public OptimisticLockingException(Collection<Integer> termsToUpdate, Collection<Integer> thesauriToUpdate, Collection<Integer> authoritiesToUpdate)
    {
        this.termsToUpdate = termsToUpdate;
        this.thesauriToUpdate = thesauriToUpdate;
        this.authoritiesToUpdate = authoritiesToUpdate;
    }
    
    public Collection<Integer> getTermsModifiedByConcurrentSession()
    {
        return this.termsToUpdate;
    }
    
    public Collection<Integer> getThesauriModifiedByConcurrentSession()
    {
        return this.thesauriToUpdate;
    }
    
    public Collection<Integer> getAuthoritiesModifiedByConcurrentSession()
    {
        return this.authoritiesToUpdate;
    }
}
