package de.jaldanex.kleinanzeigen.util;

import android.content.Context;
import android.text.TextUtils;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.AdditionalField;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;

import java.util.List;

/**
 * Checks and conversions around ads, URLs and the user's settings.
 */
public class AdUtils {

	/**
	 * The PLZ in the settings must be a five-digit number.
	 */
	public static boolean hasValidPostcode(AppPreferences prefs, Platform platform) {
		String plz = prefs.getPlz();
		return plz != null && plz.matches("[0-9]{5}");
	}

	/**
	 * The ad's page on the sites' mobile host.
	 */
	public static String toMobileUrl(String url) {
		return url == null ? null : url.replaceFirst("://www\\.", "://m.");
	}

	/**
	 * A protocol-relative URL gets https: (or http: when secure is false).
	 */
	public static String toAbsoluteUrl(String url, boolean secure) {
		if (url != null && url.startsWith("//")) {
			return (secure ? "https:" : "http:") + url;
		}
		return url;
	}

	public static boolean containsIgnoreCase(String text, String part) {
		return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
	}

	public static boolean containsIgnoreCaseInList(List<String> list, String text) {
		for (String entry : list) {
			if (entry.equalsIgnoreCase(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The account for the site is complete and the PLZ is valid.
	 */
	public static boolean isValidForPlatform(AppPreferences prefs, Platform platform) {
		return prefs.isAccountComplete(platform) && hasValidPostcode(prefs, platform);
	}

	/**
	 * Shows a hint naming the first required field without a value, and returns false then.
	 */
	public static boolean validateMandatoryFields(Context context, AdForm ad, Platform platform) {
		for (AdditionalField field : ad.getAdditionalFields(platform)) {
			if (field.isRequired() && (field.getValue() == null || TextUtils.isEmpty(field.getValue().trim()))) {
				DialogUtils.showErrorDialogTitled(context, R.string.message_title_hint, R.string.error_mandatory_field, field.getLabel());
				return false;
			}
		}
		return true;
	}
}
