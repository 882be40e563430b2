/*
 * Reports a refused term relationship, keeping the reason, both terms and the relationship type,
 * and builds a localized message from them before the fields are set.
 */
package edu.melnerix.eviada.shared.cv.container;

import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class InvalidTermRelationshipException extends
        MessageProcessingFailedException
{
    private static final long serialVersionUID = 1L;

    /**
     * Each constant's name is the key passed to LocalizationHelper together with this class to
     * look up the message text.
     */
    public static enum Reason
    {
        TERMS_MUST_BE_DISTINCT,
        RELATIONSHIP_ALREADY_EXISTS,
        TERMS_MUST_NOT_BE_CONNECTED_BY_NARROWER_RELATIONSHIPS,
        FIRST_TERM_MUST_NOT_BE_RECURSIVELY_NARROWER,
        TERMS_MUST_NOT_BE_RELATED_AND_RECURSIVELY_NARROWER,
        TERMS_MUST_NOT_HAVE_RELATED_RELATIONSHIP,
        FIRST_TERM_MUST_BE_UNAUTHORIZED,
        FIRST_TERM_MUST_BE_AUTHORIZED,
        SECOND_TERM_MUST_BE_AUTHORIZED,
        SECOND_TERM_MUST_BE_UNAUTHORIZED
    }

    private Reason reason;
    private Term firstTerm;
    private Term secondTerm;
    private Term.RelationshipType relationship;

    public InvalidTermRelationshipException(Reason reason, Term firstTerm,
            Term secondTerm, Term.RelationshipType relationship)
    {
        // The message comes from a static helper because the superclass constructor call must run
        // first; the cause passed on is null.
        super(generateMessage(reason, firstTerm, secondTerm, relationship), null);
        this.reason = reason;
        this.firstTerm = firstTerm;
        this.secondTerm = secondTerm;
        this.relationship = relationship;
    }

    public Term getFirstTerm()
    {
        return firstTerm;
    }

    public Reason getReason()
    {
        return reason;
    }

    public Term getSecondTerm()
    {
        return secondTerm;
    }

    public Term.RelationshipType getRelationshipType()
    {
        return relationship;
    }

    private static String generateMessage(Reason reason, Term firstTerm,
            Term secondTerm, Term.RelationshipType relationship)
    {
        // Message arguments are given in the order relationship, first term, second term, each as
        // its toString text.
        return LocalizationHelper.getString(InvalidTermRelationshipException.class, reason.name(),
               new Object[]{relationship.toString(), firstTerm.toString(), secondTerm.toString()});
    }
}
