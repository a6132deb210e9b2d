/*
 * Shows the stored bookmarks in a sortable RecyclerView and opens a tapped ad in a WebView,
 * switching between the list (child 0) and the web page (child 1) through a ViewSwitcher; when the
 * layout has no switcher, the code treats it as tablet mode. The sort chosen in the sort button's
 * context menu is saved in preferences as a code from 0 to 6, and updateSortLabel maps that code
 * back onto the comparator and the button label. Every change to the data goes through
 * sortAndRefresh, which rereads the database, sorts the result and hands it to the adapter. A long
 * press starts an action mode for selecting several bookmarks, so their comments can be edited or
 * the bookmarks deleted. lastUrl and displayedPage let the web page come back after the view is
 * recreated.
 */
package de.jaldanex.kleinanzeigen;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.BookmarkDatabase;
import de.jaldanex.kleinanzeigen.util.AdComparator;
import de.jaldanex.kleinanzeigen.util.AdUtils;
import de.jaldanex.kleinanzeigen.util.Checkable;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.SafeWebViewClient;
import de.jaldanex.kleinanzeigen.util.SearchResultAdapter;
import de.jaldanex.kleinanzeigen.util.Selectable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksFragment extends BaseFragment
				implements Checkable,
				View.OnClickListener, Selectable, SearchResultAdapter.OnAdClickListener, SafeWebViewClient.PageEventListener {
	/**
	 * Singleton from onCreate; sortAndRefresh rereads the full bookmark list from it on every
	 * refresh.
	 */
	private BookmarkDatabase bookmarkStore;
	private SearchResultAdapter resultAdapter;
	private Button sortButton;
	/**
	 * Created in onCreate and changed in place by onContextItemSelected and updateSortLabel, so it
	 * must exist before onCreateView runs.
	 */
	private AdComparator sortComparator;

	private RecyclerView resultList;
	private ViewSwitcher viewSwitcher;
	private View loadingView;
	private WebView webView;

	/**
	 * Non-null only while multi-select is active: set in onCreateActionMode and cleared in
	 * onDestroyActionMode, and it turns ad taps into check toggles.
	 */
	private ActionMode actionMode;

	/**
	 * Last URL loaded in the WebView; saved under "mLastUrl" and reloaded in onCreateView when the
	 * web page was the visible page.
	 */
	private String lastUrl;
	/**
	 * 0 for the list, 1 for the web view; it is not put in the bundle, so it only survives
	 * recreation when the instance is retained.
	 */
	private int displayedPage;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each sort item sets the comparator's field and direction, copies the item's title onto
		// the button and stores a code that updateSortLabel reads back: 0/1 distance up/down, 2/3
		// price up/down, 4/5 title up/down, 6 age.
		if (item.getItemId() == R.id.context_menu_search_distance_down) {
			sortComparator.setSortField(AdComparator.SortField.DISTANCE);
			sortComparator.setDescending(true);
			sortButton.setText(item.getTitle());
			getPreferences().setLastSortBookmarks(1);
		} else if (item.getItemId() == R.id.context_menu_search_distance_up) {
			sortComparator.setSortField(AdComparator.SortField.DISTANCE);
			sortComparator.setDescending(false);
			sortButton.setText(item.getTitle());
			getPreferences().setLastSortBookmarks(0);
		} else if (item.getItemId() == R.id.context_menu_search_price_down) {
			sortComparator.setSortField(AdComparator.SortField.PRICE);
			sortComparator.setDescending(true);
			sortButton.setText(item.getTitle());
			getPreferences().setLastSortBookmarks(3);
		} else if (item.getItemId() == R.id.context_menu_search_price_up) {
			sortComparator.setSortField(AdComparator.SortField.PRICE);
			sortComparator.setDescending(false);
			sortButton.setText(item.getTitle());
			getPreferences().setLastSortBookmarks(2);
		} else if (item.getItemId() == R.id.context_menu_search_title_down) {
			sortComparator.setSortField(AdComparator.SortField.TITLE);
			sortComparator.setDescending(true);
			sortButton.setText(item.getTitle());
			getPreferences().setLastSortBookmarks(5);
		} else if (item.getItemId() == R.id.context_menu_search_title_up) {
			sortComparator.setSortField(AdComparator.SortField.TITLE);
			sortComparator.setDescending(false);
			sortButton.setText(item.getTitle());
			getPreferences().setLastSortBookmarks(4);
		} else if (item.getItemId() == R.id.context_menu_search_title_age) {
			sortComparator.setSortField(AdComparator.SortField.AGE);
			sortComparator.setDescending(true);
			sortButton.setText(item.getTitle());
			getPreferences().setLastSortBookmarks(6);
		} else {
			// Unknown items go to super and skip the re-sort below.
			return super.onContextItemSelected(item);
		}

		// Only reached for a sort item, so the list is re-sorted once with the new order.
		sortAndRefresh();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (!getResources().getBoolean(R.bool.isTablet)) {
			// Only phone layouts keep the instance, which preserves fields such as displayedPage
			// across rotation.
			setRetainInstance(true);
		}

		// get database
		bookmarkStore = BookmarkDatabase.getInstance(getActivity());

		// recover state
		if (savedInstanceState != null && savedInstanceState.containsKey("mLastUrl")) {
			lastUrl = savedInstanceState.getString("mLastUrl");
		}

		// prepare sort
		try {
			// The search setting must be numeric. Otherwise an error is shown and the preferences
			// are opened; the bookmarks never sort by centre distance, so they sort without it.
			sortComparator = new AdComparator(Integer.parseInt(getPreferences().getPlz()));
		} catch (NumberFormatException e) {
			// Sorting still works with 0 as the reference, and the preferences screen opens so the
			// value can be corrected.
			sortComparator = new AdComparator(0);
			DialogUtils.showMessage(getActivity(), R.string.error_prefs_search);
			getMainActivity().showPreferences();
		}
		// Default of title ascending; updateSortLabel replaces it in onCreateView whenever the
		// stored code is between 0 and 6.
		sortComparator.setSortField(AdComparator.SortField.TITLE);
		sortComparator.setDescending(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_bookmarks, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate view
		View rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);

		viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.main_viewswitcher);

		webView = (WebView) rootView.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webView.setWebViewClient(new SafeWebViewClient(getMainActivity(), this));
		webView.requestFocus(View.FOCUS_DOWN);
		// A scale of 0 leaves the initial zoom to the WebView's default.
		webView.setInitialScale(0);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setDomStorageEnabled(true);
		// Web storage databases go into the app-private "databases" directory.
		String databasePath = getActivity().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDatabaseEnabled(true);
		// Gives the WebView focus on touch down or up when it lacks it; returning false leaves the
		// touch itself to the WebView's normal handling.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}

				return false;
			}
		});

		loadingView = rootView.findViewById(R.id.loading);

		sortButton = (Button) rootView.findViewById(R.id.search_sort_button);
		sortButton.setOnClickListener(this);

		// The sort menu opens as a context menu; onClick forwards a plain tap to performLongClick
		// so a single tap opens it as well.
		registerForContextMenu(sortButton);

		resultList = (RecyclerView) rootView.findViewById(R.id.search_result_list);
		resultList.setHasFixedSize(true);
		resultList.setLayoutManager(new LinearLayoutManager(getContext()));
		// Starts empty and is filled by sortAndRefresh at the end of onCreateView.
		resultAdapter = new SearchResultAdapter(getActivity(), new ArrayList<Ad>(), new ArrayList<>(), this);
		resultList.setAdapter(resultAdapter);

		DialogUtils.showMessage(getActivity(), R.string.my_items_delete_hint);

		// Restores the ad page: on a phone after rotation with displayedPage 1 and a non-empty
		// lastUrl, the web view is shown again and reloaded; with an empty lastUrl the list stays
		// visible.
		if (viewSwitcher == null || displayedPage == 1) {
			if (!TextUtils.isEmpty(lastUrl)) {
				showWebView();
				webView.loadUrl(lastUrl);
			}
		}

		// Applies the stored sort code before the first refresh, so the initial list already uses
		// it.
		updateSortLabel();
		sortAndRefresh();

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// noinspection SimplifiableIfStatement
		if (item.getItemId() == R.id.action_share) {
			// Shares the URL the page was first requested with, and only when it is not blank.
			String url = webView.getOriginalUrl();

			if (url != null && url.trim().length() > 0) {
				ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(getActivity());
				shareIntent.setChooserTitle(R.string.send_to_title);
				shareIntent.setType("text/plain");
				shareIntent.setSubject(getString(R.string.send_to_subject));
				shareIntent.setText(getString(R.string.send_to_prefix, url));
				shareIntent.startChooser();
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (actionMode != null) {
			// Finishing the mode runs onDestroyActionMode, which clears the checks, so no
			// selection is left over after pausing.
			actionMode.finish();
		}
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		boolean display = false;
		// Share appears on phones only while the web page is shown, and always in the tablet
		// layout without a switcher.
		if ((viewSwitcher != null && viewSwitcher.getDisplayedChild() == 1) ||
						(viewSwitcher == null && getResources().getBoolean(R.bool.isTablet))) {
			display = true;
		}

		menu.findItem(R.id.action_share).setVisible(display);
	}

	@Override
	public boolean handleUpPress() {
		// Up stops any load, and if the web page is visible it returns to the list and loads
		// about:blank, whose onPageFinish clears the history; otherwise false lets the caller
		// handle Up.
		webView.stopLoading();

		if (viewSwitcher != null && R.id.webview_container == viewSwitcher.getCurrentView().getId()) {
			showListView();
			webView.loadUrl("about:blank");
			return true;
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_bookmarks);
		((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);
	}

	@Override
	public void onAdClick(Ad ad, int position) {
		if (actionMode != null) {
			// In multi-select a tap only toggles the item and refreshes the count in the title.
			resultAdapter.toggleChecked(position);
			actionMode.setTitle(getString(R.string.bookmarks_multiselect_title, resultAdapter.getCheckedCount()));
		} else if (ad != null && ad.getUrl() != null) {
			showWebView();

			// Skips reloading when the ad is already displayed, on its own or its mobile URL.
			if (!ad.getUrl().equals(webView.getUrl()) && !AdUtils.toMobileUrl(ad.getUrl()).equals(webView.getUrl())) {
				String url = ad.getUrl();
				// eBay ads load their mobile URL unless the desktop-website preference is set;
				// lastUrl is set now, and onPageFinish updates it again once the page has finished
				// loading.
				if (ad.getPlatform() == Platform.EBAY &&
								!App.getInstance(getActivity()).getPreferences().isUseDesktopWebsite()) {
					url = AdUtils.toMobileUrl(url);
				}
				webView.loadUrl(url);
				lastUrl = url;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// webview
		if (!"about:blank".equals(lastUrl)) {
			outState.putString("mLastUrl", lastUrl);
		}
	}

	@Override
	public void onAdLongClick(Ad ad, int pos) {
		// During multi-select a long press behaves like a tap; otherwise the item is checked first
		// so onCreateActionMode shows a count of 1.
		if (actionMode != null) {
			onAdClick(ad, pos);
		} else {
			resultAdapter.toggleChecked(pos);
			getMainActivity().startSupportActionMode(new ActionMode.Callback() {
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Nothing in the action menu changes after creation.
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Runs however the mode ends (pause, back, after a dialog), clearing every
					// check and the field.
					resultAdapter.clearChecked();
					actionMode = null;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					switch (item.getItemId()) {
						case R.id.action_comment:
							List<Ad> ads = resultAdapter.getCheckedAds();
							// editComments takes an array, so the checked list is copied into one
							// of matching size.
							editComments(ads.toArray(new Ad[ads.size()]));
							return true;
						case R.id.action_trash:
							confirmDelete(resultAdapter.getCheckedAds());
							return true;
					}

					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					actionMode = mode;
					actionMode.setTitle(getString(R.string.bookmarks_multiselect_title, resultAdapter.getCheckedCount()));
					mode.getMenuInflater().inflate(R.menu.action_mode_bookmarks, menu);
					return true;
				}
			});
		}
	}

	/**
	 * Input is three lines of multi-line text, prefilled only when exactly one ad with a comment
	 * is edited; with several ads, OK writes the same text, even empty text, into each one and
	 * saves it, then refreshes and ends multi-select, while Cancel keeps the selection.
	 */
	private void editComments(final Ad[] ads) {
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setGravity(Gravity.TOP | Gravity.LEFT);
		input.setLines(3);
		input.setSingleLine(false);
		input.setHorizontallyScrolling(false);

		if (ads.length == 1 && ads[0].getComment() != null) {
			input.setText(ads[0].getComment());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setView(input);
		builder.setTitle(getString(R.string.bookmarks_comment_title));
		builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (Ad ad : ads) {
					ad.setComment(input.getText().toString());
					bookmarkStore.updateBookmark(ad);
				}

				sortAndRefresh();

				if (actionMode != null) {
					actionMode.finish();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * "Yes" removes every checked bookmark, refreshes once and ends multi-select; "No" only closes
	 * the dialog and keeps the selection.
	 */
	private void confirmDelete(final List<Ad> ads) {
		AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
		confirm.setCancelable(false);
		confirm.setMessage(getString(R.string.bookmarks_delete_msg));
		confirm.setTitle(getString(R.string.bookmarks_delete_title));
		confirm.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int idx) {
				for (Ad ad : ads) {
					bookmarkStore.removeBookmark(ad);
				}

				sortAndRefresh();

				if (actionMode != null) {
					actionMode.finish();
				}
			}
		});
		confirm.setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int idx) {
				dialog.dismiss();
			}
		});
		confirm.create().show();
	}

	@Override
	public void onPageStart(WebView view, String url, Bitmap favicon) {
		// The loading indicator stays visible until onPageFinish hides it.
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinish(WebView view, String url) {
		loadingView.setVisibility(View.GONE);

		// about:blank marks a return to the list: clearing the history stops Back from leading
		// into the previous ad, and showListView does nothing if the list is already shown.
		if ("about:blank".equalsIgnoreCase(url)) {
			view.clearHistory();
			showListView();
		} else {
			// Any other finished URL, including redirect targets, becomes the page that is
			// restored later.
			lastUrl = url;
		}
	}

	private synchronized void showListView() {
		// Only switches when a switcher exists and the list is not already shown; the animation
		// pair is set after the switch so that it applies to the next, opposite switch.
		if (viewSwitcher != null && viewSwitcher.getDisplayedChild() != 0) {
			beforePageSwitch();
			hideKeyboard();
			viewSwitcher.showPrevious();
			viewSwitcher.setInAnimation(getActivity(), R.anim.activity_next_in);
			viewSwitcher.setOutAnimation(getActivity(), R.anim.activity_next_out);
			afterPageSwitch();
			displayedPage = 0; // ad list
		}
	}

	private synchronized void showWebView() {
		// Mirror of showListView for child 1, without hiding the keyboard.
		if (viewSwitcher != null && viewSwitcher.getDisplayedChild() != 1) {
			beforePageSwitch();
			viewSwitcher.showNext();
			viewSwitcher.setInAnimation(getActivity(), R.anim.activity_prev_in);
			viewSwitcher.setOutAnimation(getActivity(), R.anim.activity_prev_out);
			afterPageSwitch();
			displayedPage = 1; // web view
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_sort_button) {
			// Plain taps open the sort context menu registered in onCreateView.
			v.performLongClick();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();

		if (v.getId() == R.id.search_sort_button) {
			inflater.inflate(R.menu.search_sort_menu, menu);
			menu.setHeaderTitle(R.string.context_menu_search_title);
		} else if (v.getId() == R.id.search_result_list) {
			inflater.inflate(R.menu.bookmark_item_longclick, menu);
			menu.setHeaderTitle(R.string.context_menu_bookmark_title);
		}
	}

	private void updateSortLabel() {
		// Codes outside 0 to 6 leave the comparator at onCreate's title-ascending default and keep
		// the button text from the layout.
		int sortOrder = getPreferences().getLastSortBookmarks();
		if (sortOrder == 6) {
			sortComparator.setSortField(AdComparator.SortField.AGE);
			sortComparator.setDescending(true);
			sortButton.setText(getString(R.string.context_menu_search_title_age));
		} else if (sortOrder == 5) {
			sortComparator.setSortField(AdComparator.SortField.TITLE);
			sortComparator.setDescending(true);
			sortButton.setText(getString(R.string.context_menu_search_title_down));
		} else if (sortOrder == 4) {
			sortComparator.setSortField(AdComparator.SortField.TITLE);
			sortComparator.setDescending(false);
			sortButton.setText(getString(R.string.context_menu_search_title_up));
		} else if (sortOrder == 3) {
			sortComparator.setSortField(AdComparator.SortField.PRICE);
			sortComparator.setDescending(true);
			sortButton.setText(getString(R.string.context_menu_search_price_down));
		} else if (sortOrder == 2) {
			sortComparator.setSortField(AdComparator.SortField.PRICE);
			sortComparator.setDescending(false);
			sortButton.setText(getString(R.string.context_menu_search_price_up));
		} else if (sortOrder == 1) {
			sortComparator.setSortField(AdComparator.SortField.DISTANCE);
			sortComparator.setDescending(true);
			sortButton.setText(getString(R.string.context_menu_search_distance_down));
		} else if (sortOrder == 0) {
			sortComparator.setSortField(AdComparator.SortField.DISTANCE);
			sortComparator.setDescending(false);
			sortButton.setText(getString(R.string.context_menu_search_distance_up));
		}
	}

	@Override
	public boolean handleBackPress() {
		// close contextual action bar
		if (actionMode != null) {
			actionMode.finish();
			return true;
		}

		// list view not visible
		if (viewSwitcher != null && R.id.webview_container == viewSwitcher.getCurrentView().getId()) {
			webView.stopLoading();

			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				showListView();
				// Loading the blank page makes onPageFinish clear the history.
				webView.loadUrl("about:blank");
			}

			return true;
		} else if (viewSwitcher == null && webView.canGoBack()) { // tablet mode
			webView.stopLoading();
			webView.goBack();
			return true;
		}

		return false;
	}

	/**
	 * If sorting throws, an error dialog appears but the list is still shown with whatever order
	 * the sort left; the second list passed to the adapter is always empty.
	 */
	private void sortAndRefresh() {
		List<Ad> bookmarks = bookmarkStore.getBookmarks();
		try {
			Collections.sort(bookmarks, sortComparator);
		} catch (Exception ex) {
			DialogUtils.showErrorDialog(getActivity(), R.string.error_sort);
		}
		resultAdapter.setAds(bookmarks, new ArrayList<>());
	}
}
