/*
 * Checked exception for loading failures, separate from AppException, built from a message, a
 * cause, or both.
 */
package de.jaldanex.kleinanzeigen.exception;

public class LoadException extends Exception {

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public LoadException(Throwable throwable) {
        super(throwable);
    }

}
