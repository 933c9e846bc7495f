/*
 * Stores configuration beans in the user preferences tree, one node per configId/sectionId path
 * and one key per property. Reading and writing both go through getGetter, which pairs each public
 * setX with getX, and getKey, which names the stored key. A read starts from a new instance and
 * sets stored text, or the getter's ConfigDefault text, converted to the setter's type. A null
 * getter value on write removes the key, so a later read falls back to the default.
 */
package pt.bratevex.utils.config;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.beanutils.ConvertUtils;

import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * {@link IConfigurations} over the java.util.prefs user preferences. A section is the node
 * <code>configId + "/" + sectionId</code>, with one key per property: property <code>x</code> is
 * read with setter <code>setX</code> and written from getter <code>getX</code>.
 */
public class PreferencesConfigurationsImpl implements IConfigurations {

	@Override
	public <T> T readConfiguration(Class<T> clazz) throws ConfigurationException {
		// Both ConfigID and ConfigSectionID must be present on the class.
		return readConfiguration(clazz.getAnnotation(ConfigID.class).value(),
				clazz.getAnnotation(ConfigSectionID.class).value(), clazz);
	}

	@Override
	public <T> T readConfiguration(String configId, String sectionId, Class<T> clazz) throws ConfigurationException {
		try {
			String path = configId + "/" + sectionId;
			// nodeExists is checked before node() so that reading never creates an empty node; a
			// missing node leaves every property at its default.
			Preferences node = Preferences.userRoot().nodeExists(path) ? Preferences.userRoot().node(path) : null;
			// The class needs an accessible no-argument constructor.
			T result = clazz.newInstance();
			for (Method setter : clazz.getMethods()) {
				Method getter = getGetter(clazz, setter);
				if (getter != null) {
					// A stored value always wins over the ConfigDefault text, which is used only
					// when the key is absent.
					String value = node == null ? null : node.get(getKey(setter), null);
					if (value == null && getter.isAnnotationPresent(ConfigDefault.class)) {
						value = getter.getAnnotation(ConfigDefault.class).value();
					}
					if (value != null) {
						// ConvertUtils turns the text into the setter's parameter type; for
						// example "1.5" becomes the Double 1.5 for a Double setter.
						setter.invoke(result, ConvertUtils.convert(value, setter.getParameterTypes()[0]));
					}
				}
			}
			return result;
		} catch (Exception e) {
			throw new ConfigurationException("Could not read configuration " + configId + "/" + sectionId, e);
		}
	}

	@Override
	public <T> Map<String, T> readAllConfigurations(String configId, String sectionId, Class<T> clazz)
			throws ConfigurationException {
		Map<String, T> result = new LinkedHashMap<String, T>();
		String path = configId + "/" + sectionId;
		try {
			if (Preferences.userRoot().nodeExists(path)) {
				for (String child : Preferences.userRoot().node(path).childrenNames()) {
					// Each child node is read as its own section, so section "certs" with child
					// "named" reads the node certs/named.
					result.put(child, readConfiguration(configId, sectionId + "/" + child, clazz));
				}
			}
		} catch (BackingStoreException e) {
			throw new ConfigurationException("Could not read configurations " + path, e);
		}
		return result;
	}

	@Override
	public void writeConfiguration(String configId, String sectionId, Object configuration)
			throws ConfigurationException {
		try {
			// node() creates the path when it does not yet exist.
			Preferences node = Preferences.userRoot().node(configId + "/" + sectionId);
			for (Method setter : configuration.getClass().getMethods()) {
				Method getter = getGetter(configuration.getClass(), setter);
				if (getter != null) {
					Object value = getter.invoke(configuration);
					if (value == null) {
						// Removing rather than storing the text keeps a null from coming back as
						// the word "null".
						node.remove(getKey(setter));
					} else {
						node.put(getKey(setter), value.toString());
					}
				}
			}
			// flush pushes the changes to the backing store, so another JVM reading the same user
			// root sees them.
			node.flush();
		} catch (Exception e) {
			throw new ConfigurationException("Could not write configuration " + configId + "/" + sectionId, e);
		}
	}

	/**
	 * The getter paired by name with a public one-parameter setter, or null when the method is no
	 * such setter or its getter is missing, static or marked {@link ConfigIgnore}.
	 */
	private static Method getGetter(Class<?> clazz, Method setter) {
		// A method named just "set", one with other than one parameter, or a static one is no
		// property setter.
		if (!setter.getName().startsWith("set") || setter.getName().length() == 3
				|| setter.getParameterTypes().length != 1 || Modifier.isStatic(setter.getModifiers())) {
			return null;
		}
		try {
			// Only a get prefix is matched, so a boolean isX getter does not pair;
			// setShowSignature pairs with getShowSignature.
			Method getter = clazz.getMethod("get" + setter.getName().substring(3));
			if (Modifier.isStatic(getter.getModifiers()) || getter.isAnnotationPresent(ConfigIgnore.class)) {
				return null;
			}
			return getter;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static String getKey(Method setter) {
		// setLowerLeftX gives the key "lowerLeftX"; decapitalize leaves names that start with two
		// capitals as they are, so setURL gives "URL".
		return Introspector.decapitalize(setter.getName().substring(3));
	}
}
