/*
 * Launches the app with no intent and checks that the manifest's launcher lands on the free
 * MainActivity, that all six start-screen buttons exist and that the first-start notice is shown
 * together with the terms button's text.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import de.jaldanex.kleinanzeigen.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The app starts from its manifest on the start screen, with the first-start notice in front. */
@RunWith(AppTestRunner.class)
public class StartScreenTest {

    @Test
    public void startsOnTheStartScreenWithTheFirstStartNotice() throws Exception {
        Activity activity = Screen.launch(null).get();

        assertEquals(de.jaldanex.kleinanzeigen.free.MainActivity.class, activity.getClass());
        // findViewById returns null for an id missing from the shown layout, so the loop fails on
        // the first absent button.
        for (int id : new int[]{R.id.main_button_create, R.id.main_button_my_items, R.id.main_button_search,
                R.id.main_button_settings, R.id.main_button_help, R.id.main_button_terms}) {
            assertNotNull(activity.findViewById(id));
        }
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.contains(activity.getString(R.string.main_button_terms)));
        assertTrue(texts.contains(activity.getString(R.string.first_start_title)));
    }
}
