/*
 * Triggers an undoable deletion of one term together with its relationships in a given thesaurus,
 * in a scope chosen by the caller.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.TriggerUndoableAction;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class TriggerDeleteTermAndRelationshipsMessage extends TriggerUndoableAction {
	private Term termToDelete;
	private Thesaurus thesaurus;

	public TriggerDeleteTermAndRelationshipsMessage(Term termToDelete, Thesaurus thesaurus, Scope scope) {
		// The description takes the term name and then the thesaurus name, so a null term or
		// thesaurus throws here before either field is stored.
		super(LocalizationHelper.getString(TriggerDeleteTermAndRelationshipsMessage.class, "description", new Object[]{termToDelete.name, thesaurus.name}), scope);

		this.termToDelete = termToDelete;
		this.thesaurus = thesaurus;
	}

	public Term getTerm() {
		return termToDelete;
	}

	public Thesaurus getThesaurus() {
		return thesaurus;
	}
}
