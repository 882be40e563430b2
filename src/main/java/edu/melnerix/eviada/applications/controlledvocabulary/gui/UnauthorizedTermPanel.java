/*
 * Shows and edits a term in the unauthorized role: the shared term fields from TermPanel plus a
 * list of the terms to use instead, stored as the term's authorized relationships. The constructor
 * wires listeners and lays out the grid, then calls refreshFromTerm, which rebuilds the list model
 * from the term's authorized ids each time it runs. haveRelationshipsChanged compares that model's
 * terms with the ids stored on the term, so it sees the model refreshFromTerm last installed plus
 * any edits made through the list.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class UnauthorizedTermPanel extends TermPanel {

	private static final long serialVersionUID = 1L;

	/*
	 * Use terms panel
	 */
	protected JLabel useTermsLabel = new JLabel(LocalizationHelper.getString(getClass(), "useTermsLabel"));
	/**
	 * The list object lives for the whole panel and only its model is swapped on refresh, so the
	 * listeners added in the constructor stay attached.
	 */
	protected JList useTermsList = new JList();
	protected RelatedTermListModel useTermsListModel;
	protected JScrollPane useTermsScrollPane;

	public UnauthorizedTermPanel(MessageManager mm, TermTracker tm, CustomFieldConfiguration customFieldConfig, Thesaurus thesaurus, AuthorityTracker authorityTracker, Term mainTerm, String editDescription) {
		super(mm, tm, customFieldConfig, thesaurus, authorityTracker, mainTerm, editDescription);

		useTermsList.addFocusListener(this);
		useTermsList.addKeyListener(new RelatedTermListModel.DeleteKeyListener(useTermsList));

		// The term id given to the mouse listener is read once here, so the listener stays tied to
		// the term the panel was built for.
		useTermsList.addMouseListener(new RelatedTermListModel.TermListMouseListener(this.mm, tm, useTermsList, this.term.databaseId, this.thesaurus, Term.RelationshipType.AUTHORIZED));

		useTermsScrollPane = new JScrollPane();
		useTermsScrollPane.getViewport().add(useTermsList);

		Insets relateTermsInset = new Insets(2, 2, 2, 2);

		setLayout(new GridBagLayout());
		add(title, new GridBagConstraints(0, 0, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, relateTermsInset, 0, 0));
		add(descriptionLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, relateTermsInset, 0, 0));
		add(descriptionTextField, new GridBagConstraints(1, 1, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, relateTermsInset, 0, 0));
		add(authorityLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, relateTermsInset, 0, 0));
		add(authorityComboBox, new GridBagConstraints(1, 2, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, relateTermsInset, 0, 0));

		// Rows 0 to 2 hold the title, description and authority, and custom fields take one row
		// each from row 3. With two custom fields they fill rows 3 and 4, rowIndex ends at 5, the
		// use-terms list goes in row 6 and the notes in row 7.
		int rowIndex = 3;
		for (int i = 0; i < customLabels.size(); i++) {
			add(customLabels.get(i), new GridBagConstraints(0, rowIndex, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, relateTermsInset, 0, 0));
			add(customInputFields.get(i).getJComponent(), new GridBagConstraints(1, rowIndex, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, relateTermsInset, 0, 0));
			rowIndex++;
		}

		add(useTermsLabel, new GridBagConstraints(0, rowIndex + 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, relateTermsInset, 0, 0));
		// Weight 1 here against weight 2 for the notes pane gives the notes twice the extra
		// vertical space when the panel grows.
		add(useTermsScrollPane, new GridBagConstraints(1, rowIndex + 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, relateTermsInset, 0, 0));
		add(notesTabbedPane, new GridBagConstraints(0, rowIndex + 2, 4, 1, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 15, 4, 15), 0, 0));

		// Fills useTermsListModel, which haveRelationshipsChanged reads.
		refreshFromTerm();
	}

	@Override
	public void refreshFromTerm() {
		super.refreshFromTerm();

		// A fresh model replaces the old one, so any unsaved edits to the list are dropped.
		useTermsListModel = new RelatedTermListModel(mm, term, tm, Term.RelationshipType.AUTHORIZED, resolveTermIds(term.getAuthorizedTerms()), thesaurus);
		useTermsList.setModel(useTermsListModel);
		// Constructing a DropTarget on the list makes it the list's drop target. This replaces the
		// one from the previous refresh, so drops reach the new model.
		new DropTarget(useTermsList, useTermsListModel);
	}

	@Override
	public boolean haveRelationshipsChanged() {
		// Works on a copy so the term's own list is untouched. Each listed term must remove one
		// matching id, and any failed removal or leftover id means a change. For stored [5, 7]:
		// list [7, 5] empties the copy and returns false, list [5] leaves 7 and returns true, and
		// list [5, 5] fails on the second 5 and returns true.
		ArrayList<Integer> relatedTermsIds = new ArrayList<Integer>(term.getAuthorizedTerms());

		for (Term relatedTerm : useTermsListModel.getTerms()) {
			// Boxing to Integer selects remove(Object); a plain int would call remove(int) and
			// remove by index.
			if (!relatedTermsIds.remove(new Integer(relatedTerm.databaseId))) {
				return true;
			}
		}

		if (!relatedTermsIds.isEmpty()) {
			return true;
		}

		return false;
	}

}
