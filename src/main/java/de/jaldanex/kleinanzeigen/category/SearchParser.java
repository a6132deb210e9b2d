/*
 * Searches for ads by filling placeholders in a configured URL template, fetching the HTML result
 * page and scraping each ad out of it with configured regular expressions into an AdList. If the
 * page carries a location-refinement link, that page is fetched instead and scraped. The URL
 * pieces and all patterns are static and are replaced by applyConfig at construction and on each
 * sticky PropertiesHolder event. search clears the abort flag before starting, and cancel raises
 * it through the inherited abort. parseItems cuts the page into one slice per ad and runs every
 * field pattern only within that slice.
 */
package de.jaldanex.kleinanzeigen.category;

import de.jaldanex.kleinanzeigen.exception.GeneralException;
import android.content.Context;

import timber.log.Timber;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SearchParser extends WebClient implements SearchProvider {

    /**
     * Compiled by applyConfig from properties. Each field pattern is expected to capture its value
     * in group 1.
     */
    private static Pattern
            itemStartPattern,
            titlePattern,
            pricePattern,
            distancePattern,
            plzPattern,
            cityPattern,
            urlPattern,
            imgPattern,
            datePattern,
            dateTodayPattern,
            dateYesterdayPattern,
            refineLocationPattern
            ;

    /**
     * sliceIndicator is the text searched for to end one ad's slice. noImgName is the file name
     * suffix of the placeholder picture. absPrefix is prepended to relative ad links.
     */
    private static String sliceIndicator, wantedParam, offerParam, noImgName, absPrefix, searchUrl;

    /**
     * Package-private, so instances come from code in this package. As in the category parser, a
     * sticky config event delivered on registration overrides the first config read.
     */
    SearchParser(Context context) {
        applyConfig(ParserConfig.getInstance(context).getProperties());
        EventBus.getDefault().register(this);
    }

    /**
     * Removes anything from "<" to the next ">", so "<b>Bike</b>" becomes "Bike".
     */
    private String stripTags(String source) {
        return source.replaceAll("<[^>]*>", "");
    }

    @Override
    public void cancel() {
        this.abort();
    }

    @Override
    public Platform getSource() {
        return Platform.DHD24;
    }

    @Override
    public AdList search(String query, String location, String cat, int distance, SearchFilter filter) throws GeneralException, LoadException {
        // Must happen first, otherwise a cancel from an earlier search would still be in effect.
        this.clearAbort();

        AdList retval = new AdList();

        try {
            String encodedQuery = URLEncoder.encode(query, "UTF-8").replaceAll("%20", "+");
            // The category placeholder is always filled with "0", and the page size comes from the
            // filter.
            String baseUrl = searchUrl.replace("${query}", encodedQuery).replace("${category}", "0").replace("${max_count}", "" + filter.getPageSize());

            // Integer.MAX_VALUE means no radius. Then both location placeholders become empty.
            // Otherwise location "10115" and distance 20 fill them with "10115" and "20".
            if (distance < Integer.MAX_VALUE) {
                baseUrl = baseUrl.replace("${plz}", location).replace("${radius}", "" + distance);
            } else {
                baseUrl = baseUrl.replace("${plz}", "").replace("${radius}", "");
            }

            // The ad type is chosen by appending one of two configured query fragments.
            baseUrl = (filter.getAdType() == AdType.WANTED) ? baseUrl + wantedParam : baseUrl + offerParam;
            // -1 marks an unset price. An unset minimum becomes "1", so minimum 50 gives "50" and
            // minimum -1 gives "1". An unset maximum leaves its placeholder empty.
            baseUrl = baseUrl.replace("${minPrice}", (filter.getMinPrice() > -1) ? "" + filter.getMinPrice() : "1");
            baseUrl = (filter.getMaxPrice() > -1) ? baseUrl.replace("${maxPrice}", "" + filter.getMaxPrice()) : baseUrl.replace("${maxPrice}", "");

            // Clearing cookies first keeps session state from an earlier search out of this
            // request.
            httpClient.getCookieStore().clear();

            HttpGet httpGet = new HttpGet(baseUrl);
            HttpResponse response = httpClient.execute(httpGet, httpContext);
            String html = readText(httpGet, response, null, "UTF-8");

            Matcher refineLocationMatcher = refineLocationPattern.matcher(html);

            if (refineLocationMatcher.find()) {
                // Group 1 holds the link. HTML-escaped "&amp;" is turned back into "&" before use.
                String refineUrl = refineLocationMatcher.group(1).trim().replace("&amp;", "&");

                if (refineUrl.startsWith("?")) {
                    // A link that is only a query string is joined to the search URL's part before
                    // "?": ".../search?q=bike" and "?loc=3" give ".../search?loc=3".
                    refineUrl = baseUrl.substring(0, baseUrl.indexOf("?")) + refineUrl;
                }

                Timber.d("Load location refine: %s", refineUrl);

                HttpGet httpGetRefineLoc = new HttpGet(refineUrl);
                HttpResponse responseRefineLoc = httpClient.execute(httpGetRefineLoc, httpContext);
                // The refined page replaces the first one, so only its ads are parsed.
                html = readText(httpGetRefineLoc, responseRefineLoc, null, "UTF-8");

            }

            // Ads are added straight into retval, which is an AdList passed as a List of Ad.
            parseItems(retval, html);
        } catch (UnsupportedEncodingException uree) {
            // All three catches wrap in LoadException with the message and cause kept. The two
            // narrower types are subclasses of IOException, so they must be caught before it.
            throw new LoadException(uree.getMessage(), uree);
        } catch (ClientProtocolException cpe) {
            throw new LoadException(cpe.getMessage(), cpe);
        } catch (IOException ioe) {
            throw new LoadException(ioe.getMessage(), ioe);
        }

        return retval;
    }

    @Override
    protected long getExpectedLength() {
        return 3500L;
    }

    @Subscribe(sticky = true)
    public void onEvent(PropertiesHolder event) {
        applyConfig(event.getProperties());
    }

    @Override
    protected String getLogTag() {
        return "Kleinanzeigen";
    }

    @Override
    protected String getMotdUrl() {
        return "http://www.motd-host.example/android/kleinanzeigen/motd.txt";
    }

    /**
     * Synchronized against concurrent config updates. Note that search and parseItems read the
     * static fields without this lock.
     */
    public synchronized void applyConfig(Properties props) {
        sliceIndicator = props.getProperty("DHD24_ITEM_SLICE_INDICATOR");

        wantedParam = props.getProperty("DHD24_PARAM_AD_TYPE_WANTED");
        offerParam = props.getProperty("DHD24_PARAM_AD_TYPE_OFFER");

        noImgName = props.getProperty("DHD24_URL_NAME_NO_IMG");
        searchUrl = props.getProperty("DHD24_URL_SEARCH");
        absPrefix = props.getProperty("DHD24_URL_ABS_PREFIX");

        // DOTALL lets "." cross line breaks and MULTILINE makes ^ and $ match at each line, so
        // patterns can span the page's multi-line markup. Matching ignores case.
        itemStartPattern = Pattern.compile(props.getProperty("DHD24_PATTERN_ONE_ITEM_START"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        titlePattern = Pattern.compile(props.getProperty("DHD24_PATTERN_TITLE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        pricePattern = Pattern.compile(props.getProperty("DHD24_PATTERN_PRICE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        distancePattern = Pattern.compile(props.getProperty("DHD24_PATTERN_DISTANCE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        plzPattern = Pattern.compile(props.getProperty("DHD24_PATTERN_PLZ"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        cityPattern = Pattern.compile(props.getProperty("DHD24_PATTERN_CITY"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        urlPattern = Pattern.compile(props.getProperty("DHD24_PATTERN_URL"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        imgPattern = Pattern.compile(props.getProperty("DHD24_PATTERN_IMG"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        datePattern = Pattern.compile(props.getProperty("DHD24_PATTERN_DATE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        dateTodayPattern = Pattern.compile(props.getProperty("DHD24_PATTERN_DATE_TODAY"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        dateYesterdayPattern = Pattern.compile(props.getProperty("DHD24_PATTERN_DATE_YESTERDAY"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

        // the old refine pattern is still compiled, but its result is not used
        Pattern.compile(props.getProperty("DHD24_PATTERN_REFINE_LOCATION"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        refineLocationPattern = Pattern.compile(props.getProperty("DHD24_PATTERN_REFINE_LOCATION_NEW"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

        Timber.d("%s: Parser update received!", getClass().getSimpleName());
    }

    /**
     * Each ad runs from one item-start match to the next slice indicator. A field whose pattern
     * finds nothing stays unset, and the ad is still added.
     */
    protected void parseItems(List<Ad> retval, String html) {
        Matcher itemStartMatcher = itemStartPattern.matcher(html);

        // Today's date, used below to decide which year a day-and-month date belongs to.
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(System.currentTimeMillis()));

        while (itemStartMatcher.find()) {
            Ad currentItem = null;
            int posStart;

            posStart = itemStartMatcher.start();
            // The search begins one indicator length past the slice start, so an indicator at the
            // very start of the ad does not end its own slice at once.
            int posEnd = html.indexOf(sliceIndicator, posStart + sliceIndicator.length());

            if (posEnd < 0) {
                // No further indicator: the last ad runs to the end of the page.
                posEnd = html.length();
            }

            String currHtml = html.substring(posStart, posEnd).trim();
            currentItem = new Ad(Platform.DHD24);
            currentItem.setPriceType(null);
            // Group 1 of the item-start match supplies the ad's category id.
            currentItem.setCategoryId(itemStartMatcher.group(1).trim());

            Matcher m;

            m = pricePattern.matcher(currHtml);

            if (m.find()) {
                // Dots and commas are removed before parsing, so "1.250" becomes 1250.
                currentItem.setPrice(Long.parseLong(m.group(1).trim().replaceAll("[\\.,]", "")));
            }

            m = titlePattern.matcher(currHtml);

            if (m.find()) {
                // The title pattern offers two alternatives. Whichever group matched is used, with
                // inner tags removed.
                String title = (m.group(1) != null) ? m.group(1) : m.group(2);
                currentItem.setTitle(stripTags(title.trim()));
            }

            m = distancePattern.matcher(currHtml);

            if (m.find()) {
                currentItem.setDistance(m.group(1).trim());
            }

            m = plzPattern.matcher(currHtml);

            if (m.find()) {
                currentItem.setZipCode(m.group(1).trim());
            }

            m = cityPattern.matcher(currHtml);

            if (m.find()) {
                currentItem.setCity(m.group(1).trim());
            }

            m = urlPattern.matcher(currHtml);

            if (m.find()) {
                String url = m.group(1).trim();
                // Links without an http or https scheme are made absolute with the configured
                // prefix.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = absPrefix + url;
                }
                currentItem.setUrl(url);
            }

            m = imgPattern.matcher(currHtml);

            if (m.find()) {
                String imgUrl = m.group(1).trim();

                // The placeholder picture is skipped, so ads without a real image keep no image
                // URL.
                if (!imgUrl.endsWith(noImgName)) {
                    currentItem.setImageUrl(imgUrl);
                }
            }

            m = datePattern.matcher(currHtml);

            // Only day (group 1) and month (group 2) are given. The year starts as the current
            // one, and the time is set to midnight.
            if (m.find()) {
                Calendar calAd = new GregorianCalendar();
                calAd.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
                calAd.setLenient(true);
                calAd.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
                calAd.set(Calendar.HOUR_OF_DAY, 0);
                calAd.set(Calendar.MINUTE, 0);
                calAd.set(Calendar.SECOND, 0);
                calAd.set(Calendar.MILLISECOND, 0);

                // A date later than today must be from last year. For example, on 5 March an ad
                // dated "28.12" has month 11 > 2, so it moves back one year.
                if (calAd.get(Calendar.MONTH) > cal.get(Calendar.MONTH)
                        || (calAd.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && calAd.get(Calendar.DAY_OF_MONTH) > cal
                        .get(Calendar.DAY_OF_MONTH))) {
                    calAd.add(Calendar.YEAR, -1);
                }

                currentItem.setCreatedDate(calAd.getTime());
            } else {
                // Without a numeric date, a "today" marker gives midnight of today, and a
                // "yesterday" marker gives midnight of the previous day.
                m = dateTodayPattern.matcher(currHtml);

                if (m.find()) {
                    Calendar calAd = new GregorianCalendar();
                    calAd.set(Calendar.HOUR_OF_DAY, 0);
                    calAd.set(Calendar.MINUTE, 0);
                    calAd.set(Calendar.SECOND, 0);
                    calAd.set(Calendar.MILLISECOND, 0);
                    currentItem.setCreatedDate(calAd.getTime());
                } else {
                    m = dateYesterdayPattern.matcher(currHtml);

                    if (m.find()) {
                        Calendar calAd = new GregorianCalendar();
                        calAd.setLenient(true);
                        // add() also moves month and year back on the first day of a month or year
                        calAd.add(Calendar.DAY_OF_MONTH, -1);

                        calAd.set(Calendar.HOUR_OF_DAY, 0);
                        calAd.set(Calendar.MINUTE, 0);
                        calAd.set(Calendar.SECOND, 0);
                        calAd.set(Calendar.MILLISECOND, 0);
                        currentItem.setCreatedDate(calAd.getTime());
                    }
                }
            }

            retval.add(currentItem);
        }
    }

}
