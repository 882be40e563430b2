package edu.melnerix.eviada.applications.controlledvocabulary;

import static edu.melnerix.eviada.applications.controlledvocabulary.RunningApplication.waitUntil;

import edu.melnerix.eviada.DialogDriver;

import java.awt.Container;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Alphabetical and Hierarchical buttons switch every thesaurus, the deactivated ones too.
 */
public class ViewModeButtonsTest {

	@Test
	public void theButtonsSwitchShownAndDeactivatedThesauri() throws Exception {
		RunningApplication app = RunningApplication.connected("h3viewmode");
		List<JRadioButton> modes = DialogDriver.find(app.frame.getContentPane(), JRadioButton.class);
		// hierarchical: Art holds Painting, which holds Fresco
		waitUntil(() -> topLevelTerms(app) == 1);

		SwingUtilities.invokeLater(modes.get(0)::doClick);
		waitUntil(() -> topLevelTerms(app) == 2);

		app.click("Thesaurus", "Delete Thesaurus", "Art");
		waitUntil(() -> app.tabs.getTabCount() == 0);
		SwingUtilities.invokeLater(modes.get(1)::doClick);
		app.click("Thesaurus", "Recover Thesaurus", "Art");
		waitUntil(() -> app.tabTitles().equals(List.of("Art")) && topLevelTerms(app) == 1);
	}

	/** How many terms the shown tree of the first tab lists under the thesaurus node. */
	private static int topLevelTerms(RunningApplication app) {
		for (JTree tree : DialogDriver.find((Container) app.tabs.getComponentAt(0), JTree.class)) {
			if (tree.isShowing()) {
				return tree.getModel().getChildCount(tree.getModel().getRoot());
			}
		}
		return -1;
	}
}
