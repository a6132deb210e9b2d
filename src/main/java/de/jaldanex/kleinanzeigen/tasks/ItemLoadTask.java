/*
 * Loads the extra eBay input fields for the categories chosen in an AdForm, behind a progress
 * dialog. doInBackground first logs in to eBay if needed. It then fetches the fields for category
 * levels 1 to 4, stores them on the form, enables eBay on it and returns the stored list.
 * onPostExecute dismisses the dialog and passes a non-empty list to the callback.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.category.CategoryLoader;
import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.exception.ConfigException;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.AdditionalField;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

import java.util.List;

public class ItemLoadTask extends AsyncTask<AdForm, Void, List<AdditionalField>> {

	private final Fragment fragment;
	private final CategoryLoader loader;
	/**
	 * Optional; when it is null, the loaded fields are only stored on the form.
	 */
	private ItemsCallback callback;
	private ProgressDialogFragment progressDialog;

	public interface ItemsCallback {
		void onItemsLoaded(List<AdditionalField> items);
	}


	/**
	 * Unlike the other tasks here, the caller builds and executes this one itself. It must pass an
	 * AdForm as the first execute() argument; any further arguments are ignored.
	 */
	public ItemLoadTask(Fragment fragment, CategoryLoader loader, ItemsCallback callback) {
		this.fragment = fragment;
		this.loader = loader;
		this.callback = callback;
	}

	@Override
	protected List<AdditionalField> doInBackground(AdForm... params) {
		List<AdditionalField> result = null;
		try {
			EbayWebClient ebayClient = EbayWebClient.getInstance(fragment.getActivity());
			if (!ebayClient.isLoggedIn()) {
				AppPreferences prefs = App.getInstance(fragment.getContext()).getPreferences();

				ebayClient = EbayWebClient.getInstance(fragment.getActivity());
				ebayClient.login(prefs.getEmail(Platform.EBAY),
						prefs.getPassword(Platform.EBAY), null);
			}
			// Levels 1 to 4 of the form's eBay category are passed in order. The form is changed
			// in place, so the caller's AdForm holds the fields even when the callback never runs.
			params[0].setAdditionalFields(Platform.EBAY, loader.loadAdditionalInputs(
					params[0].getCategory(Platform.EBAY, 1),
					params[0].getCategory(Platform.EBAY, 2),
					params[0].getCategory(Platform.EBAY, 3),
					params[0].getCategory(Platform.EBAY, 4)));
			params[0].enablePlatform(Platform.EBAY);
			result = params[0].getAdditionalFields(Platform.EBAY);
		} catch (LoadException e) {
			DialogUtils.showErrorDialog(fragment.getActivity(), R.string.error_network);
		} catch (GeneralException e) {
			DialogUtils.showMessage(fragment.getActivity(), R.string.action_aborted);
		} catch (ConfigException e) {
			DialogUtils.showErrorDialog(fragment.getActivity(),
					R.string.pref_check_login_msg_error, e
							.getMessage());
			timber.log.Timber.e(e, e.getMessage());
		}

		return result;
	}

	@Override
	protected void onPostExecute(List<AdditionalField> result) {
		// With a null or finishing getActivity(), nothing below runs, not even the callback.
		if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
			return;
		}
		Fragment prevDialog = this.fragment.getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
		if (prevDialog != null) {
			((ProgressDialogFragment) prevDialog).dismiss();
		}
		// An empty list is handled like a failure: the callback runs only when at least one field
		// was loaded.
		if (result != null && result.size() > 0 && callback != null) {
			callback.onItemsLoaded(result);
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialogFragment();
		Bundle dialogArgs = new Bundle();
		dialogArgs.putString("ARGS_MESSAGE",
				fragment.getString(R.string.category_input_fields));
		progressDialog.setArguments(dialogArgs);
		progressDialog.setCancelable(false);
		progressDialog.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loader.abort();
			}
		});
		progressDialog.show(fragment.getActivity().getSupportFragmentManager(), ProgressDialogFragment.TAG);
	}
}
