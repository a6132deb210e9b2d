/*
 * Wraps one SearchPage reference set at construction and returns it unchanged.
 */
package de.jaldanex.kleinanzeigen.storage;

import de.jaldanex.kleinanzeigen.model.SearchPage;

public class ConfigHolder {

    private SearchPage config;

    public ConfigHolder(SearchPage config) {
        this.config = config;
    }

    public SearchPage getConfig() {
        return config;
    }
}
