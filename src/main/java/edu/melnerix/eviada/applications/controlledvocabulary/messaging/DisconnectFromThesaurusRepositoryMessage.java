/*
 * Signals a request to disconnect from the thesaurus repository; it carries no data, only a
 * localized description and the application scope flag, and is delivered asynchronously.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class DisconnectFromThesaurusRepositoryMessage extends AsynchronousMessage {
	
	public DisconnectFromThesaurusRepositoryMessage() {
		super(LocalizationHelper.getString(DisconnectFromThesaurusRepositoryMessage.class, "description"), new BitFlagScope(ScopeManager.APPLICATION_SCOPE_FLAG));
	}
}
