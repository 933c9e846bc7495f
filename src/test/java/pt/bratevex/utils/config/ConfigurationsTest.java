/*
 * Tests the registry's IConfigurations against the user preferences: the fallback from stored text
 * to a default, a write and read-back with type conversion, removal of keys for null values, and
 * that reading an absent section neither fails nor creates it.
 */
package pt.bratevex.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import pt.bratevex.dif.utils.pdf.DigitalCertificateConfiguration;

class ConfigurationsTest {

	/**
	 * Comes from the Guice registry, which binds it to the preferences implementation.
	 */
	IConfigurations configurations = ConfigurationsProvider.getConfigurations();

	@Test
	void freeMarkerEncodingIsTheStoredOneOrTheDefault() throws Exception {
		Preferences node = Preferences.userRoot().node("Digi Utils/FreeMarker");
		// With the key removed, the read must fall back to the default "ISO-8859-1".
		node.remove("encoding");
		assertEquals("ISO-8859-1", configurations.readConfiguration(FreeMarkerConfig.class).getEncoding());
		node.put("encoding", "UTF-8");
		// getInstance reads again, so it sees the newly stored text.
		assertEquals("UTF-8", FreeMarkerConfig.getInstance().getEncoding());
	}

	@Test
	void writesPairedPropertiesAndReadsThemBackConverted() throws Exception {
		DigitalCertificateConfiguration written = new DigitalCertificateConfiguration();
		written.setShowSignature(true);
		written.setLowerLeftX("1.5");
		written.setReason("stored");
		configurations.writeConfiguration("rules", "written", written);
		Preferences node = Preferences.userRoot().node("rules/written");
		assertEquals("1.5", node.get("lowerLeftX", null));
		// alias and keystore are not among the keys this bean's write produces.
		assertFalse(Arrays.asList(node.keys()).contains("alias"));
		assertFalse(Arrays.asList(node.keys()).contains("keystore"));

		written.setReason(null);
		configurations.writeConfiguration("rules", "written", written);
		// Writing a null property removes its key instead of storing text.
		assertNull(node.get("reason", null));

		DigitalCertificateConfiguration read = configurations.readConfiguration("rules", "written",
				DigitalCertificateConfiguration.class);
		assertTrue(read.getShowSignature());
		assertEquals(Double.valueOf(1.5), read.getLowerLeftX());
		// With its key gone, reason reads back as its default, empty text.
		assertEquals("", read.getReason());
		assertTrue(configurations.readAllConfigurations("rules", "absent", DigitalCertificateConfiguration.class)
				.isEmpty());
		// Reading all sub-sections of an absent section returns an empty map and does not create
		// the node.
		assertFalse(Preferences.userRoot().nodeExists("rules/absent"));
	}
}
