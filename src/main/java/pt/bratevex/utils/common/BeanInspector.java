package pt.bratevex.utils.common;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Reads and writes bean properties by name or nested path (such as <code>person.name</code>), over
 * commons-beanutils. A Map's keys are read as its properties.
 */
public class BeanInspector {

	/**
	 * @param bean
	 *            a bean or a Map
	 * @return the readable properties of the bean, but <code>class</code>, or the entries of the
	 *         Map, to their text, in order
	 */
	public static Map<String, String> getAttributeValues(Object bean) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (bean instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) bean).entrySet()) {
				result.put(StringUtils.toStringOrNull(entry.getKey()), StringUtils.toStringOrNull(entry.getValue()));
			}
		} else {
			for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(bean)) {
				if (descriptor.getReadMethod() != null && !"class".equals(descriptor.getName())) {
					result.put(descriptor.getName(), getValueAsString(bean, descriptor.getName()));
				}
			}
		}
		return result;
	}

	/**
	 * @param bean
	 *            a bean or a Map
	 * @param path
	 *            a property name or nested path
	 * @return the property's text, or null where a step of the path is null or does not exist
	 */
	public static String getValueAsString(Object bean, String path) {
		try {
			return StringUtils.toStringOrNull(PropertyUtils.getNestedProperty(bean, path));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets a property, converting the text to the property's type.
	 *
	 * @param bean
	 *            a bean
	 * @param path
	 *            a property name or nested path
	 * @param value
	 *            the value as text
	 */
	public static void setNestedAtributeValue(Object bean, String path, String value) {
		try {
			BeanUtils.setProperty(bean, path, value);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not set " + path, e);
		}
	}
}
