package edu.melnerix.eviada;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the program's real dialogs from a test thread, as a user would: waits for a dialog to
 * show, types into its fields and presses its buttons on the event dispatch thread.
 */
public final class DialogDriver {

	private DialogDriver() {
	}

	/** Waits up to 20 s for a showing dialog with the given title, and then until it is on the screen. */
	public static Dialog waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					// The window system maps a dialog a moment after it shows, and an option pane
					// clears its answer then; a user answers once the dialog is on the screen.
					Thread.sleep(500);
					return (Dialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog \"" + title + "\" showed");
	}

	/** The components of the type inside the container. */
	public static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/** The text of the option pane's message in the dialog. */
	public static String message(Dialog dialog) {
		return String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
	}

	/**
	 * Waits for the dialog, types the values into its text fields and then its password fields, in
	 * order, and presses the button.
	 */
	public static void answer(String title, String button, String... values) throws Exception {
		Dialog dialog = waitFor(title);
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> fields = find(dialog, JTextField.class);
			fields.sort((a, b) -> Boolean.compare(a instanceof JPasswordField, b instanceof JPasswordField));
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
		});
		press(dialog, button);
	}

	/** Presses the dialog's button with the label on the event dispatch thread, and waits for the dialog to close. */
	public static void press(Dialog dialog, String button) throws InterruptedException {
		for (AbstractButton b : find(dialog, AbstractButton.class)) {
			if (button.equals(b.getText())) {
				SwingUtilities.invokeLater(b::doClick);
				for (int i = 0; i < 200 && dialog.isShowing(); i++) {
					Thread.sleep(100);
				}
				return;
			}
		}
		throw new AssertionError("no button " + button + " in " + dialog.getTitle());
	}
}
