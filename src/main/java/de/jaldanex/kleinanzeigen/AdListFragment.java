package de.jaldanex.kleinanzeigen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.jaldanex.kleinanzeigen.category.SearchApi;
import de.jaldanex.kleinanzeigen.dialog.ManageItemDialog;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.tasks.AdLoadTask;
import de.jaldanex.kleinanzeigen.tasks.AdStatusTask;
import de.jaldanex.kleinanzeigen.tasks.DeleteItemTask;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.MyItemsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of "My items": the user's own ads on the platform of webClient, which the subclass
 * sets after super.onCreate.
 */
public class AdListFragment extends BaseFragment implements AdLoadTask.AdsCallback, MyItemsAdapter.MyItemsListener,
        ManageItemDialog.ManageItemListener, AdStatusTask.StatusCallback, DeleteItemTask.DeleteListener {

    protected SearchApi webClient;

    private AsyncTask<String, Void, List<AdDraft>> loadTask;
    private MyItemsAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private TextView emptyView;
    // false until the current view has started its first load
    private boolean viewLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ad_list, container, false);
        swipeLayout = view.findViewById(R.id.ad_list_swipe);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        final RecyclerView list = view.findViewById(R.id.ad_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MyItemsAdapter(getActivity(), new ArrayList<AdDraft>(), this);
        list.setAdapter(adapter);
        emptyView = view.findViewById(R.id.ad_list_empty);
        viewLoaded = false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager reloads a page only when its tab gets selected, so the first show loads here.
        if (!viewLoaded) {
            viewLoaded = true;
            reload();
        }
    }

    private void showEmptyText(String text) {
        emptyView.setText(text);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the list again, unless a load is running. Without a complete account for the platform
     * the list stays empty and says so.
     */
    public void reload() {
        if (!isAdded() || adapter == null) {
            return;
        }
        final Platform platform = webClient.getPlatform();
        if (!getPreferences().isAccountComplete(platform)) {
            swipeLayout.setRefreshing(false);
            adapter.setItems(new ArrayList<AdDraft>());
            showEmptyText(getString(R.string.error_my_items_no_ebay_acc, platform.getFullName()));
            return;
        }
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        swipeLayout.setRefreshing(true);
        showEmptyText(getString(R.string.my_items_loading));
        loadTask = AdLoadTask.start(getMainActivity(), this, webClient);
    }

    @Override
    public void onAdsLoaded(List<AdDraft> ads) {
        if (!isAdded() || adapter == null) {
            return;
        }
        swipeLayout.setRefreshing(false);
        // null after a failure, which AdLoadTask has already reported
        adapter.setItems(ads != null ? ads : new ArrayList<AdDraft>());
        showEmptyText(getString(R.string.my_items_empty));
    }

    /**
     * Opens the ad's page at its view URL.
     */
    @Override
    public void onItemClick(AdDraft draft, int index) {
        DialogUtils.openUrl(getActivity(), draft.getViewUrl());
    }

    @Override
    public void onItemLongClick(AdDraft draft, int index) {
        ManageItemDialog.show(this, draft);
    }

    /**
     * AdStatusTask switches the ad to the opposite of its current state.
     */
    @Override
    public void setActive(AdDraft item, boolean active) {
        swipeLayout.setRefreshing(true);
        AdStatusTask.start(getActivity(), this, webClient, item);
    }

    /**
     * The subtitle shows the progress; DeleteItemTask resets it when done.
     */
    @Override
    public void delete(AdDraft item) {
        getMainActivity().getSupportActionBar().setSubtitle(R.string.my_items_deleting);
        DeleteItemTask.start(getMainActivity(), this, webClient, item);
    }

    @Override
    public void onStatusChanged(AdDraft ad, boolean successful) {
        reload();
    }

    @Override
    public void onDeleted(AdDraft adDraft, boolean success) {
        reload();
    }
}
