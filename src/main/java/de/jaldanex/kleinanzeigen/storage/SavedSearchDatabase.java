/*
 * Stores saved searches and the ad URLs they found in two SQLite tables, bg_searches and
 * bg_search_results, linked only by the search name. getSearches rebuilds SearchAgent objects and
 * their SearchFilter from the rows, and also deletes results whose name matches no stored search.
 * insertNewResults records each newly found URL with seen 0, countUnseen and getUnseenUrls read
 * those rows back, and resetSeenFlags sets seen to 1. getInstance shares one helper.
 */
package de.jaldanex.kleinanzeigen.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import de.jaldanex.kleinanzeigen.exception.NotFoundException;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.model.SearchInterval;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class SavedSearchDatabase extends SQLiteOpenHelper {
	private static SavedSearchDatabase instance;

	private SavedSearchDatabase(Context context) {
		super(context, "bg_searches", null, 3);
	}

	/**
	 * Deletes result rows whose name differs from every non-null search name. For searches a and b
	 * the clause is "name != ? AND name != ? " with args [a, b]. With no named search the clause
	 * is empty, and all result rows are deleted.
	 */
	private void removeOrphanResults(List<SearchAgent> searches) {
		StringBuilder whereClause = new StringBuilder();
		List<String> whereArgs = new ArrayList<String>();
		for (SearchAgent search : searches) {
			if (search.getName() == null) {
				continue;
			}
			whereArgs.add(search.getName());
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("name != ? ");
		}
		getWritableDatabase().delete("bg_search_results", whereClause.toString(), whereArgs.toArray(new String[whereArgs
				.size()]));
	}

	public synchronized static SavedSearchDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new SavedSearchDatabase(context.getApplicationContext());
		}
		return instance;
	}

	public List<SearchAgent> getSearches() {
		List<SearchAgent> searches = new ArrayList<SearchAgent>();
		// Sorted by name, so the list is alphabetical. Each call ends in removeOrphanResults, so
		// this read also deletes rows.
		Cursor cursor = getReadableDatabase().query("bg_searches", null, null, null, null, null, "name ASC");
		cursor.moveToFirst();
		while (cursor.getCount() > 0 && cursor.isAfterLast() == false) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String query = cursor.getString(cursor.getColumnIndex("query"));
			long lastExec = cursor.getLong(cursor.getColumnIndex("last_exec"));
			int radius = cursor.getInt(cursor.getColumnIndex("radius"));
			SearchInterval interval = SearchInterval.valueOf(cursor.getString(cursor.getColumnIndex("interval")));
			SearchFilter filter = new SearchFilter();
			filter.setAdType(AdType.valueOf(cursor.getString(cursor.getColumnIndex("ad_type"))));
			filter.setPageSize(cursor.getInt(cursor.getColumnIndex("max_items")));
			filter.setMaxPrice(cursor.getInt(cursor.getColumnIndex("max_price")));
			filter.setMinPrice(cursor.getInt(cursor.getColumnIndex("min_price")));
			// Pictures-only is kept as "true"/"false" text in the with_pic column; null or any
			// other text reads as false.
			filter.setPicturesOnly(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("with_pic"))));

			// search_sites holds the comma list saveSearch writes. Each platform is enabled
			// exactly when its name occurs in the text; a null or blank value leaves the filter's
			// platform settings untouched.
			String searchSites = cursor.getString(cursor.getColumnIndex("search_sites"));
			if (searchSites != null && searchSites.trim().length() > 0) {
				for (Platform site : Platform.values()) {
					filter.setPlatformEnabled(site, searchSites.contains(site.name()));
				}
			}

			searches.add(new SearchAgent(name, query, radius, interval, filter, lastExec));
			cursor.moveToNext();
		}
		cursor.close();

		removeOrphanResults(searches);

		return searches;
	}

	public List<String> getUnseenUrls(SearchAgent agent) {
		List<String> urls = new ArrayList<String>();
		// Only rows whose seen value is 0, as inserted by insertNewResults, are listed; rows set
		// to 1 by resetSeenFlags are left out.
		Cursor cursor = getWritableDatabase().query("bg_search_results", null, "name = ? AND seen = ?",
				new String[] { agent.getName(), "0" }, null, null, null);
		cursor.moveToFirst();
		while (cursor.getCount() > 0 && cursor.isAfterLast() == false) {
			urls.add(cursor.getString(cursor.getColumnIndex("url")));
			cursor.moveToNext();
		}
		cursor.close();
		return urls;
	}

	public int countUnseen(SearchAgent agent) {
		Cursor cursor = getWritableDatabase().query("bg_search_results", null, "name = ? AND seen = ?",
				new String[] { agent.getName(), "0" }, null, null, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public boolean hasActiveSearch() {
		// Goes through getSearches, so it also deletes orphaned results; any interval other than
		// DISABLED counts as active.
		for (SearchAgent agent : getSearches()) {
			if (agent.getInterval() != SearchInterval.DISABLED) {
				return true;
			}
		}
		return false;
	}

	public void deleteSearch(SearchAgent agent) {
		SQLiteDatabase db = getWritableDatabase();
		// Results are deleted by name too, so a later search saved under that name starts with
		// none.
		db.delete("bg_searches", "name = ? ", new String[] { agent.getName() });
		db.delete("bg_search_results", "name = ? ", new String[] { agent.getName() });
	}

	public void addSearch(String name, String query, int radius, SearchInterval interval, SearchFilter filter)
			throws NotFoundException {
		// An empty name is ignored without error, and an existing search with the same name throws
		// NotFoundException instead of being overwritten.
		if (TextUtils.isEmpty(name)) {
			return;
		}

		String[] fieldsToReturn = { "name" };
		Cursor cursor = getReadableDatabase().query("bg_searches", fieldsToReturn, "name = ?", new String[] { name },
				null, null, null);
		int recordCount = cursor.getCount();
		cursor.close();

		if (recordCount > 0) {
			throw new NotFoundException();
		}

		saveSearch(name, query, radius, interval, filter, false);
	}

	public void saveSearch(String name, String query, int radius, SearchInterval interval, SearchFilter filter,
			boolean replace) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("query", query);
		row.put("radius", radius);
		row.put("interval", interval.name());
		row.put("ad_type", filter.getAdType().name());
		row.put("max_items", filter.getPageSize());
		row.put("max_price", filter.getMaxPrice());
		row.put("min_price", filter.getMinPrice());
		// Stored as text, which getSearches turns back with Boolean.valueOf.
		row.put("with_pic", "" + filter.getPicturesOnly());
		// Each save, a replacing one too, resets last_exec to 0 until markExecuted sets it again.
		row.put("last_exec", 0);

		// Example: platforms A and B give "A,B"; no platforms give an empty string, which
		// getSearches treats as no stored selection.
		StringBuilder sites = new StringBuilder();
		for (Platform site : filter.getPlatforms()) {
			if (sites.length() > 0) {
				sites.append(",");
			}
			sites.append(site.name());
		}
		row.put("search_sites", sites.toString());

		String[] whereArgs = { name };
		SQLiteDatabase db = getWritableDatabase();
		if (replace) {
			db.update("bg_searches", row, "name = ? ", whereArgs);
		} else {
			db.insert("bg_searches", "last_exec", row);
			Timber.d("Saving search %s", name);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS bg_searches (name TEXT, query TEXT, radius INTEGER, interval TEXT, "
				+ "ad_type TEXT, max_items INTEGER, min_price INTEGER, "
				+ "max_price INTEGER, search_sites TEXT, with_pic TEXT, last_exec INTEGER"
				+ ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS bg_search_results (name TEXT, seen INTEGER, url TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables from version 1 or 2 gain the seen column; result rows already there keep seen
		// NULL, which the seen = 0 queries do not match.
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE bg_search_results ADD COLUMN seen INTEGER;");
		}
	}

	public void updateInterval(String searchName, SearchInterval interval) {
		if (searchName == null || searchName.trim().length() == 0) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("interval", interval.name());
		// Only the interval column changes; filter, query and last_exec stay as they are.
		db.update("bg_searches", values, "name = ?", new String[] { searchName });
	}

	public void resetSeenFlags(SearchAgent search) {
		ContentValues values = new ContentValues();
		// Sets seen to 1 for all of the search's results, so countUnseen then returns 0 for it.
		values.put("seen", 1);
		int records = getWritableDatabase().update("bg_search_results", values, "name = ?", new String[] { search.getName() });
		Timber.d("Reset of seen flag for %s items", records);
	}

	public int insertNewResults(SearchAgent search, List<Ad> ads) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		for (Ad ad : ads) {
			// The ad URL serves as the result URL. A pair of URL and search name is inserted
			// once, and only new rows are counted.
			if (ad.getUrl() == null || search.getName() == null) {
				continue;
			}
			Cursor c = db.query("bg_search_results", null, "url = ? AND name = ?", new String[] { ad.getUrl(),
					search.getName() }, null, null, null);
			int recordCount = c.getCount();
			c.close();
			// Example: two ads with the same new URL in one list insert one row and add 1 to the
			// count, because the second query already finds the first insert.
			if (recordCount <= 0) {
				ContentValues newRecord = new ContentValues();
				newRecord.put("name", search.getName());
				newRecord.put("seen", "0");
				newRecord.put("url", ad.getUrl());
				db.insert("bg_search_results", "url", newRecord);
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes the current time in milliseconds to every row with the agent's name.
	 */
	public void markExecuted(SearchAgent agent) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("last_exec", System.currentTimeMillis());
		db.update("bg_searches", values, "name = ?", new String[] { agent.getName() });
	}

	public SearchAgent getSearchByName(String name) {
		// Goes through getSearches, so a lookup also deletes orphaned results; null is returned
		// when no name matches.
		for (SearchAgent search : getSearches()) {
			if (search.getName().equals(name)) {
				return search;
			}
		}
		return null;
	}
}
