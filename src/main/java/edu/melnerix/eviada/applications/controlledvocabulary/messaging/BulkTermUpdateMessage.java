/*
 * Records a batch change to terms as two lists, the terms before the update and the terms after
 * it, under the term scope flag. Undo works by swapping the two lists.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;

import java.util.List;

public class BulkTermUpdateMessage extends SequentialMessage {
	private List<Term> termsBeforeUpdate;
	private List<Term> termsAfterUpdate;

	public BulkTermUpdateMessage(String description, List<Term> termsBeforeUpdate, List<Term> termsAfterUpdate) {
		super(description, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG));

		this.termsBeforeUpdate = termsBeforeUpdate;
		this.termsAfterUpdate = termsAfterUpdate;
	}

	public List<Term> getTermsBeforeUpdate() {
		return termsBeforeUpdate;
	}

	public List<Term> getTermsAfterUpdate() {
		return termsAfterUpdate;
	}

	/**
	 * The reverse keeps the same description and passes the same list objects without copying
	 * them; reversing twice restores the first order, e.g. (A, B) becomes (B, A) and then (A, B)
	 * again.
	 */
	public SynchronizedMessage getOppositeMessage() {
		return new BulkTermUpdateMessage(super.getDescription(), termsAfterUpdate, termsBeforeUpdate);
	}

}
