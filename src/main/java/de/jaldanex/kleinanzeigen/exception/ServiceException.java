/*
 * AppException for service failures, built with a message and an optional cause; other exceptions
 * extend it.
 */
package de.jaldanex.kleinanzeigen.exception;

public class ServiceException extends AppException {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
