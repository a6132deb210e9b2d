package de.jaldanex.kleinanzeigen.util;

/**
 * Receives the selected index; its range is defined by the caller.
 */
public interface IndexCallback {
    void onIndexSelected(int index);
}
