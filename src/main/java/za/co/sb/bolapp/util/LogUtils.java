/*
 * Passes messages, optionally with a throwable or a single parameter, straight to one shared
 * java.util.logging logger named "za.co.sb.bolapp".
 */
package za.co.sb.bolapp.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtils {

	private static final Logger LOGGER = Logger.getLogger("za.co.sb.bolapp");

	public static void log(Level level, String message) {
		LOGGER.log(level, message);
	}

	public static void log(Level level, String message, Throwable throwable) {
		LOGGER.log(level, message, throwable);
	}

	public static void log(Level level, String message, Object param) {
		LOGGER.log(level, message, param);
	}

}
