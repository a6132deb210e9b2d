/*
 * Tests the EBAY account features reached from the start screen: the login check in the settings,
 * the list of the user's own ads, and the manage dialog with activate, deactivate and delete. Each
 * test starts the activity with Screen.launch and writes credentials into the default shared
 * preferences before using a button, under the session rule from Screen.freshEbaySession. The site
 * side is read through Data: the user's login count and owned ads show whether the app really
 * logged in and changed anything. Asynchronous results are awaited with Screen.waitFor on dialog
 * text, row text or Data state, not with a single idle.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.model.AdState;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.Data;

/** The eBay account from the start screen: the login check, my items and their actions. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class EbayAccountTest {

    private static final String USER = "anna@example.org";

    /**
     * The rule comes from Screen.freshEbaySession and wraps every test in this class.
     */
    @Rule
    public final TestRule session = Screen.freshEbaySession();

    private static Activity start(String email, String password) throws Exception {
        Activity activity = Screen.launch(null).get();
        // commit() writes the preferences synchronously, so they are saved before the test taps
        // any button.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_email_key), email)
                .putString(activity.getString(R.string.pref_password_key), password)
                .putString(activity.getString(R.string.pref_plz_key), "10115").commit();
        return activity;
    }

    private static int logins() {
        // The site counts each login of the account, which lets a test tell whether the app logged
        // in again.
        return Data.get().user(Data.EBAY, USER).logins;
    }

    /** Settings from the start screen; the e-mail, then the password typed as the preference dialogs store them. */
    private static Activity checkLogin(String password) throws Exception {
        // Starting with empty credentials means the only login comes from the settings entered
        // below.
        Activity activity = start("", "");
        activity.findViewById(R.id.main_button_settings).performClick();
        Screen.idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ((AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.container);
        ((EditTextPreference) settings.findPreference(activity.getString(R.string.pref_email_key))).setText(USER);
        ((EditTextPreference) settings.findPreference(activity.getString(R.string.pref_password_key))).setText(password);
        Screen.idle();
        return activity;
    }

    private static String message(Activity activity) {
        Dialog dialog = Screen.dialog();
        // This returns null when there is no dialog, no message view or an empty message, so
        // waitFor keeps polling until real text appears.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null || message.length() == 0 ? null : message.getText().toString();
    }

    @Test
    public void theLoginCheckInTheSettingsSaysTheLoginWorked() throws Exception {
        Activity activity = checkLogin("geheim123");
        Screen.waitFor("the answer", () -> message(activity) != null);
        assertEquals(activity.getString(R.string.pref_check_login_msg_ok), message(activity));
        // A login count above zero shows the check actually reached the site.
        assertTrue(logins() > 0);
        assertEquals("geheim123", App.getInstance(activity).getPreferences().getPassword(Platform.EBAY));
    }

    @Test
    public void aWrongPasswordShowsTheSitesErrorAndIsRemoved() throws Exception {
        Activity activity = checkLogin("geheim124");
        Screen.waitFor("the answer", () -> message(activity) != null);
        assertEquals(activity.getString(R.string.pref_check_login_msg_error, "Ung\u00fcltige E-Mail-Adresse oder falsches Passwort."),
                message(activity));
        // The wrong password is removed after the answer arrives, so the test polls for that
        // instead of checking right away.
        Screen.waitFor("the password removed", () -> !PreferenceManager.getDefaultSharedPreferences(activity)
                .contains(activity.getString(R.string.pref_password_key)));
        assertEquals(0, logins());
    }

    /** Back closes the check's progress dialog, a second back leaves the settings; the check ends later. */
    @Test
    public void theSettingsCanBeLeftBeforeASlowLoginCheckEnds() throws Exception {
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so any task queued there after this
        // one waits until the latch counts down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        });
        Activity activity;
        try {
            activity = checkLogin("geheim123");
            // cancel() closes the progress dialog, as Back would; the following onBackPressed then
            // leaves the settings.
            Screen.dialog().cancel();
            activity.onBackPressed();
            Screen.idle();
        } finally {
            // Releasing the latch in finally unblocks the executor even if a step above throws;
            // otherwise the executor would stay blocked for the rest of the run.
            slowNetwork.countDown();
        }
        Screen.waitForTasks();
        // The settings button text on screen shows the start screen is back after the check has
        // finished.
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.layout_main_button_settings)));
    }

    private static RecyclerView openMyItems(Activity activity) throws Exception {
        activity.findViewById(R.id.main_button_my_items).performClick();
        Screen.idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The first child of the pager holds the list of the first tab.
        return (RecyclerView) pager.getChildAt(0).findViewById(R.id.ad_list);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row reads "title | price | visits", which matches the expected strings below.
            rows.add(text(row, R.id.item_title) + " | " + text(row, R.id.item_price) + " | " + text(row, R.id.item_visits));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RecyclerView waitForRows(RecyclerView list, int count) throws InterruptedException {
        // Both counts must match, because rows() reads the laid-out children, which can lag behind
        // the adapter.
        Screen.waitFor(count + " rows", () -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    @Test
    public void myItemsListsTheEbayAdsWithStateAndATapOpensOne() throws Exception {
        Activity activity = start(USER, "geheim123");
        RecyclerView list = waitForRows(openMyItems(activity), 4);
        // A state suffix such as "(wird geprüft)" or "(deaktiviert)" follows the title; a free ad
        // shows "zu verschenken" instead of a price.
        assertEquals(Arrays.asList(
                "Gartenstuhl 4 St\u00fcck (wird gepr\u00fcft) | 30 \u20ac VB | Besucher: 0",
                "B\u00fccherregal Eiche | 40 \u20ac VB | Besucher: 17",
                "Stehlampe Messing (deaktiviert) | 25 \u20ac Festpreis | Besucher: 4",
                "Kinderbett mit Matratze (deaktiviert) | zu verschenken | Besucher: 31"), rows(list));

        list.getChildAt(1).performClick();
        Screen.idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Row 1 matches element 1 of Data's owned list, and its view URL ends in that ad's id.
        assertEquals("http://www.ebay-kleinanzeigen.de/s-anzeige/" + Data.get().ownedBy(Data.EBAY, USER).get(1).id,
                opened.getDataString());
    }

    @Test
    public void withoutAnAccountTheEbayTabSaysSo() throws Exception {
        Activity activity = start(USER, "");
        RecyclerView list = openMyItems(activity);
        Screen.idle();
        // Without a password the list stays empty, shows the no-account message and never logs in.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.error_my_items_no_ebay_acc, "eBay\u00ae Kleinanzeigen")));
        assertEquals(0, logins());
    }

    private static Dialog manage(RecyclerView list, int row) {
        // A long press on the row opens the manage dialog, and Screen.dialog() returns it.
        list.getChildAt(row).performLongClick();
        Screen.idle();
        return Screen.dialog();
    }

    @Test
    public void aLongPressDeactivatesOrActivatesAnAdAtTheSite() throws Exception {
        Activity activity = start(USER, "geheim123");
        RecyclerView list = waitForRows(openMyItems(activity), 4);
        List<Data.Ad> ads = Data.get().ownedBy(Data.EBAY, USER);

        Dialog dialog = manage(list, 0);
        // For the first ad, which is under review, both activate and deactivate are disabled.
        assertFalse(dialog.findViewById(R.id.dialog_manage_item_activate).isEnabled());
        assertFalse(dialog.findViewById(R.id.dialog_manage_item_deactivate).isEnabled());
        dialog.dismiss();

        manage(list, 1).findViewById(R.id.dialog_manage_item_deactivate).performClick();
        // The row changes only after the site answers, so the test polls; the site then records
        // the ad as PAUSED.
        Screen.waitFor("the ad deactivated", () -> rows(list).get(1).startsWith("B\u00fccherregal Eiche (deaktiviert)"));
        assertEquals("PAUSED", ads.get(1).state);

        dialog = manage(list, 3);
        assertFalse(dialog.findViewById(R.id.dialog_manage_item_deactivate).isEnabled());
        // The fourth ad can only be activated; afterwards its row loses the suffix, the site
        // records ACTIVE, and no dialog is left open.
        dialog.findViewById(R.id.dialog_manage_item_activate).performClick();
        Screen.waitFor("the expired ad active again", () -> rows(list).get(3).startsWith("Kinderbett mit Matratze |"));
        assertEquals("ACTIVE", ads.get(3).state);
        assertNull(Screen.dialog());
    }

    @Test
    public void deleteAsksFirstThenTheSiteRemovesTheAd() throws Exception {
        Activity activity = start(USER, "geheim123");
        RecyclerView list = waitForRows(openMyItems(activity), 4);
        Dialog dialog = manage(list, 2);
        // The first delete tap only asks, so the site still has four ads until "yes" is tapped.
        dialog.findViewById(R.id.dialog_manage_item_delete).performClick();
        assertEquals(4, Data.get().ownedBy(Data.EBAY, USER).size());
        dialog.findViewById(R.id.dialog_manage_item_delete_yes).performClick();

        Screen.waitFor("the site's answer", () -> "Die Anzeige \u201eStehlampe Messing\u201c wurde gel\u00f6scht.".equals(message(activity)));
        waitForRows(list, 3);
        assertFalse(rows(list).toString().contains("Stehlampe"));
        assertEquals(3, Data.get().ownedBy(Data.EBAY, USER).size());
    }

    @Test
    public void theSessionIsTrustedForNineMinutesThenTheAppLogsInAgain() throws Exception {
        Activity activity = start(USER, "geheim123");
        RecyclerView list = waitForRows(openMyItems(activity), 4);
        // The count is taken after the list has loaded; switching tabs and deleting within the
        // session must not add a login.
        int logins = logins();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        Dialog dialog = manage(list, 0);
        dialog.findViewById(R.id.dialog_manage_item_delete).performClick();
        dialog.findViewById(R.id.dialog_manage_item_delete_yes).performClick();
        waitForRows(list, 3);
        assertEquals(logins, logins());

        // Nine minutes pass (the client's clock is the real one): its login is that old now.
        EbayWebClient client = EbayWebClient.getInstance(activity);
        Field loginTime = EbayWebClient.class.getDeclaredField("loginTimeMillis");
        loginTime.setAccessible(true);
        // Moving the stored login time back by 9 × 60,000 ms = 540,000 ms makes the login nine
        // minutes old without waiting; the next tab switch must log in again.
        loginTime.setLong(client, loginTime.getLong(client) - 9 * 60_000);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        Screen.waitFor("a second login", () -> logins() > logins);
        waitForRows(list, 3);
    }

    @Test
    public void theStatesAndPriceKindsOfTheOwnAdsAreRead() throws Exception {
        // The fifth ad covers the fields the other four leave out: a fixed price, a category with
        // "&" and an image.
        Data.Ad sofa = Data.get().add(Data.EBAY, USER);
        sofa.title = "Sofa & Sessel";
        sofa.price = 1250;
        sofa.priceKind = "FIXED";
        sofa.category = "M\u00f6bel & Wohnen";
        sofa.image = "sofa.jpg";
        sofa.views = 3;

        // loadMyItems is called directly, without the screen, and returns one AdDraft per ad.
        List<AdDraft> drafts = EbayWebClient.getInstance(RuntimeEnvironment.getApplication()).loadMyItems(USER, "geheim123", null);
        List<Data.Ad> ads = Data.get().ownedBy(Data.EBAY, USER);
        assertEquals(5, drafts.size());
        // Drafts and Data ads are compared by index, so both must be in the same order.
        for (int i = 0; i < ads.size(); i++) {
            Data.Ad ad = ads.get(i);
            AdDraft draft = drafts.get(i);
            assertEquals(String.valueOf(ad.id), draft.getAdId());
            assertEquals(ad.title, draft.getTitle());
            assertEquals(ad.category, draft.getCategory());
            assertEquals("http://www.ebay-kleinanzeigen.de/s-anzeige/" + ad.id, draft.getViewUrl());
            assertEquals("http://www.ebay-kleinanzeigen.de/m-anzeigen-loeschen.json?ids=" + ad.id, draft.getDeleteUrl());
            assertEquals(ad.image == null ? null : "http://www.ebay-kleinanzeigen.de/img/" + ad.image, draft.getImageUrl());
            assertEquals(String.valueOf(ad.views), draft.getViewCount());
            // Price kinds map as FREE → GIVE_AWAY, VB → NEGOTIABLE and anything else → FIXED; a
            // free ad reports price 0.
            assertEquals(ad.priceKind.equals("FREE") ? PriceType.GIVE_AWAY : ad.priceKind.equals("VB") ? PriceType.NEGOTIABLE
                    : PriceType.FIXED, draft.getPriceType());
            assertEquals(ad.priceKind.equals("FREE") ? 0 : ad.price, draft.getPrice());
            // ACTIVE and REVIEW count as enabled, and only REVIEW sets the REVIEWING state.
            assertEquals(ad.state.equals("ACTIVE") || ad.state.equals("REVIEW"), draft.isEnabled());
            assertEquals(ad.state.equals("REVIEW") ? AdState.REVIEWING : null, draft.getState());
        }
    }
}
