/*
 * AppException with only the default constructor, so it has no message or cause.
 */
package de.jaldanex.kleinanzeigen.exception;

public class NotFoundException extends AppException {
}
