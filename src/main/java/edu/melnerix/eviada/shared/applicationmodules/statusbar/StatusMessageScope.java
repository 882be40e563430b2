package edu.melnerix.eviada.shared.applicationmodules.statusbar;

import edu.melnerix.eviada.shared.messaging.Scope;

/**
 * A {@link Scope} used to communicate this status message back to the
 * {@link StatusBar} so that it can display it to the user.  This matches
 * {@link Scope#ANY} and any other status message scope.
 */
public class StatusMessageScope implements Scope {
	@Override
	public boolean matches(Scope scopeMatch) {
		// Matching is by type, so any StatusMessageScope instance matches, not only STATUS_SCOPE.
		return scopeMatch == Scope.ANY || scopeMatch instanceof StatusMessageScope;
	}
}
