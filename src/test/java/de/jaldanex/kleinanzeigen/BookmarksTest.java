/*
 * Tests bookmarking search results and the bookmarks screen in a Robolectric-run app, using the
 * search, row, menu and page helpers of AdPageTest. A test searches, long-presses rows to store
 * ads in BookmarkDatabase, and then reaches the bookmarks screen through the search menu in the
 * same activity. Results are checked twice: on screen through row titles, prices and comments, and
 * in the store through stored(), which reads BookmarkDatabase directly. The store survives between
 * tests in one JVM, so noBookmarks empties it before each test, and each test can count on
 * starting with no bookmarks.
 */
package de.jaldanex.kleinanzeigen;

import static de.jaldanex.kleinanzeigen.AdPageTest.menu;
import static de.jaldanex.kleinanzeigen.AdPageTest.page;
import static de.jaldanex.kleinanzeigen.AdPageTest.row;
import static de.jaldanex.kleinanzeigen.AdPageTest.search;
import static de.jaldanex.kleinanzeigen.AdPageTest.titles;
import static de.jaldanex.kleinanzeigen.AdPageTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.storage.BookmarkDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Data;

/** Bookmarks: a long press on a search result keeps it; the bookmarks screen from the search menu. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class BookmarksTest {

    /**
     * The page() calls in the tests place these ads on three different sites: the tandem on DHD24,
     * the Dutch bike on MARKT and the children's bike on EBAY.
     */
    private static final String TANDEM = "Fahrrad Tandem";
    private static final String HOLLAND = "Fahrrad Hollandrad";
    private static final String KINDER = "Kinderfahrrad 20 Zoll blau";

    /** The store outlives the app of a test here (one JVM), so each test starts with none. */
    @Before
    public void noBookmarks() {
        // This is the same store that stored() reaches through the activity, so clearing it here
        // leaves the screen's data empty as well.
        BookmarkDatabase store = BookmarkDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (Ad ad : store.getBookmarks()) {
            store.removeBookmark(ad);
        }
    }

    /**
     * Searches, bookmarks three ads of three sites (the dhd24 one without a price kind) and opens the
     * bookmarks screen, which shows each ad's price as the search list did.
     */
    private static Activity bookmarks() throws Exception {
        Activity activity = search("fahrrad");
        List<String> prices = new ArrayList<>();
        // Each price is read while the row is still a search result, because after open() the same
        // titles resolve to rows of the bookmarks list.
        for (String title : new String[]{KINDER, HOLLAND, TANDEM}) {
            prices.add(price(activity, title));
            row(activity, title).performLongClick();
        }
        // The same activity now shows the bookmarks screen, so the later price() calls read the
        // bookmark rows in the order the prices were collected.
        open(activity);
        assertEquals(prices, Arrays.asList(price(activity, KINDER), price(activity, HOLLAND), price(activity, TANDEM)));
        return activity;
    }

    private static String price(Activity activity, String title) {
        // The row is found by its exact title, so a title with a trailing space must be passed
        // with that space.
        return ((TextView) row(activity, title).findViewById(R.id.item_price)).getText().toString();
    }

    private static void open(Activity activity) {
        // The menu action is fired by its id, so the overflow menu never has to be opened.
        menu(activity).performIdentifierAction(R.id.action_bookmarks, 0);
        Screen.idle();
        // The bookmarks screen opens with a dialog showing the delete hint; it is dismissed so
        // that later Screen.dialog() calls find the dialog the test opens next.
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.my_items_delete_hint)));
        Screen.dialog().dismiss();
        Screen.idle();
    }

    private static List<String> stored(Activity activity) {
        List<String> stored = new ArrayList<>();
        for (Ad ad : BookmarkDatabase.getInstance(activity).getBookmarks()) {
            // Each entry reads "title url", plus ": comment" only when the comment is not null,
            // for example the children's bike URL followed by ": Samstag abholen".
            stored.add(ad.getTitle() + " " + ad.getUrl() + (ad.getComment() == null ? "" : ": " + ad.getComment()));
        }
        return stored;
    }

    @Test
    public void aLongPressedResultIsBookmarked() throws Exception {
        // Two rows in the results for "zoll" come from different sites, EBAY and QUOKA, which the
        // expected URLs confirm.
        Activity activity = search("zoll");
        row(activity, "Damenfahrrad 28 Zoll").performLongClick();
        // The toast is checked after each press, so each of the two presses must show its own
        // "added" toast.
        Screen.idle();
        assertEquals(activity.getString(R.string.bookmarks_added), ShadowToast.getTextOfLatestToast());
        row(activity, "Herrenfahrrad 26 Zoll").performLongClick();
        Screen.idle();
        assertEquals(activity.getString(R.string.bookmarks_added), ShadowToast.getTextOfLatestToast());
        // The expected list is ordered, so the store must return the two ads in the order they
        // were bookmarked.
        assertEquals(Arrays.asList("Damenfahrrad 28 Zoll " + page(Data.EBAY, "Damenfahrrad 28 Zoll"),
                "Herrenfahrrad 26 Zoll " + page(Data.QUOKA, "Herrenfahrrad 26 Zoll")), stored(activity));
    }

    @Test
    public void bookmarkingTheSameAdTwiceSaysItIsAlreadyThere() throws Exception {
        Activity activity = search("zoll");
        row(activity, "Damenfahrrad 28 Zoll").performLongClick();
        // The second press on the same row is refused, so its toast is the latest one and the
        // store still holds a single entry.
        row(activity, "Damenfahrrad 28 Zoll").performLongClick();
        Screen.idle();
        assertEquals(activity.getString(R.string.bookmarks_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored(activity).size());
    }

    @Test
    public void theBookmarksScreenListsOpensAndSharesTheBookmarks() throws Exception {
        Activity activity = bookmarks();
        // The cast is needed because the support action bar is only reachable through
        // AppCompatActivity.
        assertEquals(activity.getString(R.string.title_bookmarks), ((androidx.appcompat.app.AppCompatActivity) activity)
                .getSupportActionBar().getTitle());
        // The stored sort order, distance ascending at first.
        assertEquals(Arrays.asList(TANDEM, HOLLAND, KINDER), titles(activity));
        // Share stays hidden while the list is showing and appears only once an ad page is open.
        assertFalse(menu(activity).findItem(R.id.action_share).isVisible());

        row(activity, KINDER).performClick();
        Screen.idle();
        String url = page(Data.EBAY, KINDER).replace("://www.", "://m.");
        assertEquals(url, web(activity).getLastLoadedUrl());
        assertTrue(menu(activity).findItem(R.id.action_share).isVisible());
        menu(activity).performIdentifierAction(R.id.action_share, 0);
        assertEquals(activity.getString(R.string.send_to_prefix, url), AdPageTest.shared(activity));

        // Back closes the ad page and returns to the list; the DHD24 tandem then loads its page
        // URL unchanged.
        activity.onBackPressed();
        Screen.idle();
        assertFalse(AdPageTest.pageShown(activity));
        row(activity, TANDEM).performClick();
        assertEquals(page(Data.DHD24, TANDEM), web(activity).getLastLoadedUrl());
    }

    @Test
    public void multiSelectCommentsAndDeletesTheChosenBookmarks() throws Exception {
        Activity activity = bookmarks();
        // A long press starts multi-select with one ad chosen, and a plain click then adds a
        // second, so the title counts 1 and then 2.
        row(activity, TANDEM).performLongClick();
        Screen.idle();
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.bookmarks_multiselect_title, 1)));
        row(activity, KINDER).performClick();
        Screen.idle();
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.bookmarks_multiselect_title, 2)));

        activity.findViewById(R.id.action_comment).performClick();
        Screen.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) Screen.dialog();
        // The comment field is the first child of the dialog's custom container.
        EditText comment = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Only the class bits are compared, so the test still passes when flag bits are added to
        // the input type.
        assertEquals(InputType.TYPE_CLASS_TEXT, comment.getInputType() & InputType.TYPE_MASK_CLASS);
        comment.setText("Samstag abholen");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // The "2 selected" title disappears, which shows that confirming the comment also ends
        // multi-select.
        assertFalse(Screen.texts(activity).contains(activity.getString(R.string.bookmarks_multiselect_title, 2)));
        assertEquals("Samstag abholen", ((TextView) row(activity, TANDEM).findViewById(R.id.item_comment)).getText().toString());
        assertTrue(stored(activity).contains(KINDER + " " + page(Data.EBAY, KINDER) + ": Samstag abholen"));
        // The Dutch bike was not selected, so its entry has no comment part.
        assertTrue(stored(activity).contains(HOLLAND + " " + page(Data.MARKT, HOLLAND)));

        // A new selection holding only the Dutch bike is deleted after its confirmation dialog,
        // which leaves the other two ads.
        row(activity, HOLLAND).performLongClick();
        activity.findViewById(R.id.action_trash).performClick();
        Screen.idle();
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.bookmarks_delete_msg)));
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(Arrays.asList(TANDEM, KINDER), titles(activity));
        assertEquals(2, stored(activity).size());
    }

    @Test
    public void aBookmarkWhoseTitleEndsInASpaceIsCommentedAndDeleted() throws Exception {
        // A title as its seller typed it; markt.de's list keeps the space.
        Data.Ad korb = Data.get().add(Data.MARKT, null);
        // The trailing space is kept in both the row lookup and the expected stored entry, so
        // commenting and deleting must match the title with that space.
        korb.title = "Fahrradkorb ";
        korb.zip = "10115";
        try {
            Activity activity = search("fahrradkorb");
            row(activity, korb.title).performLongClick();
            open(activity);
            row(activity, korb.title).performLongClick();
            activity.findViewById(R.id.action_comment).performClick();
            Screen.idle();
            ((EditText) ((ViewGroup) Screen.dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Vorne");
            Screen.press(DialogInterface.BUTTON_POSITIVE);
            // The store holds only this one bookmark, now with its comment appended.
            assertEquals(Arrays.asList(korb.title + " " + page(Data.MARKT, korb.title) + ": Vorne"), stored(activity));

            row(activity, korb.title).performLongClick();
            activity.findViewById(R.id.action_trash).performClick();
            Screen.idle();
            Screen.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Arrays.asList(), stored(activity));
        } finally {
            Data.get().remove(korb);
        }
    }

    @Test
    public void eachSortOrderSortsTheBookmarksAndIsKeptForTheNextVisit() throws Exception {
        Activity activity = bookmarks();
        // Entry i holds the order expected after choosing item i of the sort dialog; the loop
        // picks each item once, by position.
        List<List<String>> orders = Arrays.asList(Arrays.asList(HOLLAND, TANDEM, KINDER), Arrays.asList(KINDER, TANDEM, HOLLAND),
                Arrays.asList(HOLLAND, KINDER, TANDEM), Arrays.asList(TANDEM, HOLLAND, KINDER), Arrays.asList(KINDER, HOLLAND, TANDEM),
                Arrays.asList(TANDEM, HOLLAND, KINDER), Arrays.asList(KINDER, HOLLAND, TANDEM));
        for (int i = 0; i < orders.size(); i++) {
            Button sort = activity.findViewById(R.id.search_sort_button);
            sort.performClick();
            Screen.idle();
            ListView items = ((AlertDialog) Screen.dialog()).getListView();
            // The item's label is read before the click and is then expected on the sort button;
            // it also serves as the message of each assertion.
            String label = ((MenuItem) items.getAdapter().getItem(i)).getTitle().toString();
            items.performItemClick(null, i, 0);
            Screen.idle();
            assertEquals(label, sort.getText().toString());
            assertEquals(label, orders.get(i), titles(activity));

            // Leaving the screen and opening it again through the menu shows that the chosen sort
            // label and order are kept for the next visit.
            activity.onBackPressed();
            Screen.idle();
            open(activity);
            assertEquals(label, ((Button) activity.findViewById(R.id.search_sort_button)).getText().toString());
            assertEquals(label, orders.get(i), titles(activity));
        }
    }
}
