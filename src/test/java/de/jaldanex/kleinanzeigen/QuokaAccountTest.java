/*
 * Tests the Quoka account features through the UI, with Data holding the site's users and ads and
 * QuokaPortal the app's session, both reset before and after every test. account writes the login
 * into the default shared preferences, until polls a condition while idling the main looper, and
 * openMyItems combines them to open the Quoka tab of my items and wait until the list matches the
 * ads Data holds for the account. rows and manage then read and act on the visible rows, so the
 * checks depend on the order the list shows.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.jaldanex.kleinanzeigen.category.QuokaPortal;
import de.jaldanex.kleinanzeigen.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Data;

/** The Quoka account from the start screen: login check, my items, (de)activate, delete. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class QuokaAccountTest {

    /**
     * Runs both before and after each test, so neither the Data store nor the portal's state
     * carries into another test.
     */
    @Before
    @After
    public void reset() {
        Data.get().reset();
        QuokaPortal.getInstance(RuntimeEnvironment.getApplication()).reset();
    }

    /** Idles the main looper until the condition holds (background tasks run on their own threads). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 30 seconds; the final idle delivers
        // whatever the last background step posted to the main thread.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Screen.idle();
        }
        Screen.idle();
    }

    /**
     * Both keys are written with commit, so the values are stored before the next step reads them;
     * the e-mail is always the account the ownedBy checks use.
     */
    static void account(Activity activity, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString(activity.getString(R.string.pref_email_key_quoka), "anna@example.org").commit();
        prefs.edit().putString(activity.getString(R.string.pref_password_key_quoka), password).commit();
    }

    @Test
    public void settingsCheckTheQuokaLogin_aWrongPasswordIsRemoved() throws Exception {
        Activity activity = Screen.launch(null).get();
        activity.findViewById(R.id.main_button_settings).performClick();
        Screen.idle();
        account(activity, "geheim123");
        // Writing the credentials while the settings screen is open starts the login check, and
        // the test waits for its success message.
        until(() -> Screen.texts(activity).contains(activity.getString(R.string.pref_check_login_msg_ok)));

        // The success dialog is closed so the next check's message shows in a new dialog.
        Screen.dialog().dismiss();
        account(activity, "falsch");
        // The site's error text is formatted into the app's message template.
        String error = activity.getString(R.string.pref_check_login_msg_error, "E-Mail und/oder Passwort falsch!");
        until(() -> Screen.texts(activity).contains(error));
        // After the failed check the password preference is gone, so reading it returns the
        // default null.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_password_key_quoka), null));
    }

    private static RecyclerView openMyItems(AppCompatActivity activity) throws Exception {
        account(activity, "geheim123");
        activity.findViewById(R.id.main_button_my_items).performClick();
        Screen.idle();
        // My items is a pager fragment in R.id.container; its tab 1 selects the Quoka page.
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ((com.google.android.material.tabs.TabLayout) pager.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        Fragment quoka = null;
        // Keeps the last QuokaAdListFragment among the pager's children; if there is none, quoka
        // stays null and the next line throws.
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            quoka = page instanceof QuokaAdListFragment ? page : quoka;
        }
        RecyclerView list = quoka.getView().findViewById(R.id.ad_list);
        // Waits until the adapter's count equals the number of ads Data has for the account, six
        // in the rows the listing test expects.
        until(() -> list.getAdapter().getItemCount() == Data.get().ownedBy(Data.QUOKA, "anna@example.org").size());
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Reads only child views that are laid out; the tall w400dp-h1400dp configuration gives
        // room for all six rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes "title | price | type | visits"; an empty type shows as two spaces
            // between bars, as in the expected desk and jacket rows.
            rows.add(text(row, R.id.item_title) + " | " + text(row, R.id.item_price) + " | " + text(row, R.id.item_type)
                    + " | " + text(row, R.id.item_visits));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myItemsListTheQuokaAdsOfBothPagesWithStateAndViews() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Screen.launch(null).get();
        RecyclerView list = openMyItems(activity);
        // The state is appended to the title in brackets, and a price without an amount shows only
        // the price kind, as in the jacket row.
        assertEquals(Arrays.asList(
                "Nähmaschine (wird geprüft) | 80 € Festpreis | Haushaltsgeräte | Besucher: 0",
                "Ledersessel braun | 1200 € VB | Sofas & Sessel | Besucher: 25",
                "Schreibtisch Buche | 50 € VB |  | Besucher: 12",
                "Winterjacke Gr. 152 | VB |  | Besucher: 7",
                "Kaffeemaschine (deaktiviert) | 70 € Festpreis |  | Besucher: 3",
                "Gartenbank Holz (abgelaufen) | zu verschenken | Garten & Pflanzen | Besucher: 40"), rows(list));
    }

    /** Long-press on the row with the title, then the button of the item dialog. */
    private static void manage(RecyclerView list, String title, int... buttons) {
        // Long-presses each row whose title starts with the given text; titles may carry a state
        // suffix, so a prefix match still finds them.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.item_title).startsWith(title)) {
                list.getChildAt(i).performLongClick();
            }
        }
        Screen.idle();
        for (int button : buttons) {
            // Each button is looked up in the dialog showing at that moment, so a button may open
            // a further dialog, as delete opens its confirmation.
            Screen.dialog().findViewById(button).performClick();
            Screen.idle();
        }
    }

    @Test
    public void deactivateThenActivateChangesTheStateAtTheSiteAndInTheList() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Screen.launch(null).get();
        RecyclerView list = openMyItems(activity);
        // Keeps the Data ad object itself, so its state field shows what the site recorded after
        // each action.
        Data.Ad desk = Data.get().search(Data.QUOKA, "Schreibtisch", -1, -1, null, null, Integer.MAX_VALUE, false).get(0);
        manage(list, "Schreibtisch", R.id.dialog_manage_item_deactivate);
        // Row index 2 is the desk, by the order the listing test checks.
        until(() -> rows(list).get(2).startsWith("Schreibtisch Buche (deaktiviert)"));
        assertEquals("PAUSED", desk.state);

        manage(list, "Schreibtisch", R.id.dialog_manage_item_activate);
        until(() -> rows(list).get(2).startsWith("Schreibtisch Buche | "));
        assertEquals("ACTIVE", desk.state);
    }

    @Test
    public void deleteAsksThenRemovesTheAd() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Screen.launch(null).get();
        RecyclerView list = openMyItems(activity);
        manage(list, "Kaffeemaschine", R.id.dialog_manage_item_delete, R.id.dialog_manage_item_delete_yes);
        until(() -> Screen.texts(activity).contains(activity.getString(R.string.my_items_delete_success)));
        // The count drops from six to five once the list reloads after the delete.
        until(() -> list.getAdapter().getItemCount() == 5);
        assertTrue(rows(list).stream().noneMatch(row -> row.startsWith("Kaffeemaschine")));
        assertEquals(5, Data.get().ownedBy(Data.QUOKA, "anna@example.org").size());
    }
}
