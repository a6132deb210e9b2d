/*
 * Handles the repeating background-search alarm. It initialises the App and records the current
 * time as the last alarm update, which BootBroadcastReceiver.updateAlarm compares to decide
 * whether to re-arm. It then starts one search cycle.
 */
package de.jaldanex.kleinanzeigen.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.jaldanex.kleinanzeigen.App;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "de.example.kleinanzeigen.BACKGROUND_SEARCH".equals(intent.getAction())) {
            App.getInstance(context).init();
            timber.log.Timber.i("Reveived alarm to start background searches!");
            App.getInstance(context).getPreferences().setLastAlarmUpdate(System.currentTimeMillis());
            BackgroundSearchStarter.startSearchService(context);
        }
    }

}
