/*
 * Opens the help and terms pages from the start screen, checks the loaded URL and the action-bar
 * title, and checks that back walks the web view's history before leaving it for the start-screen
 * fragment. Before each test the first-start notice is marked dismissed so the buttons can be
 * tapped.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import de.jaldanex.kleinanzeigen.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Help and terms: the web view screen from the start screen. */
@RunWith(AppTestRunner.class)
public class WebPagesTest {

    private AppCompatActivity activity;

    @Before
    public void startScreen() throws Exception {
        App.getInstance(RuntimeEnvironment.getApplication()).getPreferences().setFirstStartDismissed(true);
        activity = (AppCompatActivity) Screen.launch(null).get();
    }

    /** Taps the start-screen button; the web view loads its page (Robolectric's web view keeps no history itself). */
    private ShadowWebView open(int button) {
        activity.findViewById(button).performClick();
        Screen.idle();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));
        // Pushing the first loaded URL gives the shadow a history entry, so goBack can later
        // return to it.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        return web;
    }

    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void helpLoadsTheManualAndBackWalksItsPages() throws Exception {
        ShadowWebView help = open(R.id.main_button_help);
        assertEquals(activity.getString(R.string.url_manual), help.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.action_help), activity.getSupportActionBar().getTitle());

        String page2 = "http://www.app-vendor.example/android/kleinanzeigen/hilfe-suche.html";
        WebView view = activity.findViewById(R.id.web_view);
        // The client is called as a link tap would call it; page2 is then pushed by hand so that
        // the history holds two entries.
        help.getWebViewClient().shouldOverrideUrlLoading(view, page2);
        help.pushEntryToHistory(page2);
        assertEquals(page2, help.getLastLoadedUrl());

        // The first back returns the web view to the manual and keeps the web screen; only the
        // second back reaches MainFragment.
        activity.onBackPressed();
        Screen.idle();
        assertEquals(activity.getString(R.string.url_manual), view.getUrl());
        assertTrue(screen() instanceof WebViewFragment);
        activity.onBackPressed();
        Screen.idle();
        assertTrue(screen() instanceof MainFragment);
    }

    @Test
    public void termsAfterHelpLoadTheCookiePolicy() throws Exception {
        // Help is opened and left first, so the terms page is checked on a web view screen opened
        // after another page.
        open(R.id.main_button_help);
        activity.onBackPressed();
        Screen.idle();

        ShadowWebView terms = open(R.id.main_button_terms);
        assertEquals(activity.getString(R.string.cookie_policy_link), terms.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.main_button_terms), activity.getSupportActionBar().getTitle());
    }
}
