/*
 * AppException for rejected input, built only with a message.
 */
package de.jaldanex.kleinanzeigen.exception;

public class InvalidInputException extends AppException {

    public InvalidInputException(String message) {
        super(message);
    }

}
