/*
 * Drives the app's start against VendorSite, which publishes a message, a latest app version and a
 * parser file, and checks what the start shows and which parser settings later searches use. setUp
 * sends paused AsyncTasks to one background thread and clears ParserUpdateManager's singleton.
 * start launches the app, then alternates idling the main looper and waiting for that thread until
 * the looper stays idle. restart clears ParserConfig's singleton and the sticky PropertiesHolder
 * to act like a new process, and tearDown resets the vendor site and preferences and posts the
 * bundled settings for the next test. assertLinks reads the eBay link prefix to tell which
 * settings a SearchManager uses.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.jaldanex.kleinanzeigen.category.SearchManager;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.ParserUpdateManager;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.VendorSite;

/**
 * On start the app reads the vendor's message of the day: a new message shows once, a newer app
 * version gives a hint, and a newer parser file it announces is fetched, stored and used by the
 * searches at once and after the next start.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class MessageOfTheDayTest {

    /**
     * The parser setting whose value starts each eBay ad link, so a changed value shows up
     * directly in search results.
     */
    private static final String KEY = "EBAY_S_URL_ABS_PREFIX";
    /**
     * The key's bundled value, used when no stored file applies.
     */
    private static final String BUNDLED = "http://www.ebay-kleinanzeigen.de";
    private static final String CHANGED = "http://m.ebay-kleinanzeigen.de";

    /**
     * With a single thread, tasks finish in the order they were submitted, so an empty task
     * submitted in start completes only after every earlier one.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // AsyncTasks now run on this executor, and start waits for them there.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A new install: the store keeps its files in this test's app.
        ReflectionHelpers.setStaticField(ParserUpdateManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        VendorSite.reset();
        // Stops the thread before clearing preferences, so no task left running writes to them
        // afterwards; commit writes synchronously.
        background.shutdownNow();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        restart();
        // The objects that stay registered in this JVM get the bundled settings back.
        EventBus.getDefault().post(new PropertiesHolder(ParserConfig.getInstance(RuntimeEnvironment.getApplication()).getProperties()));
    }

    /** Starts the app and runs its background tasks and the main looper until both are done. */
    private Activity start() throws Exception {
        Activity activity = Screen.launch(null).get();
        // One round is not enough when a background result posts work to the main looper that
        // starts more background tasks, so the loop repeats until the looper stays idle. The 10
        // second limit makes a stuck task fail with a TimeoutException.
        do {
            Screen.idle();
            background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        return activity;
    }

    /** What the next process starts with: the parser settings not read yet and no event kept. */
    private static void restart() {
        ReflectionHelpers.setStaticField(ParserConfig.class, "instance", null);
        // Without this, a sticky subscriber registering after the restart would still receive the
        // earlier PropertiesHolder.
        EventBus.getDefault().removeStickyEvent(PropertiesHolder.class);
    }

    private static void publish(int version, String prefix) throws Exception {
        // The file's own version and the announced version are set equal; the second parser test
        // sets them apart.
        VendorSite.parserFile = VendorSite.parserFile(version, KEY, prefix);
        VendorSite.parserVersion = version;
    }

    /** Every eBay ad found by the search manager has a link starting with the prefix. */
    private static void assertLinks(String prefix, SearchManager searchManager) throws Exception {
        SearchFilter filter = Screen.searchOnly(Platform.EBAY);
        int found = 0;
        for (Ad ad : searchManager.search("", "10115", "", 50, filter, null)) {
            assertTrue(ad.getUrl(), ad.getUrl().startsWith(prefix + "/s-anzeige/"));
            found++;
        }
        // Without this, a search returning no ads would pass the check vacuously.
        assertTrue(found > 0);
    }

    @Test
    public void aNewMessageShowsOnceInADialog() throws Exception {
        VendorSite.setMessage(3, "Schöne Grüße: die Suche kann jetzt mehr.");
        Activity first = start();
        assertTrue(Screen.texts(first).contains("Schöne Grüße: die Suche kann jetzt mehr."));
        Screen.screenshot(first, "motd");
        // The second start no longer shows the message, so message number 3 was recorded as seen.
        Screen.dialog().dismiss();

        Activity second = start();
        assertFalse(Screen.texts(second).contains("Schöne Grüße: die Suche kann jetzt mehr."));
    }

    @Test
    public void aNewerAppVersionGivesAHint() throws Exception {
        Activity activity = start();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Announcing a version one above the installed versionCode triggers the hint toast.
        VendorSite.latestVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode + 1;
        start();
        assertEquals("Eine neue Version der App ist verfügbar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerParserFileIsUsedByTheSearchAtOnceAndAfterTheNextStart() throws Exception {
        publish(2, CHANGED);
        App app = App.getInstance(start());
        // The store records version 2, and the running app's search manager uses the changed
        // prefix without a restart.
        assertEquals(2, app.getConfigStore().getLastVersion());
        assertLinks(CHANGED, app.getSearchManager());

        restart();
        // After a restart, a new SearchManager reads the stored file.
        assertLinks(CHANGED, new SearchManager(app));
    }

    @Test
    public void aParserFileWithoutANewerVersionIsNotStored() throws Exception {
        publish(2, CHANGED);
        App app = App.getInstance(start());
        // Announced as 3 but with file version 2, which is no newer than the stored 2, so it is
        // not stored: the version stays 2 and links keep the CHANGED prefix.
        VendorSite.parserFile = VendorSite.parserFile(2, KEY, "http://www.ebay-kleinanzeigen.de/neu");
        VendorSite.parserVersion = 3;
        start();
        assertEquals(2, app.getConfigStore().getLastVersion());

        restart();
        assertLinks(CHANGED, new SearchManager(app));
    }

    @Test
    public void anAnnouncedParserFileThatIsNotThereLeavesTheNextStartReadingTheMessage() throws Exception {
        // Version 2 is announced but no file is published; the next start must still read and show
        // message 4.
        VendorSite.parserVersion = 2;
        start();
        VendorSite.setMessage(4, "Neue Kategorien.");
        assertTrue(Screen.texts(start()).contains("Neue Kategorien."));
    }

    @Test
    public void aFirstFileNoNewerThanTheBundledOneIsUsedOnlyUntilTheNextStart() throws Exception {
        // A version-1 file is used by the running app, but after a restart searches return to the
        // bundled prefix.
        publish(1, CHANGED);
        App app = App.getInstance(start());
        assertLinks(CHANGED, app.getSearchManager());

        restart();
        assertLinks(BUNDLED, new SearchManager(app));
    }
}
