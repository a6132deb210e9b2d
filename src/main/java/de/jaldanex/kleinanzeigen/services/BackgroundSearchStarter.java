/*
 * Chooses how a background search cycle is started: work enqueued to a JobIntentService on Android
 * 8 and later, or a plain started service before that.
 */
package de.jaldanex.kleinanzeigen.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

public class BackgroundSearchStarter {


    static void startSearchService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // JobIntentService needs every enqueue for one service class to use the same job id;
            // here that id is 4717.
            JobIntentService.enqueueWork(context, BackgroundSearchServiceOreo.class, 4717, new Intent());
        } else {
            context.startService(new Intent(context, BackgroundSearchService.class));
        }
    }
}
