package de.jaldanex.kleinanzeigen;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;

/**
 * Common base of the screens shown in MainActivity's container and of the create-ad pages.
 */
public class BaseFragment extends Fragment {

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void setFabState(MainActivity.MainFabState state) {
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.updateFab(state);
        }
    }

    public AppPreferences getPreferences() {
        return App.getInstance(getActivity()).getPreferences();
    }

    /**
     * The form shared by the create-ad screen and its pages.
     */
    public AdForm getAdForm() {
        return AdHolder.advertisement;
    }

    protected void hideKeyboard() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = getView();
        }
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Runs before a screen flips between its list and its web page.
     */
    protected void beforePageSwitch() {
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.expandAppBar();
        }
    }

    /**
     * Runs after the flip. The menu items depend on the page shown, so the menu is rebuilt.
     */
    protected void afterPageSwitch() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void enableActions() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void disableActions() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
}
