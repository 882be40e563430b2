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
     * Always returns null.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        this.component.getPreferredSize().width = this.parent.getViewport().getWidth();
        return null;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Both increments are a fixed 15 pixels, whatever the orientation or direction.
        return 15;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 15;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The component is sized to the viewport width, so no horizontal scrollbar appears.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Height follows the preferred size, so taller content scrolls vertically.
        return false;
    }

}
