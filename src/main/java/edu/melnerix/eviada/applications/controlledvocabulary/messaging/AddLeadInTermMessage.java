/*
 * Carries a request to add a lead-in term name to an existing authorized term, under the term
 * scope flag. Its reverse is an UndoAddLeadInTermMessage that wraps this same instance, so undoing
 * and then redoing leads back to this object.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class AddLeadInTermMessage extends SequentialMessage {
	private Term authorizedTerm;
	private String leadInTermName;

	public AddLeadInTermMessage(Term authorizedTerm, String leadInTermName) {
		super(LocalizationHelper.getString(AddLeadInTermMessage.class, "description"), new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG));

		this.authorizedTerm = authorizedTerm;
		this.leadInTermName = leadInTermName;
	}

	public Term getAuthorizedTerm() {
		return authorizedTerm;
	}

	public String getLeadInTermName() {
		return leadInTermName;
	}

	/**
	 * A new undo wrapper is built on every call, but each one points back to this message.
	 */
	public SynchronizedMessage getOppositeMessage() {
		return new UndoAddLeadInTermMessage(this);
	}
}
