/*
 * The start screen: it wires seven clickable views to onClick, which hands each one to a
 * navigation method by view id. Each navigation method swaps the content of R.id.container in a
 * fragment transaction added to the back stack, so Back returns here. All but showTerms first log
 * a tracker screen. Help and terms reuse the activity's WebViewFragment and pass title and URL as
 * arguments. Search is gated on a valid postcode and falls back to settings. onResume restores the
 * action bar and FAB, which other screens change.
 */
package de.jaldanex.kleinanzeigen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import de.jaldanex.kleinanzeigen.dialog.AboutDialog;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.AdUtils;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.Tracker;

public class MainFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Opens the terms page in WebViewFragment, using the same two argument keys that
	 * WebViewFragment.onCreateView reads; unlike the other navigation methods it logs no tracker
	 * screen.
	 */
	public void showTerms() {
		final WebViewFragment webViewFragment = (WebViewFragment) getMainActivity().getOrCreateFragment(WebViewFragment.class);
		final Bundle arguments = new Bundle();
		arguments.putSerializable("ARGS_ACTION_BAR_TITLE", getString(R.string.main_button_terms));
		arguments.putSerializable("ARGS_URL_TO_LOAD", getString(R.string.cookie_policy_link));
		// The arguments must be set before the replace, because WebViewFragment reads them only
		// when its view is created.
		webViewFragment.setArguments(arguments);
		final FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.container, webViewFragment);
		// The back stack entry makes Back pop to this screen rather than leave the activity.
		trans.addToBackStack("terms_ebay");
		trans.commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without setHasOptionsMenu(true), onCreateOptionsMenu below would never be called and the
		// about action would not appear.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_start, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View mainView = inflater.inflate(R.layout.fragment_main, container, false);
		// All seven views share this fragment as their listener, so onClick must tell them apart
		// by view id.
		mainView.findViewById(R.id.main_button_create).setOnClickListener(this);
		mainView.findViewById(R.id.main_button_help).setOnClickListener(this);
		mainView.findViewById(R.id.main_button_my_items).setOnClickListener(this);
		mainView.findViewById(R.id.main_button_search).setOnClickListener(this);
		mainView.findViewById(R.id.main_button_settings).setOnClickListener(this);
		mainView.findViewById(R.id.main_button_terms).setOnClickListener(this);
		mainView.findViewById(R.id.main_app_icon).setOnClickListener(this);
		return mainView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == R.id.action_about) {
			Tracker.logScreen(Tracker.Screen.About);
			AboutDialog.show(getActivity());
			return true;
		}

		// Returning false lets the activity or other fragments handle any item other than the
		// about action.
		return false;
	}

	@Override
	public void onResume() {
		// Screens opened from here set an up arrow, a title, a subtitle and a FAB state, so this
		// screen resets them each time it returns to the front, for example after Back from
		// settings.
		super.onResume();

		((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
		((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);
		setFabState(MainActivity.MainFabState.DISABLED);
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.main_button_create) {
			openCreateAd();
		} else if (id == R.id.main_button_help) {
			openHelp();
		} else if (id == R.id.main_button_my_items) {
			openMyItems();
		} else if (id == R.id.main_button_search) {
			openSearch();
		} else if (id == R.id.main_button_settings) {
			openSettings();
		} else if (id == R.id.main_button_terms) {
			showTerms();
		} else if (id == R.id.main_app_icon) {
			// The app icon opens the same about dialog as the menu action but logs no About
			// screen.
			AboutDialog.show(getActivity());
		}
	}

	public void openCreateAd() {
		Tracker.logScreen(Tracker.Screen.CreateAd);
		final FragmentTransaction trans = getMainActivity().getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// A new CreateAdFragment is made on each call, tagged with its TAG so it can be looked up
		// later.
		trans.replace(R.id.container, new CreateAdFragment(), CreateAdFragment.TAG);
		trans.addToBackStack("createPager");
		trans.commit();
	}

	public void openHelp() {
		Tracker.logScreen(Tracker.Screen.Help);

		final WebViewFragment webViewFragment = (WebViewFragment) getMainActivity().getOrCreateFragment(WebViewFragment.class);
		final Bundle arguments = new Bundle();
		arguments.putSerializable("ARGS_ACTION_BAR_TITLE", getString(R.string.action_help));
		arguments.putSerializable("ARGS_URL_TO_LOAD", getString(R.string.url_manual));
		webViewFragment.setArguments(arguments);
		final FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.container, webViewFragment);
		trans.addToBackStack("help");
		trans.commit();
	}

	public void openMyItems() {
		Tracker.logScreen(Tracker.Screen.MyItems);
		final FragmentTransaction trans = getMainActivity().getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Like create, this builds a fresh pager fragment each time instead of reusing one from
		// the activity.
		trans.replace(R.id.container, new MyItemsPagerFragment());
		trans.addToBackStack("myItems");
		trans.commit();
	}

	public void openSearch() {
		Tracker.logScreen(Tracker.Screen.Search);

		// searching needs valid settings, otherwise the settings are opened instead
		if (AdUtils.hasValidPostcode(getPreferences(), Platform.EBAY)) {
			// Reaching this branch needs a valid EBAY postcode in the preferences returned by
			// getPreferences.
			final FragmentTransaction trans = getMainActivity().getSupportFragmentManager().beginTransaction();
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// SearchFragment comes from getOrCreateFragment and is tagged with SearchFragment.TAG.
			trans.replace(R.id.container, getMainActivity().getOrCreateFragment(SearchFragment.class), SearchFragment.TAG);
			trans.addToBackStack("search");
			trans.commit();
		} else {
			// A blocked search shows a toast and then opens settings, so the tracker records
			// Search and then Settings for the same tap.
			DialogUtils.showShortToast(getActivity(), R.string.error_prefs_search);
			openSettings();
		}
	}

	public void openSettings() {
		Tracker.logScreen(Tracker.Screen.Settings);
		final FragmentTransaction trans = getMainActivity().getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.container, getMainActivity().getOrCreateFragment(SettingsFragment.class));
		trans.addToBackStack("settings");
		trans.commit();
	}

}
