/*
 * Drives the search screen and its query history through the UI. openSearch starts the launcher
 * activity and stores a postcode in the default shared preferences. Only then does it tap the
 * start screen's search button, because the search reads the setting on that click. type expands
 * the toolbar's SearchView and puts text into it. suggestions then reads back every row of the
 * suggestion cursor that SearchView fills for that text. Some tests start from AdPageTest.search,
 * which has already run a first query.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Data;

/** The search screen, opened from the start screen with the PLZ from the settings, and its search history. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SearchScreenTest {

    private static Activity openSearch(String plz) throws Exception {
        Activity activity = Screen.launch(null).get();
        // commit writes the preference synchronously, so the value is in place before the click
        // below reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_plz_key), plz).commit();
        activity.findViewById(R.id.main_button_search).performClick();
        Screen.idle();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aQueryShowsTheAdsOfTheFourSitesWithTheirValues() throws Exception {
        Activity activity = AdPageTest.search("fahrrad");
        RecyclerView list = activity.findViewById(R.id.search_result_list);

        int expected = 0;
        for (String site : new String[]{Data.EBAY, Data.QUOKA, Data.MARKT, Data.DHD24}) {
            // Sums the matches of each site for the query with no price bounds (-1) and a radius
            // of 50, giving the count that the toast and the adapter must show.
            expected += Data.get().search(site, "fahrrad", -1, -1, "OFFER", "10115", 50, false).size();
        }
        assertEquals(activity.getString(R.string.search_items_found, expected), ShadowToast.getTextOfLatestToast());
        assertNull(Screen.dialog());
        assertEquals(expected, list.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        // Only laid-out rows are children of the RecyclerView. The class's tall screen qualifier
        // gives room for more rows, and each expected row has to be among them.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.item_title) + " | " + text(row, R.id.item_price) + " | "
                    + text(row, R.id.item_location) + " | " + text(row, R.id.item_site));
        }
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(
                "Damenfahrrad 28 Zoll | 120 € VB | 10115 Berlin (0 km) | eBay® Kl.",
                "Herrenfahrrad 26 Zoll | 80 € VB | 10115 Berlin (0 km) | Quoka®",
                "Fahrradschloss | kostenlos | 12043 Berlin (6 km) | markt.de",
                "Fahrrad Tandem | 300 € | 10115 Berlin (0 km) | dhd 24®")));
    }

    /** Types the text into the toolbar's search field. */
    private static SearchView type(Activity activity, String text) {
        MenuItem item = AdPageTest.menu(activity).findItem(R.id.action_search);
        // Expanding the action view is what gives the SearchView and its text field to type into.
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        ((TextView) search.findViewById(R.id.search_src_text)).setText(text);
        // Idling lets the suggestion query for the new text run and fill the adapter's cursor.
        Screen.idle();
        return search;
    }

    /** The suggestions offered for the typed text. */
    private static List<String> suggestions(Activity activity, String typed) {
        SearchView search = type(activity, typed);
        List<String> suggestions = new ArrayList<>();
        Cursor cursor = search.getSuggestionsAdapter().getCursor();
        // Walks the cursor from its first row to past its last, so an empty cursor yields an empty
        // list.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            suggestions.add(search.getSuggestionsAdapter().convertToString(cursor).toString());
        }
        return suggestions;
    }

    @Test
    public void submittedQueriesComeBackAsSuggestionsUntilTheHistoryIsCleared() throws Exception {
        Activity activity = AdPageTest.search("fahrrad");
        ((TextView) type(activity, "zoll").findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The first query's results stay on screen until the second query's results replace them.
        // The wait therefore needs a non-empty list in which every title contains "Zoll".
        Screen.waitFor("the second query's results", () -> !AdPageTest.titles(activity).isEmpty()
                && AdPageTest.titles(activity).stream().allMatch(title -> title.contains("Zoll")));
        // Only past queries that start with the typed prefix are offered: "fa" gives "fahrrad" and
        // "zo" gives "zoll".
        assertEquals(Arrays.asList("fahrrad"), suggestions(activity, "fa"));
        assertEquals(Arrays.asList("zoll"), suggestions(activity, "zo"));

        AdPageTest.menu(activity).performIdentifierAction(R.id.action_clear_history, 0);
        Screen.idle();
        assertEquals(activity.getString(R.string.search_history_deleted), ShadowToast.getTextOfLatestToast());
        // After clearing, neither prefix matches anything.
        assertEquals(Arrays.asList(), suggestions(activity, "fa"));
        assertEquals(Arrays.asList(), suggestions(activity, "zo"));
    }

    @Test
    public void moreThanTenQueriesComeBackInTheirOrderAfterARestart() throws Exception {
        // The history as the app saved it before the restart.
        AppPreferences before = new AppPreferences(RuntimeEnvironment.getApplication());
        // Twelve queries, "rad 1" to "rad 12", are written through AppPreferences before any
        // activity starts, as a previous run would have left them.
        List<String> queries = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            queries.add("rad " + i);
            before.addRecentQuery("rad " + i);
        }
        // All twelve must come back in the order they were added, so none beyond a tenth may be
        // dropped or reordered.
        assertEquals(queries, suggestions(openSearch("10115"), "rad"));
    }

    @Test
    public void withoutAValidPlzSearchOpensTheSettings() throws Exception {
        // "1011" has only four digits, unlike the five-digit "10115" used elsewhere. The search
        // button then leads to the settings fragment with an error toast.
        AppCompatActivity activity = (AppCompatActivity) openSearch("1011");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals(activity.getString(R.string.error_prefs_search), ShadowToast.getTextOfLatestToast());
    }
}
