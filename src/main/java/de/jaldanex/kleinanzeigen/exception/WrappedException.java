/*
 * Checked exception whose only constructor needs both a message and the cause it wraps.
 */
package de.jaldanex.kleinanzeigen.exception;

public class WrappedException extends Exception {

    public WrappedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
