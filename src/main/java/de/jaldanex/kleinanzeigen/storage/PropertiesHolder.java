/*
 * Holds a clone of the given properties, so later changes to the caller's object don't reach it.
 */
package de.jaldanex.kleinanzeigen.storage;

import java.util.Properties;

public class PropertiesHolder {

    private Properties properties;

    public PropertiesHolder(Properties properties) {
        this.properties = (Properties) properties.clone();
    }

    public Properties getProperties() {
        return properties;
    }
}
