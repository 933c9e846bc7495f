package pt.bratevex.utils.config;

/**
 * Error reading or writing a configuration.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
