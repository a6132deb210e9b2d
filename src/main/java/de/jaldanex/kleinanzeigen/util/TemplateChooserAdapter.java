/*
 * Feeds saved ad templates to a list view. Each row shows the title, a summary line of ad type,
 * seller type and price, and the first image's thumbnail. The list is held by reference, so
 * removeTemplate changes the caller's list; both it and setTemplates redraw the view. Item ids are
 * the positions themselves.
 */
package de.jaldanex.kleinanzeigen.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import timber.log.Timber;

import java.util.List;

public class TemplateChooserAdapter extends BaseAdapter {

	private final Context context;
	private List<AdForm> templates;
	private LayoutInflater inflater;

	public TemplateChooserAdapter(Context context, List<AdForm> templates) {
		this.context = context;
		this.templates = templates;
		inflater = LayoutInflater.from(context);
	}

	public void removeTemplate(AdForm tpl) {
		templates.remove(tpl);
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	public void setTemplates(List<AdForm> templates) {
		this.templates = templates;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return templates.size();
	}

	@Override
	public Object getItem(int i) {
		return templates.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		AdForm tpl = templates.get(position);
		// A recycled row is reused as is; every field below is overwritten, so nothing from the
		// previous template stays visible.
		if (view == null) {
			view = inflater.inflate(R.layout.template_chooser_list_item, container, false);
		}
		TextView titleView = view.findViewById(R.id.tpl_title);
		titleView.setText(tpl.getTitle());
		TextView commentView = view.findViewById(R.id.tpl_comment);
		StringBuilder text = new StringBuilder();
		switch (tpl.getAdType()) {
			case OFFER:
				// Labels come from string arrays by fixed index: 0 for offer or private, 1 for
				// wanted or commercial. An unmatched value appends nothing, but the comma
				// separator still follows.
				text.append(context.getResources().getStringArray(R.array.ad_types)[0]);
				break;
			case WANTED:
				text.append(context.getResources().getStringArray(R.array.ad_types)[1]);
				break;
		}
		text.append(", ");
		switch (tpl.getSellerType()) {
			case PRIVATE:
				text.append(context.getResources().getStringArray(R.array.poster_types)[0]);
				break;
			case COMMERCIAL:
				text.append(context.getResources().getStringArray(R.array.poster_types)[1]);
				break;
		}
		text.append(", ");
		// Fixed and negotiable prices show the amount before the price label.
		switch (tpl.getPriceType()) {
			case FIXED:
			case NEGOTIABLE:
				text.append(tpl.getPrice()).append(" \u20ac ");
			// Fixed and negotiable fall through into this case, so they end with the label too; a
			// negotiable price of 50 gives "50 € " followed by the label.
			case GIVE_AWAY:
				text.append(tpl.getPriceType().getShortLabel());
		}
		commentView.setText(text.toString());
		ImageView thumbnailView = view.findViewById(R.id.tpl_thumbnail);
		if (tpl.getImages() != null && tpl.getImages().size() > 0) {
			// A null thumbnail array throws and is caught here; the error is logged and the
			// no-photo icon is shown.
			try {
				byte[] binary = tpl.getImages().get(0).getThumbnailBinary();
				thumbnailView.setImageBitmap(BitmapFactory.decodeByteArray(binary, 0, binary.length));
			} catch (Exception e) {
				Timber.e(e, "Error loading thumbnail!");
				thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_no_photo));
			}
		} else {
			thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_no_photo));
		}
		return view;
	}
}
