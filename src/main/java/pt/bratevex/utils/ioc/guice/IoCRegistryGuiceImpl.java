package pt.bratevex.utils.ioc.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.PreferencesConfigurationsImpl;

/**
 * IoC registry over a Guice injector, which binds the library's services to their implementations.
 */
public class IoCRegistryGuiceImpl {

	private static IoCRegistryGuiceImpl registry = null;

	/**
	 * @return the registry
	 */
	public static synchronized IoCRegistryGuiceImpl getRegistry() {
		if (registry == null) {
			registry = new IoCRegistryGuiceImpl();
		}
		return registry;
	}

	private final Injector injector = Guice.createInjector(new AbstractModule() {

		@Override
		protected void configure() {
			bind(IConfigurations.class).to(PreferencesConfigurationsImpl.class).in(Singleton.class);
		}
	});

	/**
	 * @param type
	 *            the service type
	 * @return the implementation bound to the type
	 */
	public <T> T getImplementation(Class<T> type) {
		return injector.getInstance(type);
	}
}
