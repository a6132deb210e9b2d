/*
 * Loads a category hierarchy and the extra form fields of a chosen category path, by scraping
 * pages with regexes and reading JSON. The first call fetches the level 1 page. That fetch yields
 * the top-level list, a CSRF token and a JSON tree, which is stored statically. Levels 2 to 4 are
 * then read from that JSON tree without further requests, so a level 1 load must succeed before
 * any deeper level can be served. Each level, and the form fields, are cached under the parent ids
 * joined with "|||". URLs, patterns and JSON key names come from Properties, set at construction
 * and replaced whenever a sticky PropertiesHolder event arrives.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.text.Html;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.model.AdditionalField;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.CategoryTree;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;
import lombok.SneakyThrows;

/**
 * Loads the eBay category tree and the additional input fields of categories.
 * This class is not thread-safe.
 */
public class CategoryLoader extends WebClient {

    /**
     * Keyed by the ids of the chosen path joined with "|||", e.g. "12|||345|||6789" for three
     * levels. Cached lists are handed out directly, so callers share the same AdditionalField
     * objects.
     */
    private Map<String, List<AdditionalField>> formCache;
    /**
     * Each map is keyed by the parent path and holds the children one level below, so
     * level2Cache holds level 2 lists.
     */
    private Map<String, CategoryTree> level2Cache;
    /**
     * Keyed by level 1 and level 2 ids joined with "|||", e.g. "12|||345".
     */
    private Map<String, CategoryTree> level3Cache;
    /**
     * Keyed by three ids joined with "|||", e.g. "12|||345|||6789".
     */
    private Map<String, CategoryTree> level4Cache;
    /**
     * Overwritten each time a fetched page matches csrfPattern and kept unchanged when it does
     * not; sent with every form post under csrfPostKey.
     */
    private String csrfToken = "";

    /**
     * Stays null until a level 1 load completes, and an empty tree is treated as a miss, so the
     * page is fetched again.
     */
    private CategoryTree level1Cache;

    /**
     * These statics are reassigned by every updateParsePatterns call and read on each load, so new
     * configuration applies to the next request without rebuilding the instance.
     */
    private static String checkAdditionalInputsUrl;
    private static String level1CatsUrl;
    private static String postCategoryIdParam;
    private static String postParentCategoryIdParam;
    private String jsonKeyCategoryTree;
    private String jsonKeyIdentifier;
    private String jsonKeyName;
    private String jsonKeyFieldName;
    private String jsonKeyChildrenDescription;
    private String jsonKeyChildren;
    private static String csrfPostKey;
    private static CategoryLoader sharedInstance;
    private static Pattern level1CatPattern;
    private static Pattern additionalInputPattern;
    private static Pattern additionalInputValuesPattern;
    private static Pattern csrfPattern;
    private static Pattern categoryTreePattern;
    /**
     * Parsed from the level 1 page and replaced on every fresh level 1 load; null until then, in
     * which case each of the level 2 to 4 loaders throws a LoadException.
     */
    private static JSONObject categoryTree;

    /**
     * Patterns are set from ParserConfig before registering. Lookups are therefore ready even if
     * no event was ever posted, and a sticky PropertiesHolder already posted is delivered on
     * registration and overrides them.
     */
    private CategoryLoader(Context context) {
        super();
        // Requests go through the same client and context objects that EbayWebClient holds.
        this.httpClient = EbayWebClient.getInstance(context).getHttpClient();
        this.httpContext = EbayWebClient.getInstance(context).getHttpContext();
        this.level2Cache = new HashMap<String, CategoryTree>();
        this.level3Cache = new HashMap<String, CategoryTree>();
        this.level4Cache = new HashMap<String, CategoryTree>();
        this.formCache = new HashMap<String, List<AdditionalField>>();
        updateParsePatterns(ParserConfig.getInstance(context).getProperties());
        EventBus.getDefault().register(this);
    }

    /**
     * SneakyThrows lets the LoadExceptions below escape without a throws clause. A non-empty
     * cached tree is returned without a request.
     */
    @SneakyThrows
    private CategoryTree loadLevel1Categories() {
        if (this.level1Cache != null && !this.level1Cache.isEmpty()) {
            return this.level1Cache;
        }

        HttpGet getRequest = new HttpGet(level1CatsUrl);
        HttpResponse response;
        try {
            response = this.httpClient.execute(getRequest, this.httpContext);
            // Any status other than 200 aborts before the body is parsed, releasing the connection.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                getRequest.abort();
                throw new LoadException("Network error while loading categories(1)! HTTP Status: "
                        + response.getStatusLine().getStatusCode());
            }
            // The CSRF token is taken from this page, so a form post made after this load carries
            // it.
            String html = readUtf8Text(getRequest, response, null);
            extractCsrfToken(html);

            // Each match gives two strings, from groups 1 and 2, each trimmed and HTML-unescaped.
            // Each becomes a level 1 Category with the last flag false; at lower levels that flag
            // is set only when an entry has no children array.
            Matcher matcher = level1CatPattern.matcher(html);
            List<Category> children = new ArrayList<Category>();
            while (matcher.find()) {
                children.add(new Category(Platform.EBAY, Html.fromHtml(matcher.group(1).trim()).toString(), Html.fromHtml(matcher.group(2).trim()).toString(), 1,
                        false));
            }
            // Without the embedded JSON tree the load fails with a LoadException, and level1Cache
            // is left unset, so the next call fetches the page again.
            matcher = categoryTreePattern.matcher(html);
            if (matcher.find()) {
                categoryTree = new JSONObject(matcher.group(1));
            } else {
                throw new JSONException("Error loading JSON category tree!");
            }
            checkAborted();
            // The tree has no description. An empty children list is stored but not served from
            // cache, because of the isEmpty check above.
            this.level1Cache = new CategoryTree(null, children);
            return this.level1Cache;
        } catch (ClientProtocolException e) {
            throw new LoadException("Error accessing level 1 categories!", e);
        } catch (IOException e) {
            throw new LoadException("Error accessing level 1 categories!", e);
        } catch (JSONException e) {
            throw new LoadException("JSON Error accessing categories tree!", e);
        }
    }

    /**
     * Finds the level 1 entry in the JSON tree by identifier and turns its children array into
     * level 2 categories. An unknown id, or a missing key on any child, ends as a LoadException.
     * Only non-empty results are served from the cache.
     */
    private CategoryTree loadLevel2Categories(final String level1CatId) throws LoadException {
        if (this.level2Cache.containsKey(level1CatId) && this.level2Cache.get(level1CatId).getCategoryCount() > 0) {
            return this.level2Cache.get(level1CatId);
        }
        if (categoryTree == null) {
            throw new LoadException(new JSONException("Error loading JSON category tree (is null)!"));
        }
        try {
            List<Category> children = new ArrayList<Category>();
            JSONObject child = findChildByIdentifier(categoryTree.getJSONObject(jsonKeyCategoryTree), level1CatId);
            if (child != null) {
                JSONArray childrenJson = child.getJSONArray(jsonKeyChildren);
                for (int k = 0; k < childrenJson.length(); k++) {
                    // The last argument is true when the child has no children array, or when that
                    // key maps to something other than an array, since optJSONArray returns null
                    // then.
                    Category cat = new Category(Platform.EBAY, childrenJson.getJSONObject(k).getString(jsonKeyIdentifier), childrenJson.getJSONObject(k).getString(jsonKeyName),
                            childrenJson.getJSONObject(k).getString(jsonKeyFieldName), 2, childrenJson.getJSONObject(k).optJSONArray(jsonKeyChildren) == null);

                    children.add(cat);
                }
                // The parent's children-description is HTML-stripped and becomes the tree
                // description shown with its children.
                String description = child.getString(jsonKeyChildrenDescription);
                CategoryTree result = new CategoryTree(Html.fromHtml(description).toString(), children);
                this.level2Cache.put(level1CatId, result);
                return result;
            } else {
                throw new JSONException("Error loading JSON category tree (none found)!");
            }
        } catch (JSONException e) {
            throw new LoadException("Error loading JSON category tree!", e);
        }
    }

    /**
     * Walks the JSON tree two steps, level 1 id then level 2 id, and builds level 3 categories the
     * same way as level 2.
     */
    private CategoryTree loadLevel3Categories(final String level1CatId, final String level2CatId) throws LoadException {
        String combinedId = level1CatId + "|||" + level2CatId;
        if (this.level3Cache.containsKey(combinedId) && this.level3Cache.get(combinedId).getCategoryCount() > 0) {
            return this.level3Cache.get(combinedId);
        }
        if (categoryTree == null) {
            throw new LoadException(new JSONException("Error loading JSON category tree (is null)!"));
        }
        try {
            List<Category> children = new ArrayList<Category>();
            JSONObject child2 = findChildByIdentifier(
                    findChildByIdentifier(categoryTree.getJSONObject(jsonKeyCategoryTree), level1CatId), level2CatId);

            if (child2 != null) {
                JSONArray childrenJson2 = child2.getJSONArray(jsonKeyChildren);
                for (int j = 0; j < childrenJson2.length(); j++) {
                    Category cat = new Category(Platform.EBAY, childrenJson2.getJSONObject(j).getString(jsonKeyIdentifier), childrenJson2.getJSONObject(j).getString(jsonKeyName),
                            childrenJson2.getJSONObject(j).getString(jsonKeyFieldName), 3, childrenJson2.getJSONObject(j).optJSONArray(jsonKeyChildren) == null);
                    children.add(cat);
                }
                String description = child2.getString(jsonKeyChildrenDescription);
                CategoryTree result = new CategoryTree(Html.fromHtml(description).toString(), children);
                this.level3Cache.put(combinedId, result);
                return result;
            } else {
                throw new JSONException("Error loading JSON category tree (none found)!");
            }
        } catch (JSONException e) {
            throw new LoadException("Error loading JSON category tree!", e);
        }
    }

    /**
     * Walks three steps down the JSON tree. Every level 4 entry gets true as its last flag,
     * whether or not it has a children array, since no deeper level is loaded.
     */
    private CategoryTree loadLevel4Categories(final String level1CatId, final String level2CatId, final String level3CatId) throws LoadException {
        String combinedId = level1CatId + "|||" + level2CatId + "|||" + level3CatId;
        if (this.level4Cache.containsKey(combinedId) && this.level4Cache.get(combinedId).getCategoryCount() > 0) {
            return this.level4Cache.get(combinedId);
        }
        if (categoryTree == null) {
            throw new LoadException(new JSONException("Error loading JSON category tree (is null)!"));
        }
        try {
            List<Category> children = new ArrayList<Category>();
            JSONObject child3 = findChildByIdentifier(
                    findChildByIdentifier(
                            findChildByIdentifier(categoryTree.getJSONObject(jsonKeyCategoryTree), level1CatId), level2CatId), level3CatId);
            if (child3 != null) {
                JSONArray childrenJson3 = child3.getJSONArray(jsonKeyChildren);
                for (int k = 0; k < childrenJson3.length(); k++) {
                    Category cat = new Category(Platform.EBAY, childrenJson3.getJSONObject(k).getString(jsonKeyIdentifier), childrenJson3.getJSONObject(k).getString(jsonKeyName),
                            childrenJson3.getJSONObject(k).getString(jsonKeyFieldName), 4, true);
                    children.add(cat);
                }
                String description = child3.getString(jsonKeyChildrenDescription);
                CategoryTree result = new CategoryTree(Html.fromHtml(description).toString(), children);
                this.level4Cache.put(combinedId, result);
                return result;
            } else {
                throw new JSONException("Error loading JSON category tree (none found)!");
            }
        } catch (JSONException e) {
            throw new LoadException("Error loading JSON category tree!", e);
        }
    }

    /**
     * Keeps the previous token when no match is found, so a page without one still lets later
     * posts send the last known token.
     */
    private void extractCsrfToken(String html) {
        Matcher csrfMatcher = csrfPattern.matcher(html);
        if (csrfMatcher.find()) {
            this.csrfToken = csrfMatcher.group(1);
        } else {
            Timber.w("Could not find CSRF!");
        }
    }

    /**
     * Scans only the direct children of parentJson and returns the first whose identifier equals
     * the given one ignoring case, or null when none does. optString means an entry without an
     * identifier key is skipped rather than causing an exception.
     */
    private JSONObject findChildByIdentifier(JSONObject parentJson, String identifier) throws JSONException {
        JSONArray children = parentJson.getJSONArray(jsonKeyChildren);
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            if (identifier.equalsIgnoreCase(child.optString(jsonKeyIdentifier))) {
                return child;
            }

        }
        return null;
    }

    /**
     * Synchronized on the class so that only one instance is created. The context is used only on
     * the first call; later contexts are ignored.
     */
    public synchronized static CategoryLoader getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CategoryLoader(context);
        }
        return sharedInstance;
    }

    /**
     * Replaces all patterns, URLs, form parameter names and JSON keys. The caches are not cleared,
     * so trees already loaded under the old configuration keep being returned.
     */
    public synchronized void updateParsePatterns(Properties properties) {
        // DOTALL lets '.' span newlines in the HTML, and CASE_INSENSITIVE makes tag and attribute
        // case irrelevant.
        additionalInputPattern =  Pattern.compile(properties.getProperty("EBAY_C_PATTERN_ADDITIONAL_INPUT"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        additionalInputValuesPattern =  Pattern.compile(properties.getProperty("EBAY_C_PATTERN_ADDITIONAL_INPUT_VALUES"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        level1CatPattern =  Pattern.compile(properties.getProperty("EBAY_C_PATTERN_LEVEL1_CAT"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        categoryTreePattern =  Pattern.compile(properties.getProperty("EBAY_C_PATTERN_CAT_TREE"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

        level1CatsUrl = properties.getProperty("EBAY_C_LEVEL1_CATS_URL");
        String level2CatsUrl = properties.getProperty("EBAY_C_LEVEL2_CATS_URL");
        String level3CatsUrl = properties.getProperty("EBAY_C_LEVEL3_CATS_URL");
        String level4CatsUrl = properties.getProperty("EBAY_C_LEVEL4_CATS_URL");
        checkAdditionalInputsUrl = properties.getProperty("EBAY_C_CHECK_ADDITIONAL_INPUTS_URL");

        postCategoryIdParam = properties.getProperty("EBAY_C_POST_PARAM_CATEGORY_ID");
        postParentCategoryIdParam = properties.getProperty("EBAY_C_POST_PARAM_PARENT_CATEGORY_ID");
        csrfPostKey = properties.getProperty("EBAY_POST_KEY_CSRF");

        String jsonKeysItems = properties.getProperty("EBAY_C_JSON_KEY_ITEMS");
        String jsonKeyIsLeaf = properties.getProperty("EBAY_C_JSON_KEY_LEAF");
        String jsonKeyPostParam = properties.getProperty("EBAY_C_JSON_KEY_POST_PARAM");
        String jsonKeyValue = properties.getProperty("EBAY_C_JSON_KEY_VALUE");
        String jsonKeyId = properties.getProperty("EBAY_C_JSON_KEY_ID");
        String jsonKeyHeadline = properties.getProperty("EBAY_C_JSON_KEY_HEADLINE");

        jsonKeyCategoryTree = properties.getProperty("EBAY_C_JSON_KEY_CATEGORYTREE");
        jsonKeyIdentifier = properties.getProperty("EBAY_C_JSON_KEY_IDENTIFIER");
        jsonKeyName = properties.getProperty("EBAY_C_JSON_KEY_NAME");
        jsonKeyFieldName = properties.getProperty("EBAY_C_JSON_KEY_FIELDNAME");
        jsonKeyChildren = properties.getProperty("EBAY_C_JSON_KEY_CHILDREN");
        jsonKeyChildrenDescription = properties.getProperty("EBAY_C_JSON_KEY_CHILDRENDESCRIPTION");

        csrfPattern =  Pattern.compile(properties.getProperty("EBAY_PATTERN_CSRF"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

        Timber.d("%s: Parser update received!", this.getClass().getSimpleName());
    }

    /**
     * Ensures a level 1 load, and with it a CSRF token, before posting the chosen path. It then
     * parses each returned form field. A level 3 or 4 category is sent under its own post
     * parameter name, and fields with those names are dropped from the result, since the path
     * already supplies them.
     */
    @SneakyThrows
    public List<AdditionalField> loadAdditionalInputs(Category level1Cat, Category level2Cat, Category level3Cat, Category level4Cat) throws LoadException {

        loadLevel1Categories();

        List<AdditionalField> result = new ArrayList<AdditionalField>();

        List<String> params = new ArrayList<String>();
        try {
            StringBuffer cacheKey = new StringBuffer();

            HttpPost postRequest = new HttpPost(checkAdditionalInputsUrl);
            List<NameValuePair> data = new ArrayList<NameValuePair>();

            if (level1Cat != null) {
                // Level 1 goes under the parent-id parameter and level 2 under the category-id
                // parameter. The cache key grows in the same order, so "12" then "345" gives
                // "12|||345".
                data.add(new BasicNameValuePair(postParentCategoryIdParam, level1Cat.getId()));
                cacheKey.append(level1Cat.getId());
            }

            if (level2Cat != null) {
                data.add(new BasicNameValuePair(postCategoryIdParam, level2Cat.getId()));
                cacheKey.append("|||").append(level2Cat.getId());
            }

            if (level3Cat != null) {
                data.add(new BasicNameValuePair(level3Cat.getPostParam(), level3Cat.getId()));
                params.add(level3Cat.getPostParam());
                cacheKey.append("|||").append(level3Cat.getId());
            }
            if (level4Cat != null) {
                data.add(new BasicNameValuePair(level4Cat.getPostParam(), level4Cat.getId()));
                params.add(level4Cat.getPostParam());
                cacheKey.append("|||").append(level4Cat.getId());
            }

            // On a hit the same field objects are returned with their values cleared. Any value a
            // caller set earlier is lost, including for other holders of that list.
            if (this.formCache.get(cacheKey.toString()) != null) {
                for (AdditionalField field : this.formCache.get(cacheKey.toString())) {
                    // Reset value (might be set earlier)
                    field.setValue(null);
                }
                return this.formCache.get(cacheKey.toString());
            }

            // The token is added only after the cache check, so a cache hit sends no request and
            // leaves the token unchanged.
            data.add(new BasicNameValuePair(csrfPostKey, this.csrfToken));

            postRequest.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            HttpResponse response = this.httpClient.execute(postRequest, this.httpContext);
            String html = readUtf8Text(postRequest, response, null);
            // Refreshes the token from the response for the next post.
            extractCsrfToken(html);

            Matcher matcher = additionalInputPattern.matcher(html);
            while (matcher.find()) {
                // Group 2 is the field's name, used as the field value; group 1 is its label.
                String value = new StringBuilder(matcher.group(2).trim()).toString();
                if (params.contains(value)) {
                    continue;
                }
                AdditionalField field;
                String label = Html.fromHtml(matcher.group(1).trim()).toString();

                // A field is required when its label has a "*" or the whole match contains
                // "mandatory". For example, label "Size" in a match containing "mandatory" becomes
                // "Size *". A label of "Size *" stays as it is, with any tags removed.
                if (label.contains("*") || matcher.group().contains("mandatory")) {
                    label = label.replaceAll("<.*?>", "").trim();
                    if (!label.contains("*")) {
                        label = label + " *";
                    }
                    field = new AdditionalField(value, label, true);
                } else {
                    field = new AdditionalField(value, label, false);
                }
                // Starts as TEXT and turns into DROPDOWN as soon as the values pattern finds an
                // option inside this field's match. Each option is added with group 2 as the first
                // argument and group 1 as the second.
                field.setType(AdditionalField.FieldType.TEXT);

                Matcher selectMatcher = additionalInputValuesPattern.matcher(matcher.group());

                while (selectMatcher.find()) {
                    field.setType(AdditionalField.FieldType.DROPDOWN);
                    field.addAttribute(selectMatcher.group(2).trim(), selectMatcher.group(1).trim());
                }
                result.add(field);
            }
            // Like the category caches, only a non-empty list is kept: an error page or an expired
            // session yields no fields, and the category is asked for again next time.
            if (!result.isEmpty()) {
                this.formCache.put(cacheKey.toString(), result);
            }
            return result;

        } catch (UnsupportedEncodingException e) {
            throw new LoadException("Error accessing level 1 categories!", e);
        } catch (ClientProtocolException e) {
            throw new LoadException("Error accessing level 1 categories!", e);
        } catch (IOException e) {
            throw new LoadException("Error accessing level 1 categories!", e);
        }

    }

    /**
     * Picks the loader from the parent's level. parentStack index 0 must hold the level 1 ancestor
     * and index 1 the level 2 ancestor. For example, a level 3 parent with stack [A, B] calls
     * loadLevel4Categories(A.id, B.id, parent.id). A null parent, or any level other than 1 to 3,
     * returns the level 1 list.
     */
    public CategoryTree loadCategoryChildren(Category parent, Stack<Category> parentStack) throws LoadException {
        CategoryTree result;
        if (parent != null) {
            int level = parent.getLevel();
            if (level == 1) {
                result = loadLevel2Categories(parent.getId());
            } else if (level == 2) {
                result = loadLevel3Categories(parentStack.get(0).getId(), parent.getId());
            } else if (level == 3) {
                result = loadLevel4Categories(parentStack.get(0).getId(), parentStack.get(1).getId(), parent.getId());
            } else {
                result = loadLevel1Categories();
            }
        } else {
            result = loadLevel1Categories();
        }
        return result;
    }

    /**
     * Values this loader supplies to the WebClient base class.
     */
    @Override
    protected String getLogTag() {
        return "Kleinanzeigen";
    }

    @Override
    protected String getMotdUrl() {
        return "http://www.app-news.example/android/kleinanzeigen/motd.txt";
    }

    @Override
    protected long getExpectedLength() {
        return 3500;
    }

    /**
     * Sticky, so the most recent PropertiesHolder is also delivered when the instance registers.
     * Each event replaces the parse configuration through the synchronized updateParsePatterns.
     */
    @Subscribe(sticky = true)
    public void onEvent(PropertiesHolder event) {
        this.updateParsePatterns(event.getProperties());
    }

}
