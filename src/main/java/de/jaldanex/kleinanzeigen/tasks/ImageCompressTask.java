/*
 * Encodes a bitmap as JPEG bytes off the UI thread while a progress dialog is shown, then hands
 * the result to a handler. onPreExecute shows the dialog under ProgressDialogFragment.TAG.
 * doInBackground compresses params[0] into an UploadedImage. onPostExecute finds the dialog by the
 * same tag, dismisses it and calls onItem, but only while the host activity exists and is not
 * finishing.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.UploadedImage;

import java.io.ByteArrayOutputStream;

public class ImageCompressTask extends AsyncTask<Bitmap, Void, UploadedImage>
{
    /**
     * The host fragment supplies the activity for the dialog and the string lookup. Its activity
     * is checked again before the result is delivered.
     */
    private final Fragment fragment;
    private ItemResultHandler listener;

    public ImageCompressTask(Fragment fragment, ItemResultHandler listener)
    {
        this.fragment =fragment;
        this.listener = listener;
    }

    /*
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected UploadedImage doInBackground(Bitmap... params)
    {
        UploadedImage image = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Only the first bitmap passed to execute is used. 85 is the quality on the 0 to 100
            // JPEG scale.
            params[0].compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            image = new UploadedImage();
            image.setOriginalBinary(byteArray);
            // use the selected image also as thumbnail
            image.setThumbnailBinary(byteArray);
        }
        catch (Exception ex)
        {
            timber.log.Timber.e(ex);
            // Any failure, including an empty params array or a null bitmap, becomes an
            // UploadedImage built from the exception instead of null. onItem therefore always
            // receives an object.
            image = new UploadedImage(ex);
        }

        return image;
    }

    @Override
    protected void onPostExecute(UploadedImage image)
    {
        // A detached fragment has no activity, and the result is then dropped without calling the
        // handler.
        if(fragment.getActivity() == null)
            return;

        if (!fragment.getActivity().isFinishing())
        {
            Fragment prevDialog = fragment.getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
            if (prevDialog != null)
                ((ProgressDialogFragment) prevDialog).dismiss();
            
            if (listener != null)
                listener.onItem(image);
        }
    }

    @Override
    protected void onPreExecute()
    {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("ARGS_MESSAGE", fragment.getString(R.string.create_scale_image));
        progressDialog.setArguments(args);
        // Uses the shared tag so that onPostExecute can find this dialog again in the same
        // fragment manager.
        progressDialog.show(fragment.getActivity().getSupportFragmentManager(),
                ProgressDialogFragment.TAG);
    }
}
