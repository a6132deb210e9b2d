/*
 * Starts a search cycle on Android versions before 8, where BackgroundSearchStarter uses a plain
 * IntentService. Each start runs one cycle on the service's worker thread.
 */
package de.jaldanex.kleinanzeigen.services;

import android.app.IntentService;
import android.content.Intent;

public class BackgroundSearchService extends IntentService {

    public BackgroundSearchService() {
        super("BackgroundSearchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        timber.log.Timber.i("BGS search cycle started!");
        BackgroundSearchRunner.runSearches(this);
    }
}
