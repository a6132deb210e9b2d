/*
 * IOException subtype for network failures, with only the default constructor and so no message.
 */
package de.jaldanex.kleinanzeigen.exception;

import java.io.IOException;

public class NetworkException extends IOException {
}
