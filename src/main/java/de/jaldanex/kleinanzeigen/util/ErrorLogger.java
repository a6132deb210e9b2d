package de.jaldanex.kleinanzeigen.util;

import timber.log.Timber;

/**
 * Reports errors that the app survives. No crash reporting is linked, so they go to the log.
 */
public class ErrorLogger {

	public static void logError(Throwable throwable) {
		Timber.e(throwable, "Non-fatal error");
	}
}
