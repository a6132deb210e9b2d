/*
 * Binds ads to RecyclerView rows, formatting price, location, creation date and thumbnail. Each
 * row carries two kinds of state: one tapped selection and a multi-check set kept in a boolean
 * array parallel to the ads list. A click moves the selection only while nothing is checked and
 * then reports to the listener. A long click is only reported, so the caller drives checking
 * through toggleChecked, clearChecked and getCheckedAds. When choosing a row's background, the
 * checked state wins over the selected state.
 */
package de.jaldanex.kleinanzeigen.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.PriceType;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.AdViewHolder> {

	private final Context context;
	private List<Ad> ads;
	private List<String> highlightedUrls;
	private LayoutInflater inflater;
	private OnAdClickListener listener;
	/**
	 * German grouping separators, so a price of 1500 shows as "1.500".
	 */
	private NumberFormat priceFormat = NumberFormat.getInstance(Locale.GERMAN);
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
	/**
	 * Used for ads created today: a literal prefix followed by hours and minutes.
	 */
	private SimpleDateFormat todayFormat = new SimpleDateFormat("'heute, 'HH:mm");

	/**
	 * Reused by each bind for the same-day test instead of creating new calendars per row.
	 */
	private Calendar now = new GregorianCalendar();
	private Calendar adTime = new GregorianCalendar();
	/**
	 * -1 means no row is selected.
	 */
	private int selectedPosition = -1;
	/**
	 * Indexed by adapter position and sized to the ads list at construction and in setAds.
	 */
	private boolean[] checked;
	private final int pressedColor;
	private final int checkedColor;

	public SearchResultAdapter(Context context, List<Ad> ads, List<String> highlightedUrls, OnAdClickListener listener) {
		this.context = context;
		this.ads = ads;
		this.highlightedUrls = highlightedUrls;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		checked = new boolean[ads.size()];
		pressedColor = context.getResources().getColor(R.color.list_background_pressed);
		checkedColor = context.getResources().getColor(R.color.list_background_checked);
	}

	@Override
	public int getItemCount() {
		return ads.size();
	}

	// Moves the single-selection highlight, but only while no item is checked.
	private void selectItem(AdViewHolder holder) {
		if (getCheckedCount() == 0) {
			// The previously selected row is notified too, so its highlight is redrawn away.
			if (selectedPosition > -1) notifyItemChanged(selectedPosition);
			selectedPosition = holder.getAdapterPosition();
			notifyItemChanged(selectedPosition);
		}
	}

	/**
	 * Recounted on each call by scanning the whole array.
	 */
	public int getCheckedCount() {
		int count = 0;
		for (boolean b : checked) {
			if (b) count++;
		}
		return count;
	}

	@Override
	public void onBindViewHolder(final AdViewHolder holder, int position) {
		final Ad ad = ads.get(position);
		holder.titleView.setText(ad.getTitle());
		// A list contains check, so only an ad whose URL is exactly in the list is bolded. Both
		// branches set the typeface because holders are recycled.
		if (highlightedUrls.contains(ad.getUrl())) {
			holder.titleView.setTypeface(null, Typeface.BOLD);
		} else {
			holder.titleView.setTypeface(null, Typeface.NORMAL);
		}
		// A positive price shows the amount with a euro sign, plus the type label when a type is
		// set; give-away shows only its label. A zero or negative price shows a label only for
		// give-away or negotiable, otherwise nothing.
		if (ad.getPrice() > 0) {
			if (ad.getPriceType() == null) {
				holder.priceView.setText(priceFormat.format(ad.getPrice()) + " \u20ac");
			} else if (ad.getPriceType() == PriceType.GIVE_AWAY) {
				holder.priceView.setText(ad.getPriceType().getShortLabel());
			} else {
				holder.priceView.setText(priceFormat.format(ad.getPrice()) + " \u20ac " + ad.getPriceType().getShortLabel());
			}
		} else if (ad.getPriceType() == PriceType.GIVE_AWAY || ad.getPriceType() == PriceType.NEGOTIABLE) {
			holder.priceView.setText(ad.getPriceType().getShortLabel());
		} else {
			holder.priceView.setText("");
		}
		// Pieces are joined with spaces, so a null zip code leaves a leading space. A distance
		// of "7" adds " (7 km)".
		String locationText = "";
		if (ad.getZipCode() != null) {
			locationText += ad.getZipCode();
		}
		if (ad.getCity() != null) {
			locationText += (" " + ad.getCity());
		}
		if (ad.getDistance() != null) {
			locationText += (" (" + ad.getDistance() + " km)");
		}
		holder.locationView.setText(locationText);
		if (ad.getCreatedDate() != null) {
			now.setTimeInMillis(System.currentTimeMillis());
			adTime.setTime(ad.getCreatedDate());
			// Same day means equal era, year and day of year; anything else, including late
			// yesterday evening, uses the dd.MM.yy form.
			if (now.get(Calendar.ERA) == adTime.get(Calendar.ERA) &&
					now.get(Calendar.YEAR) == adTime.get(Calendar.YEAR) &&
					now.get(Calendar.DAY_OF_YEAR) == adTime.get(Calendar.DAY_OF_YEAR)) {
				holder.dateView.setText(todayFormat.format(ad.getCreatedDate()));
			} else {
				holder.dateView.setText(dateFormat.format(ad.getCreatedDate()));
			}
			holder.dateView.setVisibility(View.VISIBLE);
		} else {
			holder.dateView.setText("");
			holder.dateView.setVisibility(View.GONE);
		}
		if (ad.getComment() != null && ad.getComment().length() > 0) {
			holder.commentView.setText(ad.getComment());
			holder.commentView.setVisibility(View.VISIBLE);
		} else {
			holder.commentView.setVisibility(View.GONE);
		}
		holder.siteView.setText(ad.getPlatform().getShortName());

		RequestCreator requestCreator;
		if (ad.getImageUrl() != null && ad.getImageUrl().length() > 0) {
			requestCreator = Picasso.get().load(ad.getImageUrl());
			requestCreator.placeholder(R.drawable.progress_spinner_animation);
			requestCreator.error(R.drawable.ic_menu_no_photo);
		} else {
			requestCreator = Picasso.get().load(R.drawable.ic_menu_no_photo);
		}
		requestCreator.into(holder.thumbnailView);
		// A position outside the checked array counts as unchecked and falls through to the
		// selected or default background.
		if (position >= 0 && position < checked.length && checked[position]) {
			holder.itemView.setBackgroundColor(pressedColor);
		} else if (position != selectedPosition) {
			holder.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
		} else {
			holder.itemView.setBackgroundColor(checkedColor);
		}
		// Listeners are rebuilt on each bind and read the holder's adapter position at click time,
		// not the position it was bound at.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(holder);
				listener.onAdClick(ad, holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				listener.onAdLongClick(ad, holder.getAdapterPosition());
				return true;
			}
		});
	}

	@Override
	public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.recycler_item_search, parent, false);
		return new AdViewHolder(view);
	}

	public void toggleChecked(int position) {
		// An out-of-range position changes nothing, yet the whole list is still redrawn.
		if (position >= 0 && position < checked.length) {
			checked[position] = !checked[position];
		}
		notifyDataSetChanged();
	}

	public void setAds(List<Ad> ads, List<String> highlightedUrls) {
		this.ads = ads;
		// The new array starts all false, so every check is cleared; selectedPosition is kept as
		// it was.
		this.checked = new boolean[ads.size()];
		this.highlightedUrls = highlightedUrls;
		notifyDataSetChanged();
	}

	static class AdViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView priceView;
		TextView locationView;
		TextView dateView;
		TextView commentView;
		TextView siteView;
		ImageView thumbnailView;

		public AdViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.item_title);
			priceView = itemView.findViewById(R.id.item_price);
			locationView = itemView.findViewById(R.id.item_location);
			dateView = itemView.findViewById(R.id.item_created_date);
			commentView = itemView.findViewById(R.id.item_comment);
			siteView = itemView.findViewById(R.id.item_site);
			thumbnailView = itemView.findViewById(R.id.item_thumbnail);
		}
	}

	public void clearChecked() {
		for (int i = 0; i < checked.length; i++) {
			checked[i] = false;
		}
		notifyDataSetChanged();
	}

	public List<String> getHighlightedUrls() {
		return highlightedUrls;
	}

	/**
	 * Returns checked ads in list order, stopping early if the checked array is shorter than the
	 * ads list.
	 */
	public List<Ad> getCheckedAds() {
		List<Ad> checkedAds = new ArrayList<Ad>();
		for (int i = 0; i < ads.size(); i++) {
			if (i >= checked.length) break;
			if (checked[i])
				checkedAds.add(ads.get(i));
		}
		return checkedAds;
	}

	public interface OnAdClickListener {
		void onAdClick(Ad ad, int position);

		void onAdLongClick(Ad ad, int position);
	}
}
