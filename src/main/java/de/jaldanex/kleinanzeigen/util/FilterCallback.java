package de.jaldanex.kleinanzeigen.util;

import de.jaldanex.kleinanzeigen.model.Platform;

/**
 * Called with the current number, the total and the Platform as the search of each platform starts.
 */
public interface FilterCallback {
    void onSearchProgress(int current, int total, Platform platform);
}
