package pt.bratevex.utils.config;

import java.util.Map;

/**
 * Reads and writes configuration objects. A configuration is stored under a configuration ID and a
 * section ID, with one value per property of the object.
 */
public interface IConfigurations {

	/**
	 * Reads a configuration object from the IDs in its class's {@code @ConfigID} and
	 * {@code @ConfigSectionID}.
	 *
	 * @param clazz
	 *            class of the configuration object
	 * @return the object, with stored values or their defaults
	 * @throws ConfigurationException
	 *             error reading the configuration
	 */
	public <T> T readConfiguration(Class<T> clazz) throws ConfigurationException;

	/**
	 * Reads a configuration object from the given section.
	 *
	 * @param configId
	 *            configuration ID
	 * @param sectionId
	 *            section ID
	 * @param clazz
	 *            class of the configuration object
	 * @return the object, with stored values or their defaults
	 * @throws ConfigurationException
	 *             error reading the configuration
	 */
	public <T> T readConfiguration(String configId, String sectionId, Class<T> clazz) throws ConfigurationException;

	/**
	 * Reads one configuration object from each sub-section of the given section.
	 *
	 * @param configId
	 *            configuration ID
	 * @param sectionId
	 *            section ID
	 * @param clazz
	 *            class of the configuration objects
	 * @return a map of each sub-section's name to its object
	 * @throws ConfigurationException
	 *             error reading the configurations
	 */
	public <T> Map<String, T> readAllConfigurations(String configId, String sectionId, Class<T> clazz)
			throws ConfigurationException;

	/**
	 * Stores the properties of a configuration object in the given section.
	 *
	 * @param configId
	 *            configuration ID
	 * @param sectionId
	 *            section ID
	 * @param configuration
	 *            the configuration object
	 * @throws ConfigurationException
	 *             error writing the configuration
	 */
	public void writeConfiguration(String configId, String sectionId, Object configuration)
			throws ConfigurationException;
}
