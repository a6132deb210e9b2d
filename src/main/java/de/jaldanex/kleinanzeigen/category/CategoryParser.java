/*
 * Lists the child categories of a category by fetching JSON over HTTP from a configured URL plus
 * the category id and turning one array of that JSON into a CategoryTree of Category objects. The
 * URL prefix, the JSON key names and the premium ids to drop live in static fields. updateConfig
 * sets them once in the constructor and again whenever a sticky PropertiesHolder event arrives
 * over the EventBus. Callers obtain the single instance through getInstance and go through
 * getChildCategories, which turns a null parent into the root id "0". Built trees are cached per
 * request URL.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.text.Html;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.exception.RequestException;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.CategoryTree;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;

public class CategoryParser extends WebClient {

    private static CategoryParser instance = null;

    /**
     * Keyed by the full request URL. An entry is stored only after a complete successful parse, so
     * a failed load is fetched again on the next call.
     */
    private HashMap<String, CategoryTree> cache = new HashMap<String, CategoryTree>();

    /**
     * Static, so all readers see whatever the latest updateConfig call stored.
     */
    private static String keyClassName, keyClassId, keyHasChildren, keyChildren, keySiblings, keyCurrent, categoryUrl;

    /**
     * Ids compared by exact string equality against each child's id.
     */
    private static String[] premiumCategories;

    /**
     * Registering after the first config read means a sticky PropertiesHolder already on the bus
     * is delivered at once and overrides those values.
     */
    private CategoryParser(Context context) {
        updateConfig(ParserConfig.getInstance(context).getProperties());
        EventBus.getDefault().register(this);
    }

    public static synchronized CategoryParser getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, so the singleton does not keep the caller's Context
            // alive.
            instance = new CategoryParser(context.getApplicationContext());
        }

        return instance;
    }

    private CategoryTree loadCategory(int level, String categoryId) throws LoadException, RequestException, GeneralException {
        CategoryTree rootCat = new CategoryTree();

        // For example, a prefix ending in "id=" and the id "12" give a URL ending in "id=12".
        String url = categoryUrl + categoryId;

        // A hit returns the same tree object built earlier, without any network request.
        if (cache.get(url) != null) {
            return cache.get(url);
        }

        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            String jsonStr = readUtf8Text(httpGet, httpResponse, null);
            JSONObject jsonObject = new JSONObject(jsonStr);

            // The root request ("0") gets no title; other levels take it from the current object,
            // HTML entities decoded.
            if (!"0".equals(categoryId) && jsonObject.has(keyCurrent)) {
                JSONObject catObj = jsonObject.getJSONObject(keyCurrent);

                if (catObj.has(keyClassName)) {
                    rootCat.setTitle(Html.fromHtml(catObj.getString(keyClassName)).toString());
                }
            }

            // The root lists its entries under the sibling key, every other level under the
            // children key.
            JSONArray catListObj = jsonObject.getJSONArray("0".equals(categoryId) ? keySiblings : keyChildren);

            for (int i = 0; i < catListObj.length(); i++) {
                JSONObject childCategoryObj = catListObj.optJSONObject(i);

                // The last argument marks a leaf: true when the JSON says the entry has no
                // children.
                Category childCategory = new Category(
                        Platform.DHD24,
                        childCategoryObj.getString(keyClassId),
                        childCategoryObj.getString(keyClassName),
                        level,
                        !childCategoryObj.getBoolean(keyHasChildren)
                );

                boolean premium = false;

                for (String premiumCategory : premiumCategories) {
                    if (premiumCategory.equals(childCategory.getId())) {
                        premium = true;
                        break;
                    }
                }

                // Premium categories are left out of the tree entirely.
                if (!premium) {
                    rootCat.getCategories().add(childCategory);
                }
            }
        } catch (IOException ioe) {
            // Network failures become LoadException with the cause kept. Malformed JSON or a
            // missing key becomes RequestException without the cause.
            throw new LoadException("Fehler beim Zugriff auf das Internet!", ioe);
        } catch (JSONException jsone) {
            throw new RequestException("Fehlerhafte Daten bei der Kommunikation!");
        }

        cache.put(url, rootCat);

        return rootCat;
    }

    @Override
    protected long getExpectedLength() {
        return 3500L;
    }

    @Subscribe(sticky = true)
    public void onEvent(PropertiesHolder props) {
        updateConfig(props.getProperties());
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
     * The level grows by one per step down: the root's entries are level 0, their children level
     * 1.
     */
    public CategoryTree getChildCategories(Category parentCategory) throws LoadException, RequestException, GeneralException {
        if (parentCategory == null) {
            return loadCategory(0, "0");
        }

        return loadCategory(parentCategory.getLevel() + 1, parentCategory.getId());
    }

    public synchronized void updateConfig(Properties props) {
        categoryUrl = props.getProperty("DHD24_URL_CATEGORY_PROVIDER");
        // The list is split on commas with no trimming, so "5,7" gives "5" and "7", while "5, 7"
        // gives " 7", which never matches an id.
        premiumCategories = props.getProperty("DHD24_PREMIUM_CATEGORIES").split(",");
        keyHasChildren = props.getProperty("DHD24_JSON_KEY_HAS_CHILDREN");
        keyClassId = props.getProperty("DHD24_JSON_KEY_CLASS_ID");
        keyChildren = props.getProperty("DHD24_JSON_KEY_CHILDREN");
        keySiblings = props.getProperty("DHD24_JSON_KEY_SIBLINGS");
        keyClassName = props.getProperty("DHD24_JSON_KEY_CLASS_NAME");
        keyCurrent = props.getProperty("DHD24_JSON_KEY_CURRENT");
        Timber.d("%s: Parser update received!", getClass().getSimpleName());
    }

}
