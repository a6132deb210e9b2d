/*
 * RecyclerView adapter listing saved searches (SearchAgent): each row shows the name, the agent's
 * string form, an enabled or paused status, and the time of the last run. onCreateViewHolder
 * inflates a row and onBindViewHolder fills it and wires click and long-click handlers to the
 * SavedSearchListener. setItems replaces the held list and redraws every row.
 */
package de.jaldanex.kleinanzeigen.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.model.SearchInterval;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SavedSearchAdapter extends RecyclerView.Adapter<SavedSearchAdapter.SavedSearchViewHolder> {

    /**
     * Holds the application context, so the adapter keeps no reference to the Activity that
     * created it.
     */
    private Context context;
    private List<SearchAgent> items;
    private SavedSearchListener listener;
    /**
     * Formats the last run as two-digit day, month and year followed by 24-hour time, with German
     * locale rules. One instance is reused for every bind on the thread that binds rows.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMAN);

    public interface SavedSearchListener {
        void onSearchClick(SearchAgent search, int index);
        void onSearchLongClick(SearchAgent search, int index);
    }

    /**
     * Static so rows hold no reference to the adapter; it only caches the child views found once
     * per inflated row.
     */
    static class SavedSearchViewHolder extends RecyclerView.ViewHolder {
        ImageView statusIconView;
        TextView titleView;
        TextView commentView;
        TextView lastExecView;
        TextView statusTextView;

        SavedSearchViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.item_title);
            this.commentView = itemView.findViewById(R.id.item_comment);
            this.lastExecView = itemView.findViewById(R.id.item_last_exec);
            this.statusTextView = itemView.findViewById(R.id.item_status_text);
            this.statusIconView = itemView.findViewById(R.id.item_status_icon);
        }
    }

    public SavedSearchAdapter(Context context, List<SearchAgent> items, SavedSearchListener listener) {
        this.context = context.getApplicationContext();
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SavedSearchViewHolder holder, int position) {
        // Final so the click handlers created below can capture it.
        final SearchAgent search = items.get(position);

        holder.titleView.setText(search.getName());
        holder.commentView.setText(search.toString());
        // Only the DISABLED interval counts as paused; every other interval shows the OK icon and
        // the enabled label.
        if(search.getInterval()== SearchInterval.DISABLED) {
            holder.statusIconView.setImageResource(R.drawable.icon_status_pause);
            holder.statusTextView.setText(context.getString(R.string.save_search_disabled));
        } else {
            holder.statusIconView.setImageResource(R.drawable.icon_status_ok);
            holder.statusTextView.setText(context.getString(R.string.save_search_enabled));
        }
        // getLastRun is treated as epoch milliseconds when turned into a Date. A value of zero or
        // less means it has never run and is shown as "-" in the same string template.
        if(search.getLastRun()>0) {
            Date lastRun = new Date(search.getLastRun());
            holder.lastExecView.setText(context.getString(R.string.save_search_last_exec, dateFormat.format(lastRun)));
        } else {
            holder.lastExecView.setText(context.getString(R.string.save_search_last_exec, "-"));
        }
        // Handlers pass the search captured at bind time and holder.getAdapterPosition() evaluated at click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSearchClick(search, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onSearchLongClick(search, holder.getAdapterPosition());
                // True consumes the long click so it does not also trigger the plain click
                // handler.
                return true;
            }
        });
    }

    @Override
    public SavedSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the application context held in the field rather than the parent's
        // context; attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.recycler_item_background_search, parent, false);
        return new SavedSearchViewHolder(v);
    }

    public void setItems(List<SearchAgent> items) {
        this.items = items;
        // Redraws all rows against the new list.
        notifyDataSetChanged();
    }

}
