/*
 * Shares images to the launcher activity and checks the create-ad photo screen. share launches
 * with the given intent and stores the activity and its thumbnail strip. It then waits until at
 * least the expected number of thumbnails exist and the progress dialog fragment is gone. photos
 * writes real JPEG files for the intents to point at. One test instead serves a content URI
 * through the shadow content resolver, including an orientation row. It checks that the picture is
 * rotated and that a pause and resume does not add it again.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** Images shared from another app arrive at the launcher activity and open the create-ad photos. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class SharedImagesTest {

    /**
     * Set by share; null until a test has called it.
     */
    private AppCompatActivity activity;
    /**
     * The thumbnail strip, whose child count is the number of photos shown.
     */
    private LinearLayout thumbnails;

    @Before
    public void laterStart() {
        App.getInstance(RuntimeEnvironment.getApplication()).getPreferences().setFirstStartDismissed(true);
    }

    /**
     * Waiting for the progress dialog to disappear as well keeps the assertions from running while
     * images are still being loaded.
     */
    private ActivityController<?> share(Intent intent, int expectedPhotos) throws Exception {
        ActivityController<?> controller = Screen.launch(intent);
        activity = (AppCompatActivity) controller.get();
        thumbnails = activity.findViewById(R.id.create_thumbnails);
        Screen.waitFor("the photos", () -> thumbnails.getChildCount() >= expectedPhotos
                && activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
        return controller;
    }

    private static ArrayList<Uri> photos(int count) throws Exception {
        ArrayList<Uri> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Even-indexed photos have a red left half and odd ones a blue left half; every right
            // half is green.
            photos.add(Screen.photo("photo" + i, i % 2 == 0 ? Color.RED : Color.BLUE, Color.GREEN));
        }
        return photos;
    }

    private static Intent sendMultiple(ArrayList<Uri> photos) {
        // ACTION_SEND_MULTIPLE carries the URIs as a parcelable list under EXTRA_STREAM.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
    }

    @Test
    public void twoSharedImagesOpenTheCreateAdScreenOnThePhotosTab() throws Exception {
        share(sendMultiple(photos(2)), 2);
        Screen.screenshot(activity, "shared-images");

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateAdFragment);
        // Page index 2 of the pager is the photos tab that the share opens.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(2, thumbnails.getChildCount());
        assertEquals(2, AdHolder.advertisement.getImages().size());
        // The images label is formatted with the count, here 2.
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.create_images_label_dyn, 2)));
    }

    @Test
    public void aGalleryImageIsTurnedUprightByItsOrientationAndTakenOncePerIntent() throws Exception {
        // The gallery app's provider: the photo's bytes and its MediaStore row saying it was taken turned by 90°.
        Uri photo = Uri.parse("content://de.example.gallery/images/42");
        // Real JPEG bytes are reused as the content URI's stream, with a red left half and a blue
        // right half.
        File file = new File(Screen.photo("turned", Color.RED, Color.BLUE).getPath());
        // The shadow resolver hands out this stream when the app opens the content URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new FileInputStream(file));
        // A one-column cursor whose single row gives an orientation of 90, the rotation the app
        // must undo.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(List.of("orientation"));
        row.setResults(new Object[][]{{90}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(photo, row);

        ActivityController<?> controller = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo), 1);
        Screen.screenshot(activity, "shared-image-upright");
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) thumbnails.getChildAt(0)).getDrawable()).getBitmap();
        // Turned clockwise, the red left half is on top and the blue right half below.
        int below = thumbnail.getPixel(thumbnail.getWidth() / 4, thumbnail.getHeight() * 9 / 10);
        // Below the middle on the left side the pixel must be blue, and it would be red if the
        // image had not been rotated.
        assertTrue(Color.blue(below) > 200 && Color.red(below) < 60);

        // Pausing and resuming sends the activity through onResume again with the same intent. The
        // counts staying at 1 show the share is taken only once.
        controller.pause().resume();
        Screen.idle();
        assertEquals(1, thumbnails.getChildCount());
        assertEquals(1, AdHolder.advertisement.getImages().size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
    }

    @Test
    public void atMostThePhotoLimitIsTakenFromAShare() throws Exception {
        // The limit comes from an integer resource, so the test follows whatever value the app is
        // built with.
        int limit = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.max_photos_ui);
        // Two photos over the limit are shared, and the wait is for the limit only.
        share(sendMultiple(photos(limit + 2)), limit);

        assertEquals(limit, thumbnails.getChildCount());
        assertEquals(limit, AdHolder.advertisement.getImages().size());
        // With the limit reached, both ways of adding more photos are disabled.
        assertFalse(activity.findViewById(R.id.create_images_add_button).isEnabled());
        assertFalse(activity.findViewById(R.id.create_images_cam_button).isEnabled());
    }
}
