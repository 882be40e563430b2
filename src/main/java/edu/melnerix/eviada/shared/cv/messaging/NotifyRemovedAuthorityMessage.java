/*
 * Asynchronous notification that an authority was removed, holding that authority for receivers in
 * the target scope; it only reports the change and, unlike RemoveAuthorityMessage, offers no
 * opposite message.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyRemovedAuthorityMessage extends AsynchronousMessage {

    private Authority authority;

    public NotifyRemovedAuthorityMessage(Authority authority, Scope target) {
        super(LocalizationHelper.getString(NotifyRemovedAuthorityMessage.class, "description", authority.toString()), target);
        this.authority = authority;
    }

    public Authority getAuthority() {
        return authority;
    }
}
