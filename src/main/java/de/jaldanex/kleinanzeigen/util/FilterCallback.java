package de.jaldanex.kleinanzeigen.util;

import de.jaldanex.kleinanzeigen.model.Platform;

/**
 * Called with the current number, the total and the Platform whenever a filter changes.
 */
public interface FilterCallback {
    void onFilterChanged(int current, int total, Platform platform);
}
