/*
 * Runs ad searches in the background, shows the sorted results in a list, and opens a tapped ad in
 * an embedded web view, with a ViewSwitcher flipping between the list (child 0) and the web page
 * (child 1). Several actions end in search(query, agent), which starts a SearchTask: a submitted
 * query, a swipe refresh, a new radius, the filter dialog's refresh button, a saved search picked
 * in the manage screen, or a notification intent. The task reports back through onSearchResult,
 * which sorts the list with the shared AdComparator and hands it to the adapter. Sort, radius and
 * filter choices are held in fields and also written to the preferences, and onResume rebuilds the
 * fields and button labels from those preferences before it applies any notification intent.
 * Query, results, highlights and the last URL outlive recreation, either through a retained
 * instance or through the saved state.
 */
package de.jaldanex.kleinanzeigen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ShareCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.exception.NotFoundException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Message;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.ResultList;
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.model.SearchInterval;
import de.jaldanex.kleinanzeigen.services.BootBroadcastReceiver;
import de.jaldanex.kleinanzeigen.storage.SavedSearchDatabase;
import de.jaldanex.kleinanzeigen.storage.BookmarkDatabase;
import de.jaldanex.kleinanzeigen.tasks.BackgroundLoginTask;
import de.jaldanex.kleinanzeigen.tasks.SearchTask;
import de.jaldanex.kleinanzeigen.tasks.SearchTask.SearchListener;
import de.jaldanex.kleinanzeigen.util.AdComparator;
import de.jaldanex.kleinanzeigen.util.AdComparator.SortField;
import de.jaldanex.kleinanzeigen.util.AdUtils;
import de.jaldanex.kleinanzeigen.util.Checkable;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.SafeWebViewClient;
import de.jaldanex.kleinanzeigen.util.SafeWebViewClient.PageEventListener;
import de.jaldanex.kleinanzeigen.util.SearchFilter;
import de.jaldanex.kleinanzeigen.util.SearchResultAdapter;
import de.jaldanex.kleinanzeigen.util.SearchResultAdapter.OnAdClickListener;
import de.jaldanex.kleinanzeigen.util.Selectable;
import de.jaldanex.kleinanzeigen.util.SuggestionAdapter;
import de.jaldanex.kleinanzeigen.util.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Display a searchview and list with the ads found or a webview with a clicked item.
 */
public class SearchFragment extends BaseFragment implements Checkable,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, View.OnClickListener, Selectable, OnAdClickListener, SearchListener, PageEventListener {

    public static final String TAG = SearchFragment.class.getName();
    private SearchView searchView;
    private ViewSwitcher viewSwitcher;
    private Button radiusButton;
    private Button sortButton;
    private WebView webView;
    /**
     * Null until the first search. search() stores an empty string for a null query. The
     * save-search action and the filter dialog's refresh button both depend on this being
     * non-null.
     */
    private String lastQuery;
    /**
     * The URL last loaded or finished in the web view. onPageFinish keeps it in step with
     * redirects, and it is used to reopen the page after the view is recreated.
     */
    private String lastUrl;
    /**
     * The list currently shown. Sorting from the context menu reorders it in place. It stays null
     * until the first non-null search result or a restore from saved state.
     */
    private List<Ad> lastResults;
    /**
     * Radius passed to SearchTask and stored with saved searches. Integer.MAX_VALUE stands for the
     * "everywhere" choice. applySortAndFilterUi reloads it from the stored distance index on every
     * resume that has a valid postcode.
     */
    private int radiusKm = 50;
    private RecyclerView resultList;
    private View loadingView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the task started by search(). onSearchResult sets it back to null.
     */
    private SearchTask searchTask;
    private View filterButtonRed;
    private View filterButtonGreen;
    /**
     * Created lazily in onResume from the stored postcode. applySavedSearch, onContextItemSelected
     * and onSearchResult all dereference it, so they need a resume that passed the postcode check
     * to have happened first.
     */
    private AdComparator sorter;
    /**
     * Mirrors the ViewSwitcher child: 0 for the list, 1 for the web page. A retained instance uses
     * it in onCreateView to reopen lastUrl when the web page was showing.
     */
    private int displayedPage = 0;
    private SearchResultAdapter resultAdapter;
    /**
     * Set once a notification intent has been applied, so later resumes, and an instance recreated
     * from the saved state, skip it.
     */
    private boolean intentHandled = false;
    /**
     * Makes the bookmarks hint toast appear once per fragment instance. A retained instance keeps
     * it true across view recreation, so the toast does not repeat on rotation.
     */
    private boolean hintShown;
    /**
     * URLs the adapter highlights. onSearchResult replaces it with each result, and onCreateView
     * restores it from the saved state.
     */
    private List<String> highlightList = new ArrayList<String>();
    private BookmarkDatabase bookmarkStore;
    private SavedSearchDatabase savedSearchStore;
    private MenuItem searchMenuItem;
    /**
     * Filter sent to SearchTask and stored with saved searches. applySavedSearch swaps in the
     * agent's filter object in place of this one.
     */
    private SearchFilter adFilter = new SearchFilter();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // On phone layouts the instance is retained across configuration changes. onCreateView
        // then finds lastResults still set and takes its first branch instead of reading the
        // bundle.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRetainInstance(true);
        }

        savedSearchStore = SavedSearchDatabase.getInstance(getActivity());
        bookmarkStore = BookmarkDatabase.getInstance(getActivity());
        if (savedInstanceState != null) {
            // Restoring the flag stops a recreated instance from applying the same notification
            // intent a second time on its next resume.
            intentHandled = savedInstanceState.getBoolean("mIntentHandled");
        }

        // Runs on every creation of this fragment, including recreation from saved state. It gets
        // the activity as context.
        BackgroundLoginTask.start(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        // The first suggestion list comes from the recent queries filtered with null.
        // onQueryTextChange later filters again with the typed text.
        final List<String> filteredHistory = getPreferences().filterRecentQueries(null);
        searchView.setSuggestionsAdapter(new SuggestionAdapter(getActivity(), filteredHistory));
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the collapsed search field puts the last query back in. The false
                // argument fills the text without submitting it.
                searchView.setQuery(lastQuery, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.main_viewswitcher);

        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);

        // JavaScript is on so ad pages work, but scripts may not open windows on their own.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // This fragment is passed as the PageEventListener, so onPageStart and onPageFinish below
        // drive the loading indicator and the return to the list on about:blank.
        webView.setWebViewClient(new SafeWebViewClient(getMainActivity(), this));
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setInitialScale(0);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setDomStorageEnabled(true);

        // Points the web view's database storage at the app-private "databases" directory before
        // that storage is enabled on the next lines.
        final String databasePath = getActivity().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDatabaseEnabled(true);

        // Asks for focus on every press and release, so form fields inside the page can take focus
        // and raise the keyboard. Returning false leaves the event to the web view's own touch
        // handling.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Re-runs the last query. If nothing was searched yet, lastQuery is null and
                // search() turns it into an empty query.
                search(lastQuery);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.teal);
        loadingView = view.findViewById(R.id.loading);

        radiusButton = (Button) view.findViewById(R.id.search_radius_button);
        radiusButton.setOnClickListener(this);
        sortButton = (Button) view.findViewById(R.id.search_sort_button);
        sortButton.setOnClickListener(this);
        filterButtonRed = view.findViewById(R.id.search_filter_button_red);
        filterButtonRed.setOnClickListener(this);
        filterButtonGreen = view.findViewById(R.id.search_filter_button_green);
        filterButtonGreen.setOnClickListener(this);

        // Both buttons open context menus. onClick turns a plain tap into a long click, so a tap
        // also opens the menu, and the choice arrives in onContextItemSelected.
        registerForContextMenu(sortButton);
        registerForContextMenu(radiusButton);

        // Initialize RecyclerView
        resultList = (RecyclerView) view.findViewById(R.id.search_result_list);
        resultList.setHasFixedSize(true);

        // Use a linear layout manager
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts empty. It gets the shared highlightList and this fragment as the listener for
        // taps and long taps on ads.
        resultAdapter = new SearchResultAdapter(getActivity(), new ArrayList<Ad>(), highlightList, this);
        resultList.setAdapter(resultAdapter);

        if (!hintShown) {
            hintShown = true;
            DialogUtils.showShortToast(getActivity(), R.string.bookmarks_hint);
        }

        // Three cases. A retained instance still holds its results and shows them again. A new
        // instance with a bundle reads filter, results, highlights, query and URL from it. A fresh
        // start leaves the list empty.
        final List<Ad> result = lastResults;
        if (result != null) {
            resultAdapter.setAds(result, highlightList);
            // For example, rotating a phone while an ad was open leaves displayedPage at 1 and
            // lastUrl set, so the web page is shown again and the URL reloaded.
            if (displayedPage == 1 && !TextUtils.isEmpty(lastUrl)) {
                showWebPage();
                webView.loadUrl(lastUrl);
            }
        } else if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("mAdFilter") != null) {
                adFilter = (SearchFilter) savedInstanceState.getSerializable("mAdFilter");
            }

            if (savedInstanceState.getSerializable("mLastResult") != null) {
                lastResults = ((ResultList) savedInstanceState.getSerializable("mLastResult")).getItems();
                // onSaveInstanceState writes mHighlightList only together with mLastResult, so it
                // is read only when mLastResult was present.
                highlightList = ((ResultList) savedInstanceState.getSerializable("mHighlightList")).getItems();
                resultAdapter.setAds(lastResults, highlightList);
            }

            if (savedInstanceState.getString("mLastQuery") != null) {
                lastQuery = savedInstanceState.getString("mLastQuery");
            }

            if (savedInstanceState.getString("mLastUrl") != null) {
                // Loads the saved URL without switching to the web page and without setting
                // lastUrl. onPageFinish sets lastUrl once this load completes.
                webView.loadUrl(savedInstanceState.getString("mLastUrl"));
            }
        }

        return view;
    }

    @Override
    public void onAdLongClick(Ad item, int position) {
        try {
            // addNewBookmark reports an ad that is already bookmarked by throwing
            // NotFoundException, which leads to the "already exists" toast instead of "added".
            bookmarkStore.addNewBookmark(item);
            DialogUtils.showShortToast(getActivity(), R.string.bookmarks_added);
        } catch (NotFoundException e) {
            DialogUtils.showShortToast(getActivity(), R.string.bookmarks_already_exists);
        }
    }

    /**
     * Does nothing if the list is already showing, so repeated calls are harmless. The animations
     * set after the flip apply to the next flip, which goes forward to the web page, so that flip
     * uses the "next" pair.
     */
    private synchronized void showSearchPage() {
        if (viewSwitcher != null && viewSwitcher.getDisplayedChild() != 0) {
            beforePageSwitch();
            hideKeyboard();
            viewSwitcher.showPrevious();
            viewSwitcher.setInAnimation(getActivity(), R.anim.activity_next_in);
            viewSwitcher.setOutAnimation(getActivity(), R.anim.activity_next_out);
            afterPageSwitch();
            displayedPage = 0;
        }
    }

    /**
     * Counterpart of showSearchPage. After flipping to the web page it loads the "prev" animations
     * for the later flip back, and it records page 1.
     */
    private synchronized void showWebPage() {
        if (viewSwitcher != null && viewSwitcher.getDisplayedChild() != 1) {
            beforePageSwitch();
            viewSwitcher.showNext();
            viewSwitcher.setInAnimation(getActivity(), R.anim.activity_prev_in);
            viewSwitcher.setOutAnimation(getActivity(), R.anim.activity_prev_out);
            afterPageSwitch();
            displayedPage = 1;
        }
    }

    /**
     * Handles two intent forms. One has a data URI whose EXTRA_NOTIFY_BGS query parameter names a
     * stored saved search, which is looked up by name. The other has an extra that carries a
     * serialized SearchAgent. The flag is set before the lookup, so a failing lookup is not
     * retried on the next resume. Any exception is only logged.
     */
    private void handleIntentData() {
        // Search for an item from a clicked notification
        try {
            final Intent intent = getActivity().getIntent();
            SearchAgent searchAgent;
            if (intent != null && intent.getData() != null && !intentHandled) {
                intentHandled = true;
                String name = intent.getData().getQueryParameter("EXTRA_NOTIFY_BGS");
                searchAgent = savedSearchStore.getSearchByName(name);
            } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("EXTRA_NOTIFY_BGS")
                    && !intentHandled) {
                intentHandled = true;
                searchAgent = (SearchAgent) intent.getExtras().getSerializable("EXTRA_NOTIFY_BGS");
            } else {
                return;
            }
            applySavedSearch(searchAgent);
        } catch (Exception e) {
            Timber.e(e, "Unexpected error");
        }
    }

    /**
     * Rebuilds sorter, radius and filter from the stored indices. Sort indices map as 0/1 distance
     * ascending/descending, 2/3 price ascending/descending, 4/5 title ascending/descending, 6 age
     * descending. These are the same indices onContextItemSelected writes. Any other value leaves
     * the DISTANCE field that onResume set just before.
     */
    private void applySortAndFilterUi() {
        if (getPreferences().getLastSort() == 6) {
            sorter.setSortField(SortField.AGE);
            sorter.setDescending(true);
            sortButton.setText(getString(R.string.context_menu_search_title_age));
        } else if (getPreferences().getLastSort() == 5) {
            sorter.setSortField(SortField.TITLE);
            sorter.setDescending(true);
            sortButton.setText(getString(R.string.context_menu_search_title_down));
        } else if (getPreferences().getLastSort() == 4) {
            sorter.setSortField(SortField.TITLE);
            sorter.setDescending(false);
            sortButton.setText(getString(R.string.context_menu_search_title_up));
        } else if (getPreferences().getLastSort() == 3) {
            sorter.setSortField(SortField.PRICE);
            sorter.setDescending(true);
            sortButton.setText(getString(R.string.context_menu_search_price_down));
        } else if (getPreferences().getLastSort() == 2) {
            sorter.setSortField(SortField.PRICE);
            sorter.setDescending(false);
            sortButton.setText(getString(R.string.context_menu_search_price_up));
        } else if (getPreferences().getLastSort() == 1) {
            sorter.setSortField(SortField.DISTANCE);
            sorter.setDescending(true);
            sortButton.setText(getString(R.string.context_menu_search_distance_down));
        } else if (getPreferences().getLastSort() == 0) {
            sorter.setSortField(SortField.DISTANCE);
            sorter.setDescending(false);
            sortButton.setText(getString(R.string.context_menu_search_distance_up));
        }

        // Distance indices 0 to 6 map to 0, 10, 20, 50, 100, 200 km and Integer.MAX_VALUE. For
        // example, index 4 gives radiusKm 100 and the 100 km label. A value outside 0 to 6 leaves
        // radiusKm and the label unchanged.
        if (getPreferences().getLastDistance() == 0) {
            radiusKm = 0;
            radiusButton.setText(getString(R.string.context_menu_search_0km));
        } else if (getPreferences().getLastDistance() == 1) {
            radiusKm = 10;
            radiusButton.setText(getString(R.string.context_menu_search_10km));
        } else if (getPreferences().getLastDistance() == 2) {
            radiusKm = 20;
            radiusButton.setText(getString(R.string.context_menu_search_20km));
        } else if (getPreferences().getLastDistance() == 3) {
            radiusKm = 50;
            radiusButton.setText(getString(R.string.context_menu_search_50km));
        } else if (getPreferences().getLastDistance() == 4) {
            radiusKm = 100;
            radiusButton.setText(getString(R.string.context_menu_search_100km));
        } else if (getPreferences().getLastDistance() == 5) {
            radiusKm = 200;
            radiusButton.setText(getString(R.string.context_menu_search_200km));
        } else if (getPreferences().getLastDistance() == 6) {
            radiusKm = Integer.MAX_VALUE;
            radiusButton.setText(getString(R.string.context_menu_search_everywhere));
        }

        adFilter.setMinPrice(getPreferences().getLastMinPrice());
        adFilter.setMaxPrice(getPreferences().getLastMaxPrice());

        // Every stored index other than 1 gives 50 ads per page. The filter dialog uses the same
        // rule.
        if (getPreferences().getLastMaxCount() != 1) { // index 1 is 100 ads per page
            adFilter.setPageSize(50);
        } else {
            adFilter.setPageSize(100);
        }

        AdType type;
        if (getPreferences().getLastAdType() == 0) { // index 0 is OFFERED
            type = AdType.OFFER;
        } else {
            type = AdType.WANTED;
        }
        adFilter.setAdType(type);

        adFilter.setPicturesOnly(getPreferences().isLastPicOnly());

        // Copies the enabled flag of every Platform constant from the preferences into the filter.
        for (Platform platform : Platform.values()) {
            adFilter.setPlatformEnabled(platform, getPreferences().isSearchSiteEnabled(platform));
        }

        // Exactly one of the two filter buttons is visible: the green one while any filter is
        // active, the red one otherwise. The same toggle appears in applySavedSearch and in the
        // filter dialog.
        if (adFilter.hasActiveFilters()) {
            filterButtonRed.setVisibility(View.GONE);
            filterButtonGreen.setVisibility(View.VISIBLE);
        } else {
            filterButtonRed.setVisibility(View.VISIBLE);
            filterButtonGreen.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a saved search without writing any preference. Sorting is forced to age descending.
     * The radius comes from the agent, and its label is picked by value, so a radius outside the
     * six listed values, 30 for example, shows the "everywhere" label while radiusKm stays 30.
     */
    private void applySavedSearch(SearchAgent agent) {
        if (agent == null) {
            return;
        }

        getMainActivity().getSupportActionBar().setSubtitle(agent.getQuery());

        sorter.setSortField(SortField.AGE);
        sorter.setDescending(true);
        sortButton.setText(getString(R.string.context_menu_search_title_age));

        radiusKm = agent.getRadius();
        switch (agent.getRadius()) {
        case 0:
            radiusButton.setText(getString(R.string.context_menu_search_0km));
            break;
        case 10:
            radiusButton.setText(getString(R.string.context_menu_search_10km));
            break;
        case 20:
            radiusButton.setText(getString(R.string.context_menu_search_20km));
            break;
        case 50:
            radiusButton.setText(getString(R.string.context_menu_search_50km));
            break;
        case 100:
            radiusButton.setText(getString(R.string.context_menu_search_100km));
            break;
        case 200:
            radiusButton.setText(getString(R.string.context_menu_search_200km));
            break;
        default:
            radiusButton.setText(getString(R.string.context_menu_search_everywhere));
            break;
        }

        // The agent's filter object becomes the active filter as a whole, replacing the one built
        // from preferences.
        adFilter = agent.getFilter();
        if (adFilter.hasActiveFilters()) {
            filterButtonRed.setVisibility(View.GONE);
            filterButtonGreen.setVisibility(View.VISIBLE);
        } else {
            filterButtonRed.setVisibility(View.VISIBLE);
            filterButtonGreen.setVisibility(View.GONE);
        }

        // Passing the agent lets onSearchResult highlight this saved search's unseen ads.
        search(agent.getQuery(), agent);
    }

    /**
     * Fills the dialog from two sources. Prices and ad type come from the current adFilter, where
     * -1 means no limit and leaves the field blank. Page size, pictures-only and the platform
     * boxes come from the preferences.
     */
    public void showFilterDialog() {
        Tracker.logScreen(Tracker.Screen.Filter);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ScrollView filterView = (ScrollView) layoutInflater.inflate(R.layout.dialog_filter, null);

        if (adFilter.getMinPrice() > -1) {
            EditText minPrice = (EditText) filterView.findViewById(R.id.filter_price_min);
            minPrice.setText("" + adFilter.getMinPrice());
        }
        if (adFilter.getMaxPrice() > -1) {
            EditText maxPrice = (EditText) filterView.findViewById(R.id.filter_price_max);
            maxPrice.setText("" + adFilter.getMaxPrice());
        }

        Spinner spinnerAdType = (Spinner) filterView.findViewById(R.id.filter_ad_type);
        if (adFilter.getAdType() == AdType.WANTED) {
            spinnerAdType.setSelection(1);
        } else {
            spinnerAdType.setSelection(0);
        }

        Spinner spinner = (Spinner) filterView.findViewById(R.id.filter_maxcount);
        // The spinner position is the stored page-size index itself, the same value applyFilter
        // later writes back.
        spinner.setSelection(getPreferences().getLastMaxCount());

        CheckBox piconly = (CheckBox) filterView.findViewById(R.id.filter_piconly_type);
        piconly.setChecked(getPreferences().isLastPicOnly());

        CheckBox dhd24 = (CheckBox) filterView.findViewById(R.id.filter_site_dhd24);
        dhd24.setChecked(getPreferences().isSearchSiteEnabled(Platform.DHD24));

        CheckBox ebay = (CheckBox) filterView.findViewById(R.id.filter_site_ebay);
        ebay.setChecked(getPreferences().isSearchSiteEnabled(Platform.EBAY));

        CheckBox markt = (CheckBox) filterView.findViewById(R.id.filter_site_markt);
        markt.setChecked(getPreferences().isSearchSiteEnabled(Platform.MARKT_DE));

        CheckBox quoka = (CheckBox) filterView.findViewById(R.id.filter_site_quoka);
        quoka.setChecked(getPreferences().isSearchSiteEnabled(Platform.QUOKA));

        DialogInterface.OnClickListener filterDialogListener = new DialogInterface.OnClickListener() {

            // Blank or non-numeric price text becomes -1, meaning no limit. If both limits are set
            // and min is greater than max, an error dialog appears and nothing is stored. onClick
            // still dismisses the filter dialog afterwards.
            private void applyFilter() {
                // Get price min and max
                EditText minPrice = (EditText) filterView.findViewById(R.id.filter_price_min);
                String minPriceText = minPrice.getText().toString();

                EditText maxPrice = (EditText) filterView.findViewById(R.id.filter_price_max);
                String maxPriceText = maxPrice.getText().toString();

                // Check values
                int min = -1;
                try {
                    min = Integer.parseInt(minPriceText);
                } catch (NumberFormatException e) {
                    min = -1;
                }
                int max = -1;
                try {
                    max = Integer.parseInt(maxPriceText);
                } catch (NumberFormatException e) {
                    max = -1;
                }

                // For example, min "100" and max "50" are rejected, while min "100" with max blank
                // is accepted as 100 and -1.
                if (min > -1 && max > -1 && min > max) {
                    DialogUtils.showErrorDialog(getActivity(), R.string.filter_price_error);
                    return;
                }

                // Each choice goes into both the live filter and the preferences, so the next
                // applySortAndFilterUi on resume rebuilds the same filter.
                adFilter.setMinPrice(min);
                getPreferences().setLastMinPrice(min);
                adFilter.setMaxPrice(max);
                getPreferences().setLastMaxPrice(max);

                Spinner spinner = (Spinner) filterView.findViewById(R.id.filter_maxcount);
                int maxCountPos = spinner.getSelectedItemPosition();
                if (maxCountPos != 1) { // index 1 is 100 ads per page
                    adFilter.setPageSize(50);
                } else {
                    adFilter.setPageSize(100);
                }
                getPreferences().setLastMaxCount(maxCountPos);

                Spinner spinnerAdType = (Spinner) filterView.findViewById(R.id.filter_ad_type);
                if (spinnerAdType.getSelectedItemPosition() == 0) { // index 0 is OFFERED
                    adFilter.setAdType(AdType.OFFER);
                    getPreferences().setLastAdType(0);
                } else {
                    adFilter.setAdType(AdType.WANTED);
                    getPreferences().setLastAdType(1);
                }

                CheckBox piconly = (CheckBox) filterView.findViewById(R.id.filter_piconly_type);
                adFilter.setPicturesOnly(piconly.isChecked());
                getPreferences().setLastPicOnly(piconly.isChecked());

                CheckBox dhd24 = (CheckBox) filterView.findViewById(R.id.filter_site_dhd24);
                getPreferences().setSearchSiteEnabled(Platform.DHD24, dhd24.isChecked());
                adFilter.setPlatformEnabled(Platform.DHD24, dhd24.isChecked());

                CheckBox ebay = (CheckBox) filterView.findViewById(R.id.filter_site_ebay);
                getPreferences().setSearchSiteEnabled(Platform.EBAY, ebay.isChecked());
                adFilter.setPlatformEnabled(Platform.EBAY, ebay.isChecked());

                CheckBox markt = (CheckBox) filterView.findViewById(R.id.filter_site_markt);
                getPreferences().setSearchSiteEnabled(Platform.MARKT_DE, markt.isChecked());
                adFilter.setPlatformEnabled(Platform.MARKT_DE, markt.isChecked());

                CheckBox quoka = (CheckBox) filterView.findViewById(R.id.filter_site_quoka);
                getPreferences().setSearchSiteEnabled(Platform.QUOKA, quoka.isChecked());
                adFilter.setPlatformEnabled(Platform.QUOKA, quoka.isChecked());

                if (adFilter.hasActiveFilters()) {
                    filterButtonRed.setVisibility(View.GONE);
                    filterButtonGreen.setVisibility(View.VISIBLE);
                } else {
                    filterButtonRed.setVisibility(View.VISIBLE);
                    filterButtonGreen.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Neutral applies the filter, closes the dialog and re-runs the last query.
                // Positive applies the filter and falls through to the plain dismiss used by
                // negative. Negative only closes.
                switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    applyFilter();
                    dialog.dismiss();
                    search(lastQuery);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    applyFilter();
                    // fall through
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                }
            }

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.filter_dialog_title));
        builder.setView(filterView);
        builder.setPositiveButton(getString(R.string.alert_ok), filterDialogListener);
        builder.setNegativeButton(getString(R.string.alert_cancel), filterDialogListener);
        builder.setInverseBackgroundForced(true);
        // The refresh button exists only once there are results and a query to repeat, which is
        // the state the neutral branch relies on.
        if (lastResults != null && lastQuery != null) {
            builder.setNeutralButton(getString(R.string.filter_dialog_button_refresh), filterDialogListener);
        }
        builder.show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The submitted text becomes the action bar subtitle. Returning true marks the submit as
        // handled by this listener.
        getMainActivity().getSupportActionBar().setSubtitle(searchView.getQuery().toString());
        search(searchView.getQuery().toString());
        return true;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // A tapped suggestion fills the field without submitting. Returning true keeps SearchView
        // from applying its own suggestion handling.
        searchView.setQuery(((SuggestionAdapter) searchView.getSuggestionsAdapter()).getSuggestion(position), false);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9732 matches the request code set with setTargetFragment when the manage-searches screen
        // is opened. That screen returns the chosen saved search in EXTRA_KEY_BGS_ITEM.
        if (requestCode == 9732 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            SearchAgent item = (SearchAgent) data.getExtras().getSerializable("EXTRA_KEY_BGS_ITEM");
            applySavedSearch(item);
        }
    }

    public void shareUrl() {
        // Shares the web view's original URL for the current page. A null or blank URL shares
        // nothing.
        String url = webView.getOriginalUrl();
        if (url != null && url.trim().length() > 0) {
            ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(getActivity());
            shareIntent.setChooserTitle(R.string.send_to_title);
            shareIntent.setType("text/plain");
            shareIntent.setSubject(getString(R.string.send_to_subject));
            shareIntent.setText(getString(R.string.send_to_prefix, url));
            shareIntent.startChooser();
        }
    }

    public void search(String query) {
        // Plain searches carry no agent, so their results highlight nothing.
        search(query, null);
    }

    /**
     * Every search takes this path. A null query becomes empty, and even an empty query is added
     * to the recent-query history. If the web page is showing, it is stopped and the list shown.
     * The task gets the current radius and filter, this fragment as listener, and the agent, which
     * may be null.
     */
    public void search(String query, SearchAgent agent) {
        if (query == null) {
            query = "";
        }
        lastQuery = query;

        if (searchView != null) {
            searchView.setIconified(true);
        }
        getPreferences().addRecentQuery(query);

        if (viewSwitcher != null && viewSwitcher.getDisplayedChild() != 0) {
            webView.stopLoading();
            // Loading about:blank also leads to onPageFinish, which clears the page history. Its
            // own showSearchPage call then does nothing, because the switch below has already
            // shown the list.
            webView.loadUrl("about:blank");
            showSearchPage();
        }

        hideKeyboard();

        // Every search from this screen uses an empty category.
        String category = "";
        searchTask = new SearchTask(getMainActivity(), query, category, radiusKm, adFilter, this, agent);
        searchTask.execute();

        Tracker.logEventDetail(query, adFilter, getPreferences().getPlz(), radiusKm);
    }

    /**
     * Sort items store the sort index, update the sorter and re-sort the current list in place.
     * Radius items store the distance index, update radiusKm and search again. Any other id goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean search = false;
        boolean sort = false;
        if (itemId == R.id.context_menu_search_title_up) {
            getPreferences().setLastSort(4);
            sorter.setSortField(SortField.TITLE);
            sorter.setDescending(false);
            sort = true;
        } else if (itemId == R.id.context_menu_search_title_down) {
            getPreferences().setLastSort(5);
            sorter.setSortField(SortField.TITLE);
            sorter.setDescending(true);
            sort = true;
        } else if (itemId == R.id.context_menu_search_title_age) {
            getPreferences().setLastSort(6);
            sorter.setSortField(SortField.AGE);
            sorter.setDescending(true);
            sort = true;
        } else if (itemId == R.id.context_menu_search_price_down) {
            getPreferences().setLastSort(3);
            sorter.setSortField(SortField.PRICE);
            sorter.setDescending(true);
            sort = true;
        } else if (itemId == R.id.context_menu_search_price_up) {
            getPreferences().setLastSort(2);
            sorter.setSortField(SortField.PRICE);
            sorter.setDescending(false);
            sort = true;
        } else if (itemId == R.id.context_menu_search_distance_up) {
            getPreferences().setLastSort(0);
            sorter.setSortField(SortField.DISTANCE);
            sorter.setDescending(false);
            sort = true;
        } else if (itemId == R.id.context_menu_search_distance_down) {
            getPreferences().setLastSort(1);
            sorter.setSortField(SortField.DISTANCE);
            sorter.setDescending(true);
            sort = true;
        } else if (itemId == R.id.context_menu_search_0km) {
            getPreferences().setLastDistance(0);
            radiusKm = 0;
            search = true;
        } else if (itemId == R.id.context_menu_search_10km) {
            getPreferences().setLastDistance(1);
            radiusKm = 10;
            search = true;
        } else if (itemId == R.id.context_menu_search_20km) {
            getPreferences().setLastDistance(2);
            radiusKm = 20;
            search = true;
        } else if (itemId == R.id.context_menu_search_50km) {
            getPreferences().setLastDistance(3);
            radiusKm = 50;
            search = true;
        } else if (itemId == R.id.context_menu_search_100km) {
            getPreferences().setLastDistance(4);
            radiusKm = 100;
            search = true;
        } else if (itemId == R.id.context_menu_search_200km) {
            getPreferences().setLastDistance(5);
            radiusKm = 200;
            search = true;
        } else if (itemId == R.id.context_menu_search_everywhere) {
            getPreferences().setLastDistance(6);
            radiusKm = Integer.MAX_VALUE;
            search = true;
        } else {
            return super.onContextItemSelected(item);
        }

        if (sort) {
            // Both button labels are copied from the chosen menu item's title, not from fixed
            // strings.
            sortButton.setText(item.getTitle());
        }
        if (search) {
            radiusButton.setText(item.getTitle());
        }

        // Sorting is tried with center distance first, then without it. If both attempts throw, an
        // error dialog appears, but the adapter is still told the data changed.
        if (sort && lastResults != null) {
            try {
                sorter.setUseCenterDistance(true);
                Collections.sort(lastResults, sorter);
            } catch (Exception e1) {
                try {
                    sorter.setUseCenterDistance(false);
                    Collections.sort(lastResults, sorter);
                } catch (Exception e2) {
                    DialogUtils.showErrorDialog(getActivity(), R.string.error_sort);
                }
            }
            resultList.getAdapter().notifyDataSetChanged();
        } else if (search && lastQuery != null) {
            // search() takes care about the sorting
            search(lastQuery);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_bookmarks) {
            Tracker.logScreen(Tracker.Screen.Bookmarks);
            // Replaces the container with the bookmarks fragment. Adding the transaction to the
            // back stack lets Back return to this screen.
            FragmentTransaction transaction = getMainActivity().getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.container, getMainActivity().getOrCreateFragment(BookmarksFragment.class));
            transaction.addToBackStack("bookmarks");
            transaction.commit();
            return true;
        }
        if (itemId == R.id.action_manage_saved_searches) {
            Tracker.logScreen(Tracker.Screen.BackgroundSearches);
            Fragment fragment = getMainActivity().getOrCreateFragment(ManageSearchesFragment.class);
            // This fragment becomes the target with request code 9732, so the chosen saved search
            // comes back through onActivityResult.
            fragment.setTargetFragment(this, 9732);
            FragmentTransaction transaction = getMainActivity().getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack("ManageSearches");
            transaction.commit();
            return true;
        }
        if (itemId == R.id.action_share) {
            shareUrl();
            return true;
        }
        if (itemId == R.id.action_clear_history) {
            Tracker.logEvent(Tracker.TrackingEvent.ClearSearchHistory);
            getPreferences().clearRecentQueries();
            // Clears the stored history and also replaces the suggestions adapter with an empty
            // one, so old entries stop showing at once.
            searchView.setSuggestionsAdapter(new SuggestionAdapter(getActivity(), new ArrayList<String>()));
            DialogUtils.showShortToast(getActivity(), R.string.search_history_deleted);
            return true;
        }
        if (itemId == R.id.action_save_search) {
            Tracker.logEvent(Tracker.TrackingEvent.CreateBackgroundSearch);
            // Saving needs a query, and lastQuery stays null until the first search. The name is
            // prefilled with the query. The interval spinner starts at position 5, which
            // SearchInterval.fromIndex maps to 24 hours.
            if (lastQuery == null) {
                DialogUtils.showShortToast(getActivity(), R.string.save_search_enter_query);
            } else {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View saveView = layoutInflater.inflate(R.layout.dialog_save_search, null);
                ((EditText) saveView.findViewById(R.id.search_name)).setText(lastQuery);
                final Spinner intervalSpinner = (Spinner) saveView.findViewById(R.id.search_interval);
                intervalSpinner.setSelection(5);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.title_manage_searches));
                builder.setView(saveView);
                builder.setInverseBackgroundForced(true);
                builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String name = ((EditText) saveView.findViewById(R.id.search_name)).getText().toString();
                            if (name.trim().length() > 0) {
                                // Stores the name, the last query, the current radius, the
                                // interval chosen in the spinner and the current filter. addSearch
                                // reports a name already in use by throwing NotFoundException,
                                // which leads to the "name exists" error.
                                savedSearchStore.addSearch(name, lastQuery, radiusKm,
                                        SearchInterval.fromIndex(intervalSpinner.getSelectedItemPosition()), adFilter);
                                dialog.dismiss();
                                // After a successful add, the alarm is updated through
                                // BootBroadcastReceiver with 0L.
                                BootBroadcastReceiver.updateAlarm(getActivity(), 0L);
                            } else {
                                DialogUtils.showErrorDialog(getActivity(), R.string.save_search_name_empty);
                            }
                        } catch (NotFoundException e) {
                            DialogUtils.showErrorDialog(getActivity(), R.string.save_search_name_exists);
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final Dialog saveDialog = builder.create();
                saveDialog.show();
                // The size is set after show(), when the dialog window exists, so it wraps its
                // content in both directions.
                saveDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearchResult(AdList result, SearchAgent agent) {
        try {
            searchTask = null;

            final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
            if (fragment != null) {
                ((ProgressDialogFragment) fragment).dismiss();
            }

            if (getActivity() != null && getView() != null) {
                if (result != null) {
                    try {
                        sorter.setUseCenterDistance(true);
                        // Same two-step sort as the context menu: center distance first, plain
                        // distance if that throws.
                        Collections.sort(result, sorter);
                    } catch (Exception e1) {
                        try {
                            sorter.setUseCenterDistance(false);
                            Collections.sort(result, sorter);
                        } catch (Exception e2) {
                            DialogUtils.showErrorDialog(getActivity(), R.string.error_sort);
                        }
                    }
                    lastResults = result;

                    if (agent != null) {
                        // Only for a saved search: ads it had not seen yet are highlighted. The
                        // unseen URLs are read before resetSeenFlags runs, so the highlight
                        // reflects the state before this result. Any other search highlights none.
                        highlightList = SavedSearchDatabase.getInstance(getActivity()).getUnseenUrls(agent);
                        SavedSearchDatabase.getInstance(getActivity()).resetSeenFlags(agent);
                    } else {
                        highlightList = new ArrayList<String>();
                    }

                    resultAdapter.setAds(lastResults, highlightList);
                    // A new result always starts at the top, and the toast reports its size.
                    resultList.scrollToPosition(0);
                    DialogUtils.showShortToast(getActivity(), R.string.search_items_found, result.size());

                    // Messages from platforms are joined into one dialog, separated by blank
                    // lines, each starting with the platform's short name and " meldet:". The
                    // dialog cannot be cancelled, so it must be closed with OK.
                    if (result.hasMessages()) {
                        final StringBuilder text = new StringBuilder();
                        for (Message message : result.getMessages()) {
                            if (text.length() > 0) {
                                text.append("\n\n");
                            }
                            text.append(message.getPlatform().getShortName());
                            text.append(" meldet:\n");
                            text.append(message.getText());
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setMessage(text.toString());
                        builder.setTitle(getActivity().getString(R.string.message_title_hint));
                        builder.setPositiveButton(getActivity().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                        builder.create().show();
                    }
                }
            }
        } catch (Throwable e) {
            DialogUtils.showShortToastText(getActivity(), "Exception in Search");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        int displayedChild;
        if (viewSwitcher != null) {
            // Layout with viewswitcher
            displayedChild = viewSwitcher.getDisplayedChild();
        } else {
            // Layout without viewswitcher: treat as "search" page
            displayedChild = 0;
        }

        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_bookmarks).setVisible(displayedChild == 0);
        // Share is available on the web page, or always on tablets without viewswitcher
        menu.findItem(R.id.action_share)
                .setVisible(
                        displayedChild == 1
                                || (viewSwitcher == null && getResources().getBoolean(R.bool.isTablet)));

        // Restore the last query text
        if (searchView != null && lastQuery != null) {
            searchView.setQuery(lastQuery, false);
        }
    }

    @Override
    public boolean handleUpPress() {
        if (viewSwitcher != null && R.id.webview_container == viewSwitcher.getCurrentView().getId()) {
            webView.stopLoading();
            showSearchPage();
            webView.loadUrl("about:blank");
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_search);
        ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(lastQuery);

        setFabState(MainActivity.MainFabState.DISABLED);

        if (!AdUtils.hasValidPostcode(getPreferences(), Platform.EBAY)) {
            DialogUtils.showShortToast(getActivity(), R.string.error_prefs_search);
            getMainActivity().showPreferences();
        } else {
            if (sorter == null) {
                // The sorter is built once per instance from the postcode parsed as an int, so
                // "10115" becomes 10115.
                sorter = new AdComparator(Integer.parseInt(getPreferences().getPlz()));
            }
            // Resets the field to DISTANCE before applySortAndFilterUi applies the stored sort
            // index on top of it.
            sorter.setSortField(SortField.DISTANCE);

            applySortAndFilterUi();

            // Runs after the preferences are applied, so a notification's saved search overrides
            // the sort, radius and filter just restored.
            handleIntentData();
        }
    }

    /**
     * A URL equal to the one currently loaded, or its mobile URL, is not reloaded. eBay ads open
     * their mobile URL unless desktop mode is set. lastUrl stores the URL actually loaded.
     */
    @Override
    public void onAdClick(Ad ad, int position) {
        if (ad != null && ad.getUrl() != null) {
            showWebPage();
            // For example, if the web view already shows an ad's mobile URL, tapping that ad again
            // only flips to the web page and does not reload it.
            if (!ad.getUrl().equals(webView.getUrl()) && !AdUtils.toMobileUrl(ad.getUrl()).equals(webView.getUrl())) {
                String url = ad.getUrl();
                if (ad.getPlatform() == Platform.EBAY && !App.getInstance(getActivity()).getPreferences().isUseDesktopWebsite()) {
                    url = AdUtils.toMobileUrl(url);
                }
                webView.loadUrl(url);
                lastUrl = url;
            }
        }
    }

    /**
     * These keys are read back in onCreateView, mIntentHandled in onCreate. The highlight list is
     * taken from the adapter's current highlighted URLs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mAdFilter", adFilter);
        outState.putBoolean("mIntentHandled", intentHandled);

        if (lastResults != null) {
            outState.putSerializable("mLastResult", new ResultList(lastResults));
            outState.putSerializable("mHighlightList", new ResultList(resultAdapter.getHighlightedUrls()));
        }
        if (lastQuery != null) {
            outState.putString("mLastQuery", lastQuery);
        }
        // A null lastUrl also passes this test and is stored as null. onCreateView checks for null
        // before loading it.
        if (!"about:blank".equals(lastUrl)) {
            outState.putString("mLastUrl", lastUrl);
        }
    }

    @Override
    public void onPageStart(WebView view, String url, Bitmap favicon) {
        // The loading view stays visible until onPageFinish hides it.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinish(WebView view, String url) {
        loadingView.setVisibility(View.GONE);
        // about:blank marks leaving an ad. Clearing the history keeps Back on the next ad from
        // reaching earlier pages, and the list is shown. Any other URL, including the final one
        // after redirects, becomes lastUrl.
        if ("about:blank".equalsIgnoreCase(url)) {
            view.clearHistory();
            showSearchPage();
        } else {
            lastUrl = url;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.search_sort_button || id == R.id.search_radius_button) {
            // A tap on the sort or radius button is turned into a long click, which opens the
            // context menu registered in onCreateView.
            v.performLongClick();
        } else if (id == R.id.search_filter_button_green || id == R.id.search_filter_button_red) {
            showFilterDialog();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v.getId() == R.id.search_sort_button) {
            inflater.inflate(R.menu.search_sort_menu, menu);
            menu.setHeaderTitle(R.string.context_menu_search_title);
        }
        if (v.getId() == R.id.search_radius_button) {
            inflater.inflate(R.menu.search_radius_menu, menu);
            menu.setHeaderTitle(R.string.context_menu_radius_title);
        }
    }

    @Override
    public boolean onSuggestionSelect(final int position) {
        // Returning true keeps SearchView from rewriting the query when a suggestion is only
        // highlighted, for example with a keyboard. A tap is handled in onSuggestionClick.
        return true;
    }

    @Override
    public void onSearchStarted() {
        // Stops the pull-to-refresh spinner as soon as the task reports it has started.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the history with the trimmed text. If exactly one entry remains and it matches
        // the field case-insensitively, the list is emptied. For example, with history ["Bike"]
        // and "bike" typed, no suggestion shows.
        final List<String> result = getPreferences().filterRecentQueries(newText.trim());
        String searchText = searchView.getQuery().toString().trim();
        if (result.size() == 1 && searchText.equalsIgnoreCase(result.get(0))) {
            // Do not show the single entry in the drop down - looks cleaner
            result.clear();
        }
        searchView.setSuggestionsAdapter(new SuggestionAdapter(getActivity(), result));
        return true;
    }
    
    @Override
    public boolean handleBackPress() {
        // Close the search input first, if it is open
        if (this.searchMenuItem != null && this.searchView != null
                && (MenuItemCompat.isActionViewExpanded(this.searchMenuItem) || !this.searchView.isIconified())) {
            this.searchView.setIconified(true);
            return true;
        }

        // Navigate back inside the web page or return to the result list
        if (viewSwitcher != null
                && R.id.webview_container == viewSwitcher.getCurrentView().getId()) {
            webView.stopLoading(); // disable spinners and progress bars
            // History inside the ad page is used up first. Only when none is left does Back return
            // to the list and blank the page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                showSearchPage();
                webView.loadUrl("about:blank");
            }
            return true;
        }

        // For tablets, there is no viewswitcher for search and webview, so the webview can be navigated away with back key
        if (this.viewSwitcher == null && webView.canGoBack()) {
            webView.stopLoading();
            webView.goBack();
            return true;
        }

        return false;
    }
}
