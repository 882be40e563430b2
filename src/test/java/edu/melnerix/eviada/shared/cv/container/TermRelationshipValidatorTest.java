/*
 * Builds small term graphs in a map and asks the shared validator whether a new link between two
 * ids may be stored. check turns the validator's exception into the reason it carries. The
 * validator reads terms only through the tracker, which looks them up in the same map, so it sees
 * exactly the terms built by term. link writes a relationship on both terms, so checks for
 * duplicates and descent can find it from either end. One test covers the hierarchy and related
 * terms; the other covers unauthorized terms.
 */
package edu.melnerix.eviada.shared.cv.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.InvalidTermRelationshipException.Reason;
import edu.melnerix.eviada.shared.cv.container.Term.RelationshipType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The relationship rules the repositories check before storing a link. The repositories pass the
 * two ends as stored: the broader term first for BROADER and NARROWER, and the authorized term
 * first for AUTHORIZED and UNAUTHORIZED.
 */
public class TermRelationshipValidatorTest {
	private final Map<Integer, Term> terms = new HashMap<Integer, Term>();
	/**
	 * Ids missing from the map come back as null.
	 */
	private final TermTracker tracker = terms::get;

	private Term term(int id, String name, boolean authorized) {
		Term t = new Term(id);
		t.name = name;
		t.isAuthorized = authorized;
		terms.put(id, t);
		return t;
	}

	private static void link(Term first, RelationshipType type, Term next) {
		first.addTerm(type, next.databaseId);
		// The opposite type goes on the other term, so both ends hold the relationship.
		next.addTerm(RelationshipType.getOpposite(type), first.databaseId);
	}

	/** The reason the validator gives, or null when it lets the relationship through. */
	private Reason check(int first, int next, RelationshipType type) {
		try {
			EVIADATermRelationshipValidator.getInstance().validateRelationship(first, next, type, tracker);
			return null;
		} catch (InvalidTermRelationshipException e) {
			return e.getReason();
		}
	}

	@Test
	public void refusesLoopsDuplicatesAndRelatedTermsOnOneLineOfDescent() {
		// Animals > Dogs > Puppies; Puppies is related to Pets; Plants stands alone
		Term animals = term(1, "Animals", true), dogs = term(2, "Dogs", true), puppies = term(3, "Puppies", true);
		Term pets = term(4, "Pets", true);
		term(5, "Plants", true);
		link(animals, RelationshipType.NARROWER, dogs);
		link(dogs, RelationshipType.NARROWER, puppies);
		link(puppies, RelationshipType.RELATED, pets);

		assertEquals(Reason.TERMS_MUST_BE_DISTINCT, check(1, 1, RelationshipType.NARROWER));
		// NARROWER and BROADER give the same answer for 1 and 2 because the ends are passed as
		// stored, with Animals first in both cases.
		assertEquals(Reason.RELATIONSHIP_ALREADY_EXISTS, check(1, 2, RelationshipType.NARROWER));
		assertEquals(Reason.RELATIONSHIP_ALREADY_EXISTS, check(1, 2, RelationshipType.BROADER));
		// Puppies (3) is two steps below Animals (1), so making Puppies the broader term would
		// close a loop.
		assertEquals(Reason.FIRST_TERM_MUST_NOT_BE_RECURSIVELY_NARROWER, check(3, 1, RelationshipType.NARROWER));
		assertEquals(Reason.FIRST_TERM_MUST_NOT_BE_RECURSIVELY_NARROWER, check(3, 1, RelationshipType.BROADER));
		// Puppies and Pets are already related, so they cannot also be broader and narrower terms.
		assertEquals(Reason.TERMS_MUST_NOT_HAVE_RELATED_RELATIONSHIP, check(3, 4, RelationshipType.NARROWER));
		// Pets is related to Puppies, which is below Dogs, so putting Pets above Dogs would place
		// related terms on one line of descent.
		assertEquals(Reason.TERMS_MUST_NOT_BE_RELATED_AND_RECURSIVELY_NARROWER, check(4, 2, RelationshipType.NARROWER));
		// Animals and Puppies are joined only through Dogs, yet relating them is still refused.
		assertEquals(Reason.TERMS_MUST_NOT_BE_CONNECTED_BY_NARROWER_RELATIONSHIPS, check(1, 3, RelationshipType.RELATED));
		assertEquals(Reason.RELATIONSHIP_ALREADY_EXISTS, check(3, 4, RelationshipType.RELATED));

		// Plants has no links at all, so each kind of new link to it passes.
		assertNull(check(5, 2, RelationshipType.NARROWER));
		assertNull(check(5, 2, RelationshipType.BROADER));
		assertNull(check(5, 1, RelationshipType.RELATED));
	}

	@Test
	public void keepsLeadInTermsOutOfTheHierarchyAndOnTheUsedForSideOnly() {
		Term dogs = term(1, "Dogs", true);
		Term hounds = term(2, "Hounds", false);
		term(3, "Cats", true);

		// Dogs (authorized) first and Hounds (unauthorized) second is the stored order for both
		// types, so both pass.
		assertNull(check(1, 2, RelationshipType.UNAUTHORIZED));
		assertNull(check(1, 2, RelationshipType.AUTHORIZED));
		assertEquals(Reason.FIRST_TERM_MUST_BE_AUTHORIZED, check(2, 1, RelationshipType.UNAUTHORIZED));
		assertEquals(Reason.FIRST_TERM_MUST_BE_AUTHORIZED, check(2, 1, RelationshipType.AUTHORIZED));
		assertEquals(Reason.SECOND_TERM_MUST_BE_UNAUTHORIZED, check(1, 3, RelationshipType.UNAUTHORIZED));
		// An unauthorized term is refused in the hierarchy and in a related pair from either end.
		assertEquals(Reason.SECOND_TERM_MUST_BE_AUTHORIZED, check(1, 2, RelationshipType.NARROWER));
		assertEquals(Reason.FIRST_TERM_MUST_BE_AUTHORIZED, check(2, 1, RelationshipType.BROADER));
		assertEquals(Reason.FIRST_TERM_MUST_BE_AUTHORIZED, check(2, 3, RelationshipType.RELATED));

		// The pair is now stored on both terms, so the same check that passed above reports a
		// duplicate.
		dogs.addUnauthorizedTerm(2);
		hounds.addAuthorizedTerm(1);
		assertEquals(Reason.RELATIONSHIP_ALREADY_EXISTS, check(1, 2, RelationshipType.AUTHORIZED));
	}
}
