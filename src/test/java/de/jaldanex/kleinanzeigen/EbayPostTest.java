/*
 * Tests creating an ad from the start screen and posting it to EBAY, step by step through the
 * create screen's pager: the category chooser dialogs and extra fields on page 0, the text on page
 * 1, and photos, price and poster type on page 2. createAd launches the activity, saves account
 * and contact preferences and opens the create screen; fillAd builds a complete ad on top of it,
 * and post() taps the floating button and confirms the sites dialog. AdHolder.advertisement holds
 * the form the screen is filling in, and the tests poll it for chosen categories and added photos.
 * Results are checked at the site through Data and through the upload names stored in the session
 * found by its EBAYSID cookie; other tests cover turning the phone during a post, a captcha, the
 * site's refusals and leaving the screen.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.dialog.CaptchaDialog;
import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.AdditionalField;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.UploadResult;

import org.apache.http.cookie.Cookie;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Data;
import standin.GoogleSite;

/** Create ad from the start screen and post it to eBay: categories, fields, text, photos, captcha. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EbayPostTest {

    private static final String USER = "anna@example.org";

    @Rule
    public final TestRule session = Screen.freshEbaySession();

    /**
     * Kept static so turnWhilePosting can recreate the activity that createAd launched; each
     * createAd call replaces it.
     */
    private static ActivityController<?> controller;

    /** The start screen with the account and contact data in the settings, then Create ad. */
    private static AppCompatActivity createAd(String email, String password, String plz) throws Exception {
        controller = Screen.launch(null);
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        // The launch shows a dialog first, and it is dismissed so later dialog lookups find the
        // create screen's dialogs.
        Screen.dialog().dismiss();
        // Name and imprint are saved with the account so the photos page can show the imprint and
        // the post can send both.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_email_key), email)
                .putString(activity.getString(R.string.pref_password_key), password)
                .putString(activity.getString(R.string.pref_plz_key), plz)
                .putString(activity.getString(R.string.pref_name_key), "Anna")
                .putString(activity.getString(R.string.pref_imprint_key), "Anna Beispiel, Musterweg 1, 10115 Berlin").commit();
        activity.findViewById(R.id.main_button_create).performClick();
        Screen.idle();
        return activity;
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static View page(Activity activity, int index) {
        return pager(activity).getChildAt(index);
    }

    /** Waits for the category chooser that offers the name, and taps it. */
    static void choose(String title, String name) throws Exception {
        // The chooser fills its list asynchronously, so the test waits until the name is offered,
        // then checks the title to be sure it is at the expected level.
        Screen.waitFor("the choice " + name, () -> position(name) >= 0);
        assertEquals(title, ((TextView) Screen.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView list = Screen.dialog().findViewById(R.id.category_chooser_list);
        list.performItemClick(null, position(name), 0);
        Screen.idle();
    }

    private static int position(String name) {
        Dialog dialog = Screen.dialog();
        ListView list = dialog == null ? null : dialog.findViewById(R.id.category_chooser_list);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            // Matching is done on getValue, the shown name, not on the category id.
            if (((Category) list.getItemAtPosition(i)).getValue().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static File picture(File file, String name) throws Exception {
        // Parent folders are created first, so the gallery and camera paths can be written on a
        // fresh device.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Data.image(name));
        }
        return file;
    }

    /** A photo from the gallery: the chooser started for a result and answered with the picture's address. */
    private static void addFromGallery(Activity activity, String name) throws Exception {
        // The count is taken before the tap, so the wait below ends exactly when this photo has
        // been added.
        int count = AdHolder.advertisement.getImages().size();
        page(activity, 2).findViewById(R.id.create_images_add_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File file = picture(new File(activity.getExternalFilesDir(null), "Gallery/" + name + ".jpg"), name);
        // The chooser is answered with a file URI, as a gallery app would answer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screen.waitFor("the photo " + name, () -> AdHolder.advertisement.getImages().size() == count + 1);
    }

    /** Categories, text and two photos from the gallery: an ad ready to post, on the photos page. */
    private static AppCompatActivity fillAd(String email, String password, String plz) throws Exception {
        AppCompatActivity activity = createAd(email, password, plz);
        page(activity, 0).findViewById(R.id.create_category_change_button).performClick();
        choose(activity.getString(R.string.category_chooser_dialog_title), "Haus & Garten");
        choose("Unterkategorie w\u00e4hlen", "Garten & Pflanzen");
        // Choosing the category enables EBAY on the form, and the tests wait for that before
        // moving on.
        Screen.waitFor("the category chosen", () -> AdHolder.advertisement.isPlatformEnabled(Platform.EBAY));
        pager(activity).setCurrentItem(1);
        ((EditText) page(activity, 1).findViewById(R.id.create_text_title)).setText("Rasenm\u00e4her Benzin");
        ((EditText) page(activity, 1).findViewById(R.id.create_text_description)).setText("Gut erhalten, frisch gewartet.");
        // Page 2 is shown and idled before its add button is used.
        pager(activity).setCurrentItem(2);
        Screen.idle();
        addFromGallery(activity, "maeher1");
        addFromGallery(activity, "maeher2");
        ((EditText) page(activity, 2).findViewById(R.id.create_text_price)).setText("80");
        return activity;
    }

    /** The floating button, then OK in the sites dialog (eBay is ticked, as its category is chosen). */
    private static void post(Activity activity) {
        activity.findViewById(R.id.fab).performClick();
        Screen.idle();
        AlertDialog sites = (AlertDialog) Screen.dialog();
        // Only the EBAY box is ticked, since only its category has been chosen.
        assertTrue(((CheckBox) sites.findViewById(R.id.site_checkbox_ebay)).isChecked());
        assertFalse(((CheckBox) sites.findViewById(R.id.site_checkbox_quoka)).isChecked());
        sites.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    /** The showing dialog with the text, looked for among all dialogs, or null. */
    private static AlertDialog shown(String text) {
        // Several dialogs can be open at once, so every shown dialog is searched instead of
        // trusting Screen.dialog().
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().equals(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static List<String> uploads() {
        // The EBAYSID cookie of the site's domain names the session in Data whose "uploads" list
        // records each uploaded photo; without that cookie the result is null.
        for (Cookie cookie : EbayWebClient.getInstance(RuntimeEnvironment.getApplication()).getHttpClient().getCookieStore().getCookies()) {
            if (cookie.getName().equals("EBAYSID") && cookie.getDomain().equals("www.ebay-kleinanzeigen.de")) {
                @SuppressWarnings("unchecked")
                List<String> names = (List<String>) Data.get().session(Data.EBAY, cookie.getValue()).values.get("uploads");
                return names;
            }
        }
        return null;
    }

    @Test
    public void aCategoryIsChosenLevelByLevelAndItsFieldsFilledIn() throws Exception {
        AppCompatActivity activity = createAd(USER, "geheim123", "10115");
        page(activity, 0).findViewById(R.id.create_category_change_button).performClick();
        choose(activity.getString(R.string.category_chooser_dialog_title), "Elektronik");
        choose("Unterkategorie w\u00e4hlen", "Handy & Telefon");
        choose("Marke", "Apple");
        // Back, as a key down and up in the model chooser, returns to the brand chooser, which is
        // why "Marke" is chosen a second time.
        Screen.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screen.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        choose("Marke", "Apple");
        choose("Modell", "iPhone 12");

        Screen.waitFor("the fields", () -> Screen.dialog() != null && Screen.dialog().findViewById(R.id.add_input_root) != null);
        LinearLayout fields = Screen.dialog().findViewById(R.id.add_input_root);
        // The fields dialog alternates label and input: 0 "Zustand *", 1 its spinner, 2
        // "Speicher", 3 its untouched input, 4 "Farbe", 5 its text field.
        assertEquals("Zustand *", ((TextView) fields.getChildAt(0)).getText().toString());
        Spinner condition = (Spinner) fields.getChildAt(1);
        assertEquals("Speicher", ((TextView) fields.getChildAt(2)).getText().toString());
        assertEquals("Farbe", ((TextView) fields.getChildAt(4)).getText().toString());
        // The position comes from the option order listed here, so "Gebraucht" is position 1.
        condition.setSelection(Arrays.asList("Defekt", "Gebraucht", "Neu", "Wie neu").indexOf("Gebraucht"));
        ((EditText) fields.getChildAt(5)).setText("Schwarz");
        ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        AdForm form = AdHolder.advertisement;
        List<String> path = new ArrayList<>();
        for (Category category : form.getCategories(Platform.EBAY)) {
            path.add(category.getId() + " " + category.getValue());
        }
        // Each level stores an id and a name, for example the brand "apple Apple"; the page shows
        // the joined path.
        assertEquals(Arrays.asList("161 Elektronik", "173 Handy & Telefon", "apple Apple", "iphone_12 iPhone 12"), path);
        assertEquals(form.getCategoryPath(Platform.EBAY),
                ((TextView) page(activity, 0).findViewById(R.id.create_category_text)).getText().toString());
        List<String> values = new ArrayList<>();
        for (AdditionalField field : form.getAdditionalFields(Platform.EBAY)) {
            values.add(field.getKey() + "=" + field.getValue());
        }
        // Memory was never touched, yet it is sent as 128; condition is sent as the option key
        // "gebraucht", while colour keeps the typed text.
        assertEquals(Arrays.asList("attributeMap[handy_telefon.zustand_s]=gebraucht", "attributeMap[handy_telefon.speicher_s]=128",
                "attributeMap[handy_telefon.farbe_s]=Schwarz"), values);
    }

    /** Haus & Garten, Wohnzimmer, Tische; the site drops its sessions before the last step when asked. */
    private static void chooseTables(Activity activity, boolean dropSessions) throws Exception {
        page(activity, 0).findViewById(R.id.create_category_change_button).performClick();
        choose(activity.getString(R.string.category_chooser_dialog_title), "Haus & Garten");
        choose("Unterkategorie w\u00e4hlen", "Wohnzimmer");
        if (dropSessions) {
            // Resetting Data drops the site's sessions, so the fields for the last level cannot
            // load in this first attempt.
            Data.get().reset();
        }
        choose("Art", "Tische");
    }

    @Test
    public void fieldsMissedWhileTheSiteHadDroppedTheSessionAreLoadedForTheNextAd() throws Exception {
        AppCompatActivity activity = createAd(USER, "geheim123", "10115");
        chooseTables(activity, true);
        Screen.waitFor("the category chosen", () -> AdHolder.advertisement.isPlatformEnabled(Platform.EBAY));
        Screen.waitFor("no progress", () -> activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
        // Ten minutes on, the app logs in again for a new ad.
        ReflectionHelpers.setField(EbayWebClient.getInstance(activity), "loginTimeMillis", 0L);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Screen.idle();
        // Up on an unfinished ad asks first; the positive answer discards it.
        shown(activity.getString(R.string.create_unsaved_msg)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        activity.findViewById(R.id.main_button_create).performClick();
        Screen.idle();

        chooseTables(activity, false);
        Screen.waitFor("the fields", () -> Screen.dialog() != null && Screen.dialog().findViewById(R.id.add_input_root) != null);
        // The next ad, with a live session, does get the "Tische" fields that the first attempt
        // missed.
        assertEquals("Material", ((TextView) ((LinearLayout) Screen.dialog().findViewById(R.id.add_input_root)).getChildAt(0)).getText().toString());
    }

    @Test
    public void theWholePostWithTwoPhotosEndsWithTheLinkToTheAd() throws Exception {
        AppCompatActivity activity = fillAd(USER, "geheim123", "10115");
        View photos = page(activity, 2);
        // The camera writes to this fixed file; the test fills it before answering with no data,
        // as a camera app does.
        File camera = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "yourPicture.jpg");
        photos.findViewById(R.id.create_images_cam_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        picture(camera, "kamera");
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Screen.waitFor("the camera photo", () -> AdHolder.advertisement.getImages().size() == 3);
        LinearLayout thumbnails = photos.findViewById(R.id.create_thumbnails);
        assertEquals(3, thumbnails.getChildCount());
        // After the long press on the first thumbnail and the tap on the second, only two of the
        // three photos are uploaded, and the second upload becomes the main image, as asserted
        // below.
        thumbnails.getChildAt(0).performLongClick();
        thumbnails.getChildAt(1).performClick();
        ((Spinner) photos.findViewById(R.id.create_spinner_postertype)).setSelection(1);
        ((Spinner) photos.findViewById(R.id.create_spinner_pricetype)).setSelection(1);
        // Changing the spinners brings up a dialog, which is dismissed so the post can go ahead.
        Screen.idle();
        Screen.dialog().dismiss();
        assertEquals("Anna Beispiel, Musterweg 1, 10115 Berlin", ((TextView) photos.findViewById(R.id.create_imprint)).getText().toString());
        // Poster type 1 is sent as COMMERCIAL, and in that case the imprint is shown on the page.
        assertEquals(View.VISIBLE, photos.findViewById(R.id.create_imprint).getVisibility());

        post(activity);
        String success = activity.getString(R.string.create_submitted_msg_registered_user);
        // The success dialog appears only after the post finishes, and by then the progress dialog
        // is gone.
        Screen.waitFor("the answer", () -> shown(success) != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
        Data.Ad ad = Data.get().ownedBy(Data.EBAY, USER).get(0);
        assertEquals("Rasenm\u00e4her Benzin", ad.title);
        assertTrue(ad.description.startsWith("Gut erhalten, frisch gewartet."));
        assertEquals(80, ad.price);
        assertEquals("FIXED", ad.priceKind);
        assertEquals("Haus & Garten > Garten & Pflanzen", ad.category);
        List<String> uploads = uploads();
        assertEquals(2, uploads.size());
        assertEquals(uploads.get(1), ad.image);
        assertEquals(Arrays.asList(uploads.get(0)), ad.images);
        assertEquals("COMMERCIAL", ad.fields.get("posterType"));
        assertEquals("Anna Beispiel, Musterweg 1, 10115 Berlin", ad.fields.get("imprint"));
        assertEquals("Anna", ad.fields.get("contactName"));

        // The negative button of the success dialog opens the new ad's page and returns to the
        // start screen.
        shown(success).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertEquals("http://www.ebay-kleinanzeigen.de/s-anzeige/" + ad.id, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }

    /**
     * Posts the ad and turns the phone while the post runs: before it starts, or once it shows
     * its first upload status. The ad still reaches the site.
     */
    private static void turnWhilePosting(boolean started) throws Exception {
        AppCompatActivity activity = fillAd(USER, "geheim123", "10115");
        List<Runnable> held = new ArrayList<>();
        // While overridden, every AsyncTask the post starts is held in the list instead of
        // running; the override is cleared right after, so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        post(activity);
        ShadowPausedAsyncTask.overrideExecutor(null);
        if (started) {
            // Once the held tasks run on the real pool, the loop waits up to 30 s for the main
            // looper to receive work, that is the post's first status, without running it.
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
            // Waits, without running it, for the first status the post hands to the main thread.
            for (long end = System.currentTimeMillis() + 30_000; shadowOf(Looper.getMainLooper()).isIdle()
                    && System.currentTimeMillis() < end; Thread.sleep(1)) {
            }
        }
        // recreate() stands for turning the phone; depending on the flag, it happens before the
        // tasks start or while the first status is still waiting.
        controller.recreate();
        if (!started) {
            // In the "before" case the tasks start only after the activity has been recreated.
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        }
        Screen.waitFor("the ad", () -> "Rasenm\u00e4her Benzin".equals(Data.get().ownedBy(Data.EBAY, USER).get(0).title));
    }

    @Test
    public void anAdIsPostedWhenThePhoneIsTurnedBeforeItsPhotosAreUploaded() throws Exception {
        turnWhilePosting(false);
    }

    @Test
    public void anAdIsPostedWhenThePhoneIsTurnedWhileItsPhotosAreUploaded() throws Exception {
        turnWhilePosting(true);
    }

    private static DialogFragment captcha(AppCompatActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CaptchaDialog.TAG);
    }

    private static void answer(AppCompatActivity activity, String word) {
        AlertDialog dialog = (AlertDialog) captcha(activity).getDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.captcha_img)).getDrawable());
        ((EditText) dialog.findViewById(R.id.captcha_response)).setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    @Test
    public void aSecondAdWithinTenMinutesIsPostedAfterTheCaptchaWithoutUploadingAgain() throws Exception {
        // A recent ad of the same user makes the site ask this post for a captcha.
        Data.get().add(Data.EBAY, USER).title = "Eben aufgegeben";
        AppCompatActivity activity = fillAd(USER, "geheim123", "10115");
        post(activity);
        Screen.waitFor("the captcha", () -> captcha(activity) != null && captcha(activity).getDialog() != null);
        assertNotNull(shown("Bitte best\u00e4tigen Sie, dass Sie kein Roboter sind."));
        // The challenge comes from the dialog's arguments, so a new one can be told apart from the
        // first.
        String challenge = ((UploadResult) captcha(activity).getArguments().getSerializable("mAdResponse")).getCaptchaChallenge();
        // A wrong word gets a new challenge rather than an error, so the test waits until the
        // challenge changes.
        answer(activity, "falsch");
        Screen.waitFor("a new captcha", () -> captcha(activity) != null && captcha(activity).getDialog() != null
                && !challenge.equals(((UploadResult) captcha(activity).getArguments().getSerializable("mAdResponse")).getCaptchaChallenge()));
        String next = ((UploadResult) captcha(activity).getArguments().getSerializable("mAdResponse")).getCaptchaChallenge();
        // The trailing space shows that an answer with surrounding space is still accepted.
        answer(activity, GoogleSite.word(next) + " ");

        Screen.waitFor("the answer", () -> shown(activity.getString(R.string.create_submitted_msg_registered_user)) != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
        assertEquals("Rasenm\u00e4her Benzin", Data.get().ownedBy(Data.EBAY, USER).get(0).title);
        // Two uploads in total show that the photos were not uploaded again after the captcha.
        assertEquals(2, uploads().size());
    }

    @Test
    public void aTitleUnderTenCharactersIsRefusedBeforeAnythingIsSent() throws Exception {
        AppCompatActivity activity = createAd(USER, "geheim123", "10115");
        pager(activity).setCurrentItem(1);
        ((EditText) page(activity, 1).findViewById(R.id.create_text_title)).setText("Fahrrad");
        pager(activity).setCurrentItem(2);
        Screen.idle();
        activity.findViewById(R.id.fab).performClick();
        Screen.idle();
        assertNotNull(shown(activity.getString(R.string.create_validation_title_min_length)));
        // Validation sends the pager back to the text page, and no login happens.
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(0, Data.get().user(Data.EBAY, USER).logins);
    }

    @Test
    public void theSitesRefusalIsShownAndAnUnconfirmedAddressIsAskedFor() throws Exception {
        // The site refuses zip 99999, and its own reason is appended to the failure message.
        AppCompatActivity activity = fillAd("ben@example.org", "geheim456", "99999");
        post(activity);
        Screen.waitFor("the refusal", () -> shown(activity.getString(R.string.create_submitted_fail_msg)
                + "\nBitte geben Sie eine g\u00fcltige PLZ ein.") != null);

        // With a valid zip, the second post reaches the unconfirmed-address step: no ad is stored,
        // but the two photos were uploaded.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_plz_key), "10115").commit();
        post(activity);
        Screen.waitFor("the request to confirm", () -> shown(activity.getString(R.string.create_submitted_verification_msg)) != null);
        assertTrue(Data.get().ownedBy(Data.EBAY, "ben@example.org").isEmpty());
        assertEquals(2, uploads().size());
    }

    @Test
    public void withoutAnAccountTheCategoriesOpenTheSettings() throws Exception {
        AppCompatActivity activity = createAd("", "", "10115");
        page(activity, 0).findViewById(R.id.create_category_change_button).performClick();
        Screen.idle();
        // Without credentials, the category button shows a toast and switches to the settings.
        assertEquals(activity.getString(R.string.error_my_items_no_ebay_acc, "eBay\u00ae Kleinanzeigen"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    @Test
    public void backStepsToTheFirstPageWhereItAndUpAskBeforeDiscarding() throws Exception {
        AppCompatActivity activity = createAd(USER, "geheim123", "10115");
        String question = activity.getString(R.string.create_unsaved_msg);
        pager(activity).setCurrentItem(2);
        // Back from page 2 goes to page 1, and from page 1 to page 0 without asking; only on page
        // 0 does it ask, and "no" keeps the create screen, while Up also asks and "yes" returns to
        // the start screen.
        activity.onBackPressed();
        assertEquals(1, pager(activity).getCurrentItem());
        activity.onBackPressed();
        Screen.idle();
        assertNull(shown(question));
        activity.onBackPressed();
        Screen.idle();
        shown(question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateAdFragment);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Screen.idle();
        shown(question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }
}
