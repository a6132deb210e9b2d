/*
 * Drives the create-ad screen through its options menu to save ad templates, list them with
 * thumbnails in the chooser dialog, load one back into the form, delete and overwrite them, and
 * export and import them from the settings screen. Before each test the TemplateDatabase singleton
 * is dropped by reflection and the first-start notice is marked dismissed, then the app is
 * launched on its start screen. Helpers type into fields, click menu items through the activity
 * shadow and wait on Screen until loading ends, while stored() reads the database directly to
 * check what was kept.
 */
package de.jaldanex.kleinanzeigen;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.storage.TemplateDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Ad templates from the create-ad menu, and their export and import from the settings menu. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class TemplatesTest {

    /**
     * Both titles have at least ten characters, since the save refuses shorter titles, as
     * aTemplateTitleUnderTenCharactersIsRefused shows with seven.
     */
    private static final String RED_BIKE = "Rotes Fahrrad 28 Zoll";
    private static final String BLUE_BIKE = "Blaues Kinderrad 20 Zoll";

    private Activity activity;

    @Before
    public void freshInstall() throws Exception {
        // One JVM runs every test: the store that an earlier test opened is dropped, as on a new device.
        Field instance = TemplateDatabase.class.getDeclaredField("instance");
        // The field is private, so without setAccessible the get and set below throw
        // IllegalAccessException.
        instance.setAccessible(true);
        // The field is null when no earlier test in this JVM opened the store; once it is closed
        // and cleared, the next getInstance call builds a new instance instead of returning the
        // closed one.
        if (instance.get(null) != null) {
            ((TemplateDatabase) instance.get(null)).close();
            instance.set(null, null);
        }
        // Set before launch, as StartScreenTest shows the first-start notice in front of the start
        // screen otherwise.
        App.getInstance(RuntimeEnvironment.getApplication()).getPreferences().setFirstStartDismissed(true);
        activity = Screen.launch(null).get();
    }

    private void openCreateAd() {
        // performClick runs the click listener at once; the idle afterwards lets the work it
        // posted finish before tests look up create-ad views.
        activity.findViewById(R.id.main_button_create).performClick();
        Screen.idle();
    }

    /** Picks a photo in the gallery that the photos page opens. */
    private void addPhoto(Uri photo) throws Exception {
        // The count is taken before the click, so the wait ends only when the list has grown past
        // it, e.g. from 1 to 2 for the second photo.
        int count = AdHolder.advertisement.getImages().size();
        activity.findViewById(R.id.create_images_add_button).performClick();
        // The add button starts the gallery for a result; the shadow records that intent, and
        // receiveResult answers it with RESULT_OK and the photo Uri as data, as a gallery pick
        // would.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Screen.waitFor("the photo", () -> AdHolder.advertisement.getImages().size() > count);
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // Calls the activity's menu-item handling for this id without opening the menu on screen.
        shadowOf(activity).clickMenuItem(id);
        Screen.idle();
    }

    private ListView openChooser() throws Exception {
        menu(R.id.action_templates);
        // The list is taken before the wait; the rows are read only after the loading view is no
        // longer visible.
        ListView list = Screen.dialog().findViewById(R.id.template_chooser_list);
        Screen.waitFor("the templates", () -> Screen.dialog().findViewById(R.id.templates_loading).getVisibility() != View.VISIBLE);
        return list;
    }

    private static boolean isRed(Bitmap bitmap) {
        // Samples the centre pixel: pure red (255, 0, 0) passes with red above 200 and blue below
        // 60, while pure blue (0, 0, 255) fails on both.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Title and price of each stored template. */
    private List<String> stored() {
        List<String> titles = new ArrayList<>();
        for (AdForm template : TemplateDatabase.getInstance(activity).loadAllAds()) {
            // Each entry reads like "Rotes Fahrrad 28 Zoll 120 €", in the order loadAllAds
            // returns.
            titles.add(template.getTitle() + " " + template.getPrice() + " €");
        }
        return titles;
    }

    @Test
    public void twoTemplatesAreSavedListedWithThumbnailsLoadedIntoThePagesAndDeleted() throws Exception {
        openCreateAd();
        addPhoto(Screen.photo("red", Color.RED, Color.RED));
        addPhoto(Screen.photo("blue", Color.BLUE, Color.BLUE));
        type(R.id.create_text_title, RED_BIKE);
        type(R.id.create_text_description, "Gut erhalten, 21 Gänge, neue Reifen.");
        type(R.id.create_text_price, "120");
        menu(R.id.action_save_template);
        assertEquals(activity.getString(R.string.create_toast_template_saved), ShadowToast.getTextOfLatestToast());

        LinearLayout thumbnails = activity.findViewById(R.id.create_thumbnails);
        // The blue template's thumbnail is later asserted not red, so after this long click on the
        // first thumbnail the red photo no longer comes first.
        thumbnails.getChildAt(0).performLongClick();
        type(R.id.create_text_title, BLUE_BIKE);
        type(R.id.create_text_description, "Für Kinder ab 6 Jahren, mit Stützrädern.");
        ((Spinner) activity.findViewById(R.id.create_spinner_pricetype)).setSelection(1);
        type(R.id.create_text_price, "80");
        menu(R.id.action_save_template);

        ListView list = openChooser();
        Screen.screenshot(activity, "templates-chooser");
        // The chooser lists BLUE_BIKE at position 0 and RED_BIKE at 1, the same order loadAllAds
        // gives later in the export test.
        assertEquals(2, list.getChildCount());
        View blue = list.getChildAt(0), red = list.getChildAt(1);
        // A row's comment joins the kind, "Angebot, Privat" and the price with its type, e.g. "80
        // € FP".
        assertEquals(BLUE_BIKE + " | Angebot, Privat, 80 € FP",
                text(blue, R.id.tpl_title) + " | " + text(blue, R.id.tpl_comment));
        assertEquals(RED_BIKE + " | Angebot, Privat, 120 € VB", text(red, R.id.tpl_title) + " | " + text(red, R.id.tpl_comment));
        assertFalse(isRed(bitmap(blue.findViewById(R.id.tpl_thumbnail))));
        assertTrue(isRed(bitmap(red.findViewById(R.id.tpl_thumbnail))));

        // Loading the red template refills title, description and price, resets the price type to
        // position 0 and restores both photos, red first.
        shadowOf(list).performItemClick(1);
        Screen.idle();
        Screen.screenshot(activity, "templates-loaded");
        assertEquals(activity.getString(R.string.create_toast_template_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(RED_BIKE, text(activity.getWindow().getDecorView(), R.id.create_text_title));
        assertEquals("Gut erhalten, 21 Gänge, neue Reifen.", text(activity.getWindow().getDecorView(), R.id.create_text_description));
        assertEquals("120", text(activity.getWindow().getDecorView(), R.id.create_text_price));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.create_spinner_pricetype)).getSelectedItemPosition());
        assertEquals(2, thumbnails.getChildCount());
        assertTrue(isRed(bitmap((ImageView) thumbnails.getChildAt(0))));
        assertFalse(isRed(bitmap((ImageView) thumbnails.getChildAt(1))));

        list = openChooser();
        // The listener is called directly with row 0, the blue template, which raises the delete
        // question answered below.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Screen.idle();
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_template_delete_msg)));
        Screen.press(BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.create_toast_template_deleted), ShadowToast.getTextOfLatestToast());
        // The adapter of the still-open dialog drops to one row, and the store keeps only the red
        // template.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(List.of(RED_BIKE + " 120 €"), stored());
    }

    @Test
    public void aTemplateTitleUnderTenCharactersIsRefused() throws Exception {
        openCreateAd();
        // "Fahrrad" has seven characters, below the ten a template title needs.
        type(R.id.create_text_title, "Fahrrad");
        menu(R.id.action_save_template);

        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_validation_title_min_length)));
        // The refused save leaves the pager on page 1 with the error shown and stores nothing.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(List.of(), stored());
    }

    @Test
    public void anExistingTitleIsOverwrittenOnlyAfterAsking() throws Exception {
        openCreateAd();
        type(R.id.create_text_title, RED_BIKE);
        type(R.id.create_text_price, "120");
        menu(R.id.action_save_template);
        // The title stays the same, so the second save meets the stored template and has to ask
        // before replacing it.
        type(R.id.create_text_price, "100");

        menu(R.id.action_save_template);
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_template_overwrite_msg)));
        // Declining keeps price 120; the next save, confirmed, replaces it with 100 and still
        // leaves one entry.
        Screen.press(BUTTON_NEGATIVE);
        assertEquals(List.of(RED_BIKE + " 120 €"), stored());

        menu(R.id.action_save_template);
        Screen.press(BUTTON_POSITIVE);
        assertEquals(List.of(RED_BIKE + " 100 €"), stored());
    }

    /** Leaves the create-ad screen without saving, opens the settings and confirms the export or import hint. */
    private void transfer(int menuItem) {
        // Leaving the create-ad screen raises a dialog whose positive button goes back to the
        // start screen; the second press confirms the hint of the export or import item.
        activity.onBackPressed();
        Screen.idle();
        Screen.press(BUTTON_POSITIVE);
        activity.findViewById(R.id.main_button_settings).performClick();
        Screen.idle();
        menu(menuItem);
        Screen.press(BUTTON_POSITIVE);
    }

    /** Answers the system's permission request as a user would. */
    private void answerPermissionRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must name read and then write storage, in that order, or the list comparison
        // fails.
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(request.requestedPermissions));
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Only a grant updates the app's permission state, so a later permission check agrees with
        // the answer given.
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The result intent carries the requested names and one result per name, both the same,
        // matching the two permissions asserted above.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // Under the "@android:requestPermissions:" key the activity routes the result to its
        // permission callback rather than to onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        Screen.idle();
    }

    @Test
    public void exportedTemplatesReplaceTheTemplatesOnImport() throws Exception {
        openCreateAd();
        addPhoto(Screen.photo("red", Color.RED, Color.RED));
        type(R.id.create_text_title, RED_BIKE);
        type(R.id.create_text_price, "120");
        menu(R.id.action_save_template);
        transfer(R.id.action_export_templates);
        answerPermissionRequest(true);
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_template_export_success)));
        // The export writes a file named "templates" in TemplateDatabase.backupDir, which the
        // import below reads back.
        assertTrue(new File(TemplateDatabase.backupDir, "templates").isFile());

        activity.onBackPressed();
        Screen.idle();
        openCreateAd();
        type(R.id.create_text_title, BLUE_BIKE);
        type(R.id.create_text_price, "80");
        menu(R.id.action_save_template);
        // A second template is saved after the export, so the import can show that it replaces the
        // store rather than adding to it.
        assertEquals(List.of(BLUE_BIKE + " 80 €", RED_BIKE + " 120 €"), stored());

        transfer(R.id.action_import_templates);
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_template_import_success)));
        // After the import only the exported red template is left, still with its single photo.
        assertEquals(List.of(RED_BIKE + " 120 €"), stored());
        assertEquals(1, TemplateDatabase.getInstance(activity).loadAllAds().get(0).getImages().size());
    }

    @Test
    public void importNeedsTheStoragePermissionAndABackup() throws Exception {
        // Deleting the backup first makes the granted import below find no file.
        new File(TemplateDatabase.backupDir, "templates").delete();
        openCreateAd();
        type(R.id.create_text_title, RED_BIKE);
        menu(R.id.action_save_template);

        transfer(R.id.action_import_templates);
        answerPermissionRequest(false);
        // A denied permission shows no dialog at all, neither success nor file-not-found.
        assertEquals(null, Screen.dialog());

        // The app is still on the settings screen here, so the import item can be chosen again
        // directly.
        menu(R.id.action_import_templates);
        Screen.press(BUTTON_POSITIVE);
        answerPermissionRequest(true);
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_template_import_file_not_found)));
        // The template keeps "0 €" because no price was typed, and the failed import leaves it
        // untouched.
        assertEquals(List.of(RED_BIKE + " 0 €"), stored());
    }
}
