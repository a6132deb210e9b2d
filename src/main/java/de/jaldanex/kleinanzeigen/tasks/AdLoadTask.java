/*
 * Loads the user's own ads from one SearchApi on a background thread and passes the list to a
 * callback on the UI thread. start builds and executes the task. doInBackground clears the
 * repository's abort state, reads the stored login for the repository's platform and calls
 * loadMyItems. Each of the four handled exception types becomes a dialog or a toast, and the
 * result is then null. onPostExecute drops the result once the activity is finishing.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.os.AsyncTask;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.MainActivity;
import de.jaldanex.kleinanzeigen.category.SearchApi;
import de.jaldanex.kleinanzeigen.exception.ConfigException;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.exception.RequestException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

import java.util.List;

public class AdLoadTask extends AsyncTask<String, Void, List<AdDraft>>
{
    private SearchApi adRepository;
    private MainActivity activity;
    private AdsCallback listener;

    private AdLoadTask(MainActivity activity, AdsCallback listener, SearchApi adRepository)
    {
        this.activity = activity;
        this.listener = listener;
        this.adRepository = adRepository;
    }

    /**
     * Executes with no params, so doInBackground always falls back to the stored preference value
     * for the password argument. Returns the task so callers can cancel it.
     */
    public static AsyncTask<String, Void, List<AdDraft>> start(MainActivity activity, AdsCallback listener, SearchApi adRepository)
    {
        return new AdLoadTask(activity, listener, adRepository).execute();
    }

    /*
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected List<AdDraft> doInBackground(String... params)
    {
        // Runs before the credentials are read, so the load begins with the abort state cleared.
        adRepository.clearAbort();
        String login = App.getInstance(activity).getPreferences().getEmail(adRepository.getPlatform());
        // A null or empty params array falls back to the stored password for the same platform as
        // the login.
        String password = params != null && params.length > 0 ? params[0] : App.getInstance(activity).getPreferences().getPassword(adRepository.getPlatform());

        try
        {
            return adRepository.loadMyItems(login, password, null);
        }
        catch (ConfigException ex)
        {
            DialogUtils.showErrorDialog(activity, R.string.error_login);
            timber.log.Timber.e(ex, ex.getMessage());
        }
        catch (LoadException ex)
        {
            DialogUtils.showErrorDialog(activity, R.string.error_network);
            timber.log.Timber.e(ex, ex.getMessage());
        }
        catch (GeneralException ex)
        {
            DialogUtils.showShortToast(activity, R.string.action_aborted);
        }
        catch (RequestException ex)
        {
            DialogUtils.showErrorDialogText(activity, "" + ex.getMessage());
        }

        // Reached only after one of the caught exceptions, so onAdsLoaded must accept a null list.
        return null;
    }

    @Override
    protected void onPostExecute(List<AdDraft> ads)
    {
        // A finishing activity gets no callback at all, not even a null one.
        if (activity.isFinishing())
            return;
        if (listener != null)
            listener.onAdsLoaded(ads);
    }

    /**
     * Receives the loaded list, or null after a handled failure, on the UI thread.
     */
    public interface AdsCallback
    {
        public void onAdsLoaded(List<AdDraft> ads);
    }
}
