/*
 * Sequential message pairing an authority's state before and after an update within a target
 * scope; the description names the original authority, and the opposite swaps the two states so
 * applying it returns to the earlier one.
 */
package edu.melnerix.eviada.shared.cv.messaging;

import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class UpdateAuthorityMessage extends SequentialMessage {

    private Authority originalAuthority;
    private Authority updatedAuthority;

    public UpdateAuthorityMessage(Authority originalAuthority, Authority updatedAuthority, Scope target)
    {
        super(LocalizationHelper.getString(UpdateAuthorityMessage.class, "description", originalAuthority.toString()), target);
        this.originalAuthority = originalAuthority;
        this.updatedAuthority = updatedAuthority;
        // Checked only when JVM assertions are enabled: both versions must carry the same
        // databaseId, and the swap in the opposite message keeps this true because the comparison
        // is symmetric.
        assert originalAuthority.databaseId == updatedAuthority.databaseId;
    }

    /**
     * @return The original authority for the message in case of update
     */
    public Authority getOriginalAuthority() {
        return originalAuthority;
    }

    /**
     * @return The updated Authority for the message in case of update
     */
    public Authority getUpdatedAuthority() {
        return updatedAuthority;
    }

    @Override
    public SynchronizedMessage getOppositeMessage() {
        return new UpdateAuthorityMessage(getUpdatedAuthority(), getOriginalAuthority(), getScope());
    }
}
