/*
 * Removes one relationship between two terms in both directions and warns about a term left
 * without a broader term. The first term drops relType toward the second, and the second drops the
 * opposite type toward the first. Both updates go out in one compound sequential message. After
 * the send returns, a warning is queued when a broader link was removed and the narrower side has
 * no broader terms left.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayWarningMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.UpdateTermMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultCompoundSequentialMessage;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

public class DeleteRelationshipAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MessageManager mm;
	private Thesaurus thesaurus;
	private Term.RelationshipType relType;
	private Term firstTerm;
	private Term nextTerm;

	public DeleteRelationshipAction(MessageManager mm, Term.RelationshipType relType, Term firstTerm, Term nextTerm, Thesaurus thesaurus) {
		// The label fills in the relationship type and both term names, so all three must be
		// non-null.
		super(LocalizationHelper.getString(DeleteRelationshipAction.class, "name", new Object[] {
		      relType.toString(), firstTerm.name, nextTerm.name
		}));

		this.mm = mm;
		this.relType = relType;
		this.firstTerm = firstTerm;
		this.nextTerm = nextTerm;
		this.thesaurus = thesaurus;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Only copies are edited. The fields keep the terms as they were, and fresh copies of
			// them become the old states below.
			Term newFirstTerm = new Term(firstTerm);
			newFirstTerm.removeTerm(relType, nextTerm.databaseId);

			Term newNextTerm = new Term(nextTerm);
			// getOpposite gives the reverse type, so removing NARROWER from the first term pairs
			// with removing BROADER from the second, which keeps both terms' lists consistent.
			newNextTerm.removeTerm(Term.RelationshipType.getOpposite(relType), firstTerm.databaseId);

			// Pack both updates in a compound message.
			ArrayList messages = new ArrayList();
			// The first term's update is listed before the second's in the compound message.
			messages.add(new UpdateTermMessage(new Term(firstTerm), newFirstTerm, thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG)));
			messages.add(new UpdateTermMessage(new Term(nextTerm), newNextTerm, thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG)));
			mm.passSequentialMessage(new DefaultCompoundSequentialMessage("Deleted \"" + relType + "\" relationship.", messages));

			/*
			 * If this delete left a term without any broader term, warn the
			 * user.
			 */
			if ((relType == Term.RelationshipType.NARROWER) && (newNextTerm.getBroaderTerms().isEmpty())) {
				mm.queueAsynchronousMessage(new DisplayWarningMessage(LocalizationHelper
				      .getString(getClass(), "orphanedTermWarning", new Object[] { nextTerm.name, thesaurus.name })));
			} else if ((relType == Term.RelationshipType.BROADER) && (newFirstTerm.getBroaderTerms().isEmpty())) {
				mm.queueAsynchronousMessage(new DisplayWarningMessage(LocalizationHelper
				      .getString(getClass(), "orphanedTermWarning", new Object[] { firstTerm.name, thesaurus.name })));
			}
		} catch (MessageProcessingFailedException mpfe) {
			// A failed send also skips both warnings, because the exception leaves the try block
			// before reaching them.
			mpfe.printStackTrace();
			mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
		}
	}
}
