/*
 * Maps each library level to the java.util.logging level that Logger passes on.
 */
package pt.bratevex.log;

import java.util.logging.Level;

/**
 * Level of a log message.
 */
public enum LogLevel {

	DEBUG(Level.FINE),
	INFO(Level.INFO),
	WARN(Level.WARNING),
	ERROR(Level.SEVERE);

	final Level level;

	private LogLevel(Level level) {
		this.level = level;
	}
}
