package de.jaldanex.kleinanzeigen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.MainPagerAdapter2;
import de.jaldanex.kleinanzeigen.util.Refreshable;
import de.jaldanex.kleinanzeigen.util.Tracker;

/**
 * Two tabs, eBay then Quoka, whose indices are used as pager page indices.
 */
public class MyItemsPagerFragment extends BaseFragment implements Refreshable {
    private ViewPager pager;
    private MainPagerAdapter2 pagerAdapter;
    private TabLayout tabLayout;

    @Override
    public void M0(Bundle savedInstanceState) {
        super.M0(savedInstanceState);
        V1(true);
    }

    @Override
    public void P0(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_my_items, menu);
    }

    @Override
    public View Q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_items_pager, container, false);

        // pager
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // Pages stay alive when off screen, so switching tabs does not recreate them.
        pager.setOffscreenPageLimit(5); // keep all fragments

        // adapter
        pagerAdapter = new MainPagerAdapter2(V());
        pager.setAdapter(pagerAdapter);
        pager.c(new ViewPager.j() {
            @Override
            public void a(int i, float v, int i2) {
            }

            @Override
            public void b(int i) {

            }

            @Override
            public void c(int i) {
                // Selects the tab with the same index, then reloads that page. The adapter may not
                // have created the page yet, hence the null check.
                tabLayout.v(i).k();

                // reload the newly selected page
                AdListFragment newPage = pagerAdapter.getPage(i);
                if (newPage != null)
                    newPage.reload();
            }
        });

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // Tab order must match the adapter's page order, because the tab index is passed to
        // setCurrentItem.
        TabLayout.g_2 ebayTab = tabLayout.w();
        ebayTab.r(Platform.EBAY.getTitle());
        tabLayout.c(ebayTab);
        TabLayout.g_2 quokaTab = tabLayout.w();
        quokaTab.r(Platform.QUOKA.getTitle());
        tabLayout.c(quokaTab);
        tabLayout.setTabGravity(0); // fill
        tabLayout.setOnTabSelectedListener(new TabLayout.d_2() {
            @Override
            public void a(TabLayout.g_2 t) {

            }

            @Override
            public void b(TabLayout.g_2 t) {

            }

            @Override
            public void c(TabLayout.g_2 t) {
                pager.setCurrentItem(t.f());
            }
        });

        return rootView;
    }

    /**
     * Records the FAB event, then shows CreateAdFragment in the container under its TAG.
     */
    @Override
    public void onFabClick() {
        Tracker.trackEvent(Tracker.TrackingEvent.MyItemsFab);

        getMainActivity().o().h();

        androidx.fragment.app.o transaction = getMainActivity().o().a();

        transaction.o(4097); // fragment open transition
        transaction.m(R.id.container, new CreateAdFragment(), CreateAdFragment.TAG);
        transaction.e("createPager");
        transaction.g();
    }

    @Override
    public void h1() {
        super.h1();

        ((MainActivity) P()).z().r(true);
        ((MainActivity) P()).z().u(R.string.title_my_items);
        ((MainActivity) P()).z().t(null);
        // The FAB is switched to the my-items state whenever this fragment runs this step.
        setMainFabState(MainActivity.MainFabState.MY_ITEMS);
    }
}
