/*
 * Drives the search screen as a user would. search() runs a query, row() finds a result by its
 * title, and the tests tap it and check several things: what the shared web view loads, what back
 * does, which links load in place or raise a warning dialog, and what share sends. The expected
 * addresses come from page(), which looks the ad up in Data, so they follow that data's ids.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import de.jaldanex.kleinanzeigen.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import standin.Data;

/** A search result opens in the web view of the search screen; links, back and share there. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AdPageTest {

    /** The search screen, opened from the start screen with PLZ 10115, after a search for query. */
    static Activity search(String query) throws Exception {
        Activity activity = Screen.launch(null).get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_plz_key), "10115").commit();
        activity.findViewById(R.id.main_button_search).performClick();
        Screen.idle();
        MenuItem item = menu(activity).findItem(R.id.action_search);
        // The query field lives in the search action's expanded view, so the view must be expanded
        // before search_src_text can be found.
        item.expandActionView();
        TextView text = item.getActionView().findViewById(R.id.search_src_text);
        text.setText(query);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = activity.findViewById(R.id.search_result_list);
        // Polls every 50 ms for up to 30 s, running main-thread work each time, until the adapter
        // holds a row. If none arrive, the loop just ends and later assertions fail.
        for (long end = System.currentTimeMillis() + 30_000; list.getAdapter().getItemCount() == 0
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Screen.idle();
        }
        Screen.idle();
        return activity;
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The titles of the rows shown in the list. */
    static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.search_result_list);
        List<String> titles = new ArrayList<>();
        // Only rows currently laid out as children are read, so a title scrolled out of view is
        // missing; the tall screen in @Config leaves room for more rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.search_result_list);
        // An absent title gives index -1, for which getChildAt returns null, so the caller's
        // performClick fails with a NullPointerException.
        return list.getChildAt(titles(activity).indexOf(title));
    }

    /** The page of an ad of the stand-in, as its search result links it. */
    static String page(String site, String title) {
        // Takes the first hit for the full title with no price, type, zip or radius limit, so the
        // title must match an active ad on that site.
        int id = Data.get().search(site, title, -1, -1, null, null, Integer.MAX_VALUE, false).get(0).id;
        switch (site) {
            case Data.EBAY:
                return "http://www.ebay-kleinanzeigen.de/s-anzeige/" + id;
            case Data.QUOKA:
                return "http://m.quoka.de/anzeige/" + id;
            case Data.MARKT:
                return "http://www.markt.de/anzeige/" + id + ".htm";
            default:
                return "http://www.dhd24.com/anzeige/" + id + ".html";
        }
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    static boolean pageShown(Activity activity) {
        // Child 1 of the switcher holds the web view; any other child means the ad page is hidden.
        return ((ViewSwitcher) activity.findViewById(R.id.main_viewswitcher)).getDisplayedChild() == 1;
    }

    /** What the share chooser started by the app sends. */
    static String shared(Activity activity) {
        // The app is expected to wrap its share intent in a chooser, so the text is read from the
        // wrapped intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTappedResultOpensItsPageAndBackWalksTheWebHistoryThenReturnsToTheList() throws Exception {
        Activity activity = search("zoll");
        String damen = page(Data.EBAY, "Damenfahrrad 28 Zoll");
        String kinder = page(Data.EBAY, "Kinderfahrrad 20 Zoll blau");

        row(activity, "Damenfahrrad 28 Zoll").performClick();
        Screen.idle();
        assertTrue(pageShown(activity));
        String mobile = damen.replace("://www.", "://m.");
        assertEquals(mobile, web(activity).getLastLoadedUrl());
        assertFalse(menu(activity).findItem(R.id.action_bookmarks).isVisible());
        // A tapped link to another ad: the web view walks there and back.
        web(activity).pushEntryToHistory(mobile);
        web(activity).pushEntryToHistory(kinder);
        // The first back moves the web view one step back in its history and keeps the page shown.
        activity.onBackPressed();
        assertEquals(mobile, ((WebView) activity.findViewById(R.id.webview)).getUrl());
        assertTrue(pageShown(activity));
        // With no history left, back leaves the page: the list returns, the web view is cleared to
        // about:blank and the bookmarks item shows again.
        activity.onBackPressed();
        Screen.idle();
        assertFalse(pageShown(activity));
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        assertTrue(menu(activity).findItem(R.id.action_bookmarks).isVisible());

        row(activity, "Herrenfahrrad 26 Zoll").performClick();
        assertEquals(page(Data.QUOKA, "Herrenfahrrad 26 Zoll"), web(activity).getLastLoadedUrl());
        activity.onBackPressed();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_use_desktop_website_key), true).commit();
        row(activity, "Kinderfahrrad 20 Zoll blau").performClick();
        assertEquals(kinder, web(activity).getLastLoadedUrl());
    }

    @Test
    public void linksToOtherHostsAskFirstAndMailLinksOpenAMailChooser() throws Exception {
        Activity activity = search("zoll");
        row(activity, "Herrenfahrrad 26 Zoll").performClick();
        WebView webView = activity.findViewById(R.id.webview);

        String other = "http://www.example.org/angebot";
        // Returning true means the web view does not load the link itself; the app asks first and
        // the current page stays.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, other));
        Screen.idle();
        assertEquals(page(Data.QUOKA, "Herrenfahrrad 26 Zoll"), web(activity).getLastLoadedUrl());
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.dangerous_url_message, "www.example.org")));
        ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // Only after the positive button is pressed is the address of the other host loaded.
        assertEquals(other, web(activity).getLastLoadedUrl());

        // A mailto link starts a chooser around a message/rfc822 intent that carries the address
        // in EXTRA_EMAIL. The web view loads nothing.
        web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:anna@example.org");
        Intent mail = (Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("anna@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(other, web(activity).getLastLoadedUrl());
    }

    @Test
    public void linksLoadInPlaceOnlyOnTheHostsOfTheSites() throws Exception {
        Activity activity = search("zoll");
        row(activity, "Damenfahrrad 28 Zoll").performClick();
        WebView webView = activity.findViewById(R.id.webview);
        // Ad pages of each site, one with the mobile host, and one further host over https must
        // all load in place with no dialog.
        for (String url : new String[]{page(Data.EBAY, "Rennrad Alu"), page(Data.EBAY, "Rennrad Alu").replace("www.", "m."),
                page(Data.QUOKA, "E-Bike Trekking"), page(Data.MARKT, "Fahrradschloss"), page(Data.DHD24, "BMX Fahrrad"),
                "https://www.kalaydo.de/anzeige/1"}) {
            web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            Screen.idle();
            assertEquals(url, web(activity).getLastLoadedUrl());
            assertNull(url, Screen.dialog());
        }
        String loaded = web(activity).getLastLoadedUrl();
        // These hosts only resemble a site's host: a longer domain with the host as its prefix,
        // another domain, and a prefixed name. Each must raise the warning naming that host and
        // leave the last page loaded.
        for (String url : new String[]{"http://www.quoka.de.example.org/anzeige/1", "http://www.ebay.de/s-anzeige/1",
                "http://www.fake-markt.de/"}) {
            web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            Screen.idle();
            assertEquals(loaded, web(activity).getLastLoadedUrl());
            assertTrue(url, Screen.texts(activity).contains(
                    activity.getString(R.string.dangerous_url_message, android.net.Uri.parse(url).getHost())));
            ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The negative button closes the dialog, so the next address starts without one in
            // front.
            Screen.idle();
        }
    }

    @Test
    public void shareSendsTheLinkOfTheShownAd() throws Exception {
        Activity activity = search("zoll");
        // Share is hidden while the result list is shown and appears once an ad page is open.
        assertFalse(menu(activity).findItem(R.id.action_share).isVisible());
        row(activity, "Herrenfahrrad 26 Zoll").performClick();
        Screen.idle();
        assertTrue(menu(activity).findItem(R.id.action_share).isVisible());
        menu(activity).performIdentifierAction(R.id.action_share, 0);
        assertEquals(activity.getString(R.string.send_to_prefix, page(Data.QUOKA, "Herrenfahrrad 26 Zoll")), shared(activity));
    }
}
