/*
 * Posts an ad through the create screen to Quoka and checks what the Data store received. createAd
 * sets the account and PLZ before opening the create screen, choose walks the category dialog
 * level by level, and fillAndSubmit types the text, adds two photos through a faked gallery
 * result, sets price and poster type, then presses the FAB and confirms the site chooser, so the
 * helpers run in that order. Other tests cover a rejected PLZ, a joint post whose eBay half fails
 * first, an expired session at the portal level and a category load after an abort.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.category.QuokaParser;
import de.jaldanex.kleinanzeigen.category.QuokaPortal;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.UploadResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Data;

/** Create an ad from the start screen and post it to Quoka: category, text, photos, site chooser. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuokaPostTest {

    /**
     * Same reset as the account tests, so ads posted here don't change the next test's count of
     * six.
     */
    @Before
    @After
    public void reset() {
        Data.get().reset();
        QuokaPortal.getInstance(RuntimeEnvironment.getApplication()).reset();
    }

    /** Opens Create ad with the Quoka account and the PLZ set. */
    private static Activity createAd(String plz) throws Exception {
        // The PLZ is committed before the create screen opens; the posting test expects it as the
        // ad's zip code.
        Activity activity = Screen.launch(null).get();
        QuokaAccountTest.account(activity, "geheim123");
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_plz_key), plz).commit();
        activity.findViewById(R.id.main_button_create).performClick();
        Screen.idle();
        return activity;
    }

    /** Walks the Quoka categories by name. */
    private static void choose(Activity activity, String... categories) throws Exception {
        // Opens the Quoka chooser once; each clicked name then loads the next level into a dialog,
        // which the loop waits for.
        activity.findViewById(R.id.create_category_change_button_quoka).performClick();
        for (String name : categories) {
            // Category levels load in the background, so each level waits for a dialog that has
            // the list.
            QuokaAccountTest.until(() -> Screen.dialog() != null && Screen.dialog().findViewById(R.id.category_chooser_list) != null);
            ListView list = Screen.dialog().findViewById(R.id.category_chooser_list);
            for (int i = 0; i < list.getCount(); i++) {
                // Matches on the category's getValue text; a name not on the level clicks nothing.
                if (((Category) list.getItemAtPosition(i)).getValue().equals(name)) {
                    list.performItemClick(null, i, i);
                }
            }
            Screen.idle();
        }
    }

    /** Title, description, two photos from the gallery and the price; then the FAB and the site chooser. */
    private static void fillAndSubmit(Activity activity, boolean ebay) throws Exception {
        ((TextView) activity.findViewById(R.id.create_text_title)).setText("Sessel aus Leder");
        ((TextView) activity.findViewById(R.id.create_text_description)).setText("Bequemer Sessel, kaum benutzt.\nNur Abholung.");
        for (String name : new String[] {"sessel-vorn", "sessel-seite"}) {
            // Each photo is written into the app's files directory from Data.image, and its file
            // URI is returned as the gallery's result.
            File photo = new File(activity.getFilesDir(), name + ".jpg");
            Files.write(photo.toPath(), Data.image(name));
            activity.findViewById(R.id.create_images_add_button).performClick();
            // The add button starts the gallery for result; the shadow captures that intent so the
            // result goes back to the same request.
            Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // Waits until the thumbnail count is 1 after the first photo and 2 after the second.
            QuokaAccountTest.until(() -> ((android.view.ViewGroup) activity.findViewById(R.id.create_thumbnails)).getChildCount()
                    == 1 + (name.endsWith("seite") ? 1 : 0));
        }
        ((TextView) activity.findViewById(R.id.create_text_price)).setText("95");
        ((Spinner) activity.findViewById(R.id.create_spinner_postertype)).setSelection(1);
        Screen.idle();
        ((TextView) activity.findViewById(R.id.create_imprint)).setText("M\u00f6belhaus Muster, Hauptstr. 1, 10405 Berlin");
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        Screen.idle();
        activity.findViewById(R.id.fab).performClick();
        Screen.idle();
        // The FAB opens the site chooser; only the eBay box is set here, from the argument, and
        // the Quoka box keeps the state the dialog gives it.
        AlertDialog sites = (AlertDialog) Screen.dialog();
        ((CheckBox) sites.findViewById(R.id.site_checkbox_ebay)).setChecked(ebay);
        sites.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    @Test
    public void anAdWithTwoPhotosIsPostedToQuokaInTheChosenCategory() throws Exception {
        Activity activity = createAd("10405");
        // Three levels, each name taken from the list the previous click loaded.
        choose(activity, "Haus & Garten", "M\u00f6bel", "Sofas & Sessel");
        // This label breaks the line before the last level, while the three-level label in the
        // abort test has no break.
        assertEquals("Haus & Garten \u25b6 M\u00f6bel \u25b6\nSofas & Sessel",
                ((TextView) activity.findViewById(R.id.create_category_text_quoka)).getText().toString());
        fillAndSubmit(activity, false);
        QuokaAccountTest.until(() -> Screen.texts(activity).contains(activity.getString(R.string.create_submitted_msg)));
        // Saves a screenshot; the class's NATIVE graphics mode renders the views.
        Screen.screenshot(activity, "quoka-posted");

        // The checks take the account's first ad as the one just posted.
        List<Data.Ad> ads = Data.get().ownedBy(Data.QUOKA, "anna@example.org");
        Data.Ad ad = ads.get(0);
        assertEquals("Sessel aus Leder", ad.title);
        assertTrue(ad.description, ad.description.startsWith("Bequemer Sessel, kaum benutzt.\nNur Abholung."));
        // The imprint is appended to the description after a blank line and the heading
        // "Impressum:".
        assertTrue(ad.description, ad.description.endsWith("\n\nImpressum:\nM\u00f6belhaus Muster, Hauptstr. 1, 10405 Berlin"));
        // Poster type position 1, set in fillAndSubmit, is expected as "comm" in the site's
        // fields.
        assertEquals("comm", ad.fields.get("poster"));
        assertEquals(95, ad.price);
        assertEquals("VB", ad.priceKind);
        assertEquals("201030", ad.category);
        assertEquals("10405", ad.zip);
        // Of the two photos one is in images; the joint-post test counts the separate image field
        // plus images as two.
        assertEquals(1, ad.images.size());
    }

    @Test
    public void anUnknownPlzShowsTheQuokaMessageAndPostsNothing() throws Exception {
        Activity activity = createAd("99999");
        choose(activity, "Haus & Garten", "Garten & Pflanzen");
        fillAndSubmit(activity, false);
        // The failure text is the app's message, a newline, then "Quoka: " with the site's reason.
        String message = activity.getString(R.string.create_submitted_fail_msg) + "\nQuoka: PLZ 99999 nicht erkannt!";
        QuokaAccountTest.until(() -> Screen.texts(activity).contains(message));
        // Six is the count Data starts with for the account, so nothing was added.
        assertEquals(6, Data.get().ownedBy(Data.QUOKA, "anna@example.org").size());
    }

    @Test
    public void withBothSitesChosenQuokaWaitsForEbay_anEbayFailureLeavesQuokaUntouched_thenBothGetTheAd() throws Exception {
        // Clears the eBay client state before this test uses eBay.
        EbayWebClient.getInstance(RuntimeEnvironment.getApplication()).reset();
        Activity activity = createAd("10405");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The eBay credentials start correct and are switched to a wrong password only after the
        // eBay category is chosen.
        prefs.edit().putString(activity.getString(R.string.pref_email_key), "anna@example.org")
                .putString(activity.getString(R.string.pref_password_key), "geheim123").commit();
        choose(activity, "Haus & Garten", "M\u00f6bel", "Sofas & Sessel");
        activity.findViewById(R.id.create_category_change_button).performClick();
        EbayPostTest.choose(activity.getString(R.string.category_chooser_dialog_title), "Elektronik");
        EbayPostTest.choose("Unterkategorie w\u00e4hlen", "Foto");
        // After the subcategory a dialog with add_input_root appears; its positive button accepts
        // the fields.
        Screen.waitFor("the fields", () -> Screen.dialog() != null && Screen.dialog().findViewById(R.id.add_input_root) != null);
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // Switching the password and resetting the client right before posting makes the eBay
        // login fail at submit.
        prefs.edit().putString(activity.getString(R.string.pref_password_key), "falsch").commit();
        EbayWebClient.getInstance(activity).reset();
        fillAndSubmit(activity, true);
        QuokaAccountTest.until(() -> Screen.texts(activity).contains(activity.getString(R.string.dialog_error_title)));
        // Quoka still has six ads and the first image is not marked as uploaded to Quoka, so the
        // Quoka post did not go ahead while eBay failed.
        assertEquals(6, Data.get().ownedBy(Data.QUOKA, "anna@example.org").size());
        assertFalse(AdHolder.advertisement.getImages().get(0).isUploadedTo(Platform.QUOKA));

        Screen.dialog().dismiss();
        prefs.edit().putString(activity.getString(R.string.pref_password_key), "geheim123").commit();
        // Second submit with the correct password; the site chooser is confirmed as it stands,
        // still with both sites.
        activity.findViewById(R.id.fab).performClick();
        Screen.idle();
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        QuokaAccountTest.until(() -> Screen.texts(activity).contains(activity.getString(R.string.create_submitted_msg)));
        Screen.screenshot(activity, "both-sites-posted");
        for (String site : new String[] {Data.EBAY, Data.QUOKA}) {
            Data.Ad ad = Data.get().ownedBy(site, "anna@example.org").get(0);
            assertEquals("Sessel aus Leder", ad.title);
            // Each site must hold both photos, counted as the separate image field plus the images
            // list.
            assertEquals(site, 2, (ad.image == null ? 0 : 1) + ad.images.size());
        }
        // The eBay ad carries the field value the field dialog held when its positive button was
        // pressed.
        assertEquals("kamera", Data.get().ownedBy(Data.EBAY, "anna@example.org").get(0).fields.get("attributeMap[foto.art_s]"));
    }

    @Test
    public void theLoginIsTrustedForItsMinutes_aSessionTheSiteEndedGivesTheSitesMessage() throws Exception {
        QuokaPortal portal = QuokaPortal.getInstance(RuntimeEnvironment.getApplication());
        // Logs in at the portal and then resets Data, so the site no longer has the session the
        // portal still holds.
        portal.login("anna@example.org", "geheim123", null);
        Data.get().reset();
        // A minimal form built by hand, with a single Quoka category level.
        AdForm form = new AdForm();
        form.setCategories(Platform.QUOKA, new ArrayList<>(Collections.singletonList(
                new Category(Platform.QUOKA, "2020", "Garten & Pflanzen", 1, true))));
        form.setPlatformEmail(Platform.QUOKA, "anna@example.org");
        form.setTitle("Gartenbank Holz");
        form.setDescription("Stabil, wetterfest, zum Abholen.");
        form.setFooter("");
        form.setZipCode("10115");
        UploadResult result = portal.submitOffer(form, "geheim123");
        // The portal submits with its held session and returns ERROR with the site's text prefixed
        // by "Quoka: ".
        assertEquals(UploadResult.UploadStatus.ERROR, result.getStatus());
        assertEquals("Quoka: Bitte melden Sie sich an.", result.getErrorMessage());
    }

    @Test
    public void afterACancelledCategoryLoadTheNextLoadStillWorks() throws Exception {
        Activity activity = createAd("10405");
        // What cancelling the progress dialog of a category load does; these levels are loaded nowhere else.
        QuokaParser.getInstance(activity).abort();
        // After the abort, choosing must still load all three levels and set the label.
        choose(activity, "Elektronik", "Computer", "Notebooks");
        assertEquals("Elektronik \u25b6 Computer \u25b6 Notebooks",
                ((TextView) activity.findViewById(R.id.create_category_text_quoka)).getText().toString());
    }
}
