package edu.melnerix.eviada.shared.cv;

import edu.melnerix.eviada.shared.cv.container.Term;

/**
 * Interface that provides everyone access to Terms in sync with everyone in
 * read-only mode
 */
public interface TermTracker
{
    /**
     * Gets a term
     * 
     * @param termId
     *            the id of the term to retrieve
     * @return the term, or null if the term is not in the system
     */
    public Term getTerm(int termId);
}
