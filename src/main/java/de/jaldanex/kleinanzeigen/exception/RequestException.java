/*
 * AppException for request failures, built with a message and an optional cause.
 */
package de.jaldanex.kleinanzeigen.exception;

public class RequestException extends AppException {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
