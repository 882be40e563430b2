/*
 * Asynchronous notification that an authority was added, carrying that authority to the target
 * scope with a localized description; unlike the sequential add and remove messages, it defines no
 * opposite message.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class NotifyAddedAuthorityMessage extends AsynchronousMessage {
    
    private Authority authority;

    public NotifyAddedAuthorityMessage(Authority authority, Scope target) {
        super(LocalizationHelper.getString(NotifyAddedAuthorityMessage.class, "description", authority.toString()), target);
        this.authority = authority;
    }
    
    public Authority getAuthority() {
        return authority;
    }
}
