/*
 * Sequential message that carries an authority to remove within a target scope; its opposite is an
 * AddAuthorityMessage with the same authority and scope, whose own opposite is again a removal.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class RemoveAuthorityMessage extends SequentialMessage {

    private Authority authority;

    public RemoveAuthorityMessage(Authority authority, Scope target)
    {
        // The description embeds authority.toString(), so a null authority fails here, before the
        // field is assigned.
        super(LocalizationHelper.getString(RemoveAuthorityMessage.class, "description", authority.toString()), target);
        this.authority = authority;
    }

    /**
     * @return The authority to be removed
     */
    public Authority getAuthority() {
        return authority;
    }

    @Override
    public SynchronizedMessage getOppositeMessage() {
        return new AddAuthorityMessage(getAuthority(), getScope());
    }
}
