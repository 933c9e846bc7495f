/*
 * Holds the FreeMarker settings read through ConfigurationsProvider and hands out one lazily
 * created instance of them. The encoding property defaults to ISO-8859-1 when the configuration
 * supplies no value.
 */
package pt.bratevex.utils.config;

import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * Configuration items for Freemarker
 */
@ConfigID("Digi Utils")
@ConfigSectionID("FreeMarker")
@ConfigVirtualPathForNode("dif2/FreeMarker")
public class FreeMarkerConfig {

    /**
     * Result of the first read; it stays null until getInstance runs.
     */
    private static FreeMarkerConfig instance = null;

    @ConfigIgnore
	public static FreeMarkerConfig getInstance () throws ConfigurationException {
		// The configuration is read only on the first call, and later calls return that same
		// object without reading again.
		if (instance == null) {
			instance = ConfigurationsProvider.getConfigurations().readConfiguration(FreeMarkerConfig.class);
		}

		return instance;
	}

    private String encoding;

    @ConfigDefault("ISO-8859-1")
    public String getEncoding () {
        return encoding;
    }

    public void setEncoding (String encoding) {
        this.encoding = encoding;
    }
}
