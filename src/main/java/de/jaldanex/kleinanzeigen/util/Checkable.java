package de.jaldanex.kleinanzeigen.util;

/**
 * A screen in MainActivity's container that handles the back key itself.
 */
public interface Checkable {

    /**
     * Called by MainActivity on the back key. Returns true when the key was consumed.
     */
    boolean handleBackPress();
}
