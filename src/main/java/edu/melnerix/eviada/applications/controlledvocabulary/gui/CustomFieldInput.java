/*
 * Wraps one input for a custom field: a combo box of the definition's value options when getValues
 * is non-null, otherwise a free text area, and converts between that component and the field's
 * stored option string. Exactly one of the two component fields is set, and every accessor
 * branches on whether the combo box exists.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Create an input gui based on the custom field definition: a combo box when the definition has values, otherwise a text area.
 */
public class CustomFieldInput {
	private CustomFieldDefinition fieldDef;
	private JComboBox comboBox;
	private JTextArea textArea;

	public CustomFieldInput(CustomFieldDefinition fieldDef) {
		this.fieldDef = fieldDef;

		if (fieldDef.getValues() == null) {
			textArea = new JTextArea();
		}
		else {
			comboBox = new JComboBox(fieldDef.getValues());
			comboBox.setRenderer(new CustomFieldDefinitionBoxRenderer());
		}
	}

	public CustomFieldDefinition getCustomFieldDefinition() {
		return this.fieldDef;
	}

	public JComponent getJComponent() {
		if (comboBox != null) {
			return comboBox;
		}
		else {
			return textArea;
		}
	}

	/**
	 * Returns the selected option's stored option string, not its display name, or null when
	 * nothing is selected.
	 */
	public String getValue() {
		if (comboBox != null) {
			CustomFieldDefinition.FieldValueOptionDefinition fvo = (CustomFieldDefinition.FieldValueOptionDefinition) comboBox.getSelectedItem();
			return fvo == null ? null : fvo.getOption();
		}
		else {
			return textArea.getText();
		}
	}

	/**
	 * Selects the first option whose string equals newValue; with no match, a null newValue
	 * included, the selection is cleared and the renderer shows the localized prompt.
	 */
	public void setValue(String newValue) {
		if (comboBox != null) {
			for (int i = 0; i < comboBox.getItemCount(); i++) {
				if (((CustomFieldDefinition.FieldValueOptionDefinition) comboBox.getItemAt(i)).getOption().equals(newValue)) {
					comboBox.setSelectedIndex(i);
					return;
				}
			}
			comboBox.setSelectedItem(null);
		}
		else {
			textArea.setText(newValue);
		}
	}

	private static class CustomFieldDefinitionBoxRenderer extends BasicComboBoxRenderer {
		private static final long serialVersionUID = 1L;

		/**
		 * A null item, the cleared selection, is shown as a localized prompt; options show their
		 * display name.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			CustomFieldDefinition.FieldValueOptionDefinition fvo = (CustomFieldDefinition.FieldValueOptionDefinition) value;
			return super.getListCellRendererComponent(list, (value == null ? LocalizationHelper.getString(this.getClass(), "selectAValue") : fvo.getOptionDisplayName()), index, isSelected, cellHasFocus);
		}
	}

}
