/*
 * Sequential message that carries one authority to be added within a target scope, with a
 * localized description built from that authority; its opposite is a RemoveAuthorityMessage for
 * the same authority and scope.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class AddAuthorityMessage extends SequentialMessage {

    private Authority authority;

    public AddAuthorityMessage(Authority authority, Scope target)
    {
        // The authority is dereferenced before the field is set, so a null authority throws
        // NullPointerException here.
        super(LocalizationHelper.getString(AddAuthorityMessage.class, "description", authority.toString()), target);
        this.authority = authority;
    }

    /**
     * @return The authority for the message in case of add new Authority
     */
    public Authority getAuthority() {
        return authority;
    }

    @Override
    public SynchronizedMessage getOppositeMessage() {
        return new RemoveAuthorityMessage(getAuthority(), getScope());
    }
}
