/*
 * Exercises the background search with saved searches in SavedSearchDatabase and ads held by Data:
 * the boot receiver sets an alarm, firing it leaves job 4717 pending, and runJob calls the job
 * service's onHandleWork, while other tests call BackgroundSearchRunner.runSearches directly.
 * Notifications are read from the notification-manager shadow by search name and id 1712, and
 * their content intent is launched as a search screen to check which titles are bold. setUp resets
 * Data and stores postal code 10115; tearDown deletes each saved search; timePasses moves
 * last_exec back rather than changing a clock.
 */
package de.jaldanex.kleinanzeigen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.jaldanex.kleinanzeigen.AppTestRunner;
import de.jaldanex.kleinanzeigen.Screen;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.model.SearchInterval;
import de.jaldanex.kleinanzeigen.storage.SavedSearchDatabase;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Data;

/**
 * The background search: boot and alarm reach the job service, whose work runs the due saved
 * searches against the stand-in and notifies new results; the notification opens the search.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BackgroundSearchTest {

    /**
     * Sites that found() sums over when a search keeps all platforms enabled.
     */
    private static final String[] SITES = {Data.EBAY, Data.QUOKA, Data.MARKT, Data.DHD24};

    private Application app;
    private SavedSearchDatabase store;

    @Before
    public void setUp() {
        Data.get().reset();
        app = RuntimeEnvironment.getApplication();
        store = SavedSearchDatabase.getInstance(app);
        // commit writes at once, so 10115 is stored before any search runs; found() uses the same
        // code as its centre.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_plz_key), "10115").commit();
    }

    @After
    public void tearDown() {
        Data.get().reset();
        // Each saved search is deleted so the next test's getSearches starts without this test's
        // searches.
        for (SearchAgent agent : store.getSearches()) {
            store.deleteSearch(agent);
        }
    }

    @Test
    public void bootAndAlarmRunTheSavedSearchesAndNotifyTheirNewResults() throws Exception {
        SearchFilter withoutEbay = new SearchFilter();
        withoutEbay.setPlatformEnabled(Platform.EBAY, false);
        // With EBAY disabled the expected count below sums QUOKA, MARKT and DHD24 only.
        store.addSearch("R\u00e4der", "fahrrad", 50, SearchInterval.HOURS_1, withoutEbay);
        store.addSearch("Sofas", "sofa", 200, SearchInterval.HOURS_24, new SearchFilter());

        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The first trigger is at 30000 ms and the alarm repeats hourly; firing it and idling
        // leaves the job that runJob then performs.
        assertEquals(30000L, alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        alarms.fireAlarm(alarm);
        Screen.idle();
        runJob();

        // Each search posts its own notification; the Sofas text starts with 1, so Data holds one
        // matching sofa offer.
        assertEquals(2, notifications().size());
        Notification wheels = notifications().getNotification("R\u00e4der", 1712);
        assertEquals(found("fahrrad", 50, Data.QUOKA, Data.MARKT, Data.DHD24) + " "
                + app.getString(R.string.save_search_notification, "R\u00e4der"), text(wheels));
        assertEquals("1 " + app.getString(R.string.save_search_notification, "Sofas"),
                text(notifications().getNotification("Sofas", 1712)));
        assertEquals("Standard", wheels.getChannelId());
        assertNotNull(notifier().getNotificationChannel("Standard"));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), wheels.sound);
        // A run stores a last-run time above zero, which timePasses later moves back.
        assertTrue(store.getSearchByName("Sofas").getLastRun() > 0);
    }

    @Test
    public void theNotificationOpensItsSearchWithTheNewResultsInBold() throws Exception {
        store.addSearch("R\u00e4der", "fahrrad", 50, SearchInterval.HOURS_1, new SearchFilter());
        store.addSearch("Fahrradzubeh\u00f6r", "fahrrad", 20, SearchInterval.HOURS_1, new SearchFilter());
        BackgroundSearchRunner.runSearches(app);
        // Only Räder's flags are reset after the first run, so the two ads added next are what its
        // notification counts (2) and what its screen shows in bold.
        store.resetSeenFlags(store.getSearchByName("R\u00e4der"));
        newAd("Klappfahrrad 20 Zoll");
        newAd("Fahrradhelm");
        // 61 minutes move the last run past the one-hour interval, so the second run is due.
        timePasses(Duration.ofMinutes(61));
        BackgroundSearchRunner.runSearches(app);

        Notification notification = notifications().getNotification("R\u00e4der", 1712);
        assertEquals("2 " + app.getString(R.string.save_search_notification, "R\u00e4der"), text(notification));
        notification.contentIntent.send();
        ActivityController<? extends Activity> screen = Screen.launch(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("Fahrradhelm", "Klappfahrrad 20 Zoll"), boldTitles(screen.get(), found("fahrrad", 50, SITES)));
        // Opening Räder's screen leaves it no unseen results, while Fahrradzubehör keeps all of
        // its 20 km results unseen.
        assertEquals(0, store.countUnseen(store.getSearchByName("R\u00e4der")));
        assertEquals(found("fahrrad", 20, SITES), store.countUnseen(store.getSearchByName("Fahrradzubeh\u00f6r")));

        newAd("Fahrradkorb");
        timePasses(Duration.ofMinutes(61));
        BackgroundSearchRunner.runSearches(app);
        notifications().getNotification("R\u00e4der", 1712).contentIntent.send();
        // The second notification reaches the same screen through newIntent, and only the newest
        // ad is bold now.
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("Fahrradkorb"), boldTitles(screen.get(), found("fahrrad", 50, SITES)));
    }

    /** A tablet keeps no search screen across a turn; the new one must not run the notification's search again. */
    @Test
    @Config(qualifiers = "w600dp-h1400dp")
    public void onATabletTheNewResultsStayBoldWhenTheScreenTurns() throws Exception {
        store.addSearch("R\u00e4der", "fahrrad", 50, SearchInterval.HOURS_1, new SearchFilter());
        // After the first run every result is new, so the list below must contain at least one
        // bold title.
        BackgroundSearchRunner.runSearches(app);
        notifications().getNotification("R\u00e4der", 1712).contentIntent.send();
        ActivityController<? extends Activity> screen = Screen.launch(shadowOf(app).getNextStartedActivity());
        List<String> bold = boldTitles(screen.get(), found("fahrrad", 50, SITES));
        assertTrue(bold.size() > 0);

        screen.recreate();
        Screen.waitForTasks();
        // The recreated screen, after its tasks finish, shows the same bold titles as before the
        // turn.
        assertEquals(bold, boldTitles(screen.get(), found("fahrrad", 50, SITES)));
    }

    /** Waits for the search screen to show count results, then gives the titles shown in bold. */
    private static List<String> boldTitles(Activity activity, int count) throws Exception {
        Screen.idle();
        RecyclerView list = activity.findViewById(R.id.search_result_list);
        // Polls every 50 ms for up to 30 s until the adapter holds count items; on timeout it
        // reads whatever rows there are.
        for (long end = System.currentTimeMillis() + 30_000; list.getAdapter().getItemCount() != count
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Screen.idle();
        }
        Screen.idle();
        List<String> bold = new ArrayList<>();
        // Only rows that have views are checked, and the titles are sorted so the assertions do
        // not depend on list order.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            // A null typeface counts as not bold.
            if (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD) {
                bold.add(title.getText().toString());
            }
        }
        Collections.sort(bold);
        return bold;
    }

    @Test
    public void aSearchRunsWhenMoreThanItsIntervalHasPassedAndNeverWhenDisabled() throws Exception {
        store.addSearch("R\u00e4der", "fahrrad", 50, SearchInterval.HOURS_2, new SearchFilter());
        store.addSearch("Pausiert", "fahrrad", 50, SearchInterval.DISABLED, new SearchFilter());
        int found = found("fahrrad", 50, SITES);
        BackgroundSearchRunner.runSearches(app);
        // The first run finds every 50 km result, while the disabled search gains none.
        assertEquals(found, store.countUnseen(store.getSearchByName("R\u00e4der")));
        assertEquals(0, store.countUnseen(store.getSearchByName("Pausiert")));

        newAd("Klappfahrrad 20 Zoll");
        // After 119 minutes the two-hour interval has not passed, so the new ad is not found yet;
        // two more minutes (121) make the run due and add it.
        timePasses(Duration.ofMinutes(119));
        BackgroundSearchRunner.runSearches(app);
        assertEquals(found, store.countUnseen(store.getSearchByName("R\u00e4der")));
        timePasses(Duration.ofMinutes(2));
        BackgroundSearchRunner.runSearches(app);
        assertEquals(found + 1, store.countUnseen(store.getSearchByName("R\u00e4der")));
        // Notifications are kept per name and id, so Räder's second notification replaces its
        // first and the disabled search posts none.
        assertEquals(1, notifications().size());
    }

    @Test
    public void aResultCountsAsNewOnceAndNotifiesOnlyWhenARunAddsOne() throws Exception {
        store.addSearch("R\u00e4der", "fahrrad", 50, SearchInterval.HOURS_1, new SearchFilter());
        BackgroundSearchRunner.runSearches(app);
        // The first run's notification is cleared, so the empty count below comes only from the
        // run without new ads.
        notifier().cancelAll();
        timePasses(Duration.ofMinutes(61));
        BackgroundSearchRunner.runSearches(app);
        assertEquals(0, notifications().size());

        newAd("Klappfahrrad 20 Zoll");
        timePasses(Duration.ofMinutes(61));
        BackgroundSearchRunner.runSearches(app);
        // The text counts every unseen result, not only the new ad, because the results of the
        // first run were never opened.
        assertEquals(found("fahrrad", 50, SITES) + " " + app.getString(R.string.save_search_notification, "R\u00e4der"),
                text(notifications().getNotification("R\u00e4der", 1712)));
    }

    /** Moves the last runs of the saved searches back, as if that time had passed. */
    private void timePasses(Duration time) {
        // Subtracts the duration from every stored last_exec, e.g. 61 minutes = 3,660,000 ms.
        store.getWritableDatabase().execSQL("UPDATE bg_searches SET last_exec = last_exec - ?", new Object[]{time.toMillis()});
    }

    private void newAd(String title) {
        // The ad is added on QUOKA with zip 10405, so searches around 10115 find it.
        Data.Ad ad = Data.get().add(Data.QUOKA, null);
        ad.title = title;
        ad.zip = "10405";
        ad.price = 20;
    }

    private NotificationManager notifier() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(notifier());
    }

    /** Runs the work of the job that the alarm enqueued, as the job service does. */
    private void runJob() throws Exception {
        // The job id is the one the alarm's path schedules; its service class is loaded by name
        // and must be a subclass of BackgroundSearchServiceOreo.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4717);
        Class<? extends BackgroundSearchServiceOreo> service =
                Class.forName(job.getService().getClassName()).asSubclass(BackgroundSearchServiceOreo.class);
        // onHandleWork is called directly with an empty intent after the service is created.
        Robolectric.buildService(service).create().get().onHandleWork(new Intent());
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The stand-in's offers for the query within radius km of 10115 on the given sites. */
    private static int found(String query, int radius, String... sites) {
        int found = 0;
        for (String site : sites) {
            // The expected counts come from Data's own search with the same query, postal code and
            // radius, so they follow whatever ads Data holds.
            found += Data.get().search(site, query, -1, -1, "OFFER", "10115", radius, false).size();
        }
        return found;
    }
}
