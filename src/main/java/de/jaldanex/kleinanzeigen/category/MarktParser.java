/*
 * Searches a classifieds site by filling a URL template with the query and filter values, fetching
 * the result page and turning each listed item into an Ad. The template, the item slice marker and
 * every regular expression come from Properties. applyConfig loads them at construction and again
 * whenever a PropertiesHolder event arrives, storing them in static fields shared by all
 * instances. search builds the URL, issues the GET (twice when the cookie store is empty), reads
 * the body and hands it to parseItems, which slices the page into items and runs the field
 * patterns on each slice.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.text.Html;

import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import java.io.IOException;
import java.net.URLEncoder;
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

import timber.log.Timber;


public class MarktParser extends WebClient implements SearchProvider {
	/**
	 * Config-driven values, all static and replaced together by applyConfig, so the latest config
	 * applied by any instance is the one every instance parses with.
	 */
	private static String MARKT_DUMMY_IMAGE_TAG;
	private static String MARKT_NEGOTIABLE_INDICATOR;
	private static String MARKT_ITEM_SLICE_INDICATOR;
	private static Pattern MARKT_PATTERN_ONE_ITEM_START;
	private static Pattern MARKT_PATTERN_NORESULTS_MESSAGE;
	private static Pattern MARKT_PATTERN_PRICE;
	private static Pattern MARKT_PATTERN_PRICE_NEGO;
	private static Pattern MARKT_PATTERN_PRICE_FREE;
	private static String MARKT_URL_ABS_PREFIX;
	private static Pattern MARKT_PATTERN_PLZ_CITY_DISTANCE;
	private static Pattern MARKT_PATTERN_PLZ_CITY;
	private static Pattern MARKT_PATTERN_URL;
	private static Pattern MARKT_PATTERN_IMG;
	private static Pattern MARKT_PATTERN_DATE;
	private static Pattern MARKT_PATTERN_TIME_TODAY_YESTERDAY;

	/**
	 * Default template: search replaces each ${...} placeholder, and MARKT_URL_SEARCH2 from the
	 * config replaces the whole template when present. Prices get a literal .00 appended, so 250
	 * becomes 250.00.
	 */
	private static String searchUrlTemplate = "http://www.markt.de/"
			+ "${plz}" 
			+ "/adMode," 
			+ "${adType}" 
			+ "/keywords,"
			+ "${query}" 
			+ "/radius,"
			+ "${radius}"
			+ "/resultsPerPage,"
			+ "${paging}"
			+ "/maxPrice,"
			+ "${maxPrice}.00"
			+ "/minPrice,"
			+ "${minPrice}.00"
			+ "/userUsedAutocompletion,false"
			+ "/suche.htm";

	MarktParser(Context context) {
		applyConfig(ParserConfig.getInstance(context).getProperties());
		// Because the subscription is sticky, a PropertiesHolder posted earlier is delivered at
		// registration and can replace the config just applied.
		EventBus.getDefault().register(this);
	}

	@Override
	public void cancel() {
		abort();
	}

	@Override
	public Platform getSource() {
		return Platform.MARKT_DE;
	}

	/**
	 * Appends one Ad per item to list, and adds nothing when the no-results pattern matches
	 * anywhere in the page. Each item runs from a match of the item-start pattern to the next
	 * slice marker. The title comes from group 1 of that start match; every other field comes from
	 * patterns run only inside the slice.
	 */
	private void parseItems(AdList list, String html) {
		if (MARKT_PATTERN_NORESULTS_MESSAGE.matcher(html).find()) { 
			return;
		}
		
		Matcher itemsIterator = MARKT_PATTERN_ONE_ITEM_START.matcher(html);
		while (itemsIterator.find()) {
			int startPos=itemsIterator.start();
			// The search begins one marker length past the item start, so a marker sitting at the
			// start itself is not taken as the end; with no further marker the last item runs to
			// the end of the page.
			int endPos=html.indexOf(MARKT_ITEM_SLICE_INDICATOR, startPos +MARKT_ITEM_SLICE_INDICATOR.length());
			if (endPos < 0) {
				endPos=html.length();			
			}
			String item=html.substring(startPos, endPos).trim();
			
			Ad ad = new Ad(Platform.MARKT_DE);
			// The price type stays null unless one of the price patterns below sets it.
			ad.setPriceType(null);
			
			
			
			ad.setTitle(Html.fromHtml(itemsIterator.group(1)).toString());
			
			Matcher subMatcher = MARKT_PATTERN_PRICE.matcher(item);
			if (subMatcher.find()) {
				// Thousands dots are removed and cents cut off: "1.250,50" becomes "1250,50" and
				// then 1250. A group that is still not a plain number makes Long.parseLong throw
				// NumberFormatException.
				String price = subMatcher.group(1).trim().replaceAll("[\\.]", "");
				if (price.contains(",")) {
					price = price.substring(0, price.indexOf(","));
				}
				ad.setPrice(Long.parseLong(price));

				String priceSuffix = subMatcher.group(2).trim();
				if ( priceSuffix.contains(MARKT_NEGOTIABLE_INDICATOR)) {
					ad.setPriceType(PriceType.NEGOTIABLE);	
				}
			}
			
			subMatcher = MARKT_PATTERN_PRICE_NEGO.matcher(item);
			if (subMatcher.find()) {
				ad.setPriceType(PriceType.NEGOTIABLE);
			}

			// Checked last, so a give-away match overrides any negotiable type set above.
			subMatcher = MARKT_PATTERN_PRICE_FREE.matcher(item);
			if (subMatcher.find()) {
				ad.setPriceType(PriceType.GIVE_AWAY);
			}
			subMatcher = MARKT_PATTERN_PLZ_CITY_DISTANCE.matcher(item);
			if (subMatcher.find()) {
    			ad.setZipCode(subMatcher.group(1).trim());
    			ad.setCity(Html.fromHtml(subMatcher.group(2).trim()).toString());
    			ad.setDistance(Html.fromHtml(subMatcher.group(3).trim()).toString());
			} else {
				// Fallback when no distance is shown; distance stays unset.
				subMatcher = MARKT_PATTERN_PLZ_CITY.matcher(item);
				if (subMatcher.find()) {
					ad.setZipCode(subMatcher.group(1).trim());
					ad.setCity(Html.fromHtml(subMatcher.group(2).trim()).toString());
				}				
			}
			
			subMatcher = MARKT_PATTERN_URL.matcher(item);
			if (subMatcher.find()) {
				String url = subMatcher.group(1).trim();
				// Relative links get the configured prefix; http and https links are kept as they
				// are.
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = MARKT_URL_ABS_PREFIX + url;
				}
				ad.setUrl(url);
			}
			
			subMatcher = MARKT_PATTERN_IMG.matcher(item);
			if (subMatcher.find()) {
				String img = subMatcher.group(1).trim();
				// Image URLs containing the dummy tag are skipped, so the ad keeps no image.
				if (img.contains(MARKT_DUMMY_IMAGE_TAG)) {
				} else {
					ad.setImageUrl(img);
				}
			}			
			
			subMatcher = MARKT_PATTERN_DATE.matcher(item);
			if (subMatcher.find()) {
				Calendar cal = new GregorianCalendar();
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(subMatcher.group(1)));
				// Calendar months are zero-based, so a month group of 3 is stored as 2. Time
				// fields are zeroed, leaving midnight of that day in the default time zone.
				cal.set(Calendar.MONTH, Integer.parseInt(subMatcher.group(2)) -1);
				cal.set(Calendar.YEAR, Integer.parseInt(subMatcher.group(3)));
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				
				ad.setCreatedDate(cal.getTime());
			}
			// Runs after the date pattern, so when both match this time wins. It starts from the
			// current moment, moves back one day for Gestern, then sets the matched hour and
			// minute.
			subMatcher = MARKT_PATTERN_TIME_TODAY_YESTERDAY.matcher(item);
			if (subMatcher.find()) {
				Calendar cal = new GregorianCalendar();
				if ("Gestern".equalsIgnoreCase(subMatcher.group(1))) {
					cal.add(Calendar.DATE, -1);
				}
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(subMatcher.group(2)));
				cal.set(Calendar.MINUTE, Integer.parseInt(subMatcher.group(3)));
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				ad.setCreatedDate(cal.getTime());
			}
			
			list.add(ad);					
		}
	}
	

	@Override
	@SneakyThrows
	public AdList search(String query, String plz, String category, int radius, SearchFilter filter) {
		clearAbort();

		AdList list = new AdList();

		HttpGet get = null;
		try {
			// Price bounds fall back when unset: a min price of 1 or less gives 1, and a max price
			// of 0 or less gives 9999999. For example, min 0 and max 500 fill 1.00 and 500.00. The
			// adType placeholder becomes G for wanted ads and P otherwise.
			String searchUrl = searchUrlTemplate
					.replace("${query}", URLEncoder.encode(query))
					.replace("${minPrice}", filter.getMinPrice()>1?(""+filter.getMinPrice()):("1"))
					.replace("${maxPrice}", filter.getMaxPrice()>0?(""+filter.getMaxPrice()):("9999999"))
					.replace("${paging}", ""+filter.getPageSize())
					.replace("${plz}", plz)
					.replace("${radius}", ""+radius)
					.replace("${adType}", filter.getAdType()==AdType.WANTED?("G"):("P"));
			
			// Counted before the request, so it tells whether earlier requests left any cookies.
			int cookieCount = httpClient.getCookieStore().getCookies().size();

			get = new HttpGet(searchUrl);
			HttpResponse response = httpClient.execute(get, httpContext);
			// no cookies before the first request: repeat it once
			if (cookieCount <=0) {
				// The repeat reuses httpContext, so cookies set by the first reply go with the
				// second request; only the second response is read.
				get.abort();
				get = new HttpGet(searchUrl);
				response = httpClient.execute(get, httpContext);				
			}
			
			String html = readUtf8Text(get, response, null);

			parseItems(list, html);

		} catch (IOException e) {
			throw new LoadException(e.getMessage(), e);
		}

		return list;
	}

	@Override
	protected long getExpectedLength() {
		return 3500L;
	}	

	@Override
	protected String getLogTag() {
		return "Kleinanzeigen";
	}

	@Override
	protected String getMotdUrl() {
		return "http://www.adsearch.example/android/kleinanzeigen/motd.txt";
	}
	
	@Subscribe(sticky=true)
	public void onEvent(PropertiesHolder pH) {
		applyConfig(pH.getProperties());
	}		
	
	/**
	 * A missing MARKT_URL_SEARCH2 keeps the current template. Every pattern is compiled
	 * case-insensitive and with DOTALL, so . also matches line breaks in the HTML.
	 */
	public synchronized void applyConfig(Properties prop) {
		MARKT_DUMMY_IMAGE_TAG = prop.getProperty("MARKT_DUMMY_IMAGE_TAG");
		MARKT_NEGOTIABLE_INDICATOR = prop.getProperty("MARKT_NEGOTIABLE_INDICATOR");
		MARKT_ITEM_SLICE_INDICATOR = prop.getProperty("MARKT_ITEM_SLICE_INDICATOR");
		// read, but not used by the URL-based search
		prop.getProperty("MARKT_POST_PARAM_QUERY");
		prop.getProperty("MARKT_POST_PARAM_CATEGORY");
		prop.getProperty("MARKT_POST_PARAM_PLZ");
		prop.getProperty("MARKT_POST_PARAM_RADIUS");
		prop.getProperty("MARKT_POST_PARAM_AUTO_COMPL");
		prop.getProperty("MARKT_POST_PARAM_AD_TYPE");
		prop.getProperty("MARKT_POST_PARAM_RESULTS_PP");
		prop.getProperty("MARKT_POST_PARAM_MIN_PRICE");
		prop.getProperty("MARKT_POST_PARAM_MAX_PRICE");
		prop.getProperty("MARKT_POST_PARAM_SORT");
		prop.getProperty("MARKT_URL_SEARCH");
		searchUrlTemplate = prop.getProperty("MARKT_URL_SEARCH2", searchUrlTemplate);
		MARKT_URL_ABS_PREFIX = prop.getProperty("MARKT_URL_ABS_PREFIX");
		MARKT_PATTERN_NORESULTS_MESSAGE = Pattern.compile(prop.getProperty("MARKT_PATTERN_NORESULTS_MESSAGE"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_ONE_ITEM_START = Pattern.compile(prop.getProperty("MARKT_PATTERN_ONE_ITEM_START"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_PRICE = Pattern.compile(prop.getProperty("MARKT_PATTERN_PRICE"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_PRICE_NEGO = Pattern.compile(prop.getProperty("MARKT_PATTERN_PRICE_NEGO"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_PRICE_FREE = Pattern.compile(prop.getProperty("MARKT_PATTERN_PRICE_FREE"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_PLZ_CITY_DISTANCE = Pattern.compile(prop.getProperty("MARKT_PATTERN_PLZ_CITY_DISTANCE"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_PLZ_CITY = Pattern.compile(prop.getProperty("MARKT_PATTERN_PLZ_CITY"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_URL = Pattern.compile(prop.getProperty("MARKT_PATTERN_URL"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_IMG = Pattern.compile(prop.getProperty("MARKT_PATTERN_IMG"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_DATE = Pattern.compile(prop.getProperty("MARKT_PATTERN_DATE"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		MARKT_PATTERN_TIME_TODAY_YESTERDAY = Pattern.compile(prop.getProperty("MARKT_PATTERN_TIME_TODAY_YESTERDAY"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Timber.d("%s: Parser update received!", getClass().getSimpleName());
	}

}
