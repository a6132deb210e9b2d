/*
 * Loads one level of child categories for the chosen platform in the background, behind a
 * cancelable progress dialog, and then reopens the category chooser. The caller owns two stacks.
 * Each load that returns without an exception pushes the new CategoryTree onto categoryStack and
 * the opened category onto parentStack, so together they record the path walked down the tree.
 * onPreExecute shows the dialog and wires its cancel to all three loaders. doInBackground picks
 * the loader by platform, and onPostExecute dismisses the dialog and shows CategoryChooserDialog.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.category.CategoryLoader;
import de.jaldanex.kleinanzeigen.category.CategoryParser;
import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.category.QuokaParser;
import de.jaldanex.kleinanzeigen.dialog.CategoryChooserDialog;
import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.exception.ConfigException;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.exception.RequestException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.CategoryTree;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

import java.util.Collections;
import java.util.Stack;

public class CategoryLoadTask extends AsyncTask<Void, Void, CategoryTree> {

	private final Fragment fragment;
	private final Category category;
	/**
	 * All three platform loaders are fetched up front, so the cancel listener can abort whichever
	 * one is running.
	 */
	private final CategoryLoader ebayLoader;
	private final QuokaParser quokaLoader;
	private final CategoryParser dhd24Loader;
	/**
	 * Shared with the caller and changed here; it is pushed only after a load returns without an
	 * exception.
	 */
	private final Stack<CategoryTree> categoryStack;
	/**
	 * Besides being pushed to, this stack is passed to the eBay loader together with the category.
	 */
	private final Stack<Category> parentStack;
	private final Platform site;
	private ProgressDialogFragment progressDialog;
	private final AppPreferences preferences;


	private CategoryLoadTask(Fragment fragment, Platform site,
			Stack<CategoryTree> categoryStack, Stack<Category> parentStack, Category category) {
		this.fragment = fragment;
		// May be null; in that case the tree is still pushed, but nothing goes onto parentStack.
		this.category = category;
		this.ebayLoader = CategoryLoader.getInstance(fragment.getActivity());
		this.quokaLoader = QuokaParser.getInstance(fragment.getActivity());
		this.dhd24Loader = CategoryParser.getInstance(fragment.getActivity());
		this.categoryStack = categoryStack;
		this.parentStack = parentStack;
		this.site = site;
		this.preferences = App.getInstance(fragment.getContext()).getPreferences();
	}

	public static AsyncTask<Void, Void, CategoryTree> start(Fragment fragment,
	                                                        Platform site,
	                                                        Stack<CategoryTree> categoryStack,
	                                                        Stack<Category> parentStack,
	                                                        Category category) {
		// Runs on AsyncTask's default executor and returns the started task to the caller.
		return new CategoryLoadTask(fragment, site, categoryStack, parentStack, category).execute();
	}

	@Override
	protected CategoryTree doInBackground(Void... params) {
		CategoryTree result = null;
		// Only the eBay and Quoka loaders have their abort state reset before the switch picks a
		// platform.
		ebayLoader.clearAbort();
		quokaLoader.clearAbort();
		try {
			switch (site) {
			case DHD24:
				result = dhd24Loader.getChildCategories(
						category);
				break;
			case QUOKA:
				result = quokaLoader.getCategories(category);
				break;
			case EBAY:
				EbayWebClient ebayClient = EbayWebClient.getInstance(fragment.getActivity());
				// Before loading eBay children, logs in with the saved eBay credentials whenever
				// the client reports that it isn't logged in.
				if (!ebayClient.isLoggedIn()) {
					ebayClient = EbayWebClient.getInstance(fragment.getActivity());
					ebayClient.login(preferences.getEmail(Platform.EBAY),
							preferences.getPassword(Platform.EBAY), null);
				}
				result = ebayLoader.loadCategoryChildren(
						category, parentStack);
				break;
			}
			// Reached only when the platform call didn't throw. The tree's categories are then
			// sorted in place by their natural order.
			categoryStack.push(result);
			if (category != null)
				parentStack.push(category);
			Collections.sort(result.getCategories());
		} catch (ConfigException e) {
			DialogUtils.showErrorDialog(fragment.getActivity(),
					R.string.pref_check_login_msg_error, e
							.getMessage());
			timber.log.Timber.e(e, e.getMessage());
			result = new CategoryTree();
		} catch (LoadException e) {
			DialogUtils.showErrorDialog(fragment.getActivity(), R.string.error_network);
			result = new CategoryTree();
		} catch (RequestException e) {
			DialogUtils.showErrorDialog(fragment.getActivity(), R.string.error_network);
			result = new CategoryTree();
		} catch (GeneralException e) {
			DialogUtils.showMessage(fragment.getActivity(), R.string.action_aborted);
			result = null;
		} catch (Exception e) {
			DialogUtils.showMessage(fragment.getActivity(), R.string.general_error);
			result = null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(CategoryTree result) {
		// Does nothing once the fragment has no activity or the activity is finishing, so no
		// dialog is touched on a dead activity. The result is never read here.
		if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
			return;
		}
		// Finds the progress dialog by its tag in the activity's fragment manager, not through the
		// progressDialog field.
		Fragment prevDialog = this.fragment.getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
		if (prevDialog != null) {
			((ProgressDialogFragment) prevDialog).dismiss();
		}
		CategoryChooserDialog.show(this.fragment);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialogFragment();
		Bundle dialogArgs = new Bundle();
		dialogArgs.putString("ARGS_MESSAGE",
				fragment.getString(R.string.create_loading_cats_msg));
		progressDialog.setArguments(dialogArgs);
		progressDialog.setCancelable(true);
		// Cancelling the dialog aborts all three loaders, whichever platform is being loaded.
		progressDialog.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dhd24Loader.abort();
				ebayLoader.abort();
				quokaLoader.abort();
			}
		});
		progressDialog.show(fragment.getActivity().getSupportFragmentManager(), ProgressDialogFragment.TAG);
	}
}
