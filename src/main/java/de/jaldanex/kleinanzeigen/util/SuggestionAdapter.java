/*
 * Wraps a list of suggestion strings in an in-memory cursor so a cursor-based adapter can show
 * them. Each string becomes one row, with its list index as the _id column.
 */
package de.jaldanex.kleinanzeigen.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import de.jaldanex.kleinanzeigen.free.R;

import java.util.List;

public class SuggestionAdapter extends SimpleCursorAdapter {
	private static final String[] fromColumns = {
			"_id",
			"suggestions"
	};
	private static final int[] toViews = {
			R.id.invisible_id_field, android.R.id.text1
	};
	private List<String> suggestions;

	public SuggestionAdapter(Context context, List<String> suggestions) {
		super(context, R.layout.suggestion_list_item_cursor, createCursor(suggestions), fromColumns, toViews, 0);
		this.suggestions = suggestions;
	}

	private static Cursor createCursor(List<String> suggestions) {
		MatrixCursor cursor = new MatrixCursor(fromColumns);
		int i = 0;
		for (String suggestion : suggestions) {
			// Ids are the index as text, for example "0" and "1", so a row's id matches the
			// position getSuggestion reads.
			cursor.addRow(new String[]{i + "", suggestion});
			i++;
		}
		return cursor;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(1);
	}

	public String getSuggestion(int position) {
		return suggestions.get(position);
	}
}
