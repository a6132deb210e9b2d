/*
 * Turns search result pages of a classifieds site into Ad objects, with every URL template, marker
 * string, regex and the date format read from a Properties set. The constructor applies the
 * locally stored config and then registers on EventBus, whose sticky PropertiesHolder events call
 * updateProperties again with newer config. search builds the first page URL, fetches it, swaps in
 * a location-refinement page when one is linked, and parses it. It then follows the second page
 * link and, for a page size of 100, the third and fourth, each found in the page loaded last.
 * parseItems cuts each page into item chunks and fills one Ad per chunk.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.text.Html;

import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EbaySearchParser extends WebClient implements SearchProvider {

    /**
     * Config shared by all instances: these static fields are written only in updateProperties, so
     * an update through any instance changes how every instance parses.
     */
    private static Pattern urlPattern;
    private static Pattern imgPattern;
    private static Pattern secondPagePattern;
    private static Pattern thirdPagePattern;
    private static Pattern fourthPagePattern;
    private static Pattern todayYesterdayPattern;
    private static Pattern anyDayPattern;
    private static Pattern refineLocationPattern;
    private static String freePriceIndicator;
    private static String negotiableIndicator;
    private static String itemSliceIndicator;
    private static String absUrlPrefix;
    private static String minPriceParam;
    private static String maxPriceParam;
    private static String wantedAdTypeParam;
    private static String offerAdTypeParam;
    private static SimpleDateFormat dateFormat;
    private static String searchUrl;
    private static Pattern oneItemStartPattern;
    private static Pattern regularResultsEndPattern;
    private static Pattern titlePattern;
    private static Pattern pricePattern;
    private static Pattern priceNegoPattern;
    private static Pattern distancePattern;
    private static Pattern plzPattern;
    private static Pattern cityPattern;

    /**
     * Order matters: local values are set first so the parser works before any update, and
     * registering for the sticky event then delivers the last posted PropertiesHolder at once,
     * which overwrites them.
     */
    EbaySearchParser(Context context) {
        // Init with local values
        updateProperties(ParserConfig.getInstance(context).getProperties());

        EventBus.getDefault().register(this);
    }

    /**
     * Appends one Ad to items for each item start found in html; any field whose pattern doesn't
     * match stays unset on that Ad.
     */
    private void parseItems(List<Ad> items, String html) {
        // Only keep the regular results
        Matcher regularItemsEndMatcher = regularResultsEndPattern.matcher(html);
        // Everything from the start of the end-marker match onward is dropped; without a match the
        // whole page is scanned.
        if(regularItemsEndMatcher.find()) {
            html = html.substring(0, regularItemsEndMatcher.start());
        }

        Ad ad;
        Matcher oneItemMatcher = oneItemStartPattern.matcher(html);
        while (oneItemMatcher.find()) {
            int start = oneItemMatcher.start();
            // An item runs from its start match to the next itemSliceIndicator, searched from one
            // indicator length past the start so an indicator at the item's own start is skipped;
            // e.g. start 100 with a 10-character indicator searches from 110. The last item runs
            // to the end of the kept html.
            int end = html.indexOf(itemSliceIndicator, start + itemSliceIndicator.length());
            if (end < 0) {
                end = html.length();
            }
            String oneItem = html.substring(start, end).trim();

            ad = new Ad(Platform.EBAY);
            // The price type stays null when no price rule below matches; only a log line marks
            // that case.
            ad.setPriceType(null);

            // Title
            Matcher titleLinkMatcher = titlePattern.matcher(oneItem);
            if (titleLinkMatcher.find()) {
                // The decoded title text is stored as the title, with "&quot;" also replaced
                // after decoding.
                ad.setTitle(Html.fromHtml(titleLinkMatcher.group(1).trim()).toString().replace("&quot;", "\""));
            }

            // Price and price type
            Matcher priceMatcher = pricePattern.matcher(oneItem);
            if (priceMatcher.find()) {
                // The price is stored through setPrice. Dots and commas are dropped, so
                // "1.250" becomes 1250. Any other character in the capture makes parseLong throw.
                ad.setPrice(Long.parseLong(priceMatcher.group(1).trim().replaceAll("[\\.,]", "")));
                // The negotiable marker is looked for in the whole price match, not only in the
                // captured number.
                if (!priceMatcher.group().contains(negotiableIndicator)) {
                    ad.setPriceType(PriceType.FIXED);
                } else {
                    ad.setPriceType(PriceType.NEGOTIABLE);
                }
            } else {
                // Without a numeric price, a negotiable match sets only the type and leaves the
                // price unset. The free marker is compared with the lowercased item, so it can
                // only match if the configured indicator has no upper-case letters. A give-away ad
                // gets price 0.
                if (priceNegoPattern.matcher(oneItem).find()) {
                    ad.setPriceType(PriceType.NEGOTIABLE);
                } else if (oneItem.toLowerCase().contains(freePriceIndicator)) {
                    ad.setPriceType(PriceType.GIVE_AWAY);
                    ad.setPrice(0);
                } else {
                    timber.log.Timber.d("Price not found! %s", oneItem);
                }
            }

            // Location
            Matcher locationMatcher = distancePattern.matcher(oneItem);
            if (locationMatcher.find()) {
                ad.setDistance(Html.fromHtml(locationMatcher.group(1).trim()).toString());
            }

            // The postal code is stored through setZipCode and the city through setCity.
            Matcher plzMatcher = plzPattern.matcher(oneItem);
            if (plzMatcher.find()) {
                ad.setZipCode(Html.fromHtml(plzMatcher.group(1).trim()).toString());
            }

            Matcher cityMatcher = cityPattern.matcher(oneItem);
            if (cityMatcher.find()) {
                ad.setCity(Html.fromHtml(cityMatcher.group(1).trim()).toString());
            }

            // URL
            Matcher urlMatcher = urlPattern.matcher(oneItem);
            if (urlMatcher.find()) {
                String absUrl = urlMatcher.group(1).trim();
                // Relative links get absUrlPrefix. The link is stored through setUrl and the
                // image URL through setImageUrl.
                if (!absUrl.startsWith("http://") && !absUrl.startsWith("https://")) {
                    absUrl = absUrlPrefix + absUrl;
                }
                ad.setUrl(absUrl);
            }
            // Image
            Matcher imgMatcher = imgPattern.matcher(oneItem);
            if (imgMatcher.find()) {
                String absUrl = imgMatcher.group(1).trim();
                if (!absUrl.startsWith("http://") && !absUrl.startsWith("https://")) {
                    absUrl = absUrlPrefix + absUrl;
                }
                ad.setImageUrl(absUrl);
            }

            // Creation Date
            Matcher todayYesterdayMatcher = todayYesterdayPattern.matcher(oneItem);
            // Group 1 holds the day word, groups 2 and 3 the hour and minute; any day word other
            // than "Gestern", compared ignoring case, keeps today's date.
            if (todayYesterdayMatcher.find()) {
                Calendar cal = new GregorianCalendar();
                if ("Gestern".equalsIgnoreCase(todayYesterdayMatcher.group(1))) {
                    // roll changes the day without carrying into the year, so on the first day of
                    // a year it yields 31 December of that same year; the check below then rolls
                    // the year back one to reach the real previous day.
                    cal.roll(Calendar.DAY_OF_YEAR, -1);
                    if (cal.get(Calendar.MONTH) == GregorianCalendar.DECEMBER && cal.get(Calendar.DAY_OF_MONTH) == 31) {
                        cal.roll(Calendar.YEAR, -1);
                    }
                }
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(todayYesterdayMatcher.group(2)));
                cal.set(Calendar.MINUTE, Integer.parseInt(todayYesterdayMatcher.group(3)));
                // Seconds and milliseconds are zeroed so the stored time is exactly the listed
                // hour and minute.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                ad.setCreatedDate(cal.getTime());
            } else {
                Matcher anyDayMatcher = anyDayPattern.matcher(oneItem);
                if (anyDayMatcher.find()) {
                    try {
                        // A date that doesn't fit dateFormat is only logged; the Ad is still added
                        // without a creation date.
                        ad.setCreatedDate(dateFormat.parse(anyDayMatcher.group(1)));
                    } catch (ParseException e) {
                        timber.log.Timber.e(e, "Error parsing create date");
                    }
                } else {
                    timber.log.Timber.w("No item date found! %s", oneItem);
                }
            }

            // Each chunk adds an Ad, even one where no field pattern matched.
            items.add(ad);
        }
    }

    @Override
    public void cancel() {
        abort();
    }

    @Override
    public Platform getSource() {
        return Platform.EBAY;
    }

    @Override
    protected long getExpectedLength() {
        return 3500;
    }

    @Override
    @SneakyThrows
    public AdList search(String query, String plz, String subCatUrl, int radius, SearchFilter filter) {
        // Resets any earlier cancel so the requests of this search can run.
        clearAbort();

        AdList result = new AdList();
        try {
            // The query is URL-encoded as UTF-8, where a space becomes '+', e.g. "red bike"
            // becomes "red+bike".
            query = URLEncoder.encode(query, "UTF-8").replaceAll("%20", "+");
            // The category placeholder is always "0" and the page placeholder "1"; later pages
            // come only from links in the fetched HTML.
            String nextUrl = searchUrl.replace("${query}", query)
                    .replace("${category}", "0")
                    .replace("${pageNum}", "1");

            // Integer.MAX_VALUE means no radius limit, and both the postal code and radius
            // placeholders are then emptied; any smaller radius, e.g. 25 with plz "12345", fills
            // both.
            if (radius < Integer.MAX_VALUE) {
                nextUrl = nextUrl.replace("${plz}", plz)
                        .replace("${radius}", radius + "");
            } else {
                nextUrl = nextUrl.replace("${plz}", "")
                        .replace("${radius}", "");
            }

            // A bound below 0 adds nothing; otherwise the configured parameter is followed by the
            // number, e.g. minPriceParam then "50".
            if (filter.getMinPrice() > -1) {
                nextUrl += minPriceParam + filter.getMinPrice();
            }
            if (filter.getMaxPrice() > -1) {
                nextUrl += maxPriceParam + filter.getMaxPrice();
            }

            // Any ad type other than WANTED, null included, gets the offer parameter.
            if (filter.getAdType() == AdType.WANTED) {
                nextUrl += wantedAdTypeParam;
            } else {
                nextUrl += offerAdTypeParam;
            }

            // Cookies held by the client's store are cleared before the first request of each
            // search.
            httpClient.getCookieStore().clear();
            HttpGet get = new HttpGet(nextUrl);
            HttpResponse response = httpClient.execute(get, httpContext);
            String html = readUtf8Text(get, response, null);

            // Follow the location refinement link if present
            Matcher refineLocationMatcher = refineLocationPattern.matcher(html);
            if (refineLocationMatcher.find()) {
                // The link is taken from HTML, so "&amp;" is decoded before the request. The
                // refined page then replaces the first one for parsing and paging.
                nextUrl = refineLocationMatcher.group(1).replace("&amp;", "&");
                if (!nextUrl.startsWith("http://") && !nextUrl.startsWith("https://")) {
                    nextUrl = absUrlPrefix + nextUrl;
                }
                timber.log.Timber.d("Load location refine: %s", nextUrl);
                get = new HttpGet(nextUrl);
                response = httpClient.execute(get, httpContext);
                html = readUtf8Text(get, response, null);
            }

            // Always parse the first page results
            parseItems(result, html);

            // The second page link is looked up in the page just parsed, the refined one if that
            // was loaded. Unlike the refinement link, it is always prefixed with absUrlPrefix, so
            // the configured pattern must capture a relative path.
            Matcher secondPageMatcher = secondPagePattern.matcher(html);
            if (secondPageMatcher.find()) {
                timber.log.Timber.d("eBay: Loading second result page");
                nextUrl = absUrlPrefix + secondPageMatcher.group(1);
                get = new HttpGet(nextUrl);

                response = httpClient.execute(get, httpContext);
                html = readUtf8Text(get, response, null);

                parseItems(result, html);
            }

            // Third and fourth pages are loaded only for a page size of exactly 100. Each link is
            // searched in the html loaded last, so the fourth is found in the third page if that
            // was loaded, otherwise in the earlier page.
            if (filter.getPageSize() == 100) {
                Matcher thirdPageMatcher = thirdPagePattern.matcher(html);
                if (thirdPageMatcher.find()) {
                    timber.log.Timber.d("eBay: Loading 3. result page");
                    nextUrl = absUrlPrefix + thirdPageMatcher.group(1);
                    get = new HttpGet(nextUrl);

                    response = httpClient.execute(get, httpContext);
                    html = readUtf8Text(get, response, null);

                    parseItems(result, html);
                }

                Matcher fourthPageMatcher = fourthPagePattern.matcher(html);
                if (fourthPageMatcher.find()) {
                    timber.log.Timber.d("eBay: Loading 4. result page");
                    nextUrl = absUrlPrefix + fourthPageMatcher.group(1);
                    get = new HttpGet(nextUrl);

                    response = httpClient.execute(get, httpContext);
                    html = readUtf8Text(get, response, null);

                    parseItems(result, html);
                }
            }
        } catch (IOException e) {
            throw new LoadException(e.getMessage(), e);
        }

        return result;
    }

    @Override
    protected String getLogTag() {
        return "Kleinanzeigen";
    }

    @Override
    protected String getMotdUrl() {
        return "http://www.ads-app.example/android/kleinanzeigen/motd.txt";
    }

    /**
     * Sticky subscription: a PropertiesHolder posted before registration is delivered on register,
     * and each later post replaces the config again.
     */
    @Subscribe(sticky = true)
    public void onEvent(PropertiesHolder ph) {
        updateProperties(ph.getProperties());
    }

    /**
     * Every key must be present: a null from getProperty makes Pattern.compile or the
     * SimpleDateFormat constructor throw NullPointerException, and the fields set before it stay
     * updated.
     */
    public synchronized void updateProperties(Properties p) {
        absUrlPrefix = p.getProperty("EBAY_S_URL_ABS_PREFIX");
        searchUrl = p.getProperty("EBAY_S_URL_SEARCH");
        freePriceIndicator = p.getProperty("EBAY_S_PRICE_FREE_INDICATOR");
        negotiableIndicator = p.getProperty("EBAY_S_PRICE_NEGOTIABLE_INDICATOR");
        itemSliceIndicator = p.getProperty("EBAY_S_ITEM_SLICE_INDICATOR");
        minPriceParam = p.getProperty("EBAY_S_PARAM_MIN_PRICE");
        maxPriceParam = p.getProperty("EBAY_S_PARAM_MAX_PRICE");
        wantedAdTypeParam = p.getProperty("EBAY_S_PARAM_AD_TYPE_WANTED");
        offerAdTypeParam = p.getProperty("EBAY_S_PARAM_AD_TYPE_OFFER");
        // Locale.GERMANY makes any month or weekday names in the configured format parse in
        // German.
        dateFormat = new SimpleDateFormat(p.getProperty("EBAY_S_DATE_FORMAT"), Locale.GERMANY);

        // All patterns share these flags: case is ignored, '.' also matches line breaks so a
        // pattern can span HTML lines, and ^ and $ match at each line.
        oneItemStartPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_ONE_ITEM_START"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        regularResultsEndPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_REGULAR_RESULTS_END"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

        titlePattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_TITLE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        pricePattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_PRICE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        priceNegoPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_PRICE_NEGO"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        distancePattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_DISTANCE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        plzPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_PLZ"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        cityPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_CITY"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        urlPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_URL"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        imgPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_IMG"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        secondPagePattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_SECOND_PAGE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        thirdPagePattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_THIRD_PAGE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        fourthPagePattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_FOURTH_PAGE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        todayYesterdayPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_TIME_TODAY_YESTERDAY"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        anyDayPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_TIME_ANY_DAY"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        refineLocationPattern = Pattern.compile(p.getProperty("EBAY_S_PATTERN_REFINE_LOCATION"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        timber.log.Timber.d("%s: Parser update received!", getClass().getSimpleName());
    }

}
