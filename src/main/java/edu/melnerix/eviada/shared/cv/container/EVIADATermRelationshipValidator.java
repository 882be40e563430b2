/*
 * Decides whether a new relationship between two terms may be added, and throws
 * InvalidTermRelationshipException with a reason when it may not. validateRelationship looks both
 * terms up by id in the given TermTracker and hands them to one static check per relationship
 * type. Each check runs its tests in a fixed order, so the first failing test decides the reported
 * reason. The hierarchy checks walk broader and narrower links recursively through the tracker and
 * compare the results with related links. A single stateless instance is exposed through
 * getInstance.
 */
package edu.melnerix.eviada.shared.cv.container;

import edu.melnerix.eviada.shared.cv.TermTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class EVIADATermRelationshipValidator implements
        TermRelationshipValidator
{
    /**
     * Stateless singleton; the private constructor prevents other instances.
     */
    private final static EVIADATermRelationshipValidator INSTANCE = new EVIADATermRelationshipValidator();

    private EVIADATermRelationshipValidator()
    {}

    public void validateRelationship(int firstTermId, int secondTermId,
            Term.RelationshipType relationshipType, TermTracker tracker)
            throws InvalidTermRelationshipException
    {
        // The two terms keep their order when passed on, which matters because none of the rules
        // treat first and second alike.
        Term firstTerm = tracker.getTerm(firstTermId);
        Term secondTerm = tracker.getTerm(secondTermId);
        switch(relationshipType)
        {
        case AUTHORIZED:
        {
            validateAdditionalAuthorizedTerm(firstTerm, secondTerm);
            break;
        }
        case BROADER:
        {
            validateAdditionalBroaderTerm(firstTerm, secondTerm, tracker);
            break;
        }
        case NARROWER:
        {
            validateAdditionalNarrowerTerm(firstTerm, secondTerm, tracker);
            break;
        }
        case RELATED:
        {
            validateAdditionalRelatedTerm(firstTerm, secondTerm, tracker);
            break;
        }
        case UNAUTHORIZED:
        {
            validateAdditionalUnauthorizedTerm(firstTerm, secondTerm);
            break;
        }
        // Reached only for a relationship type that has no case above.
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Validates the link recorded in firstTerm's narrower list, making secondTerm narrower than
     * firstTerm. The tests run in this order: distinct terms, link not already present, both terms
     * authorized, not already related, no cycle, and no related link crossing the new hierarchy
     * path.
     */
    public static void validateAdditionalNarrowerTerm(Term firstTerm,
            Term secondTerm, TermTracker tracker)
            throws InvalidTermRelationshipException
    {
        if(firstTerm.equals(secondTerm))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_BE_DISTINCT,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.NARROWER);
        }
        if(firstTerm.getNarrowerTerms().contains(secondTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.RELATIONSHIP_ALREADY_EXISTS,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.NARROWER);
        }
        if(!firstTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.FIRST_TERM_MUST_BE_AUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.NARROWER);
        }
        if(!secondTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.SECOND_TERM_MUST_BE_AUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.NARROWER);
        }
        if(firstTerm.getRelatedTerms().contains(secondTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_NOT_HAVE_RELATED_RELATIONSHIP,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.NARROWER);
        }
        // If firstTerm is already below secondTerm, the link would form a cycle: with secondTerm B
        // whose descendants are [C, A], a firstTerm A is rejected.
        ArrayList<Integer> secondTermDescendants = getDescendants(secondTerm,
                false,
                tracker);
        if(secondTermDescendants.contains(firstTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.FIRST_TERM_MUST_NOT_BE_RECURSIVELY_NARROWER,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.NARROWER);
        }
        // Example: firstTerm X has broader term A, giving {X, A}; secondTerm Y has narrower term
        // Z, which is related to A. The related set of {Y, Z} then contains A, the sets overlap,
        // and the link is refused because A would become an ancestor of a term it is related to.
        Collection<Integer> firstTermAncestors = getAncestors(firstTerm,
                true,
                tracker);
        Collection<Integer> secondTermDescendantRelatedTerms = getUniqueRelatedTerms(getDescendants(secondTerm,
                true,
                tracker),
                tracker);
        if(!Collections.disjoint(firstTermAncestors, secondTermDescendantRelatedTerms))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_NOT_BE_RELATED_AND_RECURSIVELY_NARROWER,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.NARROWER);
        }
    }

    /**
     * Validates the link found in secondTerm's broader list, so firstTerm is the broader of the
     * pair. The tests and their order match validateAdditionalNarrowerTerm, except that the
     * duplicate test reads secondTerm's broader list and the cycle test walks firstTerm's
     * ancestors.
     */
    public static void validateAdditionalBroaderTerm(Term firstTerm,
            Term secondTerm, TermTracker tracker)
            throws InvalidTermRelationshipException
    {
        if(firstTerm.equals(secondTerm))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_BE_DISTINCT,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.BROADER);
        }
        if(secondTerm.getBroaderTerms().contains(firstTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.RELATIONSHIP_ALREADY_EXISTS,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.BROADER);
        }
        if(!firstTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.FIRST_TERM_MUST_BE_AUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.BROADER);
        }
        if(!secondTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.SECOND_TERM_MUST_BE_AUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.BROADER);
        }
        if(firstTerm.getRelatedTerms().contains(secondTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_NOT_HAVE_RELATED_RELATIONSHIP,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.BROADER);
        }
        ArrayList<Integer> firstTermAncestors = getAncestors(firstTerm,
                false,
                tracker);
        // If secondTerm already sits above firstTerm, for example firstTerm C with ancestors [B,
        // A] and secondTerm A, the link would form a cycle.
        if(firstTermAncestors.contains(secondTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.FIRST_TERM_MUST_NOT_BE_RECURSIVELY_NARROWER,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.BROADER);
        }
        // This is the same crossing test as in the narrower case: firstTerm and its ancestors must
        // not be related to secondTerm or to anything below it.
        Collection<Integer> firstTermConnectedTerms = getAncestors(firstTerm,
                true,
                tracker);
        Collection<Integer> secondTermDescendantRelatedTerms = getUniqueRelatedTerms(getDescendants(secondTerm,
                true,
                tracker),
                tracker);
        if(!Collections.disjoint(firstTermConnectedTerms, secondTermDescendantRelatedTerms))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_NOT_BE_RELATED_AND_RECURSIVELY_NARROWER,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.BROADER);
        }
    }

    /**
     * Validates a related link between two authorized terms. Here authorization is tested before
     * the duplicate test, so an unauthorized term that is already related reports the
     * authorization reason.
     */
    public static void validateAdditionalRelatedTerm(Term firstTerm,
            Term secondTerm, TermTracker tracker)
            throws InvalidTermRelationshipException
    {
        if(firstTerm.equals(secondTerm))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_BE_DISTINCT,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.RELATED);
        }
        if(!firstTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.FIRST_TERM_MUST_BE_AUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.RELATED);
        }
        if(!secondTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.SECOND_TERM_MUST_BE_AUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.RELATED);
        }
        if(firstTerm.getRelatedTerms().contains(secondTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.RELATIONSHIP_ALREADY_EXISTS,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.RELATED);
        }
        // The ancestor lists leave out the terms themselves, and distinctness was already checked,
        // so this rejects a pair only when one term is strictly above the other. Descendants need
        // no walk, because one term being below the other is the same as the other being above it.
        Collection<Integer> firstTermAncestorTerms = getAncestors(firstTerm,
                false,
                tracker);
        Collection<Integer> secondTermAncestorTerms = getAncestors(secondTerm,
                false,
                tracker);
        if(firstTermAncestorTerms.contains(secondTerm.databaseId)
                || secondTermAncestorTerms.contains(firstTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_NOT_BE_CONNECTED_BY_NARROWER_RELATIONSHIPS,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.RELATED);
        }

    }

    /**
     * Validates linking an unauthorized secondTerm to an authorized firstTerm, treating the link
     * as a duplicate when firstTerm is already in secondTerm's authorized list. No tracker is
     * needed, since only the two terms' own lists are read.
     */
    public static void validateAdditionalAuthorizedTerm(Term firstTerm,
            Term secondTerm) throws InvalidTermRelationshipException
    {
        if(firstTerm.equals(secondTerm))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_BE_DISTINCT,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.AUTHORIZED);
        }
        if(!firstTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.FIRST_TERM_MUST_BE_AUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.AUTHORIZED);
        }
        if(secondTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.SECOND_TERM_MUST_BE_UNAUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.AUTHORIZED);
        }
        if(secondTerm.getAuthorizedTerms().contains(firstTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.RELATIONSHIP_ALREADY_EXISTS,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.AUTHORIZED);
        }
    }

    /**
     * Uses the same role tests as the authorized check, but the duplicate test reads firstTerm's
     * authorized list.
     */
    public static void validateAdditionalUnauthorizedTerm(Term firstTerm,
            Term secondTerm) throws InvalidTermRelationshipException
    {
        if(firstTerm.equals(secondTerm))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.TERMS_MUST_BE_DISTINCT,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.UNAUTHORIZED);
        }
        if(!firstTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.FIRST_TERM_MUST_BE_AUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.UNAUTHORIZED);
        }
        if(secondTerm.isAuthorized())
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.SECOND_TERM_MUST_BE_UNAUTHORIZED,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.UNAUTHORIZED);
        }
        if(firstTerm.getAuthorizedTerms().contains(secondTerm.databaseId))
        {
            throw new InvalidTermRelationshipException(
                    InvalidTermRelationshipException.Reason.RELATIONSHIP_ALREADY_EXISTS,
                    firstTerm,
                    secondTerm,
                    Term.RelationshipType.UNAUTHORIZED);
        }

    }

    /**
     * Merges the related ids of every given term into a set, so an id related to several
     * descendants appears only once; each id is looked up in the tracker.
     */
    private static Collection<Integer> getUniqueRelatedTerms(
            Collection<Integer> termIds, TermTracker tracker)
    {
        HashSet<Integer> relatedTerms = new HashSet<Integer>();
        for(int id : termIds)
        {
            relatedTerms.addAll(tracker.getTerm(id).getRelatedTerms());
        }
        return relatedTerms;
    }

    /**
     * Walks depth-first down narrower links and ends only when the links reachable from the term
     * form no cycle. The list can hold an id more than once when a term is reachable along two
     * paths: with D under both B and C, which sit under A, it gives [B, D, C, D].
     */
    private static ArrayList<Integer> getDescendants(Term term,
            boolean includeIdForSelf, TermTracker tracker)
    {
        ArrayList<Integer> descendants = new ArrayList<Integer>();
        if(includeIdForSelf)
        {
            descendants.add(term.databaseId);
        }
        for(int narrowerTermId : term.getNarrowerTerms())
        {
            Term narrowerTerm = tracker.getTerm(narrowerTermId);
            descendants.add(narrowerTerm.databaseId);
            descendants.addAll(getDescendants(narrowerTerm,
                    false,
                    tracker));
        }
        return descendants;
    }

    /**
     * Mirrors getDescendants over broader links; likewise it may repeat ids and ends only when
     * those links form no cycle.
     */
    public static ArrayList<Integer> getAncestors(Term term,
            boolean includeIdForSelf, TermTracker tracker)
    {
        ArrayList<Integer> ancestors = new ArrayList<Integer>();
        if(includeIdForSelf)
        {
            ancestors.add(term.databaseId);
        }
        for(int broaderTermId : term.getBroaderTerms())
        {
            Term broaderTerm = tracker.getTerm(broaderTermId);
            ancestors.add(broaderTermId);
            ancestors.addAll(getAncestors(broaderTerm, false, tracker));
        }
        return ancestors;
    }

    /**
     * True when the term is linked to no authorized term.
     */
    public static boolean couldBeAuthorized(Term term)
    {
        return term.getAuthorizedTerms().isEmpty();
    }

    /**
     * True only when the term has no broader, narrower or related links, since the checks above
     * allow those links only between authorized terms.
     */
    public static boolean couldBeUnauthorized(Term term)
    {
        return term.getBroaderTerms().isEmpty()
                && term.getNarrowerTerms().isEmpty()
                && term.getRelatedTerms().isEmpty();
    }
    
    public static TermRelationshipValidator getInstance() {
        return INSTANCE;
    }
}
