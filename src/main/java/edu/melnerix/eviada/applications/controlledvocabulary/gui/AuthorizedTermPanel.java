/*
 * Editor panel for an authorized thesaurus term, adding four relationship lists (broader,
 * narrower, related and used-for, the last backed by the term's unauthorized terms) and a button
 * for new lead-in terms to the fields inherited from TermPanel. The constructor wires each list
 * with focus, delete-key and mouse listeners tied to the term's databaseId and relationship type,
 * then lays everything out and calls refreshFromTerm. refreshFromTerm builds a fresh
 * RelatedTermListModel per list from the term's stored id lists, and haveRelationshipsChanged
 * compares those models back against the same id lists. New lead-in terms go out as an
 * AddLeadInTermMessage through the message manager.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddLeadInTermMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AuthorizedTermPanel extends TermPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	/** Action command of the button that adds a new used for term. */
	public static final String NEW_LEAD_IN_TERM_ACTION_COMMAND = "leadIn";

	/** Broader terms label. */
	protected JLabel broaderTermsLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "broaderTermsLabel"));

	/** Broader terms list. */
	protected JList broaderTermsList = new JList();

	/** Broader terms list model. */
	protected RelatedTermListModel broaderTermsListModel;

	/** Broader terms scroll pane. */
	protected JScrollPane broaderTermsScrollPane;

	/** Narrower terms label. */
	protected JLabel narrowerTermsLabel;

	/** Narrower terms list. */
	protected JList narrowerTermsList;

	/** Narrower terms list model. */
	protected RelatedTermListModel narrowerTermsListModel;

	/** Narrower terms scroll pane. */
	protected JScrollPane narrowerTermsScrollPane;

	/** Related terms label. */
	protected JLabel relatedTermsLabel;

	/** Related terms list. */
	protected JList relatedTermsList;

	/** Related terms list model. */
	protected RelatedTermListModel relatedTermsListModel;

	/** Related terms scroll pane. */
	protected JScrollPane relatedTermsScrollPane;

	/** Button to add new leadin terms for this authorized term. */
	protected JButton addNewUsedForTermButton;

	/** Used for terms label. */
	protected JLabel usedForTermsLabel;

	/** Used for terms list. */
	protected JList usedForTermsList;

	/** Used for terms list model. */
	protected RelatedTermListModel usedForTermsListModel;

	/** Used for terms scroll pane. */
	protected JScrollPane usedForTermsScrollPane;

	/**
	 * Builds the four lists before the layout reads them; their models come from refreshFromTerm,
	 * called last, so the lists are empty until then.
	 */
	public AuthorizedTermPanel(MessageManager mm, TermTracker tm, CustomFieldConfiguration customFieldConfiguration, Thesaurus thesaurus, AuthorityTracker at, Term term, String titleString,
			TermDisplayDesktopPane desktop) {
		super(mm, tm, customFieldConfiguration, thesaurus, at, term, titleString);

		// Broader terms
		broaderTermsList.addFocusListener(this);
		// Each list gets a delete-key listener and a mouse listener bound to this term's id and
		// the relationship type its entries represent; the broader list and its label come from
		// field initializers, the other three are created here.
		broaderTermsList.addKeyListener(new RelatedTermListModel.DeleteKeyListener(broaderTermsList));
		broaderTermsList.addMouseListener(new RelatedTermListModel.TermListMouseListener(mm, tm, broaderTermsList, this.term.databaseId, this.thesaurus, Term.RelationshipType.BROADER));

		broaderTermsScrollPane = new JScrollPane();
		broaderTermsScrollPane.getViewport().add(broaderTermsList);

		// Narrower terms
		narrowerTermsLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "narrowerTermsLabel"));
		narrowerTermsList = new JList();
		narrowerTermsList.addFocusListener(this);
		narrowerTermsList.addKeyListener(new RelatedTermListModel.DeleteKeyListener(narrowerTermsList));
		narrowerTermsList.addMouseListener(new RelatedTermListModel.TermListMouseListener(mm, tm, narrowerTermsList, this.term.databaseId, this.thesaurus, Term.RelationshipType.NARROWER));

		narrowerTermsScrollPane = new JScrollPane();
		narrowerTermsScrollPane.getViewport().add(narrowerTermsList);

		// Related terms
		relatedTermsLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "relatedTermsLabel"));
		relatedTermsList = new JList();
		relatedTermsList.addFocusListener(this);
		relatedTermsList.addKeyListener(new RelatedTermListModel.DeleteKeyListener(relatedTermsList));
		relatedTermsList.addMouseListener(new RelatedTermListModel.TermListMouseListener(mm, tm, relatedTermsList, this.term.databaseId, this.thesaurus, Term.RelationshipType.RELATED));

		relatedTermsScrollPane = new JScrollPane();
		relatedTermsScrollPane.getViewport().add(relatedTermsList);

		// Used for terms
		usedForTermsLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "usedForTermsLabel"));
		usedForTermsList = new JList();
		usedForTermsList.addFocusListener(this);
		usedForTermsList.addKeyListener(new RelatedTermListModel.DeleteKeyListener(usedForTermsList));
		// The used-for list works on UNAUTHORIZED relationships.
		usedForTermsList.addMouseListener(new RelatedTermListModel.TermListMouseListener(mm, tm, usedForTermsList, this.term.databaseId, this.thesaurus, Term.RelationshipType.UNAUTHORIZED));

		usedForTermsScrollPane = new JScrollPane();
		usedForTermsScrollPane.getViewport().add(usedForTermsList);

		addNewUsedForTermButton = new JButton(LocalizationHelper.getString(this.getClass(), "addNewUsedForTerm"));
		addNewUsedForTermButton.setActionCommand(NEW_LEAD_IN_TERM_ACTION_COMMAND);
		// Clicks arrive in actionPerformed, which matches on this action command.
		addNewUsedForTermButton.addActionListener(this);

		// Layout
		Insets edgeInsets = new Insets(2, 2, 2, 2);
		this.setLayout(new GridBagLayout());
		// Rows 0 to 2 hold the title, description and authority; custom fields start at row 3,
		// labels in column 0 and inputs spanning columns 1 to 3.
		this.add(title, new GridBagConstraints(0, 0, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, edgeInsets, 0, 0));

		this.add(descriptionLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, edgeInsets, 0, 0));
		this.add(descriptionTextField, new GridBagConstraints(1, 1, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, edgeInsets, 0, 0));

		this.add(authorityLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, edgeInsets, 0, 0));
		this.add(authorityComboBox, new GridBagConstraints(1, 2, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, edgeInsets, 0, 0));

		int row = 2 + 1;
		// customLabels and customInputFields are read with the same index, so each input must sit
		// at the same position as its label.
		for (int i = 0; i < customLabels.size(); i++) {
			this.add(customLabels.get(i), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, edgeInsets, 0, 0));
			this.add(customInputFields.get(i).getJComponent(), new GridBagConstraints(1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, edgeInsets, 0, 0));
			row++;
		}

		JPanel broaderNarrowerPanel = new JPanel();
		broaderNarrowerPanel.setLayout(new GridBagLayout());
		broaderNarrowerPanel.add(broaderTermsLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, edgeInsets, 0, 0));
		broaderNarrowerPanel.add(narrowerTermsLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, edgeInsets, 0, 0));

		broaderNarrowerPanel.add(broaderTermsScrollPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, edgeInsets, 0, 0));
		broaderNarrowerPanel.add(narrowerTermsScrollPane, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, edgeInsets, 0, 0));

		// row now holds the first free row; the sections below use row+1 to row+6, leaving row and
		// row+5 empty, which GridBagLayout gives no height. With two custom fields row is 5: lists
		// at 6, related at 7, used-for at 8 to 9 with the button at 9, notes at 11.
		this.add(broaderNarrowerPanel, new GridBagConstraints(0, row + 1, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, edgeInsets, 0, 0));

		this.add(relatedTermsLabel, new GridBagConstraints(0, row + 2, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, edgeInsets, 0, 0));
		this.add(relatedTermsScrollPane, new GridBagConstraints(1, row + 2, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, edgeInsets, 0, 0));

		this.add(usedForTermsLabel, new GridBagConstraints(0, row + 3, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, edgeInsets, 0, 0));
		this.add(addNewUsedForTermButton, new GridBagConstraints(0, row + 4, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, edgeInsets, 0, 0));
		// The used-for scroll pane spans two rows so the label and the add button stack beside it.
		this.add(usedForTermsScrollPane, new GridBagConstraints(1, row + 3, 3, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, edgeInsets, 0, 0));

		// Weight 2 gives the notes tabs a larger share of extra space than the lists with weight
		// 1.
		this.add(notesTabbedPane, new GridBagConstraints(0, row + 6, 4, 1, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 15, 4, 15), 0, 0));

		refreshFromTerm();
	}

	/**
	 * Rebuilds all four list models from the term's stored relationship ids, so edits made in the
	 * lists and not yet saved are replaced. Each DropTarget attaches itself to its list in its
	 * constructor, with the new model as its drop listener, so the object need not be stored; the
	 * next refresh replaces it.
	 */
	public void refreshFromTerm() {
		super.refreshFromTerm();

		this.broaderTermsListModel = new RelatedTermListModel(mm, term, tm, Term.RelationshipType.BROADER, resolveTermIds(term.getBroaderTerms()), thesaurus);
		this.broaderTermsList.setModel(this.broaderTermsListModel);
		new DropTarget(this.broaderTermsList, this.broaderTermsListModel);

		this.narrowerTermsListModel = new RelatedTermListModel(mm, term, tm, Term.RelationshipType.NARROWER, resolveTermIds(term.getNarrowerTerms()), thesaurus);
		this.narrowerTermsList.setModel(this.narrowerTermsListModel);
		new DropTarget(this.narrowerTermsList, this.narrowerTermsListModel);

		this.relatedTermsListModel = new RelatedTermListModel(mm, term, tm, Term.RelationshipType.RELATED, resolveTermIds(term.getRelatedTerms()), thesaurus);
		this.relatedTermsList.setModel(this.relatedTermsListModel);
		new DropTarget(this.relatedTermsList, this.relatedTermsListModel);

		this.usedForTermsListModel = new RelatedTermListModel(mm, term, tm, Term.RelationshipType.UNAUTHORIZED, resolveTermIds(term.getUnauthorizedTerms()), thesaurus);
		this.usedForTermsList.setModel(this.usedForTermsListModel);
		new DropTarget(this.usedForTermsList, this.usedForTermsListModel);
	}

	/**
	 * Determine if these lists have actually changed from the original term.
	 * True is returned if they are different.
	 */
	public boolean haveRelationshipsChanged() {
		// Multiset comparison per list: each shown term's id is removed once from a copy of the
		// stored ids, and an id that cannot be removed or an id left over means a change. Order is
		// ignored: stored [5, 7] against shown [7, 5] empties the copy, while shown [5, 5] fails
		// on the second 5.
		ArrayList<Integer> originalBroaderTermIds = new ArrayList<Integer>(term.getBroaderTerms());
		for (Term t : this.broaderTermsListModel.getTerms()) {
			// Boxing to Integer selects remove(Object), which removes by value; remove(int) would
			// remove by index.
			if (!originalBroaderTermIds.remove(new Integer(t.databaseId))) {
				return true;
			}
		}
		if (!originalBroaderTermIds.isEmpty()) {
			return true;
		}

		// The remaining lists are checked the same way, and the first difference found ends the
		// method.
		ArrayList<Integer> originalNarrowerTermIds = new ArrayList<Integer>(term.getNarrowerTerms());
		for (Term t : this.narrowerTermsListModel.getTerms()) {
			if (!originalNarrowerTermIds.remove(new Integer(t.databaseId))) {
				return true;
			}
		}
		if (!originalNarrowerTermIds.isEmpty()) {
			return true;
		}

		ArrayList<Integer> originalRelatedTermIds = new ArrayList<Integer>(term.getRelatedTerms());
		for (Term t : this.relatedTermsListModel.getTerms()) {
			if (!originalRelatedTermIds.remove(new Integer(t.databaseId))) {
				return true;
			}
		}
		if (!originalRelatedTermIds.isEmpty()) {
			return true;
		}

		ArrayList<Integer> originalUnauthorizedTermIds = new ArrayList<Integer>(term.getUnauthorizedTerms());
		for (Term t : this.usedForTermsListModel.getTerms()) {
			if (!originalUnauthorizedTermIds.remove(new Integer(t.databaseId))) {
				return true;
			}
		}
		if (!originalUnauthorizedTermIds.isEmpty()) {
			return true;
		}

		return false; // if we got this far I guess they haven't changed. . .
	}

	/**
	 * Prompts for a lead-in term name; cancelling the dialog yields null and sends nothing, while
	 * any other text, an empty one included, is sent.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getActionCommand().equals(NEW_LEAD_IN_TERM_ACTION_COMMAND)) {
			String newLeadInTermName = JOptionPane.showInputDialog(this, LocalizationHelper.getString(this.getClass(), "newUsedForTermDialogMessage"), LocalizationHelper.getString(this.getClass(),
					"newUsedForTermDialogTitle"), JOptionPane.PLAIN_MESSAGE);

			if (newLeadInTermName != null) {

				try {
					// The term is looked up again in the tracker by its databaseId rather than
					// passing this.term. A failure is printed and queued as a DisplayErrorMessage
					// for asynchronous display, and the lists are not touched here.
					this.mm.passSequentialMessage(new AddLeadInTermMessage(tm.getTerm(term.databaseId), newLeadInTermName));
				} catch (MessageProcessingFailedException mpfe) {
					mpfe.printStackTrace();
					mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
				}
			}
		}

	}
}
