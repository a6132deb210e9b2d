/*
 * AppException for configuration problems, always built with a message, optionally with a cause.
 */
package de.jaldanex.kleinanzeigen.exception;

public class ConfigException extends AppException {

    public ConfigException(String detailMessage) {
        super(detailMessage);
    }

    public ConfigException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
