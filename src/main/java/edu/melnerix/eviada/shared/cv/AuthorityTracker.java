package edu.melnerix.eviada.shared.cv;

import edu.melnerix.eviada.shared.cv.container.Authority;

import java.util.Collection;

/**
 * Interface that provides everyone access to Authorities in sync with everyone
 * in read-only mode
 */
public interface AuthorityTracker
{
    /**
     * Get an <b>unmodifiable</b> collection of all authorities
     * 
     * @return list of all authorities
     */
    public Collection<Authority> getAllAuthorities();

    /**
     * Gets an authority
     * 
     * @param authorityId
     *            the id of the authority to retrieve
     * @return the authority, or null if the authority is not in the system
     */
    public Authority getAuthority(int authorityId);
}
