/*
 * Customizes the AppCompat SearchView. Every constructor calls hookTextView, which finds the inner
 * query text field, makes its text white, sets its cursor drawable field by reflection and sets
 * the query hint. The view handles the field's editor actions itself and forwards the current text
 * to the listener last passed to setOnQueryTextListener.
 */
package de.jaldanex.kleinanzeigen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import de.jaldanex.kleinanzeigen.free.R;

import java.lang.reflect.Field;

import timber.log.Timber;

public class MySearchView extends SearchView implements TextView.OnEditorActionListener {

	private SearchView.SearchAutoComplete mSearchTextView;

	/**
	 * A copy of the listener given to setOnQueryTextListener, kept so that onEditorAction can call
	 * it directly.
	 */
	private SearchView.OnQueryTextListener mQueryTextListener;

	public MySearchView(Context context) {
		super(context);
		hookTextView();
	}

	public MySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hookTextView();
	}

	public MySearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		hookTextView();
	}

	private void hookTextView() {
		mSearchTextView = findViewById(R.id.search_src_text);
		// When the field isn't found, only the hint is set, and onEditorAction is never
		// registered.
		if (mSearchTextView != null) {
			mSearchTextView.setOnEditorActionListener(this);

			// Sets the text color to white
			mSearchTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
			// Sets the cursor drawable resource ID to 0 via reflection
			try {
				Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
				mCursorDrawableRes.setAccessible(true);
				mCursorDrawableRes.set(mSearchTextView, 0);
			} catch (Exception e) {
				// A reflection failure is only logged, and the rest of the setup still runs.
				Timber.e(e, "Error setting cursor color");
			}
		}
		setQueryHint(getContext().getString(R.string.search_view_hint));
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String text = mSearchTextView.getText().toString();
		if (mQueryTextListener != null) {
			mQueryTextListener.onQueryTextSubmit(text);
		}

		// Returns true for every editor action, so each one counts as handled.
		return true;
	}

	@Override
	public void setIconified(boolean iconify) {
		super.setIconified(iconify);

		if (iconify) {
			super.setIconified(iconify);

		}
	}

	@Override
	public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
		mQueryTextListener = listener;
		super.setOnQueryTextListener(listener);
	}

}
