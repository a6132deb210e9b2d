/*
 * Fetches a properties text through EbayWebClient, keeps it in the default SharedPreferences and
 * hands it out parsed. refresh starts a RemoteFetchTask on a background thread. The task stores
 * the body, its file.version and timestamps under preference names built from key, then posts the
 * parsed properties as a sticky EventBus event. loadProperties and getLastVersion read those
 * stored values back, and isUpToDate compares a SearchPage's version with the stored one.
 */
package de.jaldanex.kleinanzeigen.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.model.SearchPage;

import timber.log.Timber;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public class ParserUpdateManager {
	/**
	 * Created by the first getInstance call; the context and key passed to later calls are not
	 * used.
	 */
	private static ParserUpdateManager instance;

	/**
	 * Passed to fetchText and built into each preference name; for a key k the content is stored
	 * under AUTO_UPDATE[k]CONTENT.
	 */
	private final String key;
	private Context context;
	private final String checkKey;
	private final String lastUpdateKey;
	private final String lastVersionKey;
	private final String contentKey;

	private ParserUpdateManager(Context context, String key) {
		this.context = context;
		this.key = key;
		lastUpdateKey = "AUTO_UPDATE["+key+"]LAST_UPDATE";
		lastVersionKey = "AUTO_UPDATE["+key+"]LAST_VERSION";
		contentKey = "AUTO_UPDATE["+key+"]CONTENT";
		checkKey = "AUTO_UPDATE["+key+"]CHECK";
	}

	public static ParserUpdateManager getInstance(Context context, String key) {
		if (instance == null) {
			instance = new ParserUpdateManager(context.getApplicationContext(), key);
		}
		return instance;
	}
	
	public synchronized void refresh() {
		String content = PreferenceManager.getDefaultSharedPreferences(context).getString(contentKey, null);
		// With no stored content the task is forced, so the first body fetched is kept even when
		// its file.version is not above the stored default of 0.
		if (content == null || TextUtils.isEmpty(content)) {
			// Update immediately if there is no content at all
			new RemoteFetchTask(true).execute();
		} else {
			new RemoteFetchTask(false).execute();
		}
	}
	
	Properties loadProperties() {
		String content = PreferenceManager.getDefaultSharedPreferences(context).getString(contentKey, null);
		Properties properties = new Properties();
		if (!TextUtils.isEmpty(content)) {
			try {
				// ISO-8859-1 is the charset the body is fetched and stored with and the one
				// Properties.load(InputStream) reads, so each character maps back to one byte. A
				// parse error is logged and the Properties object is returned as it stands.
				byte[] bytes = content.getBytes("ISO-8859-1");
				properties.load(new ByteArrayInputStream(bytes));
			} catch (Exception e) {
				Timber.e(e, "Error restoring properties! %s", e.getMessage());
			}
		}
		return properties;
	}
	
	public int getLastVersion() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(lastVersionKey, 0);
	}
	
	/**
	 * False only for a null result or properties, or when their parser.version is above the
	 * stored version; a missing or non-numeric value counts as 0, which is up to date.
	 */
	public synchronized boolean isUpToDate(SearchPage result) {
		if (result == null || result.getProperties() == null) {
			return false;
		}
		int fetchedVersion = 0;
		Properties motdProperties = result.getProperties();
		if (motdProperties.containsKey("parser.version")) {
			try {
				fetchedVersion = Integer.parseInt(motdProperties.getProperty("parser.version"));
			} catch (NumberFormatException e) {
				Timber.e(e, "Error parsing parser.version from motd! ["+motdProperties.getProperty("parser.version")+"]");
			}
		}
		if (PreferenceManager.getDefaultSharedPreferences(context).getInt(lastVersionKey, 0) < fetchedVersion) {
			return false;
		}
		return true;
	}
	
	private class RemoteFetchTask extends AsyncTask<Void, Void, Void> {
		private final boolean force;

		RemoteFetchTask(boolean force) {
			this.force = force;
		}
		
		
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				String body = EbayWebClient.getInstance(context).fetchText(key, "ISO-8859-1");
				Properties properties = new Properties();
				properties.load(new ByteArrayInputStream(body.getBytes("ISO-8859-1")));
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// The check time is written before the version is compared, so it is updated on
				// every fetch that parses, even when nothing else changes.
				sharedPreferences.edit().putLong(checkKey, System.currentTimeMillis()).commit();
				int lastVersion = sharedPreferences.getInt(lastVersionKey, 0);
				// A missing file.version counts as 0, while a non-numeric one throws here and
				// reaches the catch below, leaving the stored content and version as they were.
				int newVersion = Integer.parseInt(properties.getProperty("file.version", "0"));
				// Example: stored 2 and fetched 3 stores the new body, while fetched 2 stores it
				// only when forced.
				if ((newVersion > lastVersion) || force) {
					sharedPreferences.edit().putString(contentKey, body).commit();
					sharedPreferences.edit().putInt(lastVersionKey, newVersion).commit();
					sharedPreferences.edit().putLong(lastUpdateKey, System.currentTimeMillis()).commit();
					// Posting it sticky keeps the latest PropertiesHolder for subscribers that
					// register after this background run.
					EventBus.getDefault().postSticky(new PropertiesHolder(properties));
					Timber.i("Parser updated to version %s", newVersion);
				} else {
					Timber.i("Parser is up-to-date");
				}
			} catch (Exception e) {
				// Any failure, such as a network error or a null body, is only logged.
				Timber.e(e, "Error fetching remote properties! %s", e.getMessage());
			}
			return null;
		}
	}
}
