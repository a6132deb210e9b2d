/*
 * RecyclerView adapter that shows a list of AdDraft items with title, price, category, visit count
 * and thumbnail. Rows are inflated in onCreateViewHolder, and onBindViewHolder fills every view
 * for the item at that position and installs click and long-click handlers that forward to the
 * MyItemsListener. The list is held by reference; setItems swaps it and redraws every row, and the
 * count always follows the current list.
 */
package de.jaldanex.kleinanzeigen.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.model.AdState;
import de.jaldanex.kleinanzeigen.model.PriceType;

import java.util.List;

public class MyItemsAdapter extends RecyclerView.Adapter<MyItemsAdapter.MyItemViewHolder> {

    /**
     * Used for the inflater, for string and color resources, and as the source of the status
     * labels appended to titles.
     */
    private final Activity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference and read on every count and bind, so a change to it shows only after a
     * notify call such as the one in setItems.
     */
    private List<AdDraft> items;
    private MyItemsListener listener;

    /**
     * Both callbacks receive the AdDraft and its adapter position at the moment of the click.
     */
    public interface MyItemsListener {
        void onItemClick(AdDraft draft, int index);
        void onItemLongClick(AdDraft draft, int index);
    }

    /**
     * Caches the row's child views once per inflated row so binding does not search the view tree
     * again.
     */
    class MyItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        TextView titleView;
        TextView priceView;
        TextView typeView;
        TextView visitsView;

        MyItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.item_title);
            this.priceView = itemView.findViewById(R.id.item_price);
            this.typeView = itemView.findViewById(R.id.item_type);
            this.visitsView = itemView.findViewById(R.id.item_visits);
            this.thumbnailView = itemView.findViewById(R.id.item_thumbnail);
        }
    }

    public MyItemsAdapter(Activity activity, List<AdDraft> items, MyItemsListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(MyItemViewHolder holder, int position) {
        AdDraft item = items.get(position);
        // The state checks run in order, so an OUTDATED draft shows the outdated label even if it
        // is also disabled, and REVIEWING wins over the enabled flag. Only a draft in neither
        // state falls to isEnabled, which picks between the plain title and the deactivated label.
        if(item.getState()== AdState.OUTDATED){
            holder.titleView.setText(item.getTitle()+" "+this.activity.getString(R.string.my_items_outdated));
            // Every branch sets both text and color, so a recycled row never keeps the color from
            // a previous item.
            holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.text_subtitle));
        } else if(item.getState()==AdState.REVIEWING){
            holder.titleView.setText(item.getTitle()+" "+this.activity.getString(R.string.my_items_under_review));
            holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.text_subtitle));
        }else if(item.isEnabled()){
            holder.titleView.setText(item.getTitle());
            holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.default_text));
        } else {
            holder.titleView.setText(item.getTitle()+" "+this.activity.getString(R.string.my_items_deactivated));
            holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.text_subtitle));
        }
        // Starts empty so the price view is cleared when no branch below applies.
        String priceText="";
        // GIVE_AWAY always shows only its label, and NEGOTIABLE does so when getPrice() is
        // zero or less. Otherwise a non-negative getPrice() is shown with "€", so 50 gives "50
        // € " plus the label. A negative value with any other type leaves the text empty.
        if((item.getPriceType()== PriceType.NEGOTIABLE && item.getPrice()<=0) || item.getPriceType()==PriceType.GIVE_AWAY){
            priceText = item.getPriceType().getLabel();
        } else if (item.getPriceType()!=null && item.getPrice()>=0){
            priceText = item.getPrice()+" € "+ item.getPriceType().getLabel();
        } else if (item.getPriceType()==null && item.getPrice()>=0){
            // With no price type only the amount and currency are shown, so 20 gives "20 €".
            priceText = item.getPrice()+" €";

        }
        holder.priceView.setText(priceText);
        holder.typeView.setText(item.getCategory());
        // Only set for a non-blank visit count; otherwise cleared, so a recycled row shows no
        // other item's count.
        if(item.getViewCount()!=null && item.getViewCount().trim().length()>0) {
            holder.visitsView.setText(this.activity.getString(R.string.my_items_visits, item.getViewCount()));
        } else {
            holder.visitsView.setText("");
        }

        RequestCreator thumbnail;
        // A non-empty getImageUrl() is loaded as the image source; otherwise the no-photo drawable is
        // shown.
        if(item.getImageUrl()!=null && item.getImageUrl().length()>0) {
            thumbnail = Picasso.get().load(item.getImageUrl());
            thumbnail.placeholder(R.drawable.progress_spinner_animation);
            thumbnail.error(R.drawable.ic_menu_no_photo);
        } else {
            thumbnail = Picasso.get().load(R.drawable.ic_menu_no_photo);
        }
        // Picasso binds the request to the ImageView, so a later request for the same recycled
        // view takes the place of this one.
        thumbnail.into(holder.thumbnailView);
        // Both handlers pass the item captured at bind time together with holder.getAdapterPosition() evaluated at
        // click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position can be RecyclerView.NO_POSITION if the row is being removed while
                // the click arrives.
                listener.onItemClick(item, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(item, holder.getAdapterPosition());
                // Returning true marks the long click as consumed, so it does not also count as a
                // plain click.
                return true;
            }
        });
    }

    @Override
    public MyItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params are resolved.
        View v = inflater.inflate(R.layout.recycler_item_my_items, parent, false);
        return new MyItemViewHolder(v);
    }

    public void setItems(List<AdDraft> items) {
        this.items = items;
        // Rebinds all rows, since no detail about what changed is available.
        notifyDataSetChanged();
    }

}
