package edu.melnerix.eviada.shared.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the user-visible texts of a class in the properties bundle named after it.
 * <p>
 * A nested or anonymous class reads the bundle of its top-level class. A key that is not in a
 * class's bundle is looked up in the bundles of its superclasses, so a subclass shares the texts
 * of the class it extends. Arguments are filled in with {@link MessageFormat}.
 */
public final class LocalizationHelper {

	private LocalizationHelper() {
	}

	/**
	 * @param caller the class whose texts are asked for
	 * @param key the key of the text in the bundle
	 * @param args the values for the text's placeholders, if any
	 * @return the text, or the key itself when no bundle holds it
	 */
	public static String getString(Class<?> caller, String key, Object... args) {
		Class<?> c = caller;
		while (c.getEnclosingClass() != null) {
			c = c.getEnclosingClass();
		}
		for (; c != null; c = c.getSuperclass()) {
			try {
				ResourceBundle bundle = ResourceBundle.getBundle(c.getName());
				if (bundle.containsKey(key)) {
					String text = bundle.getString(key);
					return (args == null || args.length == 0) ? text : MessageFormat.format(text, args);
				}
			} catch (MissingResourceException e) {
				// this class has no bundle; try its superclass
			}
		}
		return key;
	}
}
