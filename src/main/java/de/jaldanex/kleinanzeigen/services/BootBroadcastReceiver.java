/*
 * Keeps an hourly, inexact, device-waking alarm aimed at AlarmBroadcastReceiver while any saved
 * search is active, and cancels it when none is. On boot it arms the alarm with a 30-second delay.
 */
package de.jaldanex.kleinanzeigen.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;
import de.jaldanex.kleinanzeigen.storage.SavedSearchDatabase;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction("de.example.kleinanzeigen.BACKGROUND_SEARCH");
        // The same request code and action are used on every call, so the same PendingIntent comes
        // back each time. cancel therefore matches the alarm that was set, and setting the alarm
        // again replaces it.
        return PendingIntent.getBroadcast(context, 1712, intent, 0);
    }

    // whether this process has already set the repeating alarm
    private static boolean scheduled = false;

    public static synchronized void updateAlarm(Context context, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            boolean hasActive = SavedSearchDatabase.getInstance(context).hasActiveSearch();
            AppPreferences prefs = App.getInstance(context).getPreferences();

            if (hasActive) {
                // re-arm when not set yet or when the last alarm is more than an hour old
                if (!scheduled || System.currentTimeMillis() - prefs.getLastAlarmUpdate() > AlarmManager.INTERVAL_HOUR) {
                    scheduled = true;
                    // With ELAPSED_REALTIME the delay is a point in time counted from boot. The
                    // boot call's 30000 means the first alarm fires about 30 seconds after
                    // startup.
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, AlarmManager.INTERVAL_HOUR, createAlarmIntent(context));
                    timber.log.Timber.d("BackgroundSearch Alarm set!");
                } else {
                    timber.log.Timber.d("BackgroundSearch Alarm is up and running!");
                }
            } else {
                alarmManager.cancel(createAlarmIntent(context));
                timber.log.Timber.d("BackgroundSearch Alarm was un-set! No active searches!");
                // Resetting to 0 makes the next call with an active search treat the alarm as
                // stale and set it again.
                prefs.setLastAlarmUpdate(0);
            }
        } catch (Exception e) {
            // On any failure the alarm is left as it was.
            timber.log.Timber.e(e, "Error loading saved searches!");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        timber.log.Timber.d("Received Intent: %s", intent);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The boot path is the only one that arms the alarm from this receiver.
            updateAlarm(context, 30000L);
        }
    }

}
