/*
 * Asynchronous notification that an authority was updated, carrying the authority as given to the
 * constructor; unlike UpdateAuthorityMessage it holds a single state rather than the before and
 * after pair.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyUpdatedAuthorityMessage extends AsynchronousMessage {

    private Authority authority;

    public NotifyUpdatedAuthorityMessage(Authority authority, Scope target) {
        super(LocalizationHelper.getString(NotifyUpdatedAuthorityMessage.class, "description", authority.toString()), target);
        this.authority = authority;
    }

    public Authority getAuthority() {
        return authority;
    }
}
