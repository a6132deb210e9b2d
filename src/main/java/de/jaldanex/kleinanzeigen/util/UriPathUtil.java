package de.jaldanex.kleinanzeigen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import timber.log.Timber;

public class UriPathUtil {
    @SuppressLint("NewApi")
    static String resolvePath(Context context, Uri imageUri) {
        if(imageUri != null && imageUri.toString().startsWith("file://")) {
            return imageUri.toString().substring(7);
        }
        String path = null;
        if (imageUri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(imageUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // DISPLAY_NAME is the name the provider reports, not necessarily a full file
                    // path.
                    path = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                Timber.e(e, "Error loading img");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Runs only when no non-blank value came from the display name. A missing DATA column
        // throws from getColumnIndexOrThrow and is caught below.
        if(path==null || path.trim().length()==0){
            Cursor cursor = null;
            try {
                String[] proj = { MediaStore.Images.Media.DATA };
                cursor = context.getContentResolver().query( imageUri, proj,  null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(columnIndex);
            } catch (Exception e) {
                Timber.e(e, "Error loading img");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Document ids ("type:id") are looked up in the external images table to get the file path
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            try {
                Class<?> documentsContractClass = Class.forName("android.provider.DocumentsContract");
                String documentId = (String) documentsContractClass.getMethod("getDocumentId", Uri.class).invoke(null, imageUri);
                String[] column = { MediaStore.Images.Media.DATA };
                String sel = BaseColumns._ID + "=?";
                Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ documentId.split(":")[1] }, null);

                int columnIndex = cursor.getColumnIndex(column[0]);

                if (cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();

            } catch (Exception e) {
                Timber.e(e, "Error getting img path");
            }
        }
        // Last resort: keeps only the text after the final slash, so a path
        // "/external/images/media/7" gives "7".
        if(path==null) {
            path = imageUri.getPath();
            int beginIndex = path.lastIndexOf('/');
            if (beginIndex != -1) {
                path = path.substring(beginIndex + 1);
            }
        }
        return path;
    }
}
