package de.jaldanex.kleinanzeigen;

import de.jaldanex.kleinanzeigen.model.AdForm;

/**
 * Static holder for an {@link AdForm}.
 */
public class AdHolder {

    /**
     * Shared by every user of the class, and null until assigned.
     */
    public static AdForm advertisement;
}
