/*
 * Queries, under the configuration scope, for the default a new term should start from; a
 * responder fills it in through provideDefaultNewTerm and the asker reads it back from the same
 * message.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.QueryMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class QueryNewDefaultTermMessage extends QueryMessage {
	/**
	 * Null until provided; a second provide call replaces the first.
	 */
	private Term defaultNewTerm;

	public QueryNewDefaultTermMessage() {
		super(LocalizationHelper.getString(QueryNewDefaultTermMessage.class, "description"), new BitFlagScope(ScopeManager.CONFIGURATION_SCOPE));
	}

	public void provideDefaultNewTerm(Term defaultTerm) {
		this.defaultNewTerm = defaultTerm;
	}
	
	public Term getDefaultNewTerm() {
		return defaultNewTerm;
	}
}
