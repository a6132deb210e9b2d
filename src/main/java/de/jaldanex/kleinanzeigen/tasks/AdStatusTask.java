/*
 * Switches one ad between active and inactive in the background and reports whether the change
 * worked. start creates and executes the task. doInBackground calls setItemActive and then waits
 * one second. onPostExecute shows any exception's message and passes success to the callback as
 * result == null.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import de.jaldanex.kleinanzeigen.category.SearchApi;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.exception.RequestException;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

/**
 * Toggles an ad by calling setItemActive with the opposite of isEnabled. The result is the caught
 * exception, or null on success.
 */
public class AdStatusTask extends AsyncTask<Void, Void, Exception>
{
    private final AdDraft ad;
    private StatusCallback listener;
    private SearchApi adRepository;
    private Activity activity;

    private AdStatusTask(Activity activity, StatusCallback listener, SearchApi adRepository, AdDraft ad)
    {
        this.activity = activity;
        this.listener = listener;
        this.adRepository = adRepository;
        this.ad = ad;
    }

    public static AsyncTask<Void, Void, Exception> start(Activity activity,
                                                         StatusCallback listener, SearchApi adRepository,
                                                         AdDraft ad)
    {
        return new AdStatusTask(activity, listener, adRepository, ad).execute();
    }

    /*
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Exception doInBackground(Void... params)
    {
        try
        {
            adRepository.setItemActive(ad, !ad.isEnabled());
            // The one-second pause delays onPostExecute after the call returns. An interrupt ends
            // the wait early, and the task still returns null, which counts as success.
            Thread.sleep(1000);
        }
        catch (LoadException ex)
        {
            return ex;
        }
        catch (RequestException ex)
        {
            return ex;
        }
        catch (InterruptedException e)
        {
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception result)
    {
        if (activity.isFinishing())
            return;

        // An exception whose message is null shows no dialog, but the callback below still
        // receives false.
        if(result != null && result.getMessage() != null)
            DialogUtils.showErrorDialogText(activity, result.getMessage());

        // The callback is skipped only when no listener was given. It runs after any error dialog
        // has been requested.
        if (listener != null)
            listener.onStatusChanged(ad, result == null);
    }

    public interface StatusCallback
    {
        public void onStatusChanged(AdDraft ad, boolean successful);
    }
}
