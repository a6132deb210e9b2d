/*
 * Stores ad templates as rows of one SQLite table named templates; each row is found by its
 * trimmed title. A row holds text fields, tagged category and extra-field strings, and up to 20
 * photo blobs. saveAd and insertNewAd turn an AdForm into a row. loadAllAds rebuilds forms page by
 * page with only the first photo, and loadPhotos later adds the remaining photos for one form.
 * backup and restoreBackup copy the database file to and from a folder on external storage,
 * closing the helper first; getInstance shares a single instance.
 */
package de.jaldanex.kleinanzeigen.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import de.jaldanex.kleinanzeigen.exception.NotFoundException;
import de.jaldanex.kleinanzeigen.exception.WrappedException;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.AdditionalField;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.model.SellerType;
import de.jaldanex.kleinanzeigen.model.UploadedImage;
import de.jaldanex.kleinanzeigen.util.FileUtils;
import de.jaldanex.kleinanzeigen.util.ImageScaler;

import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateDatabase extends SQLiteOpenHelper {
    private Context context;
    private static TemplateDatabase instance;

    /**
     * The columns loadAllAds reads. Only photo_0 is included; the other photos come from
     * loadPhotos.
     */
    private static final String[] columns =
            new String[]{"title", "text", "category", "price", "pricetype", "adtype", "postertype", "imprint", "additional_fields", "photo_0"};

    /**
     * DOTALL lets a match span lines, and the lazy group stops at the first closing tag, so
     * several elements in one string are matched one by one.
     */
    private static final Pattern additionalFieldPattern = Pattern.compile("<additional_field>(.+?)</additional_field>", Pattern.DOTALL | Pattern.MULTILINE);
    private static final Pattern categoryPattern = Pattern.compile("<category>(.+?)</category>", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Shared by backup and restoreBackup. The file inside is named templates, like the database.
     */
    public static final File backupDir = new File(Environment.getExternalStorageDirectory().toString() + "/kleinanzeigen_backup");

    private boolean applyThumbnail(AdForm ad, byte[] binary) {
        // A null blob, or one of 128 bytes or fewer, counts as no image. On success the original
        // bytes and a scaled copy go into a new UploadedImage appended to the ad. A scaling
        // failure is logged and returns false.
        if (binary != null && binary.length > 128) {
            try {
                UploadedImage image = new UploadedImage();
                image.setOriginalBinary(binary);
                image.setThumbnailBinary(ImageScaler.scaleImage(new ByteArrayInputStream(binary), 192, 192, 90));
                ad.addImage(image);
                return true;
            } catch (WrappedException e) {
                Timber.e(e, "Error scaling thumbnail from org binary");
                return false;
            }
        } else
            return false;
    }

    public static TemplateDatabase getInstance(Context context) {
        if (instance == null)
            instance = new TemplateDatabase(context.getApplicationContext());
        return instance;
    }

    private TemplateDatabase(Context context) {
        // Version 5 matches the schema onCreate builds; opening an older file runs onUpgrade.
        super(context, "templates", null, 5);
        this.context = context;
    }

    private String buildAdditionalFieldsText(AdForm ad) {
        StringBuffer text = new StringBuffer();
        // Only the EBAY fields are stored, and loadAllAds assigns them back to EBAY.
        for (AdditionalField field : ad.getAdditionalFields(Platform.EBAY)) {
            text.append(field.toXml());
        }
        return text.toString();
    }

    private String buildCategoryText(AdForm ad) {
        StringBuilder text = new StringBuilder();
        // Categories of all platforms go into one string. parseCategories later splits them by
        // each category's own site.
        for (Platform site : Platform.values()) {
            for (Category category : ad.getCategories(site)) {
                text.append(category.toXml());
            }
        }
        return text.toString();
    }

    private List<AdditionalField> parseAdditionalFields(String text) {
        List<AdditionalField> fields = new ArrayList<AdditionalField>();
        if (text != null && text.trim().length() > 0) {
            Matcher m = additionalFieldPattern.matcher(text);
            while (m.find()) {
                fields.add(AdditionalField.fromXml(m.group(1)));
            }
        }
        return fields;
    }

    private List<Category> parseCategories(Platform platform, String text) {
        List<Category> cats = new ArrayList<Category>();
        if (text != null && text.trim().length() > 0) {
            Matcher m = categoryPattern.matcher(text);

            while (m.find()) {
                Category cat = Category.fromXml(m.group(1));
                // Keeps only categories of the requested platform, which is why loadAllAds parses
                // the same text once per platform.
                if (cat.getSite() == platform)
                    cats.add(cat);
            }
        }
        return cats;
    }

    public void deleteAd(AdForm ad) {
        // Deletes every row with this exact title, since the table has no unique constraint on
        // titles.
        getWritableDatabase().delete("templates", "title = ?", new String[]{ad.getTitle()});
    }

    public AdForm loadPhotos(AdForm ad) {
        // An empty image list means loadAllAds found no usable photo_0, so no further columns are
        // read.
        if (ad.getImages().isEmpty())
            return ad;
        SQLiteDatabase database = getReadableDatabase();
        boolean imageLoaded = false;
        // Starts at photo_1 because loadAllAds already applied photo_0. The loop ends at the first
        // column without a usable image or after photo_19. For example, with photos in columns 0
        // to 2, columns 1 and 2 are added and column 3 ends the loop.
        int i = 1;
        while (!imageLoaded && i < 20) {
            String column = "photo_" + i;
            Timber.d("Loading image column %s", column);
            Cursor cursor =
                    database.query("templates", new String[]{column},
                            "title = ?", new String[]{ad.getTitle()},
                            null, null, "title");
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst())
                imageLoaded = true; // no more images in database
            else {
                imageLoaded = !applyThumbnail(ad, cursor.getBlob(cursor.getColumnIndex(column)));
            }
            cursor.close();
            i++;
        }
        return ad;
    }

    public synchronized void backup() throws IOException {
        File oldFile, newFile = new File(backupDir, "templates");

        // if the files do not exist, create
        if (!backupDir.exists())
            backupDir.mkdirs();
        if (!newFile.exists())
            newFile.createNewFile();

        // Closing the helper before the copy lets it read the finished database file; the next
        // database call reopens it.
        close();

        oldFile = new File(context.getDatabasePath("templates").getPath());

        // Copies the live database file over the backup file, replacing its earlier content.
        FileUtils.copyFileChannel(
                new FileInputStream(oldFile),
                new FileOutputStream(newFile));
    }

    public void insertNewAd(AdForm ad) throws NotFoundException {
        SQLiteDatabase database = getReadableDatabase();
        // The duplicate test uses the trimmed title, the same form that saveAd stores.
        Cursor cursor = database.query("templates", new String[]{"title"}, "title = ?", new String[]{ad.getTitle().trim()}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            // A duplicate title is signalled with NotFoundException, and nothing is written.
            throw new NotFoundException();
        } else saveAd(ad, false);
    }

    /**
     * Column mapping: "price" holds the price as text, "text" holds the description and
     * "imprint" holds the imprint. loadAllAds reads the same mapping back.
     */
    public void saveAd(AdForm ad, boolean shouldUpdate) {
        final String whereClause = "title = ?";

        ContentValues values = new ContentValues();
        values.put("adtype", ad.getAdType().name());
        values.put("category", buildCategoryText(ad));
        values.put("imprint", ad.getImprint());
        values.put("postertype", ad.getSellerType().name());
        // The price is stored as text, so 25 becomes "25"; loadAllAds parses it back.
        values.put("price", "" + ad.getPrice());
        values.put("pricetype", ad.getPriceType().name());
        values.put("text", ad.getDescription());
        values.put("title", ad.getTitle().trim());
        values.put("additional_fields", buildAdditionalFieldsText(ad));
        // All 20 photo columns are set on every save, with null past the ad's image count, so an
        // update also clears photos removed from the ad. An image with empty bytes also becomes
        // null, which makes loadPhotos stop at that column.
        for (int i = 0; i < 20; i++) {
            if (i < ad.getImages().size()) {
                byte[] photoBytes = ad.getImages().get(i).getOriginalBinary();
                if (photoBytes != null && photoBytes.length > 0)
                    values.put("photo_" + i, photoBytes);
                else values.putNull("photo_" + i);
            } else values.putNull("photo_" + i);
        }

        String[] whereArgs = new String[]{ad.getTitle().trim()};

        SQLiteDatabase db = getWritableDatabase();
        // An update matches rows by trimmed title. An insert names price as the column SQLite may
        // fill with null if the values were empty.
        if (shouldUpdate)
            db.update("templates", values, whereClause, whereArgs);
        else
            db.insert("templates", "price", values);
    }

    public List<AdForm> loadAllAds() {
        List<AdForm> adForms = new ArrayList<AdForm>();
        boolean cursorEmpty = false;
        // Rows are read five at a time in title order. The limit string "offset,count" pages
        // through them, for example "0,5" and then "5,5", until a page comes back empty.
        final int fetchCount = 5;
        int offset = 0;

        SQLiteDatabase database = getReadableDatabase();
        while (!cursorEmpty) {
            Cursor cursor =
                    database.query("templates", columns, null, null, null, null, "title", offset + "," + fetchCount);
            offset += fetchCount;
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst())
                cursorEmpty = true; // no more rows in database
            else {
                // offset has already been advanced, so the logged value is the start of the next
                // page.
                Timber.d("Fetched %s items with offset %s", cursor.getCount(), offset);
                while (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                    AdForm ad = new AdForm();
                    ad.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    ad.setDescription(cursor.getString(cursor.getColumnIndex("text")));
                    int price = 0;
                    try {
                        // A missing or non-numeric value leaves the price at 0.
                        price = Integer.parseInt(cursor.getString(cursor.getColumnIndex("price")));
                    } catch (Exception ignored) {
                    }
                    ad.setPrice(price);
                    ad.setImprint(cursor.getString(cursor.getColumnIndex("imprint")));
                    for (Platform site : Platform.values()) {
                        List<Category> cats = parseCategories(site, cursor.getString(cursor.getColumnIndex("category")));
                        ad.setCategories(site, cats);
                    }
                    // Only the first photo is loaded here, as both original and thumbnail;
                    // loadPhotos adds the rest on demand.
                    applyThumbnail(ad, cursor.getBlob(cursor.getColumnIndex("photo_0")));
                    List<AdditionalField> fields = parseAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));
                    ad.setAdditionalFields(Platform.EBAY, fields);
                    // The enum columns must hold valid constant names; a null or unknown value
                    // makes valueOf throw.
                    ad.setPriceType(PriceType.valueOf(cursor.getString(cursor.getColumnIndex("pricetype"))));
                    ad.setAdType(AdType.valueOf(cursor.getString(cursor.getColumnIndex("adtype"))));
                    ad.setSellerType(SellerType.valueOf(cursor.getString(cursor.getColumnIndex("postertype"))));
                    adForms.add(ad);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return adForms;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS templates (title TEXT, text TEXT, category TEXT,"
                + " price TEXT, pricetype TEXT, adtype TEXT, postertype TEXT, imprint TEXT, photo_0 BLOB, photo_1 BLOB,"
                + " photo_2 BLOB, photo_3 BLOB, photo_4 BLOB, photo_5 BLOB, photo_6 BLOB"
                + ", photo_7 BLOB, photo_8 BLOB, photo_9 BLOB, photo_10 BLOB, photo_11 BLOB, photo_12 BLOB"
                + ", photo_13 BLOB, photo_14 BLOB, photo_15 BLOB, photo_16 BLOB, photo_17 BLOB, photo_18 BLOB, photo_19 BLOB"
                + ", additional_fields TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 2 file gets additional_fields and all 20 photo columns,
        // while a version 4 file gets only photo_12 to photo_19.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE templates ADD COLUMN additional_fields TEXT;");
        }
        if (oldVersion < 4) {
            for (int i = 0; i < 12; i++)
                db.execSQL("ALTER TABLE templates ADD COLUMN photo_" + i + " BLOB;");
        }
        if (oldVersion < 5) {
            for (int i = 12; i < 20; i++)
                db.execSQL("ALTER TABLE templates ADD COLUMN photo_" + i + " BLOB;");
        }
    }

    /**
     * Returns false and changes nothing when no backup file exists.
     */
    public synchronized boolean restoreBackup() throws IOException {
        File oldFile, newFile = new File(backupDir, "templates");
        if (newFile.exists()) {
            close();

            oldFile = new File(context.getDatabasePath("templates").getPath());

            FileUtils.copyFileChannel(
                    new FileInputStream(newFile),
                    new FileOutputStream(oldFile));
            // reopen database
            getWritableDatabase().close();
            return true;
        } else
            return false;
    }
}
