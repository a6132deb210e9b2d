/*
 * Drives the create-ad screen under Robolectric to check the price evaluation button. The setup
 * opens the create screen from the start screen, and each test types a title, moves to the photos
 * tab and presses the button. One test answers the started evaluator intent with a price and
 * checks the price field and the toast. The other checks the empty-title dialog and, when no
 * activity resolves the evaluator intent, the dialog that opens the download page in a browser.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import de.jaldanex.kleinanzeigen.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The photos page's price evaluator button asks the companion app for a price. */
@RunWith(AppTestRunner.class)
public class PriceEvaluatorTest {

    /**
     * Set anew by the setup before each test; the helper and the tests read it.
     */
    private Activity activity;

    /** Start screen, create ad, the title typed on the text tab, then the photos tab. */
    @Before
    public void openThePhotosPage() throws Exception {
        // Written before the launch so the start screen already sees the flag when it opens.
        App.getInstance(RuntimeEnvironment.getApplication()).getPreferences().setFirstStartDismissed(true);
        activity = Screen.launch(null).get();
        activity.findViewById(R.id.main_button_create).performClick();
        Screen.idle();
    }

    private void typeTitleAndEvaluate(String title) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab indices follow the pager order: the title is set while tab 1 is shown, then tab 2,
        // the photos page, holds the evaluate button.
        tabs.getTabAt(1).select();
        ((TextView) activity.findViewById(R.id.create_text_title)).setText(title);
        tabs.getTabAt(2).select();
        Screen.idle();
        activity.findViewById(R.id.create_evaluate_button).performClick();
        Screen.idle();
    }

    @Test
    public void theCompanionAppsPriceFillsThePriceField() throws Exception {
        typeTitleAndEvaluate("Rotes Fahrrad 28 Zoll");

        // The button starts an activity for result; the shadow records it instead of launching it,
        // so the test can read its action and query extra and then feed back a result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("de.jaldanex.evaluator.EVALUATE_THIS", asked.intent.getAction());
        assertEquals("Rotes Fahrrad 28 Zoll", asked.intent.getStringExtra("query"));
        // A RESULT_OK with the int extra "price" of 95 must end up as the text "95" in the price
        // field.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("price", 95));
        Screen.idle();

        assertEquals("95", ((TextView) activity.findViewById(R.id.create_text_price)).getText().toString());
        assertEquals(activity.getString(R.string.create_evaluator_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutATitleItAsksForOneAndWithoutTheAppItOffersTheDownload() throws Exception {
        typeTitleAndEvaluate("");
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_validation_title_eval_empty)));
        Screen.press(DialogInterface.BUTTON_POSITIVE);

        // The companion app is not installed; a browser is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) above, an intent no activity resolves counts as not
        // installed; only this VIEW intent for the download URL gets a resolver below, so the
        // evaluator action still has none.
        Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.create_evaluator_dl_url)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "de.example.browser";
        browser.activityInfo.name = "de.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(download, browser);

        // The second press, with a real title, gets past the title check and reaches the not-found
        // dialog.
        typeTitleAndEvaluate("Rotes Fahrrad 28 Zoll");
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_evaluator_not_found)));
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.idle();
        // The positive button of the not-found dialog must start a VIEW for the same URI as the
        // download intent.
        assertEquals(download.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
