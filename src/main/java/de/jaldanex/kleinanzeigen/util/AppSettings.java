package de.jaldanex.kleinanzeigen.util;

import android.content.Context;

/**
 * Base of the app's preferences. isPro tells the full build from the free one.
 */
public abstract class AppSettings {

	public static boolean isPro = true;

	protected final Context context;

	protected AppSettings(Context context) {
		this.context = context;
	}

	/**
	 * The free build, whose ads always carry the default footer.
	 */
	public static boolean isLite() {
		return !isPro;
	}
}
