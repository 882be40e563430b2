/*
 * Plain record for one thesaurus whose equality and hashing use databaseId only. The copy
 * constructor and updateToMatch move the other five fields between instances, the latter only
 * between instances with the same id.
 */
package edu.melnerix.eviada.shared.cv.container;

import java.io.Serializable;

/**
 * Thesaurus represents a set of controlled vocabulary terms.
 */
public class Thesaurus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Id of a thesaurus that has none yet; the default constructor and Term's default thesaurusId
     * both use it.
     */
    public static int INVALID_ID = -1;


    public int databaseId;
    public String name;
    public String abbreviation;
    public String description;
    public boolean isActive;
    public int lastModifiedBySessionId;

    public Thesaurus(Thesaurus thesaurusToClone) {
        this.databaseId = thesaurusToClone.databaseId;
        this.name = thesaurusToClone.name;
        this.abbreviation = thesaurusToClone.abbreviation;
        this.description = thesaurusToClone.description;
        this.isActive = thesaurusToClone.isActive;
        this.lastModifiedBySessionId = thesaurusToClone.lastModifiedBySessionId;
    }

    /**
     * Name and abbreviation start as empty strings, description as null.
     */
    public Thesaurus() {
        this.databaseId = INVALID_ID;
        this.name = "";
        this.abbreviation = "";
        this.description = null;
        this.isActive = true;
        this.lastModifiedBySessionId = ThesaurusRepository.INVALID_SESSION_ID;
    }

    public Thesaurus(int id, String name, String abbreviation, String description, boolean isActive, int lastModifiedBySessionId) {
        this.databaseId = id;
        this.name = name;
        this.abbreviation = abbreviation;
        this.description = description;
        this.isActive = isActive;
        this.lastModifiedBySessionId = lastModifiedBySessionId;
    }

    /**
     * Refuses with IllegalArgumentException before any copy when ids differ, so a failed call
     * changes nothing.
     */
    public void updateToMatch(Thesaurus thesaurus) {
        if (this.databaseId != thesaurus.databaseId)
            throw new IllegalArgumentException();

        this.name = thesaurus.name;
        this.abbreviation = thesaurus.abbreviation;
        this.description = thesaurus.description;
        this.isActive = thesaurus.isActive;
        this.lastModifiedBySessionId = thesaurus.lastModifiedBySessionId;
    }

    /**
     * Never returns null: an unset name shows as an empty string.
     */
    public String toString() {
        if (this.name == null)
            return "";
        else
            return this.name;
    }

    /**
     * A null argument throws NullPointerException; the Object overload guards against that with
     * instanceof.
     */
    public boolean equals(Thesaurus thesaurus) {
        if (thesaurus.databaseId == this.databaseId)
            return true;
        else
            return false;
    }

    /**
     * Collections call this one, so a Thesaurus with the same id is equal here as well.
     */
    public boolean equals(Object obj) {
        return obj instanceof Thesaurus && equals((Thesaurus) obj);
    }

    /**
     * Consistent with equals, since both read only databaseId.
     */
    public int hashCode() {
        return this.databaseId;
    }

}
