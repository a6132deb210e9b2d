/*
 * Turns one page of search results from a classifieds site into Ad objects, taking the URL
 * template, ad-type values and every regex from a Properties set. The constructor applies the
 * locally stored config and then registers for sticky PropertiesHolder events, which call
 * updateProperties again. search fills the template's placeholders from the arguments and filter,
 * appends the page size, fetches a single page decoded as ISO-8859-1, and passes it to parseItems.
 * parseItems makes one Ad from each full match of the item pattern. The config is static, so all
 * instances share it.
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
import de.jaldanex.kleinanzeigen.util.AdUtils;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class KalaydoSearchParser extends WebClient implements SearchProvider {

    private static String searchUrlTemplate;

    private static Pattern oneItemPattern;
    private static Pattern idPattern;
    private static Pattern titleLinkPattern;
    private static Pattern dateFullPattern;
    private static Pattern dateTodayPattern;
    private static Pattern imagePattern;
    private static Pattern priceVbPattern;
    private static Pattern priceFpPattern;
    private static Pattern priceFreePattern;
    private static Pattern locationPattern;
    private static Pattern distancePattern;

    /**
     * These defaults hold only until the constructor's first updateProperties call replaces them
     * with property values.
     */
    private static String offerAdTypeValue = "A";
    private static String wantedAdTypeValue = "G";
    /**
     * Fixed day.month.four-digit-year format with the default locale, shared by all instances.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    KalaydoSearchParser(Context context) {
        // Init with local values
        updateProperties(ParserConfig.getInstance(context).getProperties());

        EventBus.getDefault().register(this);
    }

    /**
     * Each non-overlapping full match of oneItemPattern is one item, and its fields are searched
     * only within that match; unmatched fields stay unset on its Ad, which is still added.
     */
    private void parseItems(AdList items, String html) {
        Matcher oneItemMatcher = oneItemPattern.matcher(html);

        while (oneItemMatcher.find()) {
            // getSource returns null, so each Ad here is built with a null platform.
            Ad ad = new Ad(getSource());

            String oneItem = oneItemMatcher.group();

            Matcher titleLinkMatcher = titleLinkPattern.matcher(oneItem);
            if (titleLinkMatcher.find()) {
                // Group 1 is stored as the URL and the decoded group 2 as the title.
                ad.setUrl(titleLinkMatcher.group(1).trim());
                ad.setTitle(Html.fromHtml(titleLinkMatcher.group(2).trim()).toString());
            }

            Matcher imgMatcher = imagePattern.matcher(oneItem);
            if (imgMatcher.find()) {
                // The image URL goes through AdUtils.toAbsoluteUrl and is stored as the image URL.
                ad.setImageUrl(AdUtils.toAbsoluteUrl(imgMatcher.group(1).trim(), true));
            }

            Matcher idMatcher = idPattern.matcher(oneItem);
            if (idMatcher.find()) {
                ad.setCategoryId(idMatcher.group(1).trim());
            }

            // Price rules are tried in the order negotiable, fixed, free, and the first match
            // wins. Group 1 goes to Long.parseLong as is, so it must be digits only: "1.250" would
            // throw NumberFormatException. A free match sets only the type; with no match, price
            // and type keep the Ad's initial values.
            Matcher priceMatcherVb = priceVbPattern.matcher(oneItem);
            if (priceMatcherVb.find()) {
                ad.setPrice(Long.parseLong(priceMatcherVb.group(1)));
                ad.setPriceType(PriceType.NEGOTIABLE);
            } else {
                Matcher priceMatcherFp = priceFpPattern.matcher(oneItem);
                if (priceMatcherFp.find()) {
                    ad.setPrice(Long.parseLong(priceMatcherFp.group(1)));
                    ad.setPriceType(PriceType.FIXED);
                } else {
                    Matcher priceMatcherFree = priceFreePattern.matcher(oneItem);
                    if (priceMatcherFree.find()) {
                        ad.setPriceType(PriceType.GIVE_AWAY);
                    }
                }
            }

            Matcher cityMatcher = locationPattern.matcher(oneItem);
            if (cityMatcher.find()) {
                // Group 1 is stored as the zip code and the decoded group 2 as the city.
                ad.setZipCode(cityMatcher.group(1).trim());
                ad.setCity(Html.fromHtml(cityMatcher.group(2).trim()).toString());
            }

            Matcher distanceMatcher = distancePattern.matcher(oneItem);
            if (distanceMatcher.find()) {
                // The distance is stored trimmed but, unlike the city, not HTML-decoded.
                ad.setDistance(distanceMatcher.group(1).trim());
            }

            // The full date wins over the time-only pattern. Its capture must be
            // day.month.four-digit year for dateFormat to parse it.
            Matcher dateFullMatcher = dateFullPattern.matcher(oneItem);
            if (dateFullMatcher.find()) {
                try {
                    ad.setCreatedDate(dateFormat.parse(dateFullMatcher.group(1).trim()));
                } catch (ParseException e) {
                    timber.log.Timber.e(e, "Could not parse date: %s", dateFullMatcher.group());
                }
            } else {
                Matcher dateTodayMatcher = dateTodayPattern.matcher(oneItem);
                // Without a full date, a time match sets hour and minute from groups 1 and 2 on
                // today's date, with seconds and milliseconds zeroed.
                if (dateTodayMatcher.find()) {
                    Calendar cal = new GregorianCalendar();
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTodayMatcher.group(1)));
                    cal.set(Calendar.MINUTE, Integer.parseInt(dateTodayMatcher.group(2)));
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    ad.setCreatedDate(cal.getTime());
                } else {
                    timber.log.Timber.w("No date found, giving up!");
                }
            }

            items.add(ad);

        }
    }

    @Override
    public void cancel() {
        abort();
    }

    @Override
    public Platform getSource() {
        return null;
    }

    @Override
    protected long getExpectedLength() {
        return 3500;
    }

    @Override
    @SneakyThrows
    public AdList search(String query, String postcode, String category, int distance, SearchFilter filter) {
        // Resets any earlier cancel so the request of this search can run.
        clearAbort();

        AdList result = new AdList();
        try {
            String nextUrl = searchUrlTemplate;
            // Only Integer.MAX_VALUE itself passes this test, and 9999 then goes into the radius
            // placeholder.
            if (distance >= Integer.MAX_VALUE) {
                distance = 9999;          // cap an unlimited radius
            }

            // The withPic placeholder is filled from getPicturesOnly, with "true" or left empty.
            if (filter.getPicturesOnly()) {
                nextUrl = nextUrl.replace("${withPic}", "true");
            } else {
                nextUrl = nextUrl.replace("${withPic}", "");
            }

            // A bound below 0 leaves its placeholder empty; e.g. a minimum price of 50 puts "50"
            // there.
            if (filter.getMinPrice() > -1) {
                nextUrl = nextUrl.replace("${minPrice}", filter.getMinPrice() + "");
            } else {
                nextUrl = nextUrl.replace("${minPrice}", "");
            }
            if (filter.getMaxPrice() > -1) {
                nextUrl = nextUrl.replace("${maxPrice}", filter.getMaxPrice() + "");
            } else {
                nextUrl = nextUrl.replace("${maxPrice}", "");
            }

            // Any ad type other than OFFER, null included, uses the wanted value. The query is
            // URL-encoded as ISO-8859-1, so "ü" becomes "%FC" and a space becomes '+'. postcode
            // must not be null, since String.replace throws NullPointerException on a null
            // replacement; the same holds for an ad-type value read as null.
            nextUrl = nextUrl.replace("${adMode}", filter.getAdType() == AdType.OFFER ? offerAdTypeValue : wantedAdTypeValue)
                    .replace("${query}", URLEncoder.encode(query, "ISO-8859-1"))
                    .replace("${plz}", postcode)
                    .replace("${radius}", distance + "");
            // The page size is appended as a bare number, so the template has to end exactly where
            // that number belongs.
            nextUrl += filter.getPageSize();
            HttpGet get = new HttpGet(nextUrl);

            HttpResponse response = httpClient.execute(get, httpContext);
            // The page is decoded as ISO-8859-1, the same charset used to encode the query.
            String html = readText(get, response, null, "ISO-8859-1");

            // Only this one page is parsed; no further result pages are requested.
            parseItems(result, html);
        } catch (IOException e) {
            // An IOException from encoding or the request ends the search as a LoadException with
            // the same message and cause.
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
     * Sticky subscription: a PropertiesHolder posted before registration arrives on register, and
     * each later post reapplies the config.
     */
    @Subscribe(sticky = true)
    public void onEvent(PropertiesHolder ph) {
        updateProperties(ph.getProperties());
    }

    /**
     * Each pattern key must be present: a null from getProperty makes Pattern.compile throw
     * NullPointerException, and the fields replaced before it keep their new values.
     */
    public synchronized void updateProperties(Properties p) {
        searchUrlTemplate = p.getProperty("KALAYDO_URL_SEARCH");
        p.getProperty("KALAYDO_URL_VIEW_PREFIX");
        p.getProperty("KALAYDO_URL_ABS_PREFIX");

        p.getProperty("KALAYDO_URL_AUTOCOMPLETE");
        p.getProperty("KALAYDO_JSON_KEY_ID");
        p.getProperty("KALAYDO_JSON_KEY_RESULTS");
        p.getProperty("KALAYDO_POST_VALUE_COMPLETE");
        p.getProperty("KALAYDO_POST_KEY_COMPLETE");
        p.getProperty("KALAYDO_POST_VALUE_SEARCH_KEY");
        p.getProperty("KALAYDO_POST_KEY_SEARCH_KEY");
        p.getProperty("KALAYDO_POST_KEY_AC_TERM");
        offerAdTypeValue = p.getProperty("KALAYDO_POST_VALUE_ADTYPE_OFFER");
        wantedAdTypeValue = p.getProperty("KALAYDO_POST_VALUE_ADTYPE_WANTED");
        // Patterns ignore case, let '.' cross line breaks and make ^ and $ match at each line.
        oneItemPattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_ONE_ITEM"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

        idPattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_ID"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        titleLinkPattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_TITLE_LINK"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

        imagePattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_IMG"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

        dateFullPattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_DATE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        dateTodayPattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_DATE_TODAY"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

        priceFpPattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_PRICE_FP"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        priceVbPattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_PRICE_VB"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        priceFreePattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_PRICE_FREE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

        locationPattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_LOCATION"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        distancePattern = Pattern.compile(p.getProperty("KALAYDO_PATTERN_DISTANCE"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

        timber.log.Timber.d("%s: Parser update received!", getClass().getSimpleName());
    }


}
