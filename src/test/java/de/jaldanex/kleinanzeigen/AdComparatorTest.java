/*
 * Checks AdComparator by sorting small in-memory lists of ads and comparing the resulting title
 * order with the expected one. It covers price, distance, zip code and age ordering, including
 * ties and ads with a missing distance or date.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;

import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.AdComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The sort menu of the search results rests on AdComparator. */
public class AdComparatorTest {

    /**
     * Every ad is on Platform.EBAY, so the platform never decides an order here; distance is kept
     * as the string the comparator is given.
     */
    private static Ad ad(String title, long price, String distance) {
        Ad ad = new Ad(Platform.EBAY);
        ad.setTitle(title);
        ad.setPrice(price);
        ad.setDistance(distance);
        return ad;
    }

    private static List<String> titles(List<Ad> ads) {
        List<String> titles = new ArrayList<>();
        for (Ad ad : ads) {
            titles.add(ad.getTitle());
        }
        return titles;
    }

    @Test
    public void priceDescendingBreaksTiesByTitleDescending() {
        // The two ads at 10 tie on price, so only the title tie-break separates b from a.
        List<Ad> ads = new ArrayList<>(Arrays.asList(ad("b", 10, "5"), ad("a", 10, "5"), ad("c", 30, "5")));
        AdComparator comparator = new AdComparator(0);
        comparator.setSortField(AdComparator.SortField.PRICE);
        comparator.setDescending(true);
        ads.sort(comparator);
        assertEquals(Arrays.asList("c", "b", "a"), titles(ads));
    }

    @Test
    public void distanceSortsNumericallyAndPutsUnknownLast() {
        // Compared as strings, "100" would come before "9"; the expected order needs the numbers 9
        // < 100, and the null distance goes last.
        List<Ad> ads = new ArrayList<>(Arrays.asList(ad("far", 0, "100"), ad("none", 0, null), ad("near", 0, "9")));
        // No sort field or direction is set, so this checks the comparator's default ordering.
        ads.sort(new AdComparator(0));
        assertEquals(Arrays.asList("near", "far", "none"), titles(ads));
    }

    @Test
    public void withoutDistancesTheNearerZipComesFirstAndNewestPutsUndatedLast() {
        List<Ad> ads = new ArrayList<>(Arrays.asList(ad("munich", 0, null), ad("potsdam", 0, null), ad("berlin", 0, null)));
        ads.get(0).setZipCode("80331");
        ads.get(1).setZipCode("14467");
        ads.get(2).setZipCode("10405");
        AdComparator comparator = new AdComparator(10115);
        comparator.setUseCenterDistance(true);
        ads.sort(comparator);
        // With no distances set, the expected order follows the zip codes' nearness to 10115:
        // 10405, then 14467, then 80331.
        assertEquals(Arrays.asList("berlin", "potsdam", "munich"), titles(ads));
        // Indexes now refer to the sorted list: 0 is berlin and 2 is munich, while potsdam stays
        // undated.
        ads.get(0).setCreatedDate(new Date(1000));
        ads.get(2).setCreatedDate(new Date(2000));
        comparator.setSortField(AdComparator.SortField.AGE);
        comparator.setDescending(true);
        ads.sort(comparator);
        // Descending age puts date 2000 before date 1000, and the undated ad still goes last
        // despite the descending direction.
        assertEquals(Arrays.asList("munich", "berlin", "potsdam"), titles(ads));
    }
}
