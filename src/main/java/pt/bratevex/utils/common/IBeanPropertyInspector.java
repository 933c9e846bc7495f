package pt.bratevex.utils.common;

/**
 * A bean that gives its attributes as text by name.
 */
public interface IBeanPropertyInspector {

	/**
	 * @param attributeName
	 *            name of the attribute
	 * @return the attribute's value as text
	 */
	public String getAttributeAsString(String attributeName);
}
