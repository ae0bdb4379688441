package com.brabelia.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, to the logger named by the context.
 */
public class LogManager {

	/**
	 * The context names the logger, so handlers added under that name receive the record.
	 */
	public static void logError(String context, Throwable e, String message) {
		Logger.getLogger(context).log(Level.SEVERE, message, e);
	}

}
