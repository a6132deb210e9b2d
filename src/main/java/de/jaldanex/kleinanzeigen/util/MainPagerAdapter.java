package de.jaldanex.kleinanzeigen.util;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.jaldanex.kleinanzeigen.CategoryChooserFragment;
import de.jaldanex.kleinanzeigen.CreatePhotosFragment;
import de.jaldanex.kleinanzeigen.CreateTextFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The three pages of the create-ad screen: 0 categories, 1 text, 2 photos.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Weak references, so this map never keeps a page fragment alive.
     */
    private Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    // Drops the cached reference of the destroyed page
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentRefs.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        if (object instanceof Fragment) {
            fragmentRefs.put(position, new WeakReference<>((Fragment) object));
        }
        return object;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new CategoryChooserFragment();
            case 1:
                return new CreateTextFragment();
            case 2:
                return new CreatePhotosFragment();
            default:
                return null;
        }
    }

    // Null when the page was not created yet, was destroyed or was collected.
    private Fragment getFragmentAt(int position) {
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        return ref != null ? ref.get() : null;
    }

    public CategoryChooserFragment getCategoryChooserFragment() {
        return (CategoryChooserFragment) getFragmentAt(0);
    }

    public CreateTextFragment getCreateTextFragment() {
        return (CreateTextFragment) getFragmentAt(1);
    }

    public CreatePhotosFragment getCreatePhotosFragment() {
        return (CreatePhotosFragment) getFragmentAt(2);
    }
}
