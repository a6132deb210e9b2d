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
			task.execute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The task holds the activity for its whole run.
		AppPreferences prefs = App.getInstance(activity).getPreferences();

		// One try covers both platforms, so an exception in the eBay login skips the Quoka login.
		try {
			Platform platform = Platform.EBAY;
			if (prefs.isAccountComplete(platform)) {
				EbayWebClient webClient = EbayWebClient.getInstance(activity);
				webClient.clearAbort();
				webClient.downloadFile(prefs.getEmail(platform),
						prefs.getPassword(platform), null);
				timber.log.Timber.d("eBay background login OK!");
			}
			platform = Platform.QUOKA;
			if (prefs.isAccountComplete(platform)) {
				QuokaPortal portal = QuokaPortal.getInstance(activity);
				portal.clearAbort();
				portal.downloadFile(prefs.getEmail(platform),
						prefs.getPassword(platform), null);
				timber.log.Timber.d("Quoka background login OK!");
			}
		} catch (GeneralException e) {
			// GeneralException is logged by message only; other exceptions are logged with their
			// stack.
			timber.log.Timber.d(e.getMessage());
		} catch (Exception e) {
			timber.log.Timber.e(e, e.getMessage());
		}

		// Nothing is handed back to the UI thread.
		return null;
	}
}
