package de.jaldanex.kleinanzeigen;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;

import de.jaldanex.kleinanzeigen.category.SearchManager;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;
import de.jaldanex.kleinanzeigen.storage.ParserUpdateManager;

import timber.log.Timber;

/**
 * Holds the app-wide singletons. Services, receivers and background tasks reach it through
 * getInstance, so every getter is thread-safe.
 */
public class App extends Application {

    /**
     * The remote parser.properties, on the same host as EbayWebClient's message of the day.
     */
    private static final String PARSER_URL = "http://www.app-vendor.example/android/kleinanzeigen/parser.properties";

    private AppPreferences preferences;
    private SearchManager searchManager;
    private boolean initialized;

    public static App getInstance(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Runs once per process; an alarm that starts the process cold calls it too.
     */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Timber.plant(new Timber.DebugTree());
        // The sites' clients hand their session cookies to the web view through the CookieSyncManager,
        // which must exist before its getInstance.
        CookieSyncManager.createInstance(this);

        // BackgroundSearchRunner posts its notifications to the channel "Standard".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Standard",
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Created once, because the constructor reads the recent queries from a file.
     */
    public synchronized AppPreferences getPreferences() {
        if (preferences == null) {
            preferences = new AppPreferences(this);
        }
        return preferences;
    }

    public synchronized SearchManager getSearchManager() {
        if (searchManager == null) {
            searchManager = new SearchManager(this);
        }
        return searchManager;
    }

    public synchronized ParserUpdateManager getConfigStore() {
        return ParserUpdateManager.getInstance(this, PARSER_URL);
    }
}
