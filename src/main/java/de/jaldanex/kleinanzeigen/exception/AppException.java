/*
 * Checked base exception for app errors, built with no message, a message, or a message and cause.
 */
package de.jaldanex.kleinanzeigen.exception;

public class AppException extends Exception {

    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
