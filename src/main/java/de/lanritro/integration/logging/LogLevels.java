package de.lanritro.integration.logging;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Logs a message at a level given by its name ("trace", "debug", "info", "warn" or "error").
 */
public enum LogLevels {
	INSTANCE;

	/**
	 * Locale.ROOT keeps the upper-casing independent of the default locale. An unknown level name
	 * throws IllegalArgumentException, and a null one throws NullPointerException.
	 */
	public void logInLevel(Logger logger, String level, String message, Object... params) {
		logger.atLevel(Level.valueOf(level.toUpperCase(Locale.ROOT))).log(message, params);
	}
}
