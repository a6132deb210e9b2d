/*
 * Runs one search cycle on Android 8 and later, where BackgroundSearchStarter enqueues work to
 * this JobIntentService.
 */
package de.jaldanex.kleinanzeigen.services;

import android.content.Intent;

import androidx.core.app.JobIntentService;

public class BackgroundSearchServiceOreo extends JobIntentService {

    @Override
    protected void onHandleWork(final Intent intent) {
        timber.log.Timber.i("BGS search cycle started!");
        BackgroundSearchRunner.runSearches(this);
    }
}
