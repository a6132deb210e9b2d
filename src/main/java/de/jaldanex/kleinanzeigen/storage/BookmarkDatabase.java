package de.jaldanex.kleinanzeigen.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.jaldanex.kleinanzeigen.exception.NotFoundException;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Some column names differ from the Ad fields they hold: viewUrl holds the URL, plz the zip code
 * and adId the category id.
 * saveBookmark and getBookmarks must keep the same mapping.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {
    private static BookmarkDatabase instance;

    /**
     * Create a new DB
     *
     * @param context a context
     */
    private BookmarkDatabase(Context context) {
        super(context, "bookmarks", null, 3);
    }

    public static BookmarkDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Update bookmarked ad
     */
    public void updateBookmark(Ad bookmark) {
        saveBookmark(bookmark, true);
    }

    /**
     * Remove a bookmark
     */
    public void removeBookmark(Ad bookmark) {
        // Rows are matched on the title as stored plus the ad URL. The database is closed
        // afterwards and reopened by the next call.
        getWritableDatabase().delete("bookmarks", "title = ? AND viewUrl = ?", new String[]{bookmark.getTitle(), bookmark.getUrl()});
        getWritableDatabase().close();
    }

    /**
     * Return a list of all saved bookmarks as Ads
     *
     * @return all bookmarks
     */
    public List<Ad> getBookmarks() {
        List<Ad> bookmarks = new ArrayList<Ad>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("bookmarks", null, null, null, null, null, null);
        cursor.moveToFirst();
        // A row that fails to load, such as one with an unknown adSite, is logged and skipped
        // while the other rows are still returned.
        while (cursor.getCount() > 0 && cursor.isAfterLast() == false) {
            try {
                Ad ad = new Ad(Platform.valueOf(cursor.getString(cursor.getColumnIndex("adSite"))));
                ad.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                ad.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                ad.setUrl(cursor.getString(cursor.getColumnIndex("viewUrl")));
                ad.setCategory(cursor.getString(cursor.getColumnIndex("category")));
                ad.setPrice(cursor.getInt(cursor.getColumnIndex("price")));
                String type = cursor.getString(cursor.getColumnIndex("pricetype"));
                ad.setPriceType(type != null && type.trim().length() > 0 ? PriceType.valueOf(type) : null);
                ad.setZipCode(cursor.getString(cursor.getColumnIndex("plz")));
                ad.setCity(cursor.getString(cursor.getColumnIndex("city")));
                ad.setDistance(cursor.getString(cursor.getColumnIndex("distance")));
                ad.setCategoryId(cursor.getString(cursor.getColumnIndex("adId")));
                try {
                    // getLong returns 0 for NULL, so rows saved without a date, including those
                    // from before version 2, get no created date.
                    long cd = cursor.getLong(cursor.getColumnIndex("created"));
                    if (cd > 0) {
                        ad.setCreatedDate(new Date(cd));
                    }
                } catch (Exception e) {
                    // the creation date is optional
                }
                ad.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                bookmarks.add(ad);
            } catch (Exception e) {
                Timber.e(e);
            }
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return bookmarks;
    }

    /**
     * Add a new bookmark
     *
     * @throws NotFoundException if a bookmark with the same view URL already exists
     */
    public void addNewBookmark(Ad bookmark) throws NotFoundException {
        // A null bookmark or empty URL is ignored. The duplicate check uses only viewUrl, the ad
        // URL, and an existing one throws NotFoundException.
        if (bookmark == null || bookmark.getUrl() == null || bookmark.getUrl().trim().length() == 0) {
            return;
        }
        String[] fieldsToReturn = {"title"};
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("bookmarks", fieldsToReturn, "viewUrl = ?", new String[]{bookmark.getUrl()}, null, null,
                null);
        int recordCount = cursor.getCount();
        cursor.close();
        db.close();

        if (recordCount > 0) {
            throw new NotFoundException();
        }
        saveBookmark(bookmark, false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (title TEXT, imageUrl TEXT, imageBinary BLOB, viewUrl TEXT, category TEXT, price INTEGER, pricetype TEXT, plz TEXT, city TEXT, distance TEXT, created INTEGER, adId TEXT, adSite TEXT, comment TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative, so a version 1 database gets both columns.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN created INTEGER;");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN comment TEXT;");
        }
    }

    public void saveBookmark(Ad bookmark, boolean replace) {
        ContentValues row = new ContentValues();
        row.put("title", bookmark.getTitle());
        row.put("imageUrl", bookmark.getImageUrl());
        row.put("viewUrl", bookmark.getUrl());
        row.put("category", bookmark.getCategory());
        row.put("price", bookmark.getPrice());
        row.put("pricetype", bookmark.getPriceType()!=null?bookmark.getPriceType().name():null);
        row.put("plz", bookmark.getZipCode());
        row.put("city", bookmark.getCity());
        row.put("distance", bookmark.getDistance());
        row.put("adId", bookmark.getCategoryId());
        row.put("adSite", bookmark.getPlatform().name());
        row.put("comment", bookmark.getComment());
        // With no date the column is left out, so an update keeps the stored value.
        if (bookmark.getCreatedDate() != null) {
            row.put("created", bookmark.getCreatedDate().getTime());
        }
        String[] whereArgs = {"" + bookmark.getTitle(), bookmark.getUrl()};
        SQLiteDatabase db = getWritableDatabase();
        if (replace) {
            db.update("bookmarks", row, "title = ? AND viewUrl = ?", whereArgs);
        } else {
            // price is the column passed to insert for SQLite to fill with NULL if the row is
            // empty.
            db.insert("bookmarks", "price", row);
        }
        db.close();
    }
}
