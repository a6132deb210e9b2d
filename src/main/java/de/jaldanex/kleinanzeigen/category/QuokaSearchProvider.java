/*
 * Searches quoka.de by posting a form built from the query, zip code, radius and ad type, then
 * scrapes ads out of the returned HTML with regular expressions. All URLs, form field names, the
 * date format and every pattern come from a Properties set, which applyProperties loads at
 * construction and again whenever a PropertiesHolder arrives on the EventBus. search may follow a
 * city link, hands the page to parseItems, and for a page size of 100 fetches and parses a second
 * page into the same list. parseItems cuts the body into one slice per ad and fills an Ad from
 * each slice, skipping slices that lack a title link or title text.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.text.Html;

import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Message;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import timber.log.Timber;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * {@link SearchProvider} implementation to load data from quoka.de.
 */
public class QuokaSearchProvider extends WebClient implements SearchProvider {
	/**
	 * Static, so applyProperties on any instance replaces the patterns and parameters for every
	 * instance; all are null until it has run once.
	 */
	private static Pattern priceNegoPattern;
	private static Pattern distancePattern;
	private static Pattern zipPattern;
	private static Pattern cityPattern;
	private static Pattern imagePattern;
	private static Pattern secondPagePattern;
	private static Pattern hiddenParamPattern;
	private static Pattern timeTodayPattern;
	private static Pattern timeYesterdayPattern;
	private static Pattern yesterdayPattern;
	private static Pattern timeAnyDayPattern;
	private static Pattern veryOldPattern;
	private static Pattern zipNotFoundPattern;
	
	private static String zipParam;
	private static String radiusParam;
	private static String queryParam;
	private static String adTypeParam;
	private static String offerValue;
	private static String wantedValue;
	private static String cityLinkPrefix;
	private static String mobileLinkPrefix;
	private static String searchUrl;
	private static SimpleDateFormat listingDateFormat;
	private static Pattern cityLinkPattern;
	private static Pattern itemStartPattern;
	private static Pattern titlePattern;
	private static Pattern titleHrefPattern;
	private static Pattern titleTextPattern;
	private static Pattern pricePattern;

	/**
	 * Tell items end.
	 */
    private String itemSliceIndicator = null;
    /**
     * Prefix put in front of a relative second-page link; set per instance by applyProperties.
     */
    private String absUrlPrefix = null;

	/**
	 * Properties are applied before registering, and the sticky onEvent subscription then delivers
	 * any stored PropertiesHolder right on registration, replacing them with that configuration.
	 */
	QuokaSearchProvider(Context context) {
		applyProperties(ParserConfig.getInstance(context).getProperties());
        EventBus.getDefault().register(this);
	}

	private String resolveUrl(String url, String urlPrefix) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = urlPrefix + url;
        }
        return url;
    }

	@Override
	public void cancel() {
		abort();
	}
	
	@Override
	public Platform getSource() {
		return Platform.QUOKA;
	}

    @Override
    public AdList search(String text, String zipCode, String city, int radius, SearchFilter searchFilter) throws LoadException, GeneralException {
        // Reset first, so an abort from an earlier cancel does not stop this search.
        clearAbort();

        final AdList ads = new AdList();

        try {
            String content = null;
            final HttpPost searchRequest = new HttpPost(searchUrl);
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Integer.MAX_VALUE means no radius limit: no zip code is sent, and the radius falls
            // back to 250 below.
            if (radius < Integer.MAX_VALUE) {
                params.add(new BasicNameValuePair(zipParam, zipCode));
            }
            params.add(new BasicNameValuePair(queryParam, text));
            // App radii map to the site's values: 0 becomes "city", 20 becomes "25", 200 and
            // unlimited both become "250", and any other value is sent as its own number, e.g. 50
            // as "50".
            switch (radius) {
                case 0:
                    params.add(new BasicNameValuePair(radiusParam, "city"));
                    break;
                case 20:
                    params.add(new BasicNameValuePair(radiusParam, "25"));
                    break;
                case 200:
                    params.add(new BasicNameValuePair(radiusParam, "250"));
                    break;
                case Integer.MAX_VALUE:
                    params.add(new BasicNameValuePair(radiusParam, "250"));
                    break;
                default:
                    params.add(new BasicNameValuePair(radiusParam, "" + radius));
                    break;
            }

            // Only WANTED chooses the wanted value; every other ad type is sent as an offer.
            params.add(searchFilter.getAdType() == AdType.WANTED
                    ? new BasicNameValuePair(adTypeParam, wantedValue)
                    : new BasicNameValuePair(adTypeParam, offerValue));
            

            searchRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Clear all cookies before sending the search request.
			httpClient.getCookieStore().clear();
            content = readUtf8Text(searchRequest, httpClient.execute(searchRequest, httpContext), null);
            
            // With a zip code sent, the result page may hold a link to a city listing; if the city
            // link pattern finds one, that page replaces content and is what gets parsed,
            // otherwise the first response is parsed as is.
            if (radius < Integer.MAX_VALUE) {
            	Matcher cityLinkMatch = cityLinkPattern.matcher(content);
            	if(cityLinkMatch.find()) {
            		String cityLink = resolveUrl(cityLinkMatch.group(1), cityLinkPrefix);
            		final HttpGet cityRequest = new HttpGet(cityLink);
                    content = readUtf8Text(cityRequest, httpClient.execute(cityRequest, httpContext), null);
            	}
            }

            
            // Ads from this page go into ads first; a second page, if any, is appended to the same
            // list.
            parseItems(ads, content);
            
            // Only a page size of exactly 100 triggers the second page; the link is looked for in
            // the content just parsed, which is the city page when one was followed.
            if(searchFilter.getPageSize() == 100) {
    	        Matcher secondPageMatch = secondPagePattern.matcher(content);
    	        
    	        if(secondPageMatch.find()) {
    	        	Timber.d("Quoka: Loading second result page");
    	        	String secondPageUrl = resolveUrl(secondPageMatch.group(1), absUrlPrefix);
    	            final HttpPost secondPageRequest = new HttpPost(secondPageUrl);
	                final List<NameValuePair> secondPageParams = new ArrayList<NameValuePair>();
		                // The three fixed fields are sent first and their names recorded, so
		                // hidden inputs with those names on the page are not added again.
		                secondPageParams.add(new BasicNameValuePair("pricelow", "von"));
		                secondPageParams.add(new BasicNameValuePair("pricetop", "bis"));
		                secondPageParams.add(new BasicNameValuePair("pageno", "2"));
		                ArrayList<String> alreadyProcessedHiddenParams = new ArrayList<String>();
		                alreadyProcessedHiddenParams.add("pricelow");
		                alreadyProcessedHiddenParams.add("pricetop");
		                alreadyProcessedHiddenParams.add("pageno");
		                Matcher hiddenParamMatch = hiddenParamPattern.matcher(content);
		                // Each hidden input on the page is copied into the form once; for a
		                // repeated name only its first value is kept.
		                while(hiddenParamMatch.find()) {
		                	if(!alreadyProcessedHiddenParams.contains(hiddenParamMatch.group(1))) {
		                		alreadyProcessedHiddenParams.add(hiddenParamMatch.group(1));
		                		secondPageParams.add(new BasicNameValuePair(hiddenParamMatch.group(1), hiddenParamMatch.group(2)));
		                	}
		                }
		                secondPageRequest.setEntity(new UrlEncodedFormEntity(secondPageParams, "UTF-8"));
            	        content = readUtf8Text(secondPageRequest, httpClient.execute(secondPageRequest, httpContext), null);
            	        parseItems(ads, content);
    	        }
            }
            
            
        } catch (final UnsupportedEncodingException ex) {
            // All three catch blocks wrap the failure as LoadException with the original as cause,
            // so callers handle one exception type.
            throw new LoadException(ex.getMessage(), ex);
        } catch (final ClientProtocolException ex) {
            throw new LoadException(ex.getMessage(), ex);
        } catch (final IOException ex) {
            throw new LoadException(ex.getMessage(), ex);
        }
        return ads;
    }

	@Override
	protected long getExpectedLength() {
		return 3500;
	}
	
    /**
     * Initial load of {@link Properties} or loaded configuration---using {@link PropertiesHolder}.
     */
	@Subscribe(sticky = true)
    public void onEvent(PropertiesHolder config) {
    	applyProperties(config.getProperties());
    }

	@Override
	protected String getLogTag() {
		return "Kleinanzeigen";
	}

	@Override
	protected String getMotdUrl() {
		return "http://www.apps.example/android/kleinanzeigen/motd.txt";
	}
    
    /**
     * Every pattern key and the date format key must be present, since Pattern.compile and
     * SimpleDateFormat do not accept null; the plain string settings are simply set to null when
     * absent.
     */
    public synchronized void applyProperties(Properties p) {
        itemSliceIndicator = p.getProperty("QUOKA_S_ITEM_SLICE_INDICATOR");
        absUrlPrefix = p.getProperty("QUOKA_S_URL_ABS_PREFIX");
        searchUrl = p.getProperty("QUOKA_S_URL_SEARCH");
        zipParam = p.getProperty("QUOKA_S_POST_PARAM_PLZ");
        radiusParam = p.getProperty("QUOKA_S_POST_PARAM_RADIUS");
        queryParam = p.getProperty("QUOKA_S_POST_PARAM_QUERY");
        adTypeParam = p.getProperty("QUOKA_S_POST_PARAM_AD_TYPE");
        offerValue = p.getProperty("QUOKA_S_POST_VALUE_AD_TYPE_OFFER");
        wantedValue = p.getProperty("QUOKA_S_POST_VALUE_AD_TYPE_WANTED");
        cityLinkPrefix = p.getProperty("QUOKA_S_CITY_LINK_PREFIX");
        mobileLinkPrefix = p.getProperty("QUOKA_S_MOBILE_LINK_PREFIX");
    	// German locale, so month and day names in the configured format are read in German.
    	listingDateFormat = new SimpleDateFormat(p.getProperty("QUOKA_S_DATE_FORMAT"), Locale.GERMANY);

        // Every pattern is case-insensitive, and with DOTALL a dot also matches line breaks, so
        // one pattern can span several HTML lines.
        cityLinkPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_CITY_LINK"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        itemStartPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_ONE_ITEM_START"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        titlePattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_TITLE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        titleHrefPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_TITLE_HREF"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        titleTextPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_TITLE_TEXT"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        pricePattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_PRICE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        priceNegoPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_PRICE_NEGO"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        distancePattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_DISTANCE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        zipPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_PLZ"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        cityPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_CITY"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        imagePattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_IMG"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        secondPagePattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_SECOND_PAGE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        hiddenParamPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_HIDDEN_PARAM"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        timeTodayPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_TIME_TODAY"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        timeYesterdayPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_TIME_YESTERDAY"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        yesterdayPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_YESTERDAY"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        veryOldPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_VERY_OLD"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        timeAnyDayPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_TIME_ANY_DAY"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        zipNotFoundPattern = Pattern.compile(p.getProperty("QUOKA_S_PATTERN_ZIP_NOT_FOUND"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        
        Timber.d("Parser update received!");
    }
    

    /**
     * Tries to parse the result data into a list of {@link Ad} items.
     */
    protected void parseItems(final AdList ads, final String body) {            
    	{
            // check postcode
    		Matcher notFound = zipNotFoundPattern.matcher(body);
    		// An unknown zip code yields one error message carrying group 1's text and no ads at
    		// all; item parsing is skipped.
    		if(notFound.find()) {
    			ads.addMessage(new Message(Platform.QUOKA, Message.Severity.ERROR, notFound.group(1)));
    			return;
    		}
    	}
    	
        Matcher matchItem = itemStartPattern.matcher(body);
        
        while (matchItem.find()) {
        	// search ad footprint
        	int pos = matchItem.start();
        	// The end marker is searched from pos plus its own length, so a marker at the very
        	// start of the slice is not taken as its end; with no later marker the slice runs to
        	// the end of body.
        	int len = itemSliceIndicator.length();
        	int end = body.indexOf(itemSliceIndicator, pos + len);
        	if(end < 0) {
        		end = body.length();
        	}
        	
        	String slice = body.substring(pos, end).trim();
        
            final Ad item = new Ad(Platform.QUOKA);
            // Price type starts null and becomes NEGOTIABLE only when the negotiable pattern
            // matches.
            item.setPriceType(null);

            // if price available
            Matcher priceMatch = pricePattern.matcher(slice);
            // The price goes into the price field, which filterItems compares against the
            // price bounds. Example: "1.250,50" loses its dots to "1250,50" and its cents to
            // "1250".
            if (priceMatch.find()) {
            	String rawPrice = priceMatch.group(1).trim().replaceAll("[\\.]", "");
            	
            	if(rawPrice.contains(",")) {
            		rawPrice = rawPrice.substring(0, rawPrice.indexOf(","));
            	}
            	
            	// Long.parseLong needs the remaining text to be plain digits; without a price
            	// match setPrice is not called.
            	item.setPrice(Long.parseLong(rawPrice));
            }

            // if price negotiable
            if (priceNegoPattern.matcher(slice).find()) {
                item.setPriceType(PriceType.NEGOTIABLE);
            }

            // if title is there
            Matcher titleMatch = titlePattern.matcher(slice);
            // The title block, its link and its text must all match; if any is missing the slice
            // is skipped and no Ad is added.
            if(titleMatch.find()) {
            	Matcher hrefMatch = titleHrefPattern.matcher(titleMatch.group());
            	if(hrefMatch.find()) {
	            	String href = hrefMatch.group(1).trim();
	
	            	// Same rule as resolveUrl, but relative links get mobileLinkPrefix.
	            	if (!href.startsWith("http://") && !href.startsWith("https://")) {
	            		href = mobileLinkPrefix + href;
	                }
	            	
	            	// The link is stored as URL and the text as title; filterItems drops
	            	// items where either is empty.
	            	item.setUrl(href);
	            	
	            	Matcher titleTextMatch = titleTextPattern.matcher(titleMatch.group());
	            	
	            	if(titleTextMatch.find()) {
	                	// Html.fromHtml turns entities and tags in the title into plain text; the
	                	// city below is handled the same way.
	                	item.setTitle(Html.fromHtml(titleTextMatch.group(1).trim()).toString());
	            	}
	            	else { continue; }
            	}
            	else { continue; }
            }
            else {
            	continue;
            }

            // distance
            Matcher distMatch = distancePattern.matcher(slice);
            if (distMatch.find()) {
                // Stored as distance text; filterItems parses it with Integer.valueOf and compares
                // it to the radius.
                item.setDistance(distMatch.group(1).trim());
            }

            // zip
            Matcher zipMatch = zipPattern.matcher(slice);
            if (zipMatch.find()) {
                item.setZipCode(zipMatch.group(1).trim());
            }

            // city
            Matcher cityMatch = cityPattern.matcher(slice);
            if (cityMatch.find()) {
                item.setCity(Html.fromHtml(cityMatch.group(1).trim()).toString());
            }

            // image
            Matcher imgMatch = imagePattern.matcher(slice);
            if (imgMatch.find()) {
                item.setImageUrl(imgMatch.group(1).trim());
                // Placeholder images clear the image URL, and filterItems drops ads without one when
                // only ads with pictures are wanted.
                if(item.getImageUrl().contains("kein-bild-vorhanden")
                		|| item.getImageUrl().contains("kein_bild_vorhanden")) {
                	item.setImageUrl(null);
                }
            }
                        
            // date
            Matcher timeTodayMatcher = timeTodayPattern.matcher(slice);
            Matcher timeYesterdayMatcher = timeYesterdayPattern.matcher(slice);
            Matcher yesterdayMatch = yesterdayPattern.matcher(slice);
            Matcher veryOldMatch = veryOldPattern.matcher(slice);
            Matcher timeAnyDayMatcher = timeAnyDayPattern.matcher(slice);
            
            // The date checks run in a fixed order and the first match wins: today with time,
            // yesterday with time, yesterday without time, a full date in the configured format,
            // then very old; with none matching, the created date stays unset.
            Calendar c = null;
            if(timeTodayMatcher.find()) {
	        	c = new GregorianCalendar();
	        	c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeTodayMatcher.group(1)));
	        	c.set(Calendar.MINUTE, Integer.parseInt(timeTodayMatcher.group(2)));
	        	c.set(Calendar.SECOND, 0);
	        	c.set(Calendar.MILLISECOND, 0);
            }
	        else if(timeYesterdayMatcher.find()) {
	        	c = new GregorianCalendar();
	        	// roll changes the day without carrying into the year, so on 1 January it yields
	        	// 31 December of the same year; the check below then moves the year back one.
	        	c.roll(Calendar.DAY_OF_YEAR, -1);
	        	if(c.get(Calendar.MONTH) == Calendar.DECEMBER
	        			&& c.get(Calendar.DAY_OF_MONTH) == 31) {
	        		c.roll(Calendar.YEAR, -1);
	        	}
	        	c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeYesterdayMatcher.group(1)));
	        	c.set(Calendar.MINUTE, Integer.parseInt(timeYesterdayMatcher.group(2)));
	        	c.set(Calendar.SECOND, 0);
	        	c.set(Calendar.MILLISECOND, 0);
	        }
	        else if(yesterdayMatch.find()) {
	        	c = new GregorianCalendar();
	        	// Same year correction as the yesterday-with-time case, but the time is set to
	        	// midnight.
	        	c.roll(Calendar.DAY_OF_YEAR, -1);
	        	if(c.get(Calendar.MONTH) == Calendar.DECEMBER
	        			&& c.get(Calendar.DAY_OF_MONTH) == 31) {
	        		c.roll(Calendar.YEAR, -1);
	        	}
	        	c.set(Calendar.HOUR_OF_DAY, 0);
	        	c.set(Calendar.MINUTE, 0);
	        	c.set(Calendar.SECOND, 0);
	        	c.set(Calendar.MILLISECOND, 0);
	        }
            else if(timeAnyDayMatcher.find()) {
            	try {
            		// This case sets the date directly and leaves c null; text the format cannot
            		// parse is logged and the date left unset.
            		item.setCreatedDate(listingDateFormat.parse(timeAnyDayMatcher.group(1)));
            	}
            	catch(ParseException e) {
            		Timber.e(e, "Error parsing create date");
            	}
            }
	        else if(veryOldMatch.find()) {
	        	c = new GregorianCalendar();
	        	// Rolling the month does not change the year, so in March six months back gives
	        	// September of the same year, which lies in the future and is moved one year back.
	        	c.roll(Calendar.MONTH, -6);
	        	if(c.getTime().getTime() > System.currentTimeMillis()) {
	        		c.roll(Calendar.YEAR, -1);
	        	}
	        	c.set(Calendar.HOUR_OF_DAY, 0);
	        	c.set(Calendar.MINUTE, 0);
	        	c.set(Calendar.SECOND, 0);
	        	c.set(Calendar.MILLISECOND, 0);
	        }
	        // c stays null for the parsed-date case and when no pattern matched.
	        if(c != null) {
	        	item.setCreatedDate(c.getTime());
	        }
	        
	        // finally add this item
            ads.add(item);
        }
    }

}
