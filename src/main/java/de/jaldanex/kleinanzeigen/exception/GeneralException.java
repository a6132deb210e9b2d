/*
 * Checked exception that is not an AppException, built with no argument, a message, or a cause.
 */
package de.jaldanex.kleinanzeigen.exception;

public class GeneralException extends Exception {

    public GeneralException() {
        super();
    }

    public GeneralException(String message) {
        super(message);
    }

    public GeneralException(Throwable cause) {
        super(cause);
    }

}
