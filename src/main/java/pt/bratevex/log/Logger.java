package pt.bratevex.log;

/**
 * The library's logger, over java.util.logging (logger name "pt.bratevex").
 */
public class Logger {

	private static final Logger instance = new Logger();

	/**
	 * @return the logger
	 */
	public static Logger getLogger() {
		return instance;
	}

	private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("pt.bratevex");

	/**
	 * Logs a message.
	 *
	 * @param logLevel
	 *            level of the message
	 * @param message
	 *            the message
	 */
	public void log(LogLevel logLevel, String message) {
		logger.log(logLevel.level, message);
	}
}
