/*
 * Tests saving searches from the search screen and managing them from the search menu. openSearch
 * launches the app with PLZ 10115, opens the search screen and, when given a query, submits it and
 * waits for results; saveDialog fills the save dialog from the toolbar menu; manage long-presses a
 * row of the saved list and clicks a dialog button. Assertions read SavedSearchDatabase and the
 * shadow AlarmManager, and after each test every saved search is deleted so none carries into the
 * next test.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.model.SearchInterval;
import de.jaldanex.kleinanzeigen.storage.SavedSearchDatabase;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

import standin.Data;

/** Saving a search from the search screen and managing the saved searches (search menu). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SavedSearchScreenTest {

    /**
     * Set by openSearch; menu, alarms and the dialogs read it, so openSearch must run first.
     */
    private AppCompatActivity activity;

    @After
    public void deleteSavedSearches() {
        SavedSearchDatabase store = SavedSearchDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (SearchAgent agent : store.getSearches()) {
            store.deleteSearch(agent);
        }
    }

    @Test
    public void aSearchIsSavedWithItsNameAndIntervalAndArmsTheAlarm() throws Exception {
        openSearch("fahrrad");
        // No alarm is scheduled before anything is saved.
        assertNull(alarms().peekNextScheduledAlarm());
        // Interval spinner position 1 is expected as HOURS_2; -1 leaves the preset, expected as
        // HOURS_24.
        saveDialog("R\u00e4der", 1);
        saveDialog("R\u00e4der t\u00e4glich", -1);

        List<SearchAgent> saved = SavedSearchDatabase.getInstance(activity).getSearches();
        assertEquals(2, saved.size());
        // Searches come back in the order saved; both carry radius 50 and the query typed on the
        // screen.
        assertEquals("R\u00e4der fahrrad 50 HOURS_2", line(saved.get(0)));
        assertEquals("R\u00e4der t\u00e4glich fahrrad 50 HOURS_24", line(saved.get(1)));
        // The next alarm wakes on elapsed time, repeats every INTERVAL_HOUR and fires the
        // background search action.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals("de.example.kleinanzeigen.BACKGROUND_SEARCH", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void anEmptyOrExistingNameIsRefused() throws Exception {
        openSearch("fahrrad");
        saveDialog("R\u00e4der", 1);
        // A blank name is refused with the empty-name message, which message() reads from the
        // dialog then showing.
        saveDialog(" ", 1);
        assertEquals(activity.getString(R.string.save_search_name_empty), message());
        // Reusing an existing name is refused, so only the first save is stored.
        saveDialog("R\u00e4der", 0);
        assertEquals(activity.getString(R.string.save_search_name_exists), message());

        List<SearchAgent> saved = SavedSearchDatabase.getInstance(activity).getSearches();
        assertEquals(1, saved.size());
        assertEquals("R\u00e4der fahrrad 50 HOURS_2", line(saved.get(0)));
    }

    @Test
    public void savedSearchesAreListedChangedDeletedAndRun() throws Exception {
        SearchFilter withoutEbay = new SearchFilter();
        withoutEbay.setPlatformEnabled(Platform.EBAY, false);
        SavedSearchDatabase store = SavedSearchDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Stored with eBay off and radius 20; the run at the end of the test uses this search.
        store.addSearch("R\u00e4der", "fahrrad", 20, SearchInterval.HOURS_2, withoutEbay);
        store.addSearch("Sofas", "sofa", 50, SearchInterval.HOURS_24, new SearchFilter());
        openSearch(null);
        menu(R.id.action_manage_saved_searches);

        RecyclerView list = activity.findViewById(R.id.saved_search_list);
        // Two rows in the order added: row 0 is "Räder" and row 1 "Sofas", as the later assertions
        // rely on.
        assertEquals(2, list.getChildCount());
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("R\u00e4der", "Sofas",
                store.getSearchByName("R\u00e4der").toString(), activity.getString(R.string.save_search_enabled),
                activity.getString(R.string.save_search_last_exec, "-"))));

        // Deactivating one search keeps the alarm while the other is active; deactivating both
        // removes it.
        manage(list, 1, R.id.dialog_manage_bgs_deactivate);
        assertNotNull(alarms().peekNextScheduledAlarm());
        manage(list, 0, R.id.dialog_manage_bgs_deactivate);
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.save_search_disabled)));
        // Activating asks for an interval; position 0 is expected as HOURS_1 and arms the alarm
        // again.
        manage(list, 0, R.id.dialog_manage_bgs_activate);
        AlertDialog interval = (AlertDialog) Screen.dialog();
        ((Spinner) interval.findViewById(R.id.search_interval)).setSelection(0);
        interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(SearchInterval.HOURS_1, store.getSearchByName("R\u00e4der").getInterval());
        assertNotNull(alarms().peekNextScheduledAlarm());
        manage(list, 1, R.id.dialog_manage_bgs_delete);
        Screen.dialog().findViewById(R.id.dialog_manage_bgs_delete_yes).performClick();
        Screen.idle();
        assertEquals(1, list.getChildCount());
        assertNull(store.getSearchByName("Sofas"));

        // Clicking the remaining row runs it on the search screen and shows its query as the
        // subtitle.
        list.getChildAt(0).performClick();
        Screen.idle();
        RecyclerView results = results();
        int found = 0;
        // The expected count sums Data hits on the three sites listed, with the stored query, type
        // OFFER, zip 10115 and radius 20, as eBay is off in the stored filter.
        for (String site : new String[]{Data.QUOKA, Data.MARKT, Data.DHD24}) {
            found += Data.get().search(site, "fahrrad", -1, -1, "OFFER", "10115", 20, false).size();
        }
        assertEquals(found, results.getAdapter().getItemCount());
        assertEquals("fahrrad", activity.getSupportActionBar().getSubtitle());
    }

    /** Long-press on a row of the saved searches, then a button of the dialog. */
    private void manage(RecyclerView list, int row, int button) {
        list.getChildAt(row).performLongClick();
        Screen.idle();
        Screen.dialog().findViewById(button).performClick();
        Screen.idle();
    }

    private static String line(SearchAgent agent) {
        // The interval prints through its enum name, such as HOURS_2.
        return agent.getName() + " " + agent.getQuery() + " " + agent.getRadius() + " " + agent.getInterval();
    }

    /**
     * The refusal text is read from android.R.id.message of the current dialog.
     */
    private static String message() {
        return ((TextView) Screen.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Start screen, PLZ 10115, search screen; a query when given, waiting for its results. */
    private RecyclerView openSearch(String query) throws Exception {
        activity = (AppCompatActivity) Screen.launch(null).get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_plz_key), "10115").commit();
        activity.findViewById(R.id.main_button_search).performClick();
        Screen.idle();
        if (query != null) {
            // The action view is expanded so its search field exists; the IME search action then
            // submits the query.
            MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            item.expandActionView();
            TextView field = item.getActionView().findViewById(R.id.search_src_text);
            field.setText(query);
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            return results();
        }
        return null;
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Screen.idle();
    }

    /** Waits for a search started on the screen to fill the result list. */
    private RecyclerView results() throws Exception {
        RecyclerView list = activity.findViewById(R.id.search_result_list);
        // Polls every 50 ms until the list has items or 30 seconds pass; on timeout it returns the
        // empty list and the caller's count check decides.
        for (long end = System.currentTimeMillis() + 30_000; list.getAdapter().getItemCount() == 0
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Screen.idle();
        }
        Screen.idle();
        return list;
    }

    /** The save dialog from the search menu, with a name and an interval position (-1: as preset), then OK. */
    private void saveDialog(String name, int interval) {
        menu(R.id.action_save_search);
        AlertDialog dialog = (AlertDialog) Screen.dialog();
        ((EditText) dialog.findViewById(R.id.search_name)).setText(name);
        // A negative position keeps the spinner's preset.
        if (interval >= 0) {
            ((Spinner) dialog.findViewById(R.id.search_interval)).setSelection(interval);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    private ShadowAlarmManager alarms() {
        // Shadow of the activity's AlarmManager, used to read scheduled alarms.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }
}
