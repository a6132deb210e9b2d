/*
 * Exercises the settings fragment, reached from the start screen's settings button. openSettings
 * must run before the helpers, since key, summary, stored and enter all use the activity and
 * fragment it sets. enter taps a text preference, types into the dialog's edit field and presses
 * the positive button. When a value is refused, the error shows as a further dialog, which a test
 * dismisses with another press. The tests then compare what is on screen with what the default
 * shared preferences hold.
 */
package de.jaldanex.kleinanzeigen;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The settings screen, opened from the start screen. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class SettingsTest {

    /**
     * Set by openSettings; null until it has run.
     */
    private AppCompatActivity activity;
    /**
     * The fragment in the activity's container after the settings button is tapped; the summary
     * and enter lookups go through it.
     */
    private PreferenceFragmentCompat settings;

    @Before
    public void laterStart() {
        // Marks the first start as dismissed before every launch, so the tests begin from the
        // app's later-start state.
        App.getInstance(RuntimeEnvironment.getApplication()).getPreferences().setFirstStartDismissed(true);
    }

    private void openSettings() throws Exception {
        activity = (AppCompatActivity) Screen.launch(null).get();
        activity.findViewById(R.id.main_button_settings).performClick();
        Screen.idle();
        // Reading the fragment by container id relies on the settings having replaced whatever the
        // start screen showed there.
        settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String key(int key) {
        return activity.getString(key);
    }

    private String summary(int key) {
        // String.valueOf turns a missing summary into "null" instead of throwing, so the assertion
        // reports the mismatch.
        return String.valueOf(settings.findPreference(key(key)).getSummary());
    }

    private String stored(int key) {
        // The null default lets a test tell a key that was never written, or was removed, from one
        // holding an empty string.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key(key), null);
    }

    /** Taps a text setting, types the value and confirms it. */
    private void enter(int key, String value) {
        // The click opens the preference's edit dialog, and idling lets it show before its text
        // field is looked up.
        settings.findPreference(key(key)).performClick();
        Screen.idle();
        ((EditText) Screen.dialog().findViewById(android.R.id.edit)).setText(value);
        // Pressing OK submits the value, and the app's validation decides whether it is stored.
        Screen.press(BUTTON_POSITIVE);
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void everySettingIsOnTheScreenWithItsStoredValueAndTheAppVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor values = PreferenceManager.getDefaultSharedPreferences(context).edit();
        values.putString(context.getString(R.string.pref_email_key), "anna@example.org");
        values.putString(context.getString(R.string.pref_password_key), "geheim123");
        values.putString(context.getString(R.string.pref_name_key), "Anna");
        values.putString(context.getString(R.string.pref_plz_key), "10115");
        values.putString(context.getString(R.string.pref_city_key), "Berlin");
        values.putString(context.getString(R.string.pref_street_key), "Invalidenstraße");
        values.putString(context.getString(R.string.pref_street_nr_key), "12a");
        values.putString(context.getString(R.string.pref_telephone_prefix_key), "030");
        values.putString(context.getString(R.string.pref_telephone_key), "1234567");
        values.putString(context.getString(R.string.pref_imprint_key), "Anna Muster, Berlin");
        values.putString(context.getString(R.string.pref_footer_key), "Abholung in Mitte");
        // "2" is the stored entry value, and the fragment must show its label, "Querformat", as
        // the summary.
        values.putString(context.getString(R.string.pref_freeze_orientation), "2");
        values.commit();
        // Fixing the package's install and update times makes the version summary's two dates
        // predictable for the assertion below.
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.firstInstallTime = 1_700_000_000_000L;
        installed.lastUpdateTime = 1_750_000_000_000L;

        openSettings();
        // The screenshot is written to target/settings.png and is not checked by any assertion.
        Screen.screenshot(activity, "settings");

        for (int key : new int[]{R.string.pref_email_key, R.string.pref_password_key, R.string.pref_name_key,
                R.string.pref_email_key_quoka, R.string.pref_password_key_quoka, R.string.pref_plz_key, R.string.pref_city_key,
                R.string.pref_street_key, R.string.pref_street_nr_key, R.string.pref_telephone_prefix_key,
                R.string.pref_telephone_key, R.string.pref_show_map_key, R.string.pref_imprint_key, R.string.pref_footer_key,
                R.string.pref_appcomment_key, R.string.pref_freeze_orientation, R.string.pref_notify_sound_key,
                R.string.pref_use_desktop_website_key, R.string.pref_enable_crashlytics_key, R.string.pref_enable_tracking_key,
                R.string.pref_app_version}) {
            // The key's text is the failure message, so a missing preference is named in the
            // report.
            assertNotNull(key(key), settings.findPreference(key(key)));
        }
        // All summaries are joined with " | " into one string so that a single assertion shows
        // every mismatch. The nine-character password appears as nine asterisks.
        assertEquals("anna@example.org | ********* | Anna | 10115 | Berlin | Invalidenstraße | 12a | 030 | 1234567"
                        + " | Anna Muster, Berlin | Abholung in Mitte | Querformat",
                String.join(" | ", summary(R.string.pref_email_key), summary(R.string.pref_password_key), summary(R.string.pref_name_key),
                        summary(R.string.pref_plz_key), summary(R.string.pref_city_key), summary(R.string.pref_street_key),
                        summary(R.string.pref_street_nr_key), summary(R.string.pref_telephone_prefix_key),
                        summary(R.string.pref_telephone_key), summary(R.string.pref_imprint_key), summary(R.string.pref_footer_key),
                        summary(R.string.pref_freeze_orientation)));
        // The second e-mail key is left unset, so its summary falls back to the comment string.
        assertEquals(activity.getString(R.string.pref_email_comment_quoka), summary(R.string.pref_email_key_quoka));
        // The pattern gives abbreviated German weekday names, matching how the version summary
        // formats both times.
        SimpleDateFormat date = new SimpleDateFormat("EE, dd.MM.yy HH:mm", Locale.GERMAN);
        // Uses the config store's last version, or the bundled parser file's version when that is
        // 0, which is also how the summary is expected to choose.
        int parserVersion = App.getInstance(activity).getConfigStore().getLastVersion();
        assertEquals(activity.getString(R.string.app_summary_success, "1.0", 1, date.format(new Date(1_700_000_000_000L)),
                        date.format(new Date(1_750_000_000_000L)),
                        parserVersion != 0 ? parserVersion : ParserConfig.getInstance(activity).getFileVersion()),
                summary(R.string.pref_app_version));
    }

    @Test
    public void anInvalidEmailIsRefusedAndRemoved() throws Exception {
        openSettings();
        // "(at)" in place of the at sign makes the address invalid.
        enter(R.string.pref_email_key, "anna(at)example.org");
        Screen.screenshot(activity, "settings-invalid-email");

        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.error_invalid_email)));
        // A refused address must leave nothing stored, so the summary goes back to the comment
        // text.
        assertEquals(null, stored(R.string.pref_email_key));
        assertEquals(activity.getString(R.string.pref_email_comment), summary(R.string.pref_email_key));
    }

    @Test
    public void anInvalidHouseNumberTelephoneNumberOrNicknameIsRefusedAValidOneKept() throws Exception {
        openSettings();
        // Each row pairs a preference key with the error text its invalid value must show.
        int[][] cases = {{R.string.pref_street_nr_key, R.string.error_invalid_house_nr},
                {R.string.pref_telephone_key, R.string.error_invalid_tel_nr}, {R.string.pref_name_key, R.string.error_invalid_nickname}};
        // Each row holds an invalid value followed by a valid one for the same key. For example,
        // "a12" is refused as a house number and "12a" is kept; "0301234" is refused with its
        // leading 0 while "301234" is kept.
        String[][] values = {{"a12", "12a"}, {"0301234", "301234"}, {"A1", "A1b"}};
        for (int i = 0; i < cases.length; i++) {
            enter(cases[i][0], values[i][0]);
            assertTrue(values[i][0], Screen.texts(activity).contains(activity.getString(cases[i][1])));
            // This press dismisses the error dialog, and the invalid value must not have reached
            // storage.
            Screen.press(BUTTON_POSITIVE);
            assertEquals(null, stored(cases[i][0]));

            enter(cases[i][0], values[i][1]);
            // No dialog may remain, meaning the valid value raised no error.
            assertEquals(null, Screen.dialog());
            assertEquals(values[i][1], stored(cases[i][0]));
            assertEquals(values[i][1], summary(cases[i][0]));
        }
    }

    @Test
    public void theOrientationSettingLocksTheScreenAtOnceAndOnTheNextStart() throws Exception {
        openSettings();
        // Opens the orientation list dialog, and the click on choice 1 below selects it.
        settings.findPreference(key(R.string.pref_freeze_orientation)).performClick();
        Screen.idle();
        ListView choices = ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getListView();
        shadowOf(choices).performItemClick(1);
        Screen.idle();

        // Choice 1 must lock the current activity to portrait right away, without a restart.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(activity.getResources().getStringArray(R.array.pref_freeze_orientation_labels)[1],
                summary(R.string.pref_freeze_orientation));
        // A fresh launch has to read the stored choice and apply portrait again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Screen.launch(null).get().getRequestedOrientation());
    }

    @Test
    public void theCrashAndTrackingSwitchesShowTheRestartHint() throws Exception {
        openSettings();
        // Both switches start on, and one click each must turn them off and show the restart hint.
        for (int key : new int[]{R.string.pref_enable_crashlytics_key, R.string.pref_enable_tracking_key}) {
            settings.findPreference(key(key)).performClick();
            Screen.idle();
            assertTrue(Screen.texts(activity).contains(activity.getString(R.string.pref_enable_tracking_hint_restart)));
            // Passing true as the default means the check fails unless false was really written.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key(key), true));
            // Dismisses the hint dialog before the next switch is clicked.
            Screen.press(BUTTON_POSITIVE);
        }
    }
}
