package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.UpdateTermMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Base class that all panels representing a term must inherit from.
 *
 */
public abstract class TermPanel extends JPanel implements FocusListener {
	/**
	 * TermPanel registers itself as the focus listener of every input it creates. Leaving any one
	 * of them compares all fields with the term and saves if anything differs, not just the field
	 * that lost focus.
	 */
	private static final long serialVersionUID = 1L;

	protected Term term;
	protected TermTracker tm;
	protected MessageManager mm;
	protected CustomFieldConfiguration cfc;
	protected AuthorityTracker at;
	protected Thesaurus thesaurus;
	
	// panel components
	protected JLabel title;
	// description/term
	protected JLabel descriptionLabel;
	protected JTextField descriptionTextField;
	// authority
	protected JLabel authorityLabel;
	protected AuthorityComboBox authorityComboBox;
		
	// custom fields; these still need to be added, the customLabels array holds the associated JLabel
	protected List<JLabel> customLabels; 
	protected List<CustomFieldInput> customInputFields;
	
	// notes
	protected JTabbedPane notesTabbedPane;
	protected JEditorPane scopeNotesEditorPane;
	protected JEditorPane internalNotesEditorPane;
	protected JEditorPane sourceNotesEditorPane;

	/**
	 * mm, tm, at and term are used without null checks (at is read right here, term later). cfc
	 * may be null, in which case the panel has no custom fields.
	 */
	public TermPanel(MessageManager mm, TermTracker tm, CustomFieldConfiguration cfc, Thesaurus thesaurus, AuthorityTracker at,
			Term term, String titleString) {
		// set up instance variables
		this.mm = mm;
		this.tm = tm;
		this.cfc = cfc;
		this.at = at;
		this.thesaurus = thesaurus;
		this.term = term;
		
		// create GUI panel components
		title = new JLabel(titleString);
		
		// description
		descriptionLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "termLabel"));
		descriptionTextField = new JTextField();
		descriptionTextField.addFocusListener(this);


		// authority
		authorityLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "authorityLabel"));
		authorityComboBox = new AuthorityComboBox(this.mm, Authority.ALPHABETICAL_COMPARATOR, this.at.getAllAuthorities());
		authorityComboBox.addFocusListener(this);

		// custom fields
		customLabels = new ArrayList<>();
		customInputFields = new ArrayList<>();
		// customLabels and customInputFields are filled in the same order, so entry i of one
		// belongs to entry i of the other. Without a configuration both lists stay empty.
		if (this.cfc != null) {
			for (CustomFieldDefinition def : this.cfc.getCustomFields()) {
				customLabels.add(new JLabel(def.getFieldName()+":"));
				CustomFieldInput field = new CustomFieldInput(def);
				field.getJComponent().addFocusListener(this);
				customInputFields.add(field); 
			}
		}
		
		// notes
		scopeNotesEditorPane = new JEditorPane();
		scopeNotesEditorPane.addFocusListener(this);
		internalNotesEditorPane = new JEditorPane();
		internalNotesEditorPane.addFocusListener(this);
		sourceNotesEditorPane = new JEditorPane();
		sourceNotesEditorPane.addFocusListener(this);
		
		notesTabbedPane = new JTabbedPane();
		notesTabbedPane.add(LocalizationHelper.getString(this.getClass(), "scopeNotesLabel"), new JScrollPane(scopeNotesEditorPane));
		notesTabbedPane.add(LocalizationHelper.getString(this.getClass(), "internalNotesLabel"), new JScrollPane(internalNotesEditorPane));
		notesTabbedPane.add(LocalizationHelper.getString(this.getClass(), "sourceNotesLabel"), new JScrollPane(sourceNotesEditorPane));
	}
	
	/**
	 * Unregisters the panel, in particular with regards to the authority combo box's listener.
	 */
	public void unregister() {
		this.authorityComboBox.unregister();
	}

	/**
	 * Refreshes the entire panel from the values in the associated <code>Term</code> object.
	 */
	public void refreshFromTerm() {
		// description
		this.descriptionTextField.setText(this.term.getDescription());
		
		// authority
		this.authorityComboBox.setSelectedItem(this.at.getAuthority(this.term.authorityId));
		
		// notes
		this.scopeNotesEditorPane.setText(this.term.getScopeNotes());
		this.internalNotesEditorPane.setText(this.term.getInternalNotes());
		this.sourceNotesEditorPane.setText(this.term.getSourceNotes());
		
		// custom fields
		for (CustomFieldInput field : this.customInputFields) {
			// The definition is the key used both to read the term's value here and to write it in
			// saveChanges.
			CustomFieldDefinition key = field.getCustomFieldDefinition();
			field.setValue(this.term.getCustomFieldValue(key));
		}
	}
	
	/**
	 * @return True if the term's narrower, broader, or related terms have been changed by the panel.
	 */
	public abstract boolean haveRelationshipsChanged();
	
	/**
	 * @return True if the description, authority, custom fields or notes have been changed by the user.
	 */
	public boolean haveFieldsBeenModified() {
		// Unlike the other methods, this one checks term and fails if it is null. focusLost
		// therefore throws when the panel has no term.
		if (this.term == null) throw new IllegalStateException();
		
		// description
		boolean result = !areStringsEquivalent(this.term.getDescription(), this.descriptionTextField.getText(), true);
		// The method returns at the first difference. The order of the checks changes only how
		// much work is done, never the result.
		if (result) return result;
		
		// authority
		Authority selectedAuthority = (Authority) this.authorityComboBox.getSelectedItem();
		// An empty selection counts as a change only when the term's authorityId is not -1. A
		// selected authority counts as a change when its databaseId differs.
		if (selectedAuthority == null && this.term.authorityId != Term.UNSET_FIELD) {
			return true;
		}
		if (selectedAuthority != null && selectedAuthority.databaseId != this.term.authorityId) {
			return true;
		}
		
		// custom fields
		for (CustomFieldInput field : this.customInputFields) {
			// Null and "" count as equal here. A custom field the term never had, shown as empty,
			// is therefore not a modification.
			result = !areStringsEquivalent(this.term.getCustomFieldValue(field.getCustomFieldDefinition()), field.getValue() , true);
			if (result) return result;
		}
		
		// notes
		result = !areStringsEquivalent(this.term.getScopeNotes(), this.scopeNotesEditorPane.getText(), true);
		if (result) return result;
		result = !areStringsEquivalent(this.term.getInternalNotes(), this.internalNotesEditorPane.getText(), true);
		if (result) return result;
		result = !areStringsEquivalent(this.term.getSourceNotes(), this.sourceNotesEditorPane.getText(), true);
		if (result) return result;
		
		// Reached only when every check found no difference, so this is always false.
		return result;
	}
	
	/**
	 * Saves the changes in the panel's description, authority, custom fields and notes back to the associated
	 * term by passing an update message, and resets the panel if the update fails.
	 */
	public void saveChanges() {
		// Two copies are made: oldTerm keeps the state before the edit, and newTerm collects the
		// panel's values. The message carries both, and this.term is not assigned here.
		Term oldTerm = new Term(this.term);
		Term newTerm = new Term(this.term);
		// name/description
		newTerm.setDescription(this.descriptionTextField.getText());
		// authority
		newTerm.authorityId = (this.authorityComboBox.getSelectedItem() == null) ? Term.UNSET_FIELD : ((Authority) this.authorityComboBox.getSelectedItem()).databaseId;
		// custom fields
		for (CustomFieldInput field : this.customInputFields) {
			newTerm.setCustomFieldValue(field.getCustomFieldDefinition(), field.getValue());
		}
		// notes
		newTerm.setInternalNotes(this.internalNotesEditorPane.getText());
		newTerm.setScopeNotes(this.scopeNotesEditorPane.getText());
		newTerm.setSourceNotes(this.sourceNotesEditorPane.getText());
		
		// If processing fails, the panel is reloaded from term so the fields show the stored
		// values again. The error is then queued for display.
		try {
			UpdateTermMessage updateTerm = new UpdateTermMessage(oldTerm, newTerm, this.thesaurus, new BitFlagScope(ScopeManager.TERM_SCOPE_FLAG));
			this.mm.passSequentialMessage(updateTerm);
		} catch (MessageProcessingFailedException e) {
			// just reset the panel; something's obviously wrong here
			e.printStackTrace();
			this.refreshFromTerm();
			this.mm.queueAsynchronousMessage(new DisplayErrorMessage(e));
		}
	}
	
	/**
	 * Compares two strings, and returns true if they are equivalent.  Strings are equivalent if (1) they match
	 * or (2), if emptyEqualsNull is set and either string is null, the other string is null or empty.
	 * @param s1 The first string to compare
	 * @param s2 The second string to compare
	 * @param emptyEqualsNull If true, null strings will be equivalent to empty strings.  This means that a null string
	 * and an empty string will be equivalent regardless of the order in which the strings are inputted.
	 * @return True if the Strings are equivalent.
	 */
	protected static boolean areStringsEquivalent(String s1, String s2, boolean emptyEqualsNull) {
		// Each else belongs to the nearest if. Examples: (null, null, any) gives true; (null, "",
		// true) gives true; (null, "", false) gives false; ("", null, true) gives true; ("a", "a",
		// any) gives true.
		if (s1 == null) if (s2 == null || (s2.equals("") && emptyEqualsNull)) return true;
		else return false;
		else {
			if (s2 == null) if (s1.equals("") && emptyEqualsNull) return true;
			else return false;
			else {
				return s1.equals(s2);
			}
		}
	}

	@Override
	public void focusGained(FocusEvent e) {}

	@Override
	public void focusLost(FocusEvent e) {
		// The change check runs before saving, so focus moving through unchanged fields sends no
		// update message.
		if (this.haveFieldsBeenModified()) {
			this.saveChanges();
		}
	}
	
	/**
	 * Returns one entry per id, in the same order, as given by the tracker. termIds must not be
	 * null.
	 */
	protected List<Term> resolveTermIds(List<Integer> termIds) {
		ArrayList<Term> result = new ArrayList<Term>(termIds.size());
		for (Integer i : termIds) {
			result.add(this.tm.getTerm(i));
		}
		return result;
	}


}
