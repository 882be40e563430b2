/*
 * Checks that PageScrollingContainer, placed in a JScrollPane's viewport, reports the viewport's
 * current width with the content's preferred height, and leaves the content's own preferred size
 * as it was.
 */
package edu.melnerix.eviada.shared.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.Test;

/**
 * The scroll panes of the MARC import dialogs size their view through PageScrollingContainer.
 */
public class PageScrollingContainerTest {

	@Test
	public void viewportWantsTheComponentsHeightAtTheViewportsWidth() {
		JPanel content = new JPanel();
		content.setPreferredSize(new Dimension(300, 200));
		JScrollPane pane = new JScrollPane();
		PageScrollingContainer container = new PageScrollingContainer(content, pane);
		pane.getViewport().add(container);
		pane.setSize(250, 120);
		// The size and layout give the viewport a real width before it is queried, and the
		// assertion below confirms that width is not zero.
		pane.doLayout();

		Dimension size = container.getPreferredScrollableViewportSize();

		assertTrue(pane.getViewport().getWidth() > 0);
		// With content preferring 300x200, the result is (viewport width, 200): the width follows
		// the viewport, not the 300.
		assertEquals(new Dimension(pane.getViewport().getWidth(), 200), size);
		assertEquals(new Dimension(300, 200), content.getPreferredSize());
	}
}
