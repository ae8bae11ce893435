/*
 * Checks the plugin menu file on the classpath: each entry must put its command under the Plugins
 * menu and name a class that loads and implements PlugIn.
 */
package fr.obdenia.fiji.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.plugin.PlugIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class PluginsConfigTest {

	/** Each entry names a menu, a command and a PlugIn class that the jar holds. */
	@Test
	public void everyMenuEntryNamesAPlugIn() throws Exception {
		BufferedReader config = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/plugins.config"), "UTF-8"));
		int entries = 0;
		for (String line; (line = config.readLine()) != null;) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] fields = line.split(",");
			assertTrue(line, fields[0].startsWith("Plugins>"));
			// The third comma-separated field is the class; Class.forName throws if the jar lacks
			// it, which fails the test as well.
			assertTrue(line, PlugIn.class.isAssignableFrom(Class.forName(fields[2].trim())));
			entries++;
		}
		assertEquals(6, entries);
	}
}
