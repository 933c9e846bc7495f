package pt.bratevex.utils.config;

import pt.bratevex.utils.ioc.guice.IoCRegistryGuiceImpl;

/**
 * Gives the configurations implementation of the IoC registry.
 */
public class ConfigurationsProvider {

	/**
	 * @return the {@link IConfigurations} that the registry gives
	 */
	public static IConfigurations getConfigurations() {
		return IoCRegistryGuiceImpl.getRegistry().getImplementation(IConfigurations.class);
	}
}
