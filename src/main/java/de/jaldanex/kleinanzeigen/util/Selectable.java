package de.jaldanex.kleinanzeigen.util;

/**
 * A screen in MainActivity's container that handles the Up (home) button itself.
 */
public interface Selectable {

    /**
     * Called by MainActivity on Up. Returns true when the event was consumed.
     */
    boolean handleUpPress();
}
