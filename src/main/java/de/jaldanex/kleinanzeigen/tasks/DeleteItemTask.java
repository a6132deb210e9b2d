/*
 * Deletes one ad draft through a SearchApi client in the background, using the saved credentials
 * for that client's platform. doInBackground tells the user the outcome with a message or an error
 * dialog. It returns the caught exception, or null on success. onPostExecute then clears the
 * action bar subtitle and tells the listener whether the delete succeeded.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.os.AsyncTask;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.MainActivity;
import de.jaldanex.kleinanzeigen.category.SearchApi;
import de.jaldanex.kleinanzeigen.exception.ConfigException;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

public class DeleteItemTask extends AsyncTask<Void, Void, Exception> {

	/**
	 * Receives the draft, with true when doInBackground returned no exception.
	 */
	public interface DeleteListener {
		void onDeleted(AdDraft adDraft, boolean success);
	}
	private final MainActivity activity;
	private final SearchApi webClient;
	private final AdDraft item;
	private final DeleteListener listener;


	private DeleteItemTask(MainActivity activity, DeleteListener listener,
	                     SearchApi webClient, AdDraft item) {
		this.activity = activity;
		this.listener = listener;
		this.webClient = webClient;
		this.item = item;
	}

	public static AsyncTask<Void, Void, Exception> start(MainActivity activity,
	                                                     DeleteListener listener,
	                                                     SearchApi webClient,
	                                                     AdDraft draft) {
		return new DeleteItemTask(activity, listener, webClient, draft).execute();
	}

	@Override
	protected Exception doInBackground(Void... params) {
		webClient.clearAbort();
		// Credentials are looked up by webClient.getPlatform(), so the same task works for
		// whichever platform the client reports.
		String userId = App.getInstance(activity).getPreferences().getEmail(
				webClient.getPlatform());
		String passwd = App.getInstance(activity).getPreferences().getPassword(
				webClient.getPlatform());
		try {
			String msg = webClient.deleteItem(item, userId, passwd, null);
			// A non-null string from deleteItem is shown as it is, in place of the default success
			// text. Either way the task counts as a success.
			if (msg != null) {
				DialogUtils.showMessage(activity, msg);
			} else {
				DialogUtils
						.showMessage(activity,
								R.string.my_items_delete_success);
			}
		} catch (ConfigException e) {
			DialogUtils.showErrorDialog(activity, R.string.error_login);
			timber.log.Timber.e(e, e.getMessage());
			return e;
		} catch (LoadException e1) {
			DialogUtils.showErrorDialog(activity, R.string.error_network);
			timber.log.Timber.e(e1, e1.getMessage());
			return e1;
		} catch (GeneralException e2) {
			DialogUtils.showMessage(activity, R.string.action_aborted);
			return e2;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Exception result) {
		// Once the activity is finishing, neither getSupportActionBar().setSubtitle(null) nor the listener is called.
		if (activity.isFinishing()) return;

		activity.getSupportActionBar().setSubtitle(null);
		// The listener may be null; then only the subtitle is cleared.
		if (listener != null) {
			listener.onDeleted(item, result == null);
		}
	}

}
