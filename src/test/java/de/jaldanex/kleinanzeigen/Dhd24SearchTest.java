/*
 * Runs the DHD24 search through SearchManager, without any screen, against the sites served by the
 * test environment. The search helper builds a filter limited to DHD24 with an ad type and passes
 * the query, location and radius straight to SearchManager.search. The test checks how a place
 * name is turned into a zip code, which fields each resulting Ad carries, and how the wanted type
 * and an unlimited radius behave.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.jaldanex.kleinanzeigen.category.SearchManager;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The dhd24 search through the app's provider against the stand-in site. */
@RunWith(AppTestRunner.class)
public class Dhd24SearchTest {

    private static AdList search(String query, String location, int radius, AdType type) throws Exception {
        // The filter comes from Screen.searchOnly for the single platform, and the ad type is set
        // on it afterwards so each call can choose offers or wanted ads.
        SearchFilter filter = Screen.searchOnly(Platform.DHD24);
        filter.setAdType(type);
        return new SearchManager(RuntimeEnvironment.getApplication()).search(query, location, "", radius, filter, null);
    }

    @Test
    public void aPlaceNameFollowsTheSitesChoiceOfZip_itemsCarryCityTitleAndDistance() throws Exception {
        // The place name "berlin" is sent instead of a zip code; the items come back with zip
        // 10115 and city Berlin.
        AdList ads = search("fahrrad", "berlin", 10, AdType.OFFER);

        assertEquals(2, ads.size());
        Ad tandem = ads.get(0);
        assertEquals("Fahrrad Tandem", tandem.getTitle());
        assertTrue(tandem.getUrl().matches("http://www\\.dhd24\\.com/anzeige/\\d+\\.html"));
        assertEquals(300, tandem.getPrice());
        assertEquals("10115", tandem.getZipCode());
        assertEquals("Berlin", tandem.getCity());
        // For this provider the category id holds the city name.
        assertEquals("Berlin", tandem.getCategoryId());
        // Distance is a string: "0" for the ad in the searched zip and "4" for the BMX ad.
        assertEquals("0", tandem.getDistance());
        Ad bmx = ads.get(1);
        assertEquals("BMX Fahrrad", bmx.getTitle());
        assertEquals("4", bmx.getDistance());
        assertNull(bmx.getImageUrl());

        // With the radius at Integer.MAX_VALUE, the wanted ad comes back with a null distance
        // instead of a number.
        AdList wanted = search("fahrrad", "10115", Integer.MAX_VALUE, AdType.WANTED);
        assertEquals(1, wanted.size());
        assertEquals("Suche Fahrrad Werkzeug", wanted.get(0).getTitle());
        assertNull(wanted.get(0).getDistance());
    }
}
