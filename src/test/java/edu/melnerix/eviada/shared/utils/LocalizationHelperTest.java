/*
 * Checks that localized texts resolve for classes that show them in different ways: a message
 * description with an argument, the renderer of a CustomFieldInput combo box, and a label of
 * UnauthorizedTermPanel.
 */
package edu.melnerix.eviada.shared.utils;

import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.applications.controlledvocabulary.ThesaurusManager;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.CustomFieldInput;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.UnauthorizedTermPanel;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition.FieldValueOptionDefinition;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.messaging.NotifyRemovedTermMessage;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.Scope;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.junit.Test;

/**
 * The program's texts, looked up by the classes that show them.
 */
public class LocalizationHelperTest {

	@Test
	public void messageDescriptionFillsInItsArgument() {
		// The term's name fills the quoted placeholder in the description.
		assertEquals("Term \"Bridges\" was removed", new NotifyRemovedTermMessage(new Term("Bridges"), Scope.ANY).getDescription());
	}

	@Test
	public void nestedClassReadsItsTopLevelClassBundle() {
		CustomFieldDefinition field = new CustomFieldDefinition("Status", new FieldValueOptionDefinition[] {
				new FieldValueOptionDefinition("a", "Approved", null, 1, true) });
		@SuppressWarnings("unchecked")
		ListCellRenderer<Object> renderer = ((JComboBox<Object>) new CustomFieldInput(field).getJComponent()).getRenderer();
		Component shown = renderer.getListCellRendererComponent(new JList<Object>(), null, -1, false, false);
		assertEquals("(Select a value)", ((JLabel) shown).getText());
	}

	@Test
	public void subclassReadsTheTextsOfTermPanel() {
		ThesaurusManager tm = new ThesaurusManager(DefaultMessageManager.getInstance(), null);
		// The same ThesaurusManager fills both of its parameter slots, and the two nulls are left
		// unset.
		UnauthorizedTermPanel panel = new UnauthorizedTermPanel(DefaultMessageManager.getInstance(), tm, null, null, tm, new Term("Bridges"), "Edit");
		// The first label is taken to be the panel's title, so the second direct JLabel child
		// holds the "Term:" text.
		assertEquals("Term:", firstLabelAfterTitle(panel));
	}

	/**
	 * Counts only direct JLabel children, ignoring those inside nested containers. It returns null
	 * when fewer than two exist.
	 */
	private static String firstLabelAfterTitle(Container panel) {
		int labels = 0;
		for (Component c : panel.getComponents()) {
			if (c instanceof JLabel && ++labels == 2) {
				return ((JLabel) c).getText();
			}
		}
		return null;
	}
}
