/*
 * Undo side of a ProvideThesaurusFromRepositoryMessage; it shares that message's scope and returns
 * it as its own reverse.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class RevokeThesaurusFromRepositoryMessage extends SequentialMessage {
	private ProvideThesaurusFromRepositoryMessage m;
	
	protected RevokeThesaurusFromRepositoryMessage(ProvideThesaurusFromRepositoryMessage m) {
		// The description repeats the thesaurus name and the repository name from the wrapped
		// message, in that order.
		super(LocalizationHelper.getString(RevokeThesaurusFromRepositoryMessage.class, "description", new Object[]{m.getThesaurus().name, m.getRepositoryName()}), m.getScope());
		this.m = m;
	}

	public SynchronizedMessage getOppositeMessage() {
		return m;
	}
}
