package de.jaldanex.kleinanzeigen.util;

/**
 * Receives the progress; its range is defined by the caller.
 */
public interface IndexCallback {
    void onProgress(int progress);
}
