/*
 * Wraps a single component in a BorderLayout so that a JScrollPane viewport can size it. Its width
 * follows the viewport, while its height follows the component's preferred height. Scrolling moves
 * in fixed steps.
 */
package edu.melnerix.eviada.shared.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * A scrollable container for a component that tracks the width of the viewport
 * and scrolls in fixed steps.
 */
public class PageScrollingContainer extends JComponent implements Scrollable {
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;

    private JScrollPane parent;
    private JComponent component;

    public PageScrollingContainer(JComponent component, JScrollPane parent) {
        this.component = component;
        this.parent = parent;
        setLayout(new BorderLayout());
        add(this.component, BorderLayout.CENTER);
    }

    /**
     * The component's preferred size, at the viewport's width.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        Dimension size = this.component.getPreferredSize();
        // The width comes from the scroll pane's viewport rather than the component, so it is 0
        // until the pane has been laid out.
        size.width = this.parent.getViewport().getWidth();
        return size;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A fixed 15 pixels for either orientation and direction.
        return 15;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // This matches the unit increment, so a page scroll moves no further than one step.
        return 15;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // A true value makes the viewport stretch or squeeze this container to its own width.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

}
