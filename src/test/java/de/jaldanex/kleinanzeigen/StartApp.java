package de.jaldanex.kleinanzeigen;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app, prints the texts on its screen and writes a
 * picture of it to target/start-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Screen.launch(null).get();
        System.out.println("=== " + activity.getClass().getName() + " ===");
        for (String text : Screen.texts(activity)) {
            System.out.println(text);
        }
        System.out.println("=== picture: " + Screen.screenshot(activity, "start-screen").getAbsolutePath());
    }
}
