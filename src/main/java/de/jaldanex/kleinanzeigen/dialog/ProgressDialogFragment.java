/*
 * Shows a progress spinner with a message and an optional title, and keeps both in the fragment's
 * arguments and saved state so that a recreated dialog shows the same text. onCreateDialog reads
 * the text first from saved state, then from the arguments, and builds the AlertDialog. setMessage
 * and setTitle update the fields and the arguments, and also update the live dialog while it is
 * showing. A single static cancel listener is called when the dialog is cancelled and is cleared
 * again when it is dismissed.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.jaldanex.kleinanzeigen.free.R;

public class ProgressDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {
    public static final String TAG = ProgressDialogFragment.class.getName();
    private AlertDialog dialog;
    private TextView messageView;
    private String message = "";
    private String title = null;
    /**
     * Static, so one listener is shared by all instances; onDismiss resets it to null, so it must
     * be set again for each dialog shown.
     */
    private static DialogInterface.OnCancelListener cancelListener;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("ARGS_MESSAGE", message);
        if (title != null) {
            outState.putString("ARGS_TITLE", title);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            // Hands on the fragment's own AlertDialog rather than the dialog passed in.
            cancelListener.onCancel(this.dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the reference makes setMessage and setTitle skip view updates once the dialog
        // is gone.
        this.dialog = null;
        cancelListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state wins over arguments; the title is read only when a message key is present in
        // the same bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey("ARGS_MESSAGE")) {
            message = savedInstanceState.getString("ARGS_MESSAGE");
            if (savedInstanceState.containsKey("ARGS_TITLE")) {
                title = savedInstanceState.getString("ARGS_TITLE");
            }
        } else if (getArguments() != null && getArguments().containsKey("ARGS_MESSAGE")) {
            message = getArguments().getString("ARGS_MESSAGE");
            if (getArguments().containsKey("ARGS_TITLE")) {
                title = getArguments().getString("ARGS_TITLE");
            }
        }

        // The container is passed only so that layout params are resolved; false keeps the view
        // unattached until the builder adds it.
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, getActivity().findViewById(R.id.container), false);
        messageView = customView.findViewById(R.id.message);
        messageView.setText(message);
        // Tints the indeterminate spinner teal, and SRC_IN keeps the drawable's shape while
        // replacing its colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ProgressBar progress = customView.findViewById(R.id.progress);
            progress.getIndeterminateDrawable().setColorFilter(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.teal, null), PorterDuff.Mode.SRC_IN);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setView(customView);
        builder.setInverseBackgroundForced(true);
        dialog = builder.create();

        dialog.setOnCancelListener(this);

        // Touches outside the dialog are ignored, but the back key still cancels it and so
        // triggers onCancel.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public void setMessage(String message) {
        this.message = message;
        // Arguments must already be set, because getArguments() is written to directly; storing
        // the text there lets a recreated dialog show it.
        getArguments().putString("ARGS_MESSAGE", message);

        if (dialog != null && dialog.isShowing()) {
            messageView.setText(message);
        }
    }

    public void setProgress(int ignored) {
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        ProgressDialogFragment.cancelListener = cancelListener;
    }

    public void setTitle(String title) {
        this.title = title;
        // Same rule as setMessage: the arguments bundle must exist, and the title is kept there
        // for recreation.
        getArguments().putString("ARGS_TITLE", title);

        if (dialog != null && dialog.isShowing()) {
            dialog.setTitle(title);
        }
    }

}
