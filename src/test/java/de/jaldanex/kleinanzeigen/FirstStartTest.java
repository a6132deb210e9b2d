/*
 * Launches the main screen on a 400×700 dp display and checks the first-start notice and the free
 * build's banner. banner advances the main looper by 600 ms and returns the AdView only when its
 * container is visible, so each banner check also moves time forward. The first test confirms the
 * notice once and expects later launches to skip it. The second sets the dismissed preference
 * directly and calls the banner's ad listener to see which load failures bring up the ad-blocker
 * notice.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.jaldanex.kleinanzeigen.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The first-start notice, and the free build's banner that shows once it is confirmed. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class FirstStartTest {

    /** The banner appears half a second after analytics start (and is laid out in the next frame). */
    private static AdView banner(Activity activity) {
        // 600 ms is just past the 500 ms delay plus a frame; advancing less would leave the
        // container hidden and give null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View container = activity.findViewById(R.id.ad_super_container);
        // Null stands for a hidden container, which the tests use to mean no banner.
        return container.getVisibility() == View.VISIBLE ? container.findViewById(R.id.adView) : null;
    }

    @Test
    public void theNoticeIsConfirmedOnceThenTheBannerShowsAndLaterStartsSkipIt() throws Exception {
        // On a first launch the notice appears among the screen's texts.
        Activity activity = Screen.launch(null).get();
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.first_start_title)));
        // Back does not close the notice: the dialog is still there, and no banner shows while it
        // is open.
        Screen.dialog().onBackPressed();
        assertNotNull(Screen.dialog());
        assertNull(banner(activity));

        // The more link starts an ACTION_VIEW intent whose data is the cookie policy link from the
        // string resources.
        Screen.dialog().findViewById(R.id.cookie_policy_more_link).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(activity.getString(R.string.cookie_policy_link), policy.getDataString());

        // Confirming closes the dialog, stores the dismissed flag in the preferences and lets the
        // banner appear.
        Screen.dialog().findViewById(R.id.first_start_ok_button).performClick();
        Screen.idle();
        assertNull(Screen.dialog());
        assertTrue(App.getInstance(activity).getPreferences().isFirstStartDismissed());
        AdView banner = banner(activity);
        Screen.screenshot(activity, "banner");
        // at[1] is the banner's top edge on screen; top plus height must not pass the decor view's
        // bottom, so the banner is fully visible.
        int[] at = new int[2];
        banner.getLocationOnScreen(at);
        assertTrue(at[1] + banner.getHeight() <= activity.getWindow().getDecorView().getHeight());

        // A second launch reads the stored flag, so there is no dialog and the banner appears
        // after the delay.
        Activity later = Screen.launch(null).get();
        assertNull(Screen.dialog());
        assertNotNull(banner(later));
    }

    @Test
    public void onlyANetworkErrorWhileOnlineShowsTheAdBlockerNotice() throws Exception {
        // Setting the flag before launch skips the notice, so the banner is there to receive
        // failures.
        App.getInstance(RuntimeEnvironment.getApplication()).getPreferences().setFirstStartDismissed(true);
        Activity activity = Screen.launch(null).get();
        AdView banner = banner(activity);

        // Any code other than the network error shows no dialog.
        banner.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR + 1);
        Screen.idle();
        assertNull(Screen.dialog());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network stands for being offline, and a network error then shows no dialog
        // either.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        banner.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        Screen.idle();
        assertNull(Screen.dialog());

        // Only with the original network back does a network error bring up the ad-blocker
        // message.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        banner.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        Screen.idle();
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.adblocker_message)));
        Screen.screenshot(activity, "adblocker");
    }
}
