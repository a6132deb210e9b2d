/*
 * Hosts the app's screens in one container and hands each user action to whichever fragment is in
 * it: the FAB goes to a Refreshable, Back to a Checkable, Up to a Selectable. On a fresh start
 * onCreate adds MainFragment and handles the launch intent, which can open the create-ad screen or
 * the search on top of it. Each creation also shows the first-start dialog unless one is tagged
 * already, re-arms the background-search alarm and runs StoreLoadTask. That task's result drives
 * the message of the day, the new-version toast and the parser config refresh. Screens opened here
 * go on the back stack under a name, and getOrCreateFragment keeps one instance per fragment
 * class.
 */
package de.jaldanex.kleinanzeigen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.jaldanex.kleinanzeigen.dialog.FirstStartDialog;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.SearchPage;
import de.jaldanex.kleinanzeigen.services.BootBroadcastReceiver;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;
import de.jaldanex.kleinanzeigen.storage.ParserUpdateManager;
import de.jaldanex.kleinanzeigen.tasks.StoreLoadTask;
import de.jaldanex.kleinanzeigen.util.Checkable;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.Refreshable;
import de.jaldanex.kleinanzeigen.util.Selectable;
import de.jaldanex.kleinanzeigen.util.Tracker;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Hosts every screen in R.id.container, with the toolbar, the FAB and the banner container of the
 * free build. Back, Up and the FAB are handed to the screen in the container.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Screens pick one through BaseFragment.setFabState; updateFab turns it into an icon and a
     * content description, or hides the button.
     */
    public enum MainFabState {
        DISABLED,
        CREATE_AD,
        MY_ITEMS
    }

    /**
     * Leaves the create-ad screen without saving.
     */
    public class Navigator {
        public void discard() {
            // POP_BACK_STACK_INCLUSIVE pops every entry down to and including the one named
            // "createPager", the name handleIntent's openFragment call gives the create-ad
            // transaction.
            getSupportFragmentManager().popBackStack("createPager", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Instances built by getOrCreateFragment. The map lives as long as this activity object, so a
     * recreated activity starts with an empty one.
     */
    private final Map<Class<? extends Fragment>, Fragment> fragmentCache = new HashMap<>();
    private final Navigator navigator = new Navigator();
    private AppBarLayout appBarLayout;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar(findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.app_bar);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click goes to the fragment currently in the container; a screen that is not
                // Refreshable gets nothing.
                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).onFabClick();
                }
            }
        });

        // Applied on every creation, so a changed orientation setting takes effect the next time
        // the activity is created.
        lockOrientation();

        // On recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            // MainFragment and the intent are only handled on a fresh start. Handling the intent
            // again after recreation would replace the restored screen with a second copy on top
            // of it.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
            handleIntent(getIntent());
        }

        // A restored first-start dialog is already shown.
        if (getSupportFragmentManager().findFragmentByTag("first_start_dialog") == null) {
            FirstStartDialog.show(this);
        }
        // The same call ManageSearchesFragment makes after its searches change.
        BootBroadcastReceiver.updateAlarm(this, 0L);

        new StoreLoadTask(this, new StoreLoadTask.ResultCallback() {
            @Override
            public void onResult(SearchPage page) {
                final App app = App.getInstance(MainActivity.this);
                final AppPreferences prefs = app.getPreferences();
                // The id is stored before the dialog shows, so each message appears once. For
                // example, with 4 stored and page 5 it shows and stores 5, and a later page 5 is
                // skipped. When the activity is finishing or destroyed nothing is stored, so the
                // message is shown on a later start.
                if (page.getId() > prefs.getLastMotd() && !isFinishing() && !isDestroyed()) {
                    prefs.setLastMotd(page.getId());
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.motd_title)
                            .setMessage(page.getMessage())
                            .setPositiveButton(R.string.alert_ok, null)
                            .show();
                }
                try {
                    // The check runs on every start, so the toast repeats until the installed
                    // versionCode reaches the latest one. For example, latest 12 against installed
                    // 11 shows it.
                    if (page.getLatestVersion() > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                        DialogUtils.showLongToast(MainActivity.this, R.string.motd_new_version);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // getPackageInfo declares this checked exception; it is only logged, and the
                    // config check below still runs.
                    Timber.e(e, "The app's own package was not found");
                }
                final ParserUpdateManager configStore = app.getConfigStore();
                // Runs regardless of the message branch above; refresh is called only when the
                // stored parser config does not match the page.
                if (!configStore.isUpToDate(page)) {
                    configStore.refresh();
                }
            }
        }).execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, because the opened screens read the activity's intent
        // themselves.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Images shared from another app open the create-ad screen, and a tapped background-search
     * notification opens the search. Both screens read the activity's intent themselves.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        final String type = intent.getType();
        final Uri data = intent.getData();
        // A share needs a MIME type starting with "image/". For example, "image/jpeg" opens the
        // create-ad screen, while "text/plain" or no type falls through to the search check.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
                && type != null && type.startsWith("image/")) {
            Tracker.logEvent(Tracker.TrackingEvent.StartedFromGallery);
            openFragment(new CreateAdFragment(), CreateAdFragment.TAG, "createPager");
        } else if ((data != null && data.isHierarchical() && data.getQueryParameter("EXTRA_NOTIFY_BGS") != null)
                || (intent.getExtras() != null && intent.getExtras().containsKey("EXTRA_NOTIFY_BGS"))) {
            // The search opens when the marker is present, with any value, either as a query
            // parameter of a hierarchical data URI or as an extra. The isHierarchical check comes
            // first because Uri.getQueryParameter throws on opaque URIs.
            Tracker.logEvent(Tracker.TrackingEvent.StartedFromBackgroundSearch);
            // A new instance, because a SearchFragment applies the activity's intent only once.
            openFragment(new SearchFragment(), SearchFragment.TAG, "search");
        }
    }

    /** Shows the fragment in the container (tag may be null), on the back stack under the name. */
    private void openFragment(Fragment fragment, String tag, String backStackName) {
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace removes the current screen from the container. The named back-stack entry lets
        // Back restore it and lets Navigator.discard pop to a name.
        trans.replace(R.id.container, fragment, tag);
        trans.addToBackStack(backStackName);
        trans.commit();
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The screen gets Back first; only when it reports false, or is not Checkable, does the
        // activity pop the back stack or finish.
        if (fragment instanceof Checkable && ((Checkable) fragment).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // A Selectable that returns true keeps Up for itself. Otherwise one back-stack entry
            // is popped, and the home item is always reported as consumed.
            if (!(fragment instanceof Selectable && ((Selectable) fragment).handleUpPress())) {
                getSupportFragmentManager().popBackStack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateFab(MainFabState state) {
        if (state == MainFabState.CREATE_AD) {
            fab.setImageResource(R.drawable.ic_fab_submit);
            fab.setContentDescription(getString(R.string.fab_submit));
            fab.show();
        } else if (state == MainFabState.MY_ITEMS) {
            fab.setImageResource(R.drawable.ic_fab_create);
            fab.setContentDescription(getString(R.string.fab_create));
            fab.show();
        } else {
            // DISABLED, and any other value including null, hide the button.
            fab.hide();
        }
    }

    /**
     * Tracking sends nothing (see Tracker); the free build shows its banner after this call.
     */
    public void initAnalytics() {
        Timber.d("Analytics initialized");
    }

    /**
     * One instance per class: the fragment manager's fragment tagged with the class name, else the
     * cached one, else a new one.
     */
    public Fragment getOrCreateFragment(Class<? extends Fragment> cls) {
        // Lookup order: the manager's fragment tagged with the class name, then the cache, and
        // only then a new instance.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(cls.getName());
        if (fragment == null) {
            fragment = fragmentCache.get(cls);
        }
        if (fragment == null) {
            try {
                // Needs a public no-argument constructor. Any reflective failure becomes an
                // IllegalStateException, and only newly built instances go into the cache.
                fragment = cls.getConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + cls.getName(), e);
            }
            fragmentCache.put(cls, fragment);
        }
        return fragment;
    }

    public void showPreferences() {
        Tracker.logScreen(Tracker.Screen.Settings);
        // No tag is given, so this entry is found by its back-stack name "settings".
        openFragment(getOrCreateFragment(SettingsFragment.class), null, "settings");
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public void expandAppBar() {
        // Called from BaseFragment.beforePageSwitch, so a collapsed toolbar is visible again
        // before a screen flips pages.
        appBarLayout.setExpanded(true);
    }

    /**
     * Preference index: 0 follows the device, 1 portrait, 2 landscape.
     */
    public void lockOrientation() {
        switch (App.getInstance(this).getPreferences().getFreezeOrientation()) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            // Covers 0 and any other stored index. For example, 3 also leaves the orientation to
            // the device.
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }
}
