/*
 * Reads several images in the background with ParseSharedImageTask.parse, behind the same progress
 * dialog, and passes the list to onItemList. Nothing is delivered when dismissProgress finds the
 * host gone or finishing.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.AdHolder;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.UploadedImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads several shared images like ParseSharedImageTask, up to the free photo slots of the form,
 * and hands the list to the listener.
 */
public class ParseSharedImagesTask extends AsyncTask<ArrayList<Uri>, Void, List<UploadedImage>> {

    private final Fragment fragment;
    private final ItemResultHandler listener;
    private final Context context;
    private final int freeSlots;

    public ParseSharedImagesTask(Fragment fragment, ItemResultHandler listener) {
        this.fragment = fragment;
        this.listener = listener;
        this.context = fragment.getActivity().getApplicationContext();
        int used = AdHolder.advertisement == null ? 0 : AdHolder.advertisement.getImages().size();
        // The free slots are counted once, here. For example, with max_photos_ui 10 and 7 images
        // in the form, 3 are free; with no form, all 10 are.
        this.freeSlots = fragment.getResources().getInteger(R.integer.max_photos_ui) - used;
    }

    @Override
    protected void onPreExecute() {
        ParseSharedImageTask.showProgress(fragment);
    }

    @Override
    @SafeVarargs
    protected final List<UploadedImage> doInBackground(ArrayList<Uri>... uris) {
        List<UploadedImage> images = new ArrayList<>();
        for (Uri uri : uris[0]) {
            // A failed image still takes a slot, because parse returns an UploadedImage holding
            // the exception. With zero or fewer free slots the list stays empty.
            if (isCancelled() || images.size() >= freeSlots) {
                break;
            }
            images.add(ParseSharedImageTask.parse(context, uri));
        }
        return images;
    }

    @Override
    protected void onPostExecute(List<UploadedImage> images) {
        if (ParseSharedImageTask.dismissProgress(fragment)) {
            listener.onItemList(images);
        }
    }
}
