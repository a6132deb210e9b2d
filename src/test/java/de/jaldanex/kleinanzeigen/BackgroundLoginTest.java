/*
 * Checks that opening the search screen with both accounts in the settings logs the app in to two
 * sites in the background. Each login is judged by the session cookie that CookieManager then
 * holds for the site; its value is looked up in Data to find the logged-in user.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.category.QuokaPortal;
import de.jaldanex.kleinanzeigen.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Data;

/** Opening Search from the start screen logs in to eBay and Quoka in the background, for the web view's cookies. */
@RunWith(AppTestRunner.class)
public class BackgroundLoginTest {

    private static final String USER = "anna@example.org";

    /**
     * Running before and after each test drops all sessions and resets both clients, so a login
     * left over from one test cannot make the next one pass.
     */
    @Before
    @After
    public void loggedOut() {
        Data.get().reset();
        EbayWebClient.getInstance(RuntimeEnvironment.getApplication()).reset();
        QuokaPortal.getInstance(RuntimeEnvironment.getApplication()).reset();
    }

    /** Both accounts in the settings, then Search opened; waits until the Quoka session reaches the web view. */
    private static void openSearch(String ebayPassword) throws Exception {
        Activity activity = Screen.launch(null).get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_email_key), USER)
                .putString(activity.getString(R.string.pref_password_key), ebayPassword)
                .putString(activity.getString(R.string.pref_email_key_quoka), USER)
                .putString(activity.getString(R.string.pref_password_key_quoka), "geheim123")
                .putString(activity.getString(R.string.pref_plz_key), "10115").commit();
        activity.findViewById(R.id.main_button_search).performClick();
        // Polls until the QUOKA cookie names a logged-in session; the tests check the EBAY login
        // only afterwards.
        Screen.waitFor("the Quoka login", () -> user(Data.QUOKA, "http://www.quoka.de", "QSID") != null);
        assertEquals(USER, user(Data.QUOKA, "http://www.quoka.de", "QSID"));
    }

    /** The user of the site's session whose cookie the web view holds, or null. */
    private static String user(String site, String url, String cookieName) {
        String cookie = CookieManager.getInstance().getCookie(url);
        // The regex keeps the named cookie's value. If the name is absent, the whole cookie string
        // is used instead, and Data.session then makes a new session whose user is null, as it
        // does for any unknown id.
        return cookie == null ? null : Data.get().session(site, cookie.replaceFirst(".*" + cookieName + "=([^;]+).*", "$1")).user;
    }

    @Test
    public void openingSearchLogsInToBothSites() throws Exception {
        openSearch("geheim123");
        assertEquals(USER, user(Data.EBAY, "http://www.ebay-kleinanzeigen.de", "EBAYSID"));
    }

    @Test
    public void aFailingEbayLoginStillLogsInToQuoka() throws Exception {
        // This password differs from the seeded EBAY one, so the EBAY login fails, while
        // openSearch still asserts the QUOKA login.
        openSearch("geheim124");
        assertNull(user(Data.EBAY, "http://www.ebay-kleinanzeigen.de", "EBAYSID"));
    }
}
