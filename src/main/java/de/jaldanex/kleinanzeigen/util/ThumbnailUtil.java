/*
 * Produces square JPEG thumbnails of images and works out how far an image must be rotated to
 * display upright. Rotation comes first from the EXIF orientation of the file path resolved by
 * UriPathUtil, then from the MediaStore orientation column for content URIs, or from the EXIF of a
 * file URI's path. The EXIF reader is reached by reflection, so when that class or its members are
 * not present the rotation falls back to zero instead of failing. loadThumbnailBytes loads with
 * Picasso, resizes, applies that rotation where needed, crops to the center and compresses to
 * JPEG.
 */
package de.jaldanex.kleinanzeigen.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import timber.log.Timber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ThumbnailUtil {

    /**
     * Compares the raw EXIF value against the rotate constants read by reflection and returns 90,
     * 180 or 270 degrees on a match. Any other value, a missing class or a missing field gives 0.
     */
    private static float exifValueToDegrees(int exifValue) {
        try {
            Class<?> cls = Class.forName("android.support.media.ExifInterface");
            if(exifValue==cls.getField("ORIENTATION_ROTATE_90").getInt(null)){
                return 90F;
            } else if(exifValue==cls.getField("ORIENTATION_ROTATE_180").getInt(null)){
                return 180F;
            } else if(exifValue==cls.getField("ORIENTATION_ROTATE_270").getInt(null)){
                return 270F;
            }
        } catch (Exception e) {
            Timber.w(e, "ExifInterface not found. Probably old version");
        }
        return 0F;
    }

    /**
     * Blank or null paths return 0 without touching the file. The orientation tag is read with
     * ORIENTATION_NORMAL as the default, so an image without the tag maps to 0 degrees.
     */
    private static float readExifRotation(String path) {
        if(path!=null && path.trim().length()>0) {
            try {
                Class<?> cls = Class.forName("android.support.media.ExifInterface");
                Object exif = cls.getConstructor(String.class).newInstance(path);
                int attribute = (int) cls.getMethod("getAttributeInt", String.class, int.class).invoke(exif,
                        cls.getField("TAG_ORIENTATION").get(null).toString(),
                        cls.getField("ORIENTATION_NORMAL").getInt(null));
                return (int) exifValueToDegrees(attribute);
            } catch (ClassNotFoundException e) {
                Timber.w(e, "ExifInterface not found. Probably old version");
            } catch (Exception e) {
                Timber.e(e, "Error checking exif");
            }
        }
        return 0;
    }


    /**
     * A nonzero EXIF rotation from the resolved path wins. Only a rotation of 0 falls through to
     * the scheme-specific lookups, and any scheme other than content or file ends at 0.
     */
    public static float getImageRotation(Context context, Uri imageUri){
        float rotation = ThumbnailUtil.readExifRotation(UriPathUtil.resolvePath(context, imageUri));
        if(rotation!=0f){
            return rotation;
        }
        if (imageUri.getScheme().equals("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // The MediaStore orientation column already holds degrees, so it is returned
                    // as is; an empty result falls through to 0.
                    return cursor.getInt(0);
                }
            } finally {
                // Closed in finally so the cursor is released whether or not a row was found.
                cursor.close();
            }
        } else if (imageUri.getScheme().equals("file")) {
            try {
                Class<?> cls = Class.forName("android.support.media.ExifInterface");
                Object exif = cls.getConstructor(String.class).newInstance(imageUri.getPath());
                int attribute = (int) cls.getMethod("getAttributeInt", String.class, int.class).invoke(exif,
                        cls.getField("TAG_ORIENTATION").get(null).toString(),
                        cls.getField("ORIENTATION_NORMAL").getInt(null));
                return (int) exifValueToDegrees(attribute);
            } catch (ClassNotFoundException e) {
                Timber.w(e, "ExifInterface not found. Probably old version");
            } catch (Exception e) {
                Timber.e(e, "Error checking exif");
            }
        }
        return 0F;
    }

    /**
     * Picasso's get() loads synchronously and blocks, so this must run off the main thread; it
     * throws IOException when loading fails.
     */
    public static byte[] loadThumbnailBytes(Context context, Uri imageUri, int sizeInPx) throws IOException {
        RequestCreator creator;
        creator = Picasso.get().load(imageUri);
        // Both sides get sizeInPx, and centerCrop below fills that square by trimming the longer
        // side.
        creator.resize(sizeInPx, sizeInPx);

        if(!imageUri.toString().startsWith("file://") || !imageUri.toString().contains("/de.jaldanex.kleinanzeigen")){
            float rotation = ThumbnailUtil.getImageRotation(context, imageUri);
            creator.rotate(rotation);
        }

        creator.centerCrop();
        Bitmap bitmap = creator.get();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 90; the bytes are collected in memory and returned as one array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return bos.toByteArray();
    }
}
