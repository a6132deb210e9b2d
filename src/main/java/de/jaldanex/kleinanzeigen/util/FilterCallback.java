package de.jaldanex.kleinanzeigen.util;

import de.jaldanex.kleinanzeigen.model.Platform;

/**
 * Called with both indexes and the Platform whenever a filter changes.
 */
public interface FilterCallback {
    void onFilterChanged(int index, int childIndex, Platform platform);
}
