/*
 * Fetches a SearchPage through the eBay client's fetchMotd call in the background and hands it to
 * the callback on the main thread. The callback is skipped when the page is null.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.model.SearchPage;

public class StoreLoadTask extends AsyncTask<Void, Void, SearchPage> {

	public interface ResultCallback {
		void onResult(SearchPage page);
	}

	private final Context appContext;
	private final ResultCallback callback;

	public StoreLoadTask(Context context, ResultCallback callback) {
		// Keeps only the application context, so the task holds no reference to an activity.
		this.appContext = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected SearchPage doInBackground(Void... params) {
		return EbayWebClient.getInstance(appContext).fetchMotd("");
	}

	@Override
	protected void onPostExecute(SearchPage result) {
		if (result != null) {
			callback.onResult(result);
		}
	}


}
