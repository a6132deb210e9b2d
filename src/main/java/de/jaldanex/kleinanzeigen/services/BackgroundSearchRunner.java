/*
 * Runs one background cycle over the saved searches. Each search whose interval has expired since
 * its last run is sent to the SearchManager with the stored postcode from preferences. New results
 * are inserted into the SavedSearchDatabase, and a notification shows the count of unseen results.
 * A search is marked as executed only after success. After a network failure or an abort it keeps
 * its old last-run time, so the next cycle tries it again.
 */
package de.jaldanex.kleinanzeigen.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.category.SearchManager;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.storage.SavedSearchDatabase;

class BackgroundSearchRunner {

    // runs every saved search that is due and notifies about new results
    static void runSearches(Context context) {
        final SavedSearchDatabase savedSearchDatabase = SavedSearchDatabase.getInstance(context);

        SearchManager searchManager = App.getInstance(context).getSearchManager();

        for (SearchAgent search : savedSearchDatabase.getSearches()) {
            if (search.getInterval().isExpired(search.getLastRun())) {
                timber.log.Timber.i("Running search " + search.getName());
                try {
                    AdList results = searchManager.search(search.getQuery(), App.getInstance(context).getPreferences().getPlz(), "", search.getRadius(), search.getFilter(),
                            null);
                    // A notification is shown only when at least one new result was inserted. The
                    // number shown counts all unseen results of the search, not just this batch.
                    if (savedSearchDatabase.insertNewResults(search, results) > 0)
                        showSearchNotification(context, search, savedSearchDatabase.countUnseen(search));

                    // This is skipped when search throws, so the search stays due.
                    savedSearchDatabase.markExecuted(search);
                } catch (LoadException e) {
                    timber.log.Timber.e(e, "Network error during background search %s", search.getName());
                } catch (GeneralException e) {
                    timber.log.Timber.i("Abort during background search %s", search.getName());
                }
            }
        }
    }


    private static void showSearchNotification(Context context, SearchAgent agent, int unseen) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(context.getString(R.string.app_name));


        builder.setContentText(unseen + " " + context.getString(R.string.save_search_notification, agent.getName()));

        try {
            // MainActivity is looked up by name inside the app package. If it is missing, the
            // method throws IllegalStateException instead of failing quietly.
            Intent intent = new Intent(context, Class.forName(context.getPackageName() + ".MainActivity"));
            Uri.Builder dataBuilder = new Uri.Builder().scheme("data");
            dataBuilder.appendQueryParameter("EXTRA_NOTIFY_BGS", agent.getName());
            // The search name in the data URI makes the intents of different searches differ. With
            // request code 0 and FLAG_UPDATE_CURRENT, each search therefore gets its own
            // PendingIntent instead of overwriting the others.
            intent.setData(dataBuilder.build());

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(Class.forName(context.getPackageName() + ".MainActivity"));
            stackBuilder.addNextIntent(intent);

            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager mNotifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later a notification needs a channel; this one uses the id
                // "Standard".
                builder.setChannelId("Standard");
            }
            Notification notification = builder.build();

            if (App.getInstance(context).getPreferences().isNotifySoundEnabled()) {
                notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            // Tapping the notification removes it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // The search name is the tag and 1712 is the id, so each search has at most one
            // notification. The old one is cancelled before the new one is posted.
            mNotifier.cancel(agent.getName(), 1712);
            mNotifier.notify(agent.getName(), 1712, notification);
        } catch (ClassNotFoundException e) {
            timber.log.Timber.e(e, "Critical error! Class missing!");
            throw new IllegalStateException("Critical error! Class missing!", e);
        }
    }

}
