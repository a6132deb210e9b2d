package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The About dialog from the start screen's menu and its app icon. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AboutTest {

    @Test
    public void aboutShowsTheVersionsAndTheLicenceAndItsLinksOpen() throws Exception {
        App.getInstance(RuntimeEnvironment.getApplication()).getPreferences().setFirstStartDismissed(true);
        Activity activity = Screen.launch(null).get();
        int parserVersion = App.getInstance(activity).getConfigStore().getLastVersion();
        String version = activity.getString(R.string.about_version, "1.0 (1)",
                String.valueOf(parserVersion != 0 ? parserVersion : ParserConfig.getInstance(activity).getFileVersion()));
        activity.findViewById(R.id.main_app_icon).performClick();
        Screen.idle();
        assertTrue(Screen.texts(activity).contains(version));
        Screen.dialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Screen.idle();
        Screen.screenshot(activity, "about");
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.contains(version));
        assertTrue(texts.contains("Diese App verwendet Software, die unter der Apache License, Version 2.0 steht."));

        int[] links = {R.id.about_website_link, R.id.about_facebook_link, R.id.about_apache_license_link};
        int[] urls = {R.string.about_website_link, R.string.about_facebook_link, R.string.about_apache_link};
        for (int i = 0; i < links.length; i++) {
            Screen.dialog().findViewById(links[i]).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://" + activity.getString(urls[i]), opened.getDataString());
        }
        Screen.dialog().findViewById(R.id.about_email_link).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.about_email_link)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
