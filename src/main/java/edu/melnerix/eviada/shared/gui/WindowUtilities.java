package edu.melnerix.eviada.shared.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class WindowUtilities {
    /**
     * Create a JDialog owned by 'parent' or by the Frame or Dialog containing it.
     * If 'parent' is a Component without such an ancestor, 'null' is returned; if it
     * is not a Component, an IllegalArgumentException is thrown.
     */
    public static JDialog instantiateDialog(Object parent) {
        // Frame and Dialog are Components too, so they are tested first and own the dialog
        // directly.
        if (parent instanceof Frame)
            return new JDialog((Frame) parent);
        else if (parent instanceof Dialog)
            return new JDialog((Dialog) parent);
        else if (parent instanceof Component) {
            // An enclosing Frame is preferred over an enclosing Dialog.
            Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, (Component) parent);
            if (frame != null)
                return new JDialog(frame);
            Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, (Component) parent);
            if (dialog != null)
                return new JDialog(dialog);
        } else {
            throw new IllegalArgumentException();
        }

        // Reached only for a Component with no Frame or Dialog ancestor.
        return null;
    }

    /**
     * Center 'component' on 'parent'
     */
    public static void centerComponent(final Component parent, final Component component) {
        // getLocation is relative to the parent's container, so this is screen-accurate only when
        // parent is a top-level window.
        centerComponent(component, parent.getSize(), parent.getLocation());
    }

    /**
     * Center a component on the Window that contains 'parent'
     */
    public static void centerComponentInWindow(Component parent, Component component) {
        // Checked here because getWindowForComponent throws on null.
        if (parent == null)
            centerComponentOnScreen(component);
        else {
            Window window = getWindowForComponent(parent);
            // A component not yet added to any window falls back to the screen.
            if (window == null)
                centerComponentOnScreen(component);
            else
                centerComponent(component, window.getSize(), window.getLocation());
        }
    }

    /**
     * Center a component or dialog on the screen
     */
    public static void centerComponentOnScreen(Component component) {
        // The screen origin makes the result screen coordinates.
        centerComponent(component, Toolkit.getDefaultToolkit().getScreenSize(), new Point(0, 0));
    }

    /**
     * Center a component at the location 'location' and having the size 'size'
     */
    public static void centerComponent(final Component component, final Dimension size, final Point location) {
        int x1, x2, y1, y2;

        // Clamped so a component larger than the area sits at its top-left corner instead of going
        // negative. Example: width 800, component 200 gives 600, then offset 300.
        x1 = size.width - component.getWidth();
        if (x1 <= 0)
            x2 = 0;
        else
            x2 = x1 / 2;
        y1 = size.height - component.getHeight();
        if (y1 <= 0)
            y2 = 0;
        else
            y2 = y1 / 2;
        component.setLocation(x2 + location.x, y2 + location.y);
    }

    /**
     * Throws IllegalArgumentException on null or on a non-Component; returns null when no Window
     * encloses the component.
     */
    public static Window getWindowForComponent(Object parent) {
        if (parent instanceof Frame)
            return (Frame) parent;
        else if (parent instanceof Dialog)
            return (Dialog) parent;
        else if (parent instanceof Component) {
            Component c = (Component) parent;
            return (Window) SwingUtilities.getAncestorOfClass(Window.class, c);
        } else {
            throw new IllegalArgumentException();
        }
    }
}
