package com.brabelia.dqp;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The data manager's plug-in, with its message bundle com/brabelia/dqp/i18n.properties.
 */
public class DQPPlugin {

	/**
	 * Reads the bundle's texts.
	 */
	public static class Util {

		/**
		 * The key's text, with {0} replaced by param.
		 */
		public static String getString(String key, Object param) {
			// The bundle is looked up on every call. A key it lacks throws
			// MissingResourceException.
			String text = ResourceBundle.getBundle("com.brabelia.dqp.i18n").getString(key); //$NON-NLS-1$
			// MessageFormat treats single quotes as escapes, so a literal quote in the text must
			// be doubled.
			return MessageFormat.format(text, new Object[] {param});
		}

	}

}
