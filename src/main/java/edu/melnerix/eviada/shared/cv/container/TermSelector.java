package edu.melnerix.eviada.shared.cv.container;

import java.util.Collection;

/**
 * Provides access to the currently selected terms.
 */
public interface TermSelector {
    public Collection<Term> getSelectedTerms();
    /**
     * Which term is returned when several are selected is left to the implementation.
     */
    public Term getSelectedTerm();
}
