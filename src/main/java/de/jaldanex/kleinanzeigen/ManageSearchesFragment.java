/*
 * Shows the saved searches from SavedSearchDatabase and edits them through the ManageBgsDialog
 * callbacks. activate, deactivate and delete each write to the store first and then call
 * searchesChanged, which re-reads the list, updates the empty text and re-arms the alarm. A tap
 * pops this screen and passes the chosen search to the target fragment through onActivityResult.
 * The store is fetched in onCreate because onCreateView already reads from it.
 */
package de.jaldanex.kleinanzeigen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.jaldanex.kleinanzeigen.dialog.ManageBgsDialog;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.model.SearchInterval;
import de.jaldanex.kleinanzeigen.services.BootBroadcastReceiver;
import de.jaldanex.kleinanzeigen.storage.SavedSearchDatabase;
import de.jaldanex.kleinanzeigen.util.SavedSearchAdapter;

/**
 * Lists the saved (background) searches. A tap hands the search back to the target fragment
 * (SearchFragment, request 9732); a long press opens ManageBgsDialog.
 */
public class ManageSearchesFragment extends BaseFragment implements SavedSearchAdapter.SavedSearchListener,
        ManageBgsDialog.ManageBgsListener {

    /**
     * Set in onCreate, before onCreateView and the dialog callbacks use it.
     */
    private SavedSearchDatabase savedSearchStore;
    private SavedSearchAdapter adapter;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedSearchStore = SavedSearchDatabase.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_manage_searches, container, false);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.saved_search_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with the searches as stored when the view is built; later changes
        // reach it only through searchesChanged.
        adapter = new SavedSearchAdapter(getActivity(), savedSearchStore.getSearches(), this);
        list.setAdapter(adapter);
        emptyView = (TextView) view.findViewById(R.id.saved_search_empty);
        emptyView.setText(R.string.saved_searches_empty);
        // The empty text shows only while the list has no entries, and searchesChanged repeats
        // this check after each change.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every screen shares the toolbar and the FAB, so they are set again on each resume. Up is
        // then handled by MainActivity, which pops the back stack.
        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMainActivity().getSupportActionBar().setTitle(R.string.title_manage_searches);
        getMainActivity().getSupportActionBar().setSubtitle(null);
        setFabState(MainActivity.MainFabState.DISABLED);
    }

    /**
     * Reloads the list and re-arms or cancels the background-search alarm.
     */
    private void searchesChanged() {
        // Re-armed after every change, because an interval change or a removed search can change
        // what the background search has to run.
        BootBroadcastReceiver.updateAlarm(getActivity(), 0L);
        adapter.setItems(savedSearchStore.getSearches());
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSearchClick(SearchAgent search, int index) {
        // Back to the search screen first, then the search runs there.
        final Fragment target = getTargetFragment();
        // The target is read before the pop. popBackStackImmediate pops at once, so the search
        // screen is back before it gets the result. Without a target the screen only closes.
        getFragmentManager().popBackStackImmediate();
        if (target != null) {
            target.onActivityResult(9732, Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY_BGS_ITEM", search));
        }
    }

    @Override
    public void onSearchLongClick(SearchAgent search, int index) {
        ManageBgsDialog.show(this, search);
    }

    /**
     * Asks for the interval with the spinner of the save-search dialog, preselected at the current
     * interval.
     */
    @Override
    public void activate(final SearchAgent item) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_save_search, null);
        // The name is shown but disabled, because updateInterval finds the search by this name.
        final EditText nameView = (EditText) view.findViewById(R.id.search_name);
        nameView.setText(item.getName());
        nameView.setEnabled(false);
        final Spinner intervalSpinner = (Spinner) view.findViewById(R.id.search_interval);
        // toIndex turns the stored interval into a spinner position; fromIndex on OK turns the
        // chosen position back into an interval.
        intervalSpinner.setSelection(SearchInterval.toIndex(item.getInterval()));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.context_menu_set_interval)
                .setView(view)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the spinner when OK is pressed; Cancel writes nothing and leaves
                        // the list as it is.
                        savedSearchStore.updateInterval(item.getName(),
                                SearchInterval.fromIndex(intervalSpinner.getSelectedItemPosition()));
                        searchesChanged();
                    }
                })
                .setNegativeButton(R.string.alert_cancel, null)
                .show();
    }

    @Override
    public void deactivate(SearchAgent item) {
        // Deactivating only sets the interval to DISABLED, so the search stays in the list and can
        // be activated again.
        savedSearchStore.updateInterval(item.getName(), SearchInterval.DISABLED);
        searchesChanged();
    }

    @Override
    public void delete(SearchAgent item) {
        savedSearchStore.deleteSearch(item);
        searchesChanged();
    }
}
