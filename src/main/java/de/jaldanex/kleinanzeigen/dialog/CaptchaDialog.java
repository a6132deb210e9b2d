/*
 * Prompts the user to solve a captcha returned by an upload attempt. The UploadResult travels in
 * the fragment arguments, and its image is decoded and shown at twice its size. On OK the typed
 * answer and the result's challenge are written into the shared AdHolder form, which then goes to
 * the target fragment through CaptchaCallback. Cancel only dismisses.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.AdHolder;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.UploadResult;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

public class CaptchaDialog extends DialogFragment {

	public static final String TAG = CaptchaDialog.class.getName();

	/**
	 * The given fragment must implement CaptchaCallback, because the OK handler casts the target
	 * fragment to it without a check.
	 */
	public static void show(Fragment fragment, UploadResult uploadResult) {
		final CaptchaDialog dialog = new CaptchaDialog();

		final Bundle arguments = new Bundle();
		arguments.putSerializable("mAdResponse", uploadResult);
		dialog.setArguments(arguments);

		dialog.setTargetFragment(fragment, 9971);
		dialog.show(fragment.getFragmentManager(), CaptchaDialog.TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The form is read once from the static AdHolder field, so the callback receives that same
		// object with the captcha fields set.
		final AdForm adForm = AdHolder.advertisement;
		final UploadResult uploadResult = (UploadResult) getArguments().getSerializable("mAdResponse");
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_captcha, null);
		final TextView captchaResponse = v.findViewById(R.id.captcha_response);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.captcha_title));
		builder.setView(v);
		builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The typed answer and the captcha challenge are written into the form before it
				// goes to the callback.
				adForm.setCaptchaResponse(captchaResponse.getText().toString());
				adForm.setCaptchaChallenge(uploadResult.getCaptchaChallenge());

				((CaptchaCallback) getTargetFragment()).submitCaptcha(adForm);
				// Dismisses through the dialog interface passed to the listener.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				CaptchaDialog.this.dismiss();
			}
		});

		final AlertDialog dialog = builder.create();

		// A null result or an empty image opens a general error dialog, but the captcha dialog is
		// still built and returned.
		if (uploadResult != null && (uploadResult.getCaptchaImage().length != 0)) {
			final ImageView captchaTarget = v.findViewById(R.id.captcha_img);
			Bitmap bitmap = BitmapFactory.decodeByteArray(uploadResult.getCaptchaImage(), 0, uploadResult.getCaptchaImage().length);
			// Scaling with filtering off keeps hard pixel edges. Example: a 100x40 captcha becomes
			// 200x80.
			captchaTarget.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, false));

			// This finds the same field as captchaResponse and empties it, so the answer always
			// starts blank.
			final TextView responseTextField = v.findViewById(R.id.captcha_response);
			responseTextField.setText("");
		} else {
			DialogUtils.showErrorDialog(getActivity(), R.string.general_error);
		}

		return dialog;
	}

	/**
	 * The target fragment of show must implement this. It receives the AdHolder form with the
	 * captcha response and challenge filled in.
	 */
	public interface CaptchaCallback {
		void submitCaptcha(AdForm adForm);
	}
}
