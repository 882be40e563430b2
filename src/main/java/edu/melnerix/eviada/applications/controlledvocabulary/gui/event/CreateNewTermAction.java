/*
 * Adds one new narrower term under each currently selected term. A single query supplies the
 * default new term. Each selected term then gets its own bulk update that links parent and child
 * both ways: the old list holds a snapshot of the parent, and the new list holds the updated
 * parent and the new child. The updates are sent one by one in selection order.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.messaging.BulkTermUpdateMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.QueryNewDefaultTermMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.TermSelector;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

public class CreateNewTermAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MessageManager mm;
	private TermSelector termSelector;
	private Thesaurus thesaurus;

	public CreateNewTermAction(MessageManager mm, TermSelector termSelector, Thesaurus thesaurus) {
		super(LocalizationHelper.getString(CreateNewTermAction.class, "name"));

		this.mm = mm;
		this.termSelector = termSelector;
		this.thesaurus = thesaurus;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			QueryNewDefaultTermMessage queryNewDefaultTermMessage = new QueryNewDefaultTermMessage();
			// Queried once and reused, so every new term in this run starts from the same default.
			mm.passQueryMessage(queryNewDefaultTermMessage);

			// Add a new narrower term under each selected term
			for (Term mainTerm : termSelector.getSelectedTerms()) {
				Term newTerm = new Term(queryNewDefaultTermMessage.getDefaultNewTerm());
				// The child joins the parent's thesaurus, not necessarily the thesaurus held by
				// this action.
				newTerm.thesaurusId = mainTerm.thesaurusId;
				newTerm.setDescription(LocalizationHelper.getString(getClass(), "newTermName"));

				Term mainTermCopy = new Term(mainTerm);

				// Both directions are set, so the parent lists the child as narrower and the child
				// lists the parent as broader.
				newTerm.addBroaderTerm(mainTermCopy.databaseId);
				mainTermCopy.addNarrowerTerm(newTerm.databaseId);

				List<Term> oldTerms = new ArrayList<Term>();
				// A second copy of the unchanged parent serves as the before state, alongside the
				// edited copy placed in newTerms.
				oldTerms.add(new Term(mainTerm));

				List<Term> newTerms = new ArrayList<Term>();
				newTerms.add(mainTermCopy);
				newTerms.add(newTerm);
				BulkTermUpdateMessage btum = new BulkTermUpdateMessage(LocalizationHelper.getString(getClass(), "description"), oldTerms, newTerms);

				// A failure here jumps out of the loop. Updates already sent for earlier selected
				// terms stay, and later ones are not sent. With no selected terms the loop sends
				// nothing.
				mm.passSequentialMessage(btum);
			}
		} catch (MessageProcessingFailedException mpfe) {
			mpfe.printStackTrace();
			mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
		}

	}

}
