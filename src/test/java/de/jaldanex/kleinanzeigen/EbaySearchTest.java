/*
 * Runs the app's SearchManager with only the eBay platform enabled against the site that Data and
 * EbaySite model, and checks its results against Data's own search over the same ads. search
 * builds the filter and always searches with an empty query around zip 10115. urls turns Data's
 * expected ads into the links the app should produce, and urlsOf pulls the links out of what the
 * app returned, so one list equality checks both which ads came back and their order.
 */
package de.jaldanex.kleinanzeigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.jaldanex.kleinanzeigen.category.SearchManager;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Data;
import standin.EbaySite;

/** The eBay search through the app's providers against the stand-in site. */
@RunWith(AppTestRunner.class)
public class EbaySearchTest {

    /**
     * The page size set on the filter decides how many site pages the provider follows, as the
     * first test's expectations show.
     */
    private static List<Ad> search(int radius, int pageSize) throws Exception {
        SearchFilter filter = Screen.searchOnly(Platform.EBAY);
        filter.setPageSize(pageSize);
        return new SearchManager(RuntimeEnvironment.getApplication()).search("", "10115", "", radius, filter, null);
    }

    private static List<String> urls(List<Data.Ad> ads) {
        List<String> urls = new ArrayList<>();
        for (Data.Ad ad : ads) {
            // Expected links are the fixed site prefix plus the ad id, so a change in how the
            // provider builds ad links must be mirrored here.
            urls.add("http://www.ebay-kleinanzeigen.de/s-anzeige/" + ad.id);
        }
        return urls;
    }

    private static List<String> urlsOf(List<Ad> ads) {
        List<String> urls = new ArrayList<>();
        for (Ad ad : ads) {
            urls.add(ad.getUrl());
        }
        return urls;
    }

    @Test
    public void pageSize50FollowsThePageLinkToPage2And100AlsoToPages3And4() throws Exception {
        // Data's full list of offer ads, with no zip and Integer.MAX_VALUE as limit, in the order
        // the site lists them.
        List<Data.Ad> all = Data.get().search(Data.EBAY, "", -1, -1, "OFFER", null, Integer.MAX_VALUE, false);
        // More than three site pages of ads are needed so that the page size 100 case really
        // reaches a fourth page and the page size 50 case has ads left over that it must not read.
        assertTrue(all.size() > 3 * EbaySite.PAGE_SIZE);
        assertEquals(urls(all.subList(0, 2 * EbaySite.PAGE_SIZE)), urlsOf(search(Integer.MAX_VALUE, 50)));
        // Math.min covers a fourth page that is only partly filled.
        assertEquals(urls(all.subList(0, Math.min(all.size(), 4 * EbaySite.PAGE_SIZE))),
                urlsOf(search(Integer.MAX_VALUE, 100)));
    }

    @Test
    public void aSearchAroundAZipFollowsThePlaceLinkAndReadsEachField() throws Exception {
        // Data's expected ads for radius 50 around 10115, matching the search(50, 100) call below.
        List<Data.Ad> near = Data.get().search(Data.EBAY, "", -1, -1, "OFFER", "10115", 50, false);
        List<Ad> found = search(50, 100);
        assertEquals(urls(near), urlsOf(found));
        // Comparing by index relies on the link check above having already proved equal length and
        // order.
        for (int i = 0; i < near.size(); i++) {
            Data.Ad ad = near.get(i);
            Ad got = found.get(i);
            assertEquals(ad.title, got.getTitle());
            assertEquals(ad.zip, got.getZipCode());
            assertEquals(ad.city(), got.getCity());
            assertEquals(String.valueOf(Data.distance("10115", ad.zip)), got.getDistance());
            // FREE maps to GIVE_AWAY, VB to NEGOTIABLE, any other kind to FIXED.
            assertEquals(ad.priceKind.equals("FREE") ? PriceType.GIVE_AWAY : ad.priceKind.equals("VB")
                    ? PriceType.NEGOTIABLE : PriceType.FIXED, got.getPriceType());
            // A negative price in Data is expected to come out as 0.
            assertEquals(Math.max(0, ad.price), got.getPrice());
            assertEquals(ad.image == null ? null : "http://www.ebay-kleinanzeigen.de/img/" + ad.image, got.getImageUrl());
            // The app's date may be up to a day earlier than Data's timestamp but never later: a
            // gap of 3,600,000 ms passes, a gap of −1 ms fails.
            long early = ad.created - got.getCreatedDate().getTime();
            assertTrue(ad.title + ": " + early, early >= 0 && early < 24 * 3600_000L);
        }
    }
}
