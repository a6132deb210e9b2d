/*
 * Pager adapter with two pages: page 0 is an EbayAdListFragment and page 1 a QuokaAdListFragment.
 * It keeps a weak reference to each page's fragment while it is attached, so callers can reach the
 * live fragment of a page through getFragmentAt without keeping it alive. The map is filled in
 * instantiateItem and emptied in destroyItem, so a lookup only succeeds between those two calls
 * for that position.
 */
package de.jaldanex.kleinanzeigen.util;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.jaldanex.kleinanzeigen.AdListFragment;
import de.jaldanex.kleinanzeigen.EbayAdListFragment;
import de.jaldanex.kleinanzeigen.QuokaAdListFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MainPagerAdapter2 extends FragmentStatePagerAdapter {

    /**
     * Keyed by page position. Weak values let a destroyed or collected fragment go, so a lookup
     * may find no entry or an empty reference.
     */
    private Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public MainPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return 2;
    }

    // Drops the cached reference of the destroyed page
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentRefs.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass either returns the fragment the FragmentManager already holds for this
        // position or creates one through getItem, so recording here catches both cases.
        Object object = super.instantiateItem(container, position);
        if (object instanceof Fragment) {
            fragmentRefs.put(position, new WeakReference<>((Fragment) object));
        }
        return object;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new EbayAdListFragment();
            case 1:
                return new QuokaAdListFragment();
            default:
                return null;
        }
    }

    /**
     * Returns null when the page was never instantiated, has been destroyed, or its fragment was
     * garbage-collected; otherwise casts the stored fragment to AdListFragment.
     */
    public AdListFragment getFragmentAt(int position) {
        AdListFragment adListFragment = null;
        if (fragmentRefs.get(position) != null) {
            adListFragment = (AdListFragment) fragmentRefs.get(position).get();
        }
        return adListFragment;
    }
}
