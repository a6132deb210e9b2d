package de.jaldanex.kleinanzeigen.util;

/**
 * A screen in MainActivity's container that reacts to a click on the floating action button.
 */
public interface Refreshable {

    void onFabClick();
}
