/*
 * Runs an ad search over several platforms in the background behind a cancellable progress dialog,
 * then delivers the AdList to a listener. onPreExecute shows the dialog with a summary of the
 * query and filter, connects its cancel action to the search manager and calls onSearchStarted.
 * doInBackground reads the stored postal code and calls the shared search manager, passing this
 * task as the FilterCallback. onSearchProgress then retitles the dialog per platform. Failures
 * become a dialog or toast and a null result. The cancelled flag suppresses delivery of the
 * result.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.FilterCallback;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

public class SearchTask extends AsyncTask<Void, Void, AdList> implements FilterCallback
{
    private final String query;
    private final String category;
    private final int radius;
    private SearchFilter filter;
    private SearchListener listener;
    private ProgressDialogFragment progressDialog;
    private AppCompatActivity activity;
    /**
     * Set by the dialog's cancel listener and read in onPostExecute. Both run on the UI thread.
     */
    private boolean cancelled = false;
    /**
     * Handed back unchanged together with the result in onSearchResult.
     */
    private SearchAgent searchContext;

    public SearchTask(AppCompatActivity activity, String query, String category, int radius,
                      SearchFilter filter, SearchListener listener, SearchAgent searchContext)
    {
        this.activity = activity;
        this.query = query;
        this.category = category;
        this.radius = radius;
        this.filter = filter;
        this.listener = listener;
        this.searchContext = searchContext;
    }

    public interface SearchListener
    {
        public void onSearchResult(AdList adList, SearchAgent searchContext);
        public void onSearchStarted();
    }

    @Override
    public void onSearchProgress(final int currentPlatform, final int totalPlatforms, final Platform platform)
    {
        // Dialog changes are posted to the UI thread. Because the dialog is looked up by tag,
        // nothing happens once it is gone. For the second of three platforms, the title ends in "
        // (2/3)".
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Fragment prevDialog = activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                if (prevDialog != null)
                    ((ProgressDialogFragment) prevDialog).setTitle(activity.getString(R.string.search_progress_site, platform.getShortName()) + " (" + currentPlatform + "/" + totalPlatforms + ")");
            }
        });
    }

    /*
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected AdList doInBackground(Void... params)
    {
        // The postal code is read from preferences on every run, so a changed value applies to the
        // next search.
        String plz = App.getInstance(activity).getPreferences().getPlz();

        try
        {
            // Passing this lets the engine report per-platform progress through onSearchProgress.
            return App.getInstance(activity).getSearchManager().search(query, plz, category, radius, filter, this);
        }
        catch (LoadException ex)
        {
            DialogUtils.showErrorDialog(activity, R.string.error_network);
        }
        catch (GeneralException ex)
        {
            DialogUtils.showShortToast(activity, R.string.action_aborted);
        }
        catch (Exception ex)
        {
            DialogUtils.showErrorDialogText(activity,
                    activity.getString(R.string.general_error) + "\n" + ex.getMessage());
        }

        // Reached only after a caught exception. The listener then gets null unless the search was
        // cancelled.
        return null;
    }

    @Override
    protected void onPostExecute(AdList adList)
    {
        if (activity.isFinishing())
            return;

        // After a cancel, whatever the search returned, null included, is not delivered.
        if (!cancelled)
            listener.onSearchResult(adList, searchContext);
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialogFragment();
        // A cancelable dialog lets back or an outside tap trigger the cancel listener set below.
        progressDialog.setCancelable(true);

        Bundle args = new Bundle();
        args.putString("ARGS_TITLE", activity.getString(R.string.progress_searching));
        args.putString("ARGS_MESSAGE", buildSummary());
        progressDialog.setArguments(args);
        progressDialog.setCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Stops the running search through the shared manager and marks this task so
                // onPostExecute skips the listener.
                App.getInstance(activity).getSearchManager().cancel();
                cancelled = true;
            }
        });
        progressDialog.show(activity.getSupportFragmentManager(), ProgressDialogFragment.TAG);

        // Runs after the dialog is shown, on the UI thread, before doInBackground starts.
        listener.onSearchStarted();
    }

    /**
     * Builds the dialog message: a query line, a blank line, a price range line, the ad type, and
     * a pictures-only line when that filter is on. A price below zero counts as unset and prints
     * "-". For example, min 50 and max -1 give label1, "50", label2, "-", label3.
     */
    private String buildSummary()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.search_query_label));
        sb.append(": ");
        sb.append(query);
        sb.append("\n\n");

        sb.append(activity.getString(R.string.filter_price_label1));
        sb.append(" ");
        sb.append(filter.getMinPrice() > -1 ? filter.getMinPrice() : "-");
        sb.append(" ");
        sb.append(activity.getString(R.string.filter_price_label2));
        sb.append(" ");
        sb.append(filter.getMaxPrice() > -1 ? filter.getMaxPrice() : "-");
        sb.append(" ");
        sb.append(activity.getString(R.string.filter_price_label3));
        sb.append("\n");

        sb.append(activity.getString(R.string.filter_adtype_label));
        sb.append(": ");
        // OFFER maps to entry 0 of search_ad_types, and every other type maps to entry 1.
        sb.append(filter.getAdType() == AdType.OFFER ? activity.getResources().getStringArray(R.array.search_ad_types)[0] :
                activity.getResources().getStringArray(R.array.search_ad_types)[1]);

        if (filter.getPicturesOnly())
        {
            sb.append("\n");
            sb.append(activity.getString(R.string.filter_piconly_label));
        }

        return sb.toString();
    }
}
