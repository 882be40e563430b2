/*
 * Requests that the display of one term be opened, closed or refreshed, in a scope chosen by the
 * caller.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class DisplayTermMessage extends AsynchronousMessage {
	private Term term;
	private Operation op;
	
	public enum Operation { OPEN, CLOSE, REFRESH };
	
	public DisplayTermMessage(Term term, Operation op, Scope scope) {
		// The description key follows op: OPEN picks openDescription, CLOSE picks
		// closeDescription, and any other value, REFRESH or null, falls through to
		// refreshDescription. Each key gets the term name as its argument, so a null term throws
		// here.
		super(
			(op == Operation.OPEN ? LocalizationHelper.getString(DisplayTermMessage.class, "openDescription", new Object[]{term.name}) : 
				(op == Operation.CLOSE ? LocalizationHelper.getString(DisplayTermMessage.class, "closeDescription", new Object[]{term.name}) : 
					LocalizationHelper.getString(DisplayTermMessage.class, "refreshDescription", new Object[]{term.name}) )), scope);
		
		this.term = term;
		this.op = op;
	}
	
	public Term getTerm() { return term; }
	public Operation getOp() { return op; }
}
