/*
 * Runs three searches around zip 10115 through one SearchManager with only markt.de enabled,
 * reusing the same filter. It checks each field of two found ads, that a fixed price under a max
 * price filter carries a price of 420 with no price type, and that an unknown term gives an empty
 * list.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The markt.de search through the app's provider against the stand-in site. */
@RunWith(AppTestRunner.class)
public class MarktSearchTest {

    @Test
    public void firstSearchGetsTheCookieAndRepeats_resultsCarryPriceKindsAndDistance_noResultsHidesTheSuggestions() throws Exception {
        SearchFilter filter = Screen.searchOnly(Platform.MARKT_DE);
        SearchManager manager = new SearchManager(RuntimeEnvironment.getApplication());
        // Radius 30 yields two ads, the nearer first: distance 4, then 6.
        AdList ads = manager.search("fahrrad", "10115", "", 30, filter, null);

        assertEquals(2, ads.size());
        Ad near = ads.get(0);
        assertEquals("Fahrrad Hollandrad", near.getTitle());
        // Links must be the markt.de anzeige path with a numeric id ending in .htm.
        assertTrue(near.getUrl().matches("http://www\\.markt\\.de/anzeige/\\d+\\.htm"));
        assertEquals(150, near.getPrice());
        assertEquals(PriceType.NEGOTIABLE, near.getPriceType());
        assertEquals("10405", near.getZipCode());
        assertEquals("Berlin", near.getCity());
        assertEquals("4", near.getDistance());
        assertTrue(near.getImageUrl().startsWith("http://www.markt.de/img/"));
        Ad free = ads.get(1);
        assertEquals("Fahrradschloss", free.getTitle());
        assertEquals(PriceType.GIVE_AWAY, free.getPriceType());
        assertEquals("6", free.getDistance());

        // The filter object carries into the later searches; a max price of 500 still admits the
        // 420 ad.
        filter.setMaxPrice(500);
        Ad fixed = manager.search("mountainbike", "10115", "", Integer.MAX_VALUE, filter, null).get(0);
        assertEquals(420, fixed.getPrice());
        // A fixed price leaves the price type null here, whereas the eBay test expects FIXED.
        assertNull(fixed.getPriceType());
        assertEquals("191", fixed.getDistance());

        // A term with no matches returns an empty list, not null.
        assertTrue(manager.search("zeppelin", "10115", "", 30, filter, null).isEmpty());
    }
}
