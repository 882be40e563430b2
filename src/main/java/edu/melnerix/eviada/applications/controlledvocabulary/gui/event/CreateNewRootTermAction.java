/*
 * Creates a new top-level term in one thesaurus. A query message first supplies a default new
 * term. A term is then built from it, given the thesaurus id and a localized placeholder
 * description, and sent as an add-term message under the term permission scope. No broader term is
 * attached here, which leaves the new term at the root.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.QueryNewDefaultTermMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.AddTermMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CreateNewRootTermAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MessageManager mm;
	private Thesaurus thesaurus;

	public CreateNewRootTermAction(MessageManager mm, Thesaurus thesaurus) {
		// The thesaurus name is filled into the localized label, so the thesaurus must be non-null
		// when the action is built.
		super(LocalizationHelper.getString(CreateNewRootTermAction.class, "name", new Object[] {
			thesaurus.name
		}));

		this.mm = mm;
		this.thesaurus = thesaurus;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			QueryNewDefaultTermMessage queryNewDefaultTermMessage = new QueryNewDefaultTermMessage();
			// The query message is filled in by its handler, so the default term can be read only
			// after this call returns.
			mm.passQueryMessage(queryNewDefaultTermMessage);

			// The thesaurus id and description below are set on this new object, not on the one
			// the query holds.
			Term newTerm = new Term(queryNewDefaultTermMessage.getDefaultNewTerm());
			newTerm.thesaurusId = thesaurus.databaseId;
			newTerm.setDescription(LocalizationHelper.getString(getClass(), "newTermName"));

			// permission bit for term updates
			AddTermMessage addMessage = new AddTermMessage(newTerm, thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG));
			mm.passSequentialMessage(addMessage);
		} catch (MessageProcessingFailedException mpfe) {
			mpfe.printStackTrace();
			// A failure in either the query or the add lands here and is shown to the user.
			mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
		}
	}
}
