/*
 * Hosts a ViewPager of ad-list pages with a two-tab TabLayout, eBay first and Quoka second, and
 * keeps the two in step in both directions. Selecting a tab moves the pager to that position;
 * moving the pager selects the matching tab and reloads that page's AdListFragment. The floating
 * action button swaps this screen for CreateAdFragment, and onResume sets the action bar and the
 * FAB state each time the screen returns.
 */
package de.jaldanex.kleinanzeigen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.MainPagerAdapter2;
import de.jaldanex.kleinanzeigen.util.Refreshable;
import de.jaldanex.kleinanzeigen.util.Tracker;

public class MyItemsPagerFragment extends BaseFragment implements Refreshable {
    private ViewPager pager;
    private MainPagerAdapter2 pagerAdapter;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_my_items, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_items_pager, container, false);

        // pager
        pager = rootView.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(5); // keep all fragments

        // adapter
        pagerAdapter = new MainPagerAdapter2(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // This listener reads tabLayout, which is only assigned further down in onCreateView; that
        // is still before any page can be selected by the user.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // Tab index and page index must match, so the adapter's page order has to follow
                // the tab order eBay, Quoka.
                tabLayout.getTabAt(i).select();

                // reload the newly selected page
                AdListFragment newPage = pagerAdapter.getFragmentAt(i);
                // The page fragment may not exist yet, in which case there is nothing to reload.
                if (newPage != null)
                    newPage.reload();
            }
        });

        tabLayout = rootView.findViewById(R.id.tab_layout);
        TabLayout.Tab ebayTab = tabLayout.newTab();
        ebayTab.setText(Platform.EBAY.getFullName());
        tabLayout.addTab(ebayTab);
        TabLayout.Tab quokaTab = tabLayout.newTab();
        quokaTab.setText(Platform.QUOKA.getFullName());
        tabLayout.addTab(quokaTab);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab t) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab t) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab t) {
                // Selecting a tab moves the pager, which selects the same tab again; that counts
                // as a reselect and does nothing, so the loop ends there, and the reload happens
                // once in onPageSelected.
                pager.setCurrentItem(t.getPosition());
            }
        });

        return rootView;
    }

    @Override
    public void onFabClick() {
        Tracker.logEvent(Tracker.TrackingEvent.MyItemsFab);

        // The pop is queued ahead of the replace below, so the top back-stack entry is removed and
        // "createPager" takes its place.
        getMainActivity().getSupportFragmentManager().popBackStack();

        FragmentTransaction transaction = getMainActivity().getSupportFragmentManager().beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.container, new CreateAdFragment(), CreateAdFragment.TAG);
        transaction.addToBackStack("createPager");
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_my_items);
        ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        // Runs on every resume so the FAB matches this screen after returning from another one.
        setFabState(MainActivity.MainFabState.MY_ITEMS);
    }
}
