/*
 * Gives typed access to the app's settings, which are kept in the default SharedPreferences under
 * keys read from string resources, and keeps recent search queries in a private properties file.
 * Getters return a fixed default when a key is unset, and setters write with apply(). The
 * constructor fills an in-memory query list once. addRecentQuery and clearRecentQueries change
 * that list and then call saveRecentQueries, which rewrites the whole file. The account check
 * combines getEmail and getPassword, which accept only the EBAY and QUOKA platforms.
 */
package de.jaldanex.kleinanzeigen.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.AdUtils;
import de.jaldanex.kleinanzeigen.util.AppSettings;

import timber.log.Timber;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * The context field used below is not declared here, so it comes from AppSettings.
 */
public class AppPreferences extends AppSettings {

    /**
     * Recent queries in insertion order, oldest first. filterRecentQueries hands out this same
     * list when the filter is empty.
     */
    private ArrayList<String> recentQueries;
    private SharedPreferences prefs;
    /**
     * Holds every key read from the properties file, not only recent queries, so saving writes the
     * other keys back too.
     */
    private Properties properties;
    private Resources resources;

    public AppPreferences(Context context) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        resources = context.getResources();
        properties = new Properties();
        recentQueries = new ArrayList<String>();
        // Must run only once per instance: loadRecentQueries appends to the list, so a second call
        // would add every entry twice.
        loadRecentQueries();
    }

    public String getStreetNumber() {
        return prefs.getString(resources.getString(R.string.pref_street_nr_key), "");
    }

    public String getTelephone() {
        return prefs.getString(resources.getString(R.string.pref_telephone_key), "");
    }

    public String getTelephonePrefix() {
        return prefs.getString(resources.getString(R.string.pref_telephone_prefix_key), "");
    }

    public boolean isAccountComplete(Platform platform) {
        return (platform == Platform.EBAY || platform == Platform.QUOKA) && getEmail(platform) != null &&
                getEmail(platform).matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
                && getPassword(platform) != null && getPassword(platform).trim().length() > 0;
    }

    public Boolean isAppCommentEnabled() {
        return prefs.getBoolean(resources.getString(R.string.pref_appcomment_key), true);
    }
    
    public boolean isCrashlyticsEnabled() {
        return prefs.getBoolean(resources.getString(R.string.pref_enable_crashlytics_key), true);
    }
    
    public boolean isFirstStartDismissed() {
        // Unlike its neighbours, this key is read through context.getString, which resolves the
        // same string resources.
        return prefs.getBoolean(context.getString(R.string.first_start_dismissed_pref), false);
    }

    public Boolean isNotifySoundEnabled() {
        return prefs.getBoolean(resources.getString(R.string.pref_notify_sound_key), true);
    }
    
    public boolean isSearchSiteEnabled(Platform site) {
        // The key is the resource prefix followed by the enum name, so each platform has its own
        // flag. A platform whose flag was never set counts as enabled.
        return prefs.getBoolean(resources.getString(R.string.pref_search_site_key_) + site.name(), true);
    }

    public Boolean isUseDesktopWebsite() {
        return prefs.getBoolean(resources.getString(R.string.pref_use_desktop_website_key), false);
    }

    public Boolean isShowMap() {
        return prefs.getBoolean(resources.getString(R.string.pref_show_map_key), false);
    }
    
    public boolean isTrackingEnabled() {
        return prefs.getBoolean(resources.getString(R.string.pref_enable_tracking_key), true);
    }

    /**
     * Entries are appended to recentQueries, and only keys starting with "recent.query." are
     * taken, shorter keys first, so "recent.query.10" follows "recent.query.9". A missing file
     * counts as first start and leaves the list unchanged. Other keys stay in properties and are
     * written back by saveRecentQueries.
     */
    public void loadRecentQueries() {
        try (InputStream in = context.openFileInput("kleinanzeigen.properties")) {
            properties.load(in);
            Object[] keys = properties.keySet().toArray();
            Arrays.sort(keys, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    int diff = a.toString().length() - b.toString().length();
                    return diff != 0 ? diff : a.toString().compareTo(b.toString());
                }
            });
            for (Object key : keys) {
                String property = key.toString();
                if (property.startsWith("recent.query.")) {
                    // Values are trimmed on load, in the same way addRecentQuery trims what it
                    // stores.
                    recentQueries.add(properties.getProperty(property).trim());
                }
            }
        } catch (FileNotFoundException e) {
            Timber.w(e, "Properties not found! First start?");
        } catch (IOException e) {
            Timber.e(e, "Error loading properties from file!");
        }
    }

    public void setFirstStartDismissed(boolean isDismissed) {
        prefs.edit().putBoolean(context.getString(R.string.first_start_dismissed_pref), isDismissed).apply();
    }

    public void setLastAdType(int lastAdType) {
        prefs.edit().putInt(resources.getString(R.string.pref_last_adtype_key), lastAdType).apply();
    }

    /**
     * Synchronized like getLastAlarmUpdate, so threads sharing this instance take turns on this
     * key; apply() still commits to disk later.
     */
    public synchronized void setLastAlarmUpdate(long lastUpdate) {
        prefs.edit().putLong(resources.getString(R.string.pref_last_alarm_update), lastUpdate).apply();
    }

    public void setLastDistance(int lastDistance) {
        prefs.edit().putInt(resources.getString(R.string.pref_last_distance_key), lastDistance).apply();
    }

    public void setLastMaxCount(int lastMaxCount) {
        prefs.edit().putInt(resources.getString(R.string.pref_last_maxcount_key), lastMaxCount).apply();
    }

    public void setLastMaxPrice(int lastMaxPrice) {
        prefs.edit().putInt(resources.getString(R.string.pref_last_maxprice_key), lastMaxPrice).apply();
    }

    public void setLastMinPrice(int lastMinPrice) {
        prefs.edit().putInt(resources.getString(R.string.pref_last_minprice_key), lastMinPrice).apply();
    }

    public void setLastMotd(int motdId) {
        prefs.edit().putInt(resources.getString(R.string.pref_last_motd_key), motdId).apply();
    }

    public void setLastPicOnly(boolean isPicOnly) {
        prefs.edit().putBoolean(resources.getString(R.string.pref_last_piconly_key), isPicOnly).apply();
    }

    public void setLastSort(int lastSort) {
        prefs.edit().putInt(resources.getString(R.string.pref_last_sort_key), lastSort).apply();
    }

    public void setLastSortBookmarks(int lastSortBookmarks) {
        prefs.edit().putInt(resources.getString(R.string.pref_last_sort_key_bookmarks), lastSortBookmarks).apply();
    }

    public void setSearchSiteEnabled(Platform site, boolean isEnabled) {
        // Writes the same composed prefix-plus-name key that isSearchSiteEnabled reads.
        prefs.edit().putBoolean(resources.getString(R.string.pref_search_site_key_) + site.name(), isEnabled).apply();
    }

    public void saveRecentQueries() {
        // Every stored recent.query.* key is dropped first, so a shorter list leaves no stale
        // higher-numbered entries. For example, after clearing three queries, keys 0 to 2 are
        // removed and none are added again.
        Object[] keys = properties.keySet().toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
            String property = key.toString();
            if (property.startsWith("recent.query.")) {
                properties.remove(property);
            }
        }
        // Keys are renumbered from 0 in list order, so they stay contiguous and loadRecentQueries
        // restores the same order.
        for (int i = 0; i < recentQueries.size(); i++) {
            properties.put("recent.query." + i, recentQueries.get(i));
        }
        try (OutputStream out = context.openFileOutput("kleinanzeigen.properties", Context.MODE_PRIVATE)) {
            // Private mode replaces the whole file. Write failures are only logged,
            // and the in-memory list keeps its state.
            properties.save(out, "Kleinazeigen settings");
        } catch (Exception e) {
            Timber.e(e, "Error saving properties to file!");
        }
    }

    public boolean addRecentQuery(String recent) {
        // Rejects null or empty input and any query that AdUtils.containsIgnoreCaseInList reports
        // as already in the list. The check uses the untrimmed input, while the stored entry is
        // trimmed.
        if (!TextUtils.isEmpty(recent) && !AdUtils.containsIgnoreCaseInList(recentQueries, recent)) {
            recentQueries.add(recent.trim());
            // Caps the list at 1000 by dropping the oldest entry: adding the 1001st query removes
            // index 0.
            if (recentQueries.size() > 1000) {
                recentQueries.remove(0);
            }
            // Every accepted query rewrites the whole file.
            saveRecentQueries();
            return true;
        }
        return false;
    }

    public void clearRecentQueries() {
        recentQueries.clear();
        saveRecentQueries();
    }

    public String getCity() {
        return prefs.getString(resources.getString(R.string.pref_city_key), "");
    }

    public int getFreezeOrientation() {
        // The value is stored as a string and parsed here. An unset key yields 0, and a
        // non-numeric stored value throws NumberFormatException.
        return Integer.valueOf(prefs.getString(resources.getString(R.string.pref_freeze_orientation), "0"));
    }

    public String getEmail(Platform platform) {
        switch (platform) {
            case EBAY:
                return prefs.getString(resources.getString(R.string.pref_email_key), "").trim();
            case QUOKA:
                return prefs.getString(resources.getString(R.string.pref_email_key_quoka), "").trim();
        }
        // Reached for any platform other than EBAY and QUOKA.
        throw new UnsupportedOperationException("getEmail:" + platform.getShortName() + " not supported!");
    }

    public String getFooter() {
        return prefs.getString(resources.getString(R.string.pref_footer_key), "");
    }

    public String getDefaultFooter() {
        return resources.getString(R.string.pref_footer_default);
    }

    public String getImprint() {
        return prefs.getString(resources.getString(R.string.pref_imprint_key), "");
    }

    public int getLastAdType() {
        return prefs.getInt(resources.getString(R.string.pref_last_adtype_key), 0);
    }

    public synchronized long getLastAlarmUpdate() {
        return prefs.getLong(resources.getString(R.string.pref_last_alarm_update), 0);
    }

    public int getLastDistance() {
        // Defaults differ per key: distance starts at 3, both prices at -1, and counts and sort
        // modes at 0.
        return prefs.getInt(resources.getString(R.string.pref_last_distance_key), 3);
    }

    public int getLastMaxCount() {
        return prefs.getInt(resources.getString(R.string.pref_last_maxcount_key), 0);
    }

    public int getLastMaxPrice() {
        return prefs.getInt(resources.getString(R.string.pref_last_maxprice_key), -1);
    }

    public int getLastMinPrice() {
        return prefs.getInt(resources.getString(R.string.pref_last_minprice_key), -1);
    }

    public int getLastMotd() {
        return prefs.getInt(resources.getString(R.string.pref_last_motd_key), 0);
    }

    public boolean isLastPicOnly() {
        return prefs.getBoolean(resources.getString(R.string.pref_last_piconly_key), false);
    }

    public int getLastSort() {
        return prefs.getInt(resources.getString(R.string.pref_last_sort_key), 0);
    }

    public int getLastSortBookmarks() {
        return prefs.getInt(resources.getString(R.string.pref_last_sort_key_bookmarks), 0);
    }

    public String getName() {
        return prefs.getString(resources.getString(R.string.pref_name_key), "");
    }

    public String getPassword(Platform platform) {
        switch (platform) {
            case EBAY:
                return prefs.getString(resources.getString(R.string.pref_password_key), "").trim();
            case QUOKA:
                return prefs.getString(resources.getString(R.string.pref_password_key_quoka), "").trim();
        }
        throw new UnsupportedOperationException("getPassword:" + platform.getShortName() + " not supported!");
    }

    public String getPlz() {
        return prefs.getString(resources.getString(R.string.pref_plz_key), "");
    }

    /**
     * An empty or null filter returns the live list itself, so a caller that changes it changes
     * the stored queries. Otherwise a new list holds, in order, the entries for which
     * AdUtils.containsIgnoreCase matches the filter.
     */
    public List<String> filterRecentQueries(String filter) {
        if (TextUtils.isEmpty(filter)) {
            return recentQueries;
        } else {
            List<String> matches = new ArrayList<String>();
            for (String recent : recentQueries) {
                if (AdUtils.containsIgnoreCase(recent, filter)) {
                    matches.add(recent);
                }
            }
            return matches;
        }
    }

    public String getStreet() {
        return prefs.getString(resources.getString(R.string.pref_street_key), "");
    }
}
