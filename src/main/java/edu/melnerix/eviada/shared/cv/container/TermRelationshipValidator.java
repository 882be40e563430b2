/*
 * Declares one check on a proposed link of a given type from the left term id to the right term
 * id, with a TermTracker passed along; a refused link is reported by throwing
 * InvalidTermRelationshipException.
 */
package edu.melnerix.eviada.shared.cv.container;

import edu.melnerix.eviada.shared.cv.TermTracker;

public interface TermRelationshipValidator {

    public abstract void validateRelationship(int leftTermId, int rightTermId, Term.RelationshipType type,
                                              TermTracker termTracker)
    throws InvalidTermRelationshipException;

}
