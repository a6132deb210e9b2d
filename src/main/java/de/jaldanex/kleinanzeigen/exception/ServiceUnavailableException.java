/*
 * ServiceException for a service that cannot be reached, built only with a message.
 */
package de.jaldanex.kleinanzeigen.exception;

public class ServiceUnavailableException extends ServiceException {

    public ServiceUnavailableException(String message) {
        super(message);
    }

}
