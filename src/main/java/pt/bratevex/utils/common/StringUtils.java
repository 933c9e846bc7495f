package pt.bratevex.utils.common;

/**
 * The commons-lang string utilities, with the library's own additions.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	/**
	 * @param object
	 *            an object, or null
	 * @return the object's text, or null for null
	 */
	public static String toStringOrNull(Object object) {
		return object == null ? null : object.toString();
	}
}
