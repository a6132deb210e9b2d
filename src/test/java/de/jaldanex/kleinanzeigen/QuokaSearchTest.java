/*
 * Runs Quoka-only searches through SearchManager against the Data store and checks the parsed ads.
 * search builds a filter limited to Quoka with a given page size and passes query, zip and radius
 * to SearchManager; created looks up an ad's creation time in Data to compare dates. Data is reset
 * before and after each test, so the ads added in the paging test don't leak.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.jaldanex.kleinanzeigen.category.SearchManager;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Data;

/** The Quoka search through the app's provider against the stand-in site. */
@RunWith(AppTestRunner.class)
public class QuokaSearchTest {

    @Before
    @After
    public void reset() {
        Data.get().reset();
    }

    private static AdList search(String query, String zip, int radius, int pageSize) throws Exception {
        SearchFilter filter = Screen.searchOnly(Platform.QUOKA);
        filter.setPageSize(pageSize);
        return new SearchManager(RuntimeEnvironment.getApplication()).search(query, zip, "", radius, filter, null);
    }

    private static long created(String title) {
        // Takes the first Data hit for the title and returns its creation time for the date
        // checks.
        return Data.get().search(Data.QUOKA, title, -1, -1, null, null, Integer.MAX_VALUE, false).get(0).created;
    }

    @Test
    public void resultsInTheRadiusCarryPriceDistancePlaceAndDate_anUnknownZipGivesTheSiteMessage() throws Exception {
        AdList ads = search("fahrrad", "10115", 100, 50);
        assertEquals(2, ads.size());
        Ad near = ads.get(0);
        assertEquals("Herrenfahrrad 26 Zoll", near.getTitle());
        assertTrue(near.getUrl().startsWith("http://m.quoka.de/anzeige/"));
        assertEquals(80, near.getPrice());
        assertEquals(PriceType.NEGOTIABLE, near.getPriceType());
        assertEquals("0", near.getDistance());
        // The parsed date only has to lie within a minute of the time Data holds.
        assertTrue(Math.abs(near.getCreatedDate().getTime() - created("Herrenfahrrad")) < 60_000);
        Ad far = ads.get(1);
        assertEquals(15, far.getPrice());
        // The second ad has a price but no price type, so getPriceType is null.
        assertNull(far.getPriceType());
        assertEquals("82", far.getDistance());
        assertEquals("15230", far.getZipCode());
        assertEquals("Frankfurt (Oder)", far.getCity());
        assertTrue(Math.abs(far.getCreatedDate().getTime() - created("Fahrrad Kindersitz")) < 60_000);

        AdList unknown = search("fahrrad", "99999", 50, 50);
        assertTrue(unknown.isEmpty());
        // With an unknown zip the list is empty and its first message carries the site's text.
        assertEquals("Die Postleitzahl 99999 ist uns leider nicht bekannt.", unknown.getMessages().get(0).getText());
    }

    @Test
    public void pageSize100PostsTheSecondPageWithTheSearchOfThePagerForm() throws Exception {
        // Sixty ads in zip 10405 exceed one page of 50 for a 50 km search from 10115.
        for (int i = 0; i < 60; i++) {
            Data.Ad ad = Data.get().add(Data.QUOKA, null);
            ad.title = "Gartenzwerg " + i;
            ad.zip = "10405";
        }
        // Page size 50 returns one page of 50; page size 100 also fetches the second page, giving
        // all 60.
        assertEquals(50, search("gartenzwerg", "10115", 50, 50).size());
        assertEquals(60, search("gartenzwerg", "10115", 50, 100).size());
    }
}
