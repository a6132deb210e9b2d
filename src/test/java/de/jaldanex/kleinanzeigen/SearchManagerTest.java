/*
 * Checks the combined search against each site's own data. The app's SearchManager searches with a
 * filter. The expected titles come from querying the data of the four sites one by one with the
 * same price bounds, postcode, radius and picture rule. Both title lists are sorted before they
 * are compared, so the order in which the sites' results arrive does not matter.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;

import de.jaldanex.kleinanzeigen.category.SearchManager;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Data;

/** The search over all sites keeps only what the filter allows, also where a site does not filter. */
@RunWith(AppTestRunner.class)
public class SearchManagerTest {

    @Test
    public void keepsOnlyAdsWithinThePriceBoundsAndTheRadiusThatHaveAPicture() throws Exception {
        SearchFilter filter = new SearchFilter();
        filter.setMinPrice(60);
        filter.setMaxPrice(160);
        filter.setPicturesOnly(true);
        List<String> found = new ArrayList<>();
        // The filter carries the price and picture rules, while the postcode and the radius of 20
        // are plain arguments here.
        for (Ad ad : new SearchManager(RuntimeEnvironment.getApplication()).search("", "10115", "", 20, filter, null)) {
            found.add(ad.getTitle());
        }
        List<String> expected = new ArrayList<>();
        for (String site : new String[]{Data.EBAY, Data.QUOKA, Data.MARKT, Data.DHD24}) {
            // The last argument, true, is the data-side counterpart of setPicturesOnly(true)
            // above.
            for (Data.Ad ad : Data.get().search(site, "", 60, 160, "OFFER", "10115", 20, true)) {
                expected.add(ad.title);
            }
        }
        // Sorting makes the comparison ignore the order of the results, though repeated titles
        // still have to match in number.
        Collections.sort(found);
        Collections.sort(expected);
        assertEquals(expected, found);
    }
}
