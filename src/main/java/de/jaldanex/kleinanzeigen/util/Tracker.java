/*
 * Static entry points for tracking, grouped by screen and by event type. Each method only calls
 * isTrackingEnabled and discards its result, so its arguments are never read or stored.
 */
package de.jaldanex.kleinanzeigen.util;

import de.jaldanex.kleinanzeigen.model.Platform;

import java.util.Collection;

// Tracking hooks; no data is sent anywhere.
public class Tracker {

	public enum Screen {
		MyItems,
		Search,
		CreateAd,
		Settings,
		Help,
		About,
		Bookmarks,
		BackgroundSearches,
		TemplateList,
		Filter
	}

	public enum TrackingEvent {
		SubmitAdSuccess,
		SubmitAdCaptcha,
		SubmitAdFailed,
		MyItemsFab,
		CreateBackgroundSearch,
		ClearSearchHistory,
		ClickEvaluator,
		ClickEvaluatorNotInstalled,
		StartedFromGallery,
		StartedFromBackgroundSearch,
		SaveTemplate,
		LoadTemplate,
		AdBlockMessageShown
	}

	/**
	 * Always reports tracking as enabled.
	 */
	private static boolean isTrackingEnabled() {
		return true;
	}

	public static void logEvent(TrackingEvent event) {
		isTrackingEnabled();
	}

	public static void logAdAction(Platform platform, boolean success) {
		isTrackingEnabled();
	}

	public static void logScreen(Screen screen) {
		isTrackingEnabled();
	}

	/**
	 * Takes the search query, filter, postcode and radius, but uses none of them.
	 */
	public static void logEventDetail(String query, SearchFilter filter, String plz, int radius) {
		isTrackingEnabled();
	}

	public static void logAds(Collection<Platform> platforms) {
		isTrackingEnabled();
	}
}
