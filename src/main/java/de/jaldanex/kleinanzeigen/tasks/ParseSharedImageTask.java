package de.jaldanex.kleinanzeigen.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.UploadedImage;
import de.jaldanex.kleinanzeigen.util.ImageScaler;
import de.jaldanex.kleinanzeigen.util.ThumbnailUtil;

import java.io.ByteArrayInputStream;

import timber.log.Timber;

/**
 * Reads one image from a URI (a share, the gallery or the camera file) into an UploadedImage with
 * its thumbnail, behind a progress dialog, and hands it to the listener.
 */
public class ParseSharedImageTask extends AsyncTask<Uri, Void, UploadedImage> {

    /**
     * Side of the image kept for upload: ThumbnailUtil scales and centre-crops it to a square.
     */
    static final int MAX_PX = 1024;

    private final Fragment fragment;
    private final ItemResultHandler listener;
    private final Context context;

    public ParseSharedImageTask(Fragment fragment, ItemResultHandler listener) {
        this.fragment = fragment;
        this.listener = listener;
        this.context = fragment.getActivity().getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        showProgress(fragment);
    }

    @Override
    protected UploadedImage doInBackground(Uri... uris) {
        return parse(context, uris[0]);
    }

    @Override
    protected void onPostExecute(UploadedImage image) {
        if (dismissProgress(fragment)) {
            listener.onItem(image);
        }
    }

    static UploadedImage parse(Context context, Uri uri) {
        try {
            byte[] original = ThumbnailUtil.loadThumbnailBytes(context, uri, MAX_PX);
            UploadedImage image = new UploadedImage();
            image.setOriginalBinary(original);
            image.setThumbnailBinary(ImageScaler.scaleImage(new ByteArrayInputStream(original), 192, 192, 90));
            return image;
        } catch (Exception e) {
            Timber.e(e, "Error reading shared image %s", uri);
            return new UploadedImage(e);
        }
    }

    static void showProgress(Fragment fragment) {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("ARGS_MESSAGE", fragment.getString(R.string.create_scale_image));
        progressDialog.setArguments(args);
        progressDialog.show(fragment.getActivity().getSupportFragmentManager(), ProgressDialogFragment.TAG);
    }

    /**
     * Dismisses the dialog; false when the host is gone or finishing, and then nothing is
     * delivered.
     */
    static boolean dismissProgress(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        Fragment prevDialog = activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (prevDialog != null) {
            ((ProgressDialogFragment) prevDialog).dismissAllowingStateLoss();
        }
        return true;
    }
}
