/*
 * Holds one controlled-vocabulary term: its text fields, custom field values, owning thesaurus and
 * authority ids, and five lists of ids of linked terms keyed by RelationshipType. Links are stored
 * as integer ids, not object references, and change through addTerm/removeTerm or the per-type
 * methods, which work on the same private lists; getters hand back read-only views. Identity,
 * hashing and natural order rest on databaseId alone, while the three static comparators order by
 * id, by name, or by case-folded name with id as tie-breaker. A term also acts as its own
 * drag-and-drop payload under TERM_FLAVOR.
 */
package edu.melnerix.eviada.shared.cv.container;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Term implements Comparable<Term>, Transferable, Serializable {
	private static final long serialVersionUID = 2L;

	public static enum RelationshipType {
        BROADER,      NARROWER,       RELATED,    AUTHORIZED,     UNAUTHORIZED;

        /**
         * RELATED is its own opposite, so applying getOpposite twice returns the input for every
         * value. The default branch is not reached for the five constants, and a null type fails
         * with NullPointerException when the switch reads it.
         */
        public static RelationshipType getOpposite(RelationshipType type) {
            switch (type) {
                case BROADER:
                    return NARROWER;
                case NARROWER:
                    return BROADER;
                case RELATED:
                    return RELATED;
                case AUTHORIZED:
                    return UNAUTHORIZED;
                case UNAUTHORIZED:
                    return AUTHORIZED;
                default:
                    throw new IllegalArgumentException();
            }


        }

        /**
         * BROADER and AUTHORIZED answer true here and their opposites answer true in
         * belongsOnlyOnRight, so for each of the five types exactly one of the three side
         * predicates is true.
         */
        public static boolean belongsOnlyOnLeft(RelationshipType type) {
            switch (type) {
                case BROADER:
                case AUTHORIZED:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean belongsOnlyOnRight(RelationshipType type) {
            switch (type) {
                case NARROWER:
                case UNAUTHORIZED:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean belongsOnEitherSide(RelationshipType type) {
            switch (type) {
                case RELATED:
                    return true;
                default:
                    return false;
            }
        }

    }

    /**
     * Shared instances; the comparator classes keep no fields, so one instance of each can serve
     * every sort.
     */
    public static Comparator<Term> ALPHABETICAL_COMPARATOR = new AlphabeticalComparator();
    public static Comparator<Term> NAME_COMPARATOR = new NameComparator();
    public static Comparator<Term> DATABASE_COMPARATOR = new DatabaseIdComparator();

    /**
     * Marker for authorityId when no authority is set; the default constructor uses it.
     */
    public static int UNSET_FIELD = -1;



    /**
     * Negative values, -1 by default, mark a term not yet stored (see isProvisional). equals,
     * hashCode and compareTo read only this field, so changing it on a term held in a hash set or
     * sorted collection leaves the term filed under its old id.
     */
    public int databaseId;
    public String name;
    public String scopeNotes;
    public String internalNotes;
    public String sourceNotes;
    public boolean isAuthorized;
    public Map<CustomFieldDefinition, String> customFieldMap;
    public int thesaurusId;
    public int authorityId;
    public int lastModifiedBySessionId;
    /**
     * The five link lists hold ids of other terms and may hold duplicates, since adding does no
     * check; they leave this class only as read-only views.
     */
    private List<Integer> broaderTermIds;
    private List<Integer> narrowerTermIds;
    private List<Integer> relatedTermIds;
    private List<Integer> authorizedTermIds;
    private List<Integer> unauthorizedTermIds;

    /**
     * Starts as a provisional, authorized term with no name, an empty custom map and empty link
     * lists; the thesaurus, authority and session ids take their invalid markers.
     */
    public Term() {
        this.databaseId = -1;
        this.name = null;
        this.scopeNotes = null;
        this.internalNotes = null;
        this.sourceNotes = null;
        this.isAuthorized = true;
        this.customFieldMap = new HashMap<CustomFieldDefinition, String>();
        this.thesaurusId = Thesaurus.INVALID_ID;
        this.authorityId = UNSET_FIELD;
        this.lastModifiedBySessionId = ThesaurusRepository.INVALID_SESSION_ID;
        this.broaderTermIds = new ArrayList<Integer>();
        this.narrowerTermIds = new ArrayList<Integer>();
        this.relatedTermIds = new ArrayList<Integer>();
        this.authorizedTermIds = new ArrayList<Integer>();
        this.unauthorizedTermIds = new ArrayList<Integer>();
    }

    public Term(int databaseId) {
        this();
        this.databaseId = databaseId;
    }

    /**
     * Copies every field; the custom map and five lists are new containers, so adding or removing
     * links on the copy leaves the source unchanged, though map keys and string values are shared.
     */
    public Term(Term termToClone) {
        this.databaseId = termToClone.databaseId;
        this.name = termToClone.name;
        this.scopeNotes = termToClone.scopeNotes;
        this.internalNotes = termToClone.internalNotes;
        this.sourceNotes = termToClone.sourceNotes;
        this.isAuthorized = termToClone.isAuthorized;
        this.customFieldMap = new HashMap<CustomFieldDefinition, String>(termToClone.customFieldMap);
        this.thesaurusId = termToClone.thesaurusId;
        this.authorityId = termToClone.authorityId;
        this.lastModifiedBySessionId = termToClone.lastModifiedBySessionId;
        this.broaderTermIds = new ArrayList<Integer>(termToClone.broaderTermIds);
        this.narrowerTermIds = new ArrayList<Integer>(termToClone.narrowerTermIds);
        this.relatedTermIds = new ArrayList<Integer>(termToClone.relatedTermIds);
        this.authorizedTermIds = new ArrayList<Integer>(termToClone.authorizedTermIds);
        this.unauthorizedTermIds = new ArrayList<Integer>(termToClone.unauthorizedTermIds);
    }

    /**
     * Sets only the name, so the term stays provisional with id -1.
     */
    public Term(String description) {
        this();
        this.name = description;
    }

    /**
     * Copies the scalar fields and a fresh custom map from term, but keeps this term's databaseId
     * and its five link lists as they were.
     */
    public void updateTermFieldsToMatch(Term term) {
        this.name = term.name;
        this.scopeNotes = term.scopeNotes;
        this.internalNotes = term.internalNotes;
        this.sourceNotes = term.sourceNotes;
        this.isAuthorized = term.isAuthorized;
        this.customFieldMap = new HashMap<CustomFieldDefinition, String>(term.customFieldMap);
        this.thesaurusId = term.thesaurusId;
        this.authorityId = term.authorityId;
        this.lastModifiedBySessionId = term.lastModifiedBySessionId;
    }

    /**
     * Full overwrite between two instances of the same stored term: the same object throws
     * IllegalArgumentException and differing ids throw IllegalStateException, both before anything
     * is copied, so a failed call leaves this term untouched. The lists become new copies rather
     * than shared ones.
     */
    public void updateTermToMatch(Term term) {
        if (this == term)
            throw new IllegalArgumentException();

        if (this.databaseId != term.databaseId)
            throw new IllegalStateException();

        this.updateTermFieldsToMatch(term);
        this.broaderTermIds = new ArrayList<Integer>(term.broaderTermIds);
        this.narrowerTermIds = new ArrayList<Integer>(term.narrowerTermIds);
        this.relatedTermIds = new ArrayList<Integer>(term.relatedTermIds);
        this.authorizedTermIds = new ArrayList<Integer>(term.authorizedTermIds);
        this.unauthorizedTermIds = new ArrayList<Integer>(term.unauthorizedTermIds);
    }

    /**
     * E.g. the default id -1 gives true; an id of 0 or above gives false.
     */
    public boolean isProvisional() {
        return this.databaseId < 0;
    }

    /**
     * Clears the links of all five types but keeps every other field.
     */
    public void removeAllTerms() {
        this.broaderTermIds.clear();
        this.narrowerTermIds.clear();
        this.relatedTermIds.clear();
        this.authorizedTermIds.clear();
        this.unauthorizedTermIds.clear();
    }

    /**
     * Returns the same read-only view as the matching getter, so callers can't add through it,
     * while later changes made through addTerm still show in it.
     */
    public List<Integer> getTermIds(RelationshipType type) {
        switch (type) {
            case BROADER:
                return getBroaderTerms();
            case NARROWER:
                return getNarrowerTerms();
            case RELATED:
                return getRelatedTerms();
            case AUTHORIZED:
                return getAuthorizedTerms();
            case UNAUTHORIZED:
                return getUnauthorizedTerms();
        }

        // Reached only if the switch matches no case, which none of the five constants do.
        throw new IllegalArgumentException();
    }

    /**
     * Routes to the per-type add method, so the state check in addUnauthorizedTerm still applies;
     * e.g. UNAUTHORIZED on a term whose isAuthorized is false throws IllegalStateException.
     */
    public void addTerm(RelationshipType type, int termId) {
        switch (type) {
            case BROADER:
                addBroaderTerm(termId);
                break;
            case NARROWER:
                addNarrowerTerm(termId);
                break;
            case RELATED:
                addRelatedTerm(termId);
                break;
            case AUTHORIZED:
                addAuthorizedTerm(termId);
                break;
            case UNAUTHORIZED:
                addUnauthorizedTerm(termId);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns true only if an occurrence of termId was present and removed; a missing id returns
     * false. For AUTHORIZED it throws IllegalStateException while this term is authorized.
     */
    public boolean removeTerm(RelationshipType type, int termId) {
        switch (type) {
            case BROADER:
                return removeBroaderTerm(termId);
            case NARROWER:
                return removeNarrowerTerm(termId);
            case RELATED:
                return removeRelatedTerm(termId);
            case AUTHORIZED:
                return removeAuthorizedTerm(termId);
            case UNAUTHORIZED:
                return removeUnauthorizedTerm(termId);
            default:
                throw new IllegalArgumentException();
        }
    }

    public List<Integer> getBroaderTerms() {
        // Unmodifiable live view: writes through it throw UnsupportedOperationException, and it
        // reflects later changes to the list.
        return Collections.unmodifiableList(broaderTermIds);
    }

    public void addBroaderTerm(int termId) {
        broaderTermIds.add(termId);
    }

    public boolean removeBroaderTerm(int termId) {
        // Boxing to Integer selects List.remove(Object), which removes the first entry equal to
        // termId; a plain int would be taken as an index. With duplicates, one call removes one
        // copy.
        return broaderTermIds.remove(new Integer(termId));
    }

    public List<Integer> getNarrowerTerms() {
        return Collections.unmodifiableList(narrowerTermIds);
    }

    public void addNarrowerTerm(int termId) {
        narrowerTermIds.add(termId);
    }

    public boolean removeNarrowerTerm(int termId) {
        return narrowerTermIds.remove(new Integer(termId));
    }

    public List<Integer> getRelatedTerms() {
        return Collections.unmodifiableList(relatedTermIds);
    }

    public void addRelatedTerm(int termId) {
        relatedTermIds.add(termId);
    }

    public boolean removeRelatedTerm(int termId) {
        return relatedTermIds.remove(new Integer(termId));
    }

    public List<Integer> getAuthorizedTerms() {
        return Collections.unmodifiableList(authorizedTermIds);
    }

    public void addAuthorizedTerm(int termId) {
        authorizedTermIds.add(termId);
    }

    /**
     * Allowed only while this term is unauthorized; an authorized term throws
     * IllegalStateException before the list is touched.
     */
    public boolean removeAuthorizedTerm(int termId) {
        if (isAuthorized)
            throw new IllegalStateException();

        return authorizedTermIds.remove(new Integer(termId));
    }

    public List<Integer> getUnauthorizedTerms() {
        return Collections.unmodifiableList(unauthorizedTermIds);
    }

    public void addUnauthorizedTerm(int termId) {
        // Allowed only while this term is authorized; otherwise IllegalStateException and nothing
        // is added.
        if (!isAuthorized)
            throw new IllegalStateException();

        unauthorizedTermIds.add(termId);
    }

    public boolean removeUnauthorizedTerm(int termId) {
        return unauthorizedTermIds.remove(new Integer(termId));
    }

    /**
     * Same effect as setCustomFieldValue: put replaces any earlier value for the definition.
     */
    public void addCustomFieldValue(CustomFieldDefinition definition, String value) {
        this.customFieldMap.put(definition, value);
    }

    /**
     * Returns null both for a definition with no entry and for one mapped to null.
     */
    public String getCustomFieldValue(CustomFieldDefinition definition) {
        return this.customFieldMap.get(definition);
    }

    public void setCustomFieldValue(CustomFieldDefinition definition, String value) {
        this.customFieldMap.put(definition, value);
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    // getDescription() and setDescription() access the term's name.
    public String getDescription() {
        return name;
    }

    public void setDescription(String name) {
        this.name = name;
    }

    public String getScopeNotes() {
        return scopeNotes;
    }

    public void setScopeNotes(String scopeNotes) {
        this.scopeNotes = scopeNotes;
    }

    public void setSourceNotes(String sourceNotes) {
        this.sourceNotes = sourceNotes;
    }

    public String getSourceNotes() {
        return sourceNotes;
    }

    public String getInternalNotes() {
        return internalNotes;
    }

    public void setInternalNotes(String internalNotes) {
        this.internalNotes = internalNotes;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    /**
     * The asserts require the list matching the new state to be empty, e.g. becoming authorized
     * needs no authorizedTermIds; they run only with assertions enabled, and otherwise the flag
     * changes with no check.
     */
    public void setAuthorized(boolean authorized) {
        if (authorized)
            assert (authorizedTermIds.isEmpty());
        else
            assert (unauthorizedTermIds.isEmpty());

        this.isAuthorized = authorized;
    }

    // ---------- BEGIN DRAG-N-DROP CODE ----------
    public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { TERM_FLAVOR }; }

    /**
     * Compares by reference, so only the TERM_FLAVOR instance itself matches, not an equal
     * DataFlavor built elsewhere.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) { return flavor == TERM_FLAVOR; }

    /**
     * Hands back this term itself, so a drop target works on the live object, not a copy.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor == TERM_FLAVOR)
            return this;
        else
            throw new UnsupportedFlavorException(flavor);
    }

    /**
     * Representation class is Term; the string is the flavor's human-readable name.
     */
    public static DataFlavor TERM_FLAVOR = new DataFlavor(edu.melnerix.eviada.shared.cv.container.Term.class, "Controlled Vocabulary Term");
    // ---------- END DRAG-N-DROP CODE ----------



    public String toString() {
        // Returns the name, which is null until one is set.
        return name;
    }

    /**
     * Matches equals: terms equal by id share a hash.
     */
    public int hashCode() {
        return databaseId;
    }

    /**
     * Any Term with the same id is equal, whatever its other fields; for a non-Term or null,
     * Object.equals compares identity and so yields false.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Term)
            return this.databaseId == ((Term)obj).databaseId;
        else
            return super.equals(obj);
    }

    /**
     * Overload chosen when the static type is Term; a null argument throws NullPointerException,
     * unlike equals(Object).
     */
    public boolean equals(Term term) {
        return this.databaseId == term.databaseId;
    }

    /**
     * Orders by id through the difference, e.g. ids 7 and 3 give 4, so id 3 sorts first.
     */
    public int compareTo(Term term) {
        return this.databaseId - term.databaseId;
    }

    public static class DatabaseIdComparator implements Comparator<Term> {
        public boolean equals(Object obj) { return this == obj; }

        /**
         * Integer.compareTo returns -1, 0 or 1 from the comparison itself rather than a
         * difference.
         */
        public int compare(Term t1, Term t2) {
            if (t1.databaseId == t2.databaseId)
                return 0;

            Integer id1 = new Integer(t1.databaseId);
            Integer id2 = new Integer(t2.databaseId);
            return id1.compareTo(id2);
        }
    }

    public static class NameComparator implements Comparator<Term> {
        public boolean equals(Object obj) { return this == obj; }

        /**
         * Case-sensitive and null-first: an unnamed term sorts before any named term, two unnamed
         * terms tie, and only the sign of 1000 matters to callers.
         */
        public int compare(Term t1, Term t2) {
            String s1 = t1.name;
            String s2 = t2.name;

            if (s1 == null && s2 == null)
                return 0;
            else if (s1 == null)
                return -1000;
            else if (s2 == null)
                return 1000;

            return s1.compareTo(s2);
        }
    }

    public static class AlphabeticalComparator implements Comparator<Term> {
        public boolean equals(Object obj) { return this == obj; }

        public int compare(Term t1, Term t2) {
            String s1 = t1.name;
            String s2 = t2.name;

            if (s1 == null && s2 == null)
                return 0;
            else if (s1 == null)
                return -1000;
            else if (s2 == null)
                return 1000;

            // ignore case when comparing names
            int result = s1.toLowerCase().compareTo(s2.toLowerCase());
            // Names that differ only in case fall back to id, so such terms still get a fixed
            // order; e.g. "Apple" id 5 against "apple" id 2 gives a positive result and id 2 sorts
            // first.
            if (result == 0) {
                Integer id1 = new Integer(t1.databaseId);
                Integer id2 = new Integer(t2.databaseId);
                return id1.compareTo(id2);
            }

            return result;
        }
    }

}
