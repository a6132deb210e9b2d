/*
 * Loads a three-level category hierarchy for a classifieds site and caches each fetched level by
 * its request URL. getCategories picks the source from the parent: no parent loads the top level,
 * a level-0 parent loads its children from an HTML page, and any deeper parent loads children from
 * a JSON response. HTML levels are read with configured regular expressions and JSON levels with
 * configured key names. These, plus the URLs, come from Properties applied at construction and on
 * each PropertiesHolder event. One instance is shared through getInstance, so its cache lives as
 * long as that instance.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.text.Html;

import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.exception.RequestException;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.CategoryTree;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class QuokaParser extends WebClient {
	private String C_MAIN_CATEGORIES_URL = null;
	private String C_SECOND_LEVEL_CATEGORIES_URL = null;
	private String C_THIRD_LEVEL_CATEGORIES_URL = null;
	private static Pattern C_PATTERN_MAIN_CAT = null;
	private static Pattern C_PATTERN_2ND_CAT = null;
	private static String C_LVL2_LEAF_IDENTIFIER = null;
	
	private static QuokaParser instance = null;
	/**
	 * Maps a request URL to its parsed tree. Entries are never removed, so after a config change
	 * the earlier entries stay under their old URLs.
	 */
	private HashMap<String, CategoryTree> cache = new HashMap<String, CategoryTree>(); 
	private static String catNameKey;
	private static String catTypeKey;
	private static String catIdKey;

	public static synchronized QuokaParser getInstance(Context ctx) {
		if (instance == null) {
			// Only the application context is handed on, whatever context the caller passes.
			instance = new QuokaParser(ctx.getApplicationContext());
		}
		
		return instance;
	}
	
	private QuokaParser(Context context) {
		applyConfig(ParserConfig.getInstance(context).getProperties());
		EventBus.getDefault().register(this);
	}	

	/**
	 * Returns the cached top level when present. Otherwise it fetches the page and builds one
	 * level-0, non-leaf category per match, with group 1 as the id and group 2 as the HTML-decoded
	 * name. An empty result is not cached, so the next call requests the page again.
	 */
	private CategoryTree fetchMainCategories() throws IOException, GeneralException {
		CategoryTree result = new CategoryTree();
		if (cache.get(C_MAIN_CATEGORIES_URL) != null) {
			return cache.get(C_MAIN_CATEGORIES_URL);
		}
		
		HttpGet get = new HttpGet(C_MAIN_CATEGORIES_URL);
		HttpResponse response = httpClient.execute(get, httpContext);
		String html = readUtf8Text(get, response, null);

		Matcher m = C_PATTERN_MAIN_CAT.matcher(html);
		while (m.find()) {
			Category cat = new Category(Platform.QUOKA,m.group(1).trim(), 
					Html.fromHtml(m.group(2)).toString(), 0, false);
			result.getCategories().add(cat);
		}
		
		if (result.getCategoryCount() > 0) {
			cache.put(C_MAIN_CATEGORIES_URL, result);
		}
		
		return result;
	}
	
	/**
	 * The parent id is appended to the second-level URL, which is also the cache key. Group 1
	 * decides leaf status by a case-insensitive compare with the configured identifier, group 2 is
	 * the id and group 3 the name. Unlike the top level, an empty result is cached too.
	 */
	private CategoryTree fetchSubCategories(Category parent) throws IOException, GeneralException {
		CategoryTree result = new CategoryTree();
		String url = C_SECOND_LEVEL_CATEGORIES_URL + parent.getId();
		if (cache.get(url) != null) {
			return cache.get(url);
		}

		result.setTitle(parent.getValue());
		HttpGet get = new HttpGet(url);
		HttpResponse response = httpClient.execute(get);
		String html = readUtf8Text(get, response, null);
		
		Matcher m = C_PATTERN_2ND_CAT.matcher(html);
		while (m.find()) {
			Category cat = new Category(Platform.QUOKA,m.group(2).trim(), 
					Html.fromHtml(m.group(3)).toString(), 1, 
					C_LVL2_LEAF_IDENTIFIER.equalsIgnoreCase(m.group(1).trim()));
			result.getCategories().add(cat);
		}
		
		cache.put(url, result);
		return result;
	}

	public CategoryTree getCategories(Category parent) throws LoadException, GeneralException {
		try {
			if (parent == null) {
				CategoryTree result = fetchMainCategories();

				// An empty first result was not cached, so this second call makes a fresh request;
				// its result is returned even if it is empty as well.
				if (result.getCategoryCount() >0) {
    				return result;
				} else {
					return fetchMainCategories();
				}
			} else {
				if (parent.getLevel() == 0) {
					return fetchSubCategories(parent);
				} else {
					return fetchLeafCategories(parent);
				}
			}
		} catch (IOException e) {
			throw new LoadException("Fehler beim Zugriff auf das Internet!", e);
		}
	}

	@SneakyThrows
	private CategoryTree fetchLeafCategories(Category parent) {
		CategoryTree result = new CategoryTree();
		String url = C_THIRD_LEVEL_CATEGORIES_URL + parent.getId();
		if (cache.get(url) != null) {
			return cache.get(url);
		}
		
		result.setTitle(parent.getValue());
		HttpGet get = new HttpGet(url);
		HttpResponse response = httpClient.execute(get);
		String resp = readUtf8Text(get, response, null);
		JSONArray list;
		JSONObject categoryJson;

		try {
			list = new JSONArray(resp);
			// Children get level parent+1 and are leaves when their type value equals the
			// identifier, ignoring case.
			for (int i=0; i<list.length(); i++) {
				categoryJson=list.getJSONObject(i);
				Category cat = new Category(Platform.QUOKA,categoryJson.getString(catIdKey),
						categoryJson.getString(catNameKey), parent.getLevel()+1,
						C_LVL2_LEAF_IDENTIFIER.equalsIgnoreCase(categoryJson.getString(catTypeKey)));
				result.getCategories().add(cat);			
			}
		} catch (JSONException e) { 
			// the response may also be an object keyed by category
			try {
				// Categories follow the object's key iteration order. This branch also runs when
				// an array entry lacks a configured key, since getString throws JSONException; an
				// array body then fails here as well and ends as RequestException.
				JSONObject all = new JSONObject(resp);
			    Iterator<String> i = all.keys();
			    while (i.hasNext()) {
			        categoryJson = all.getJSONObject(i.next());
					Category cat = new Category(Platform.QUOKA,categoryJson.getString(catIdKey),
							categoryJson.getString(catNameKey), parent.getLevel()+1,
							C_LVL2_LEAF_IDENTIFIER.equalsIgnoreCase(categoryJson.getString(catTypeKey)));
					result.getCategories().add(cat);			
			    }
				
			} catch (JSONException e2) {
				throw new RequestException("JSON format error!", e2);
			}
		}
		
		// Cached even when empty.
		cache.put(url,result);
		return result;
	}

	@Subscribe(sticky=true)
	public void onEvent(PropertiesHolder pH) {
		applyConfig(pH.getProperties());
	}	
	
	/**
	 * Writes both static and instance fields. Changed URLs affect only later requests and cache
	 * keys.
	 */
	public synchronized void applyConfig(Properties prop) {
		C_LVL2_LEAF_IDENTIFIER = prop.getProperty("QUOKA_C_LVL2_LEAF_IDENTIFIER");
		catNameKey = prop.getProperty("QUOKA_C_JSON_KEY_CAT_NAME");
		catTypeKey = prop.getProperty("QUOKA_C_JSON_KEY_CAT_TYPE");
		catIdKey = prop.getProperty("QUOKA_C_JSON_KEY_CAT_ID");
		C_MAIN_CATEGORIES_URL = prop.getProperty("QUOKA_C_MAIN_CATEGORIES_URL");
		C_SECOND_LEVEL_CATEGORIES_URL = prop.getProperty("QUOKA_C_SECOND_LEVEL_CATEGORIES_URL");
		C_THIRD_LEVEL_CATEGORIES_URL = prop.getProperty("QUOKA_C_THIRD_LEVEL_CATEGORIES_URL");
		C_PATTERN_MAIN_CAT = Pattern.compile(prop.getProperty("QUOKA_C_PATTERN_MAIN_CAT"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		C_PATTERN_2ND_CAT = Pattern.compile(prop.getProperty("QUOKA_C_PATTERN_2ND_CAT"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Timber.d("%s: Parser update received!", getClass().getSimpleName());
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
	
}
