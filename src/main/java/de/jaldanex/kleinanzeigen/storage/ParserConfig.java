/*
 * Keeps one process-wide set of parser properties, created lazily with the application context.
 * Loading reads the bundled parser.properties asset first. It then asks the app's config store for
 * properties and swaps them in only when their file.version is higher. getFileVersion and
 * getProperties read the result.
 */
package de.jaldanex.kleinanzeigen.storage;

import android.content.Context;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.util.ErrorLogger;

import timber.log.Timber;

import java.io.InputStream;
import java.util.Properties;

public class ParserConfig {
    private Context context;
    private Properties properties;
    private static ParserConfig instance;

    private ParserConfig(Context context) {
        this.context = context;
        properties = new Properties();
        loadProperties();
    }

    public static ParserConfig getInstance(Context context) {
        if (instance == null)
            instance = new ParserConfig(context.getApplicationContext());
        return instance;
    }

    private synchronized void loadProperties() {
        try (InputStream stream = context.getAssets().open("parser.properties")) {
            properties.load(stream);
        } catch (Exception e) {
            Timber.e(e, "Error loading parser.properties from device!");
            ErrorLogger.logError(e);
        }
        // replace the bundled properties if the app provides a newer file version
        Properties newProps = App.getInstance(context).getConfigStore().loadProperties();
        if (!newProps.isEmpty()) {
            // Both sets must carry a numeric file.version. A missing or non-numeric value throws
            // NumberFormatException here, outside the catch above. For example, a stored version
            // of 12 against a bundled 10 replaces the set, while 10 against 10 keeps the bundled
            // one.
            int newFileVersion = Integer.valueOf(newProps.getProperty("file.version"));
            int oldFileVersion = Integer.valueOf(properties.getProperty("file.version"));
            if (newFileVersion > oldFileVersion) {
                properties.clear();
                properties.putAll(newProps);
            }
        }
    }

    public int getFileVersion() {
        return Integer.valueOf(properties.getProperty("file.version"));
    }

    public synchronized Properties getProperties() {
        return properties;
    }


}
