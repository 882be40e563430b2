/*
 * Holds one authority record: a database id, a display name, an active flag and the session id
 * that last changed it. Identity rests on the database id alone, so equals and hashCode ignore the
 * name and flags, and an Authority also compares equal to a boxed Integer holding its id.
 * ALPHABETICAL_COMPARATOR puts active authorities before inactive ones, then orders by name, then
 * by id.
 */
package edu.melnerix.eviada.shared.cv.container;

import java.io.Serializable;
import java.util.Comparator;

public class Authority implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;
    
    public static final int INVALID_ID = -1;

    public static final Comparator<Authority> ALPHABETICAL_COMPARATOR = new AlphabeticalComparator();

    public int databaseId;
    public String name;
    public boolean isActive;
    public int lastModifiedBySessionId;

    /**
     * Creates an authority not yet stored, with INVALID_ID as both its database id and its last
     * modifying session.
     */
    public Authority(String name, boolean isActive) {
        this(INVALID_ID, name, isActive, INVALID_ID);
    }

    public Authority(int databaseId, String name, boolean isActive,
            int lastModifiedBySessionId) {
        this.databaseId = databaseId;
        this.name = name;
        this.isActive = isActive;
        this.lastModifiedBySessionId = lastModifiedBySessionId;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean equals(Object other)
    {
        if(other instanceof Authority)
        {
            return ((Authority)other).databaseId == databaseId;
        }
        else if(other instanceof Integer)
        {
            return ((Integer)other).intValue() == databaseId;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the id only, consistent with equals.
        return Integer.valueOf(databaseId).hashCode();
    }

    public static class AlphabeticalComparator implements Comparator<Authority>
    {

        public int compare(Authority authority1, Authority authority2)
        {
            // Activity outranks the name: an active "Zeta" sorts before an inactive "Alpha"
            // because a sign is returned before any names are compared.
            if(authority1.isActive && !authority2.isActive)
            {
                return -1000;
            }
            else if(!authority1.isActive && authority2.isActive)
            {
                return 1000;
            }
            else
            {
                int result = authority1.name.compareTo(authority2.name);
                if(result == 0)
                {
                    // Equal names fall back to the id, so two distinct authorities with the same
                    // name do not compare as equal.
                    result = authority1.databaseId - authority2.databaseId;
                }
                return result;
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            return false;
        }
    }
    
    /**
     * Builds a new Authority with the same four field values; the name String is shared, not
     * copied.
     */
    public Authority clone() {
        return new Authority(databaseId, name, isActive, lastModifiedBySessionId);
    }
}
