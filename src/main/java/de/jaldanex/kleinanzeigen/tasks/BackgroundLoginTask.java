/*
 * Logs in to eBay and then Quoka on a background thread, using the email and password saved in the
 * app preferences for each platform. start() builds the task and runs it. doInBackground() skips
 * any platform whose account isn't complete and only logs the outcome, so the caller gets no
 * result or callback.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.category.QuokaPortal;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;

/**
 * Async task which logs in to the configured platforms in background
 */
public class BackgroundLoginTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Kept for the whole run and passed as the context to App and to both platform clients.
	 */
	private Activity activity;

	private BackgroundLoginTask(Activity mainActivity) {
		activity = mainActivity;
	}

	public static void start(Activity mainActivity) {
		AsyncTask<Void, Void, Void> task = new BackgroundLoginTask(mainActivity);

		// Use THREAD_POOL_EXECUTOR, so we don't wait for other executions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Releases before Honeycomb have no executeOnExecutor, so they use plain execute().
			task.execute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		AppPreferences prefs = App.getInstance(activity).getPreferences();

		// Each platform has its own try, so a failing eBay login still lets the Quoka login run.
		Platform platform = Platform.EBAY;
		try {
			if (prefs.isAccountComplete(platform)) {
				EbayWebClient webClient = EbayWebClient.getInstance(activity);
				// The abort state is reset before login() is called on this client.
				webClient.clearAbort();
				webClient.login(prefs.getEmail(platform),
						prefs.getPassword(platform), null);
				timber.log.Timber.d("eBay background login OK!");
			}
		} catch (GeneralException e) {
			// A GeneralException is logged at debug level only. Any other exception is logged as
			// an error with its stack trace. Neither one stops the next platform's login.
			timber.log.Timber.d(e.getMessage());
		} catch (Exception e) {
			timber.log.Timber.e(e, e.getMessage());
		}
		platform = Platform.QUOKA;
		try {
			if (prefs.isAccountComplete(platform)) {
				QuokaPortal portal = QuokaPortal.getInstance(activity);
				portal.clearAbort();
				portal.login(prefs.getEmail(platform),
						prefs.getPassword(platform), null);
				timber.log.Timber.d("Quoka background login OK!");
			}
		} catch (GeneralException e) {
			timber.log.Timber.d(e.getMessage());
		} catch (Exception e) {
			timber.log.Timber.e(e, e.getMessage());
		}

		// The result type is Void, so onPostExecute receives nothing.
		return null;
	}
}
