/*
 * Shows a modal about box built from an inflated layout. It renders the license text from HTML,
 * routes four link views to one click handler, fills in the app and file versions, and closes on
 * its only button. Three of the links open a view intent for a web address. The fourth opens an
 * email chooser. Any exception while starting the activity becomes a short toast instead of a
 * crash.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

import timber.log.Timber;

public class AboutDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

	public static final String TAG = AboutDialog.class.getSimpleName();


	/**
	 * Adds a fresh instance through the activity's support fragment manager under TAG.
	 */
	public static void show(FragmentActivity activity) {
		new AboutDialog().show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only a positive button is set in onCreateDialog, so other values of which never arrive
		// through a button here.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.about_apache_license_link) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_apache_link))));
			} catch (Exception e) {
				DialogUtils.showShortToast(getActivity(), R.string.error_link_type_not_supported);
			}
		} else if (view.getId() == R.id.about_website_link) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_website_link))));
			} catch (Exception e) {
				DialogUtils.showShortToast(getActivity(), R.string.error_link_type_not_supported);
			}
		} else if (view.getId() == R.id.about_facebook_link) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_facebook_link))));
			} catch (Exception e) {
				DialogUtils.showShortToast(getActivity(), R.string.error_link_type_not_supported);
			}
		} else if (view.getId() == R.id.about_email_link) {
			try {
				// The address string is parsed as a mailto URI so that only its recipient part is
				// handed to the builder.
				final MailTo mailTo = MailTo.parse("mailto:" + getString(R.string.about_email_link));

				final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
				// The message/rfc822 type points the chooser at mail apps, and the subject is the
				// app name. A failure anywhere in this block shows the no-mail-app toast.
				builder.setType("message/rfc822");
				builder.addEmailTo(mailTo.getTo());
				builder.setSubject(getString(R.string.app_name));
				builder.startChooser();
			} catch (Exception e) {
				DialogUtils.showShortToast(getActivity(), R.string.error_no_mail_app);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The view is inflated with a null parent because the AlertDialog hosts it through
		// setView.
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null);
		builder.setView(view);

		((TextView) view.findViewById(R.id.about_apache_license))
				.setText(Html.fromHtml(getString(R.string.about_apache_license)));

		view.findViewById(R.id.about_apache_license_link).setOnClickListener(this);
		view.findViewById(R.id.about_website_link).setOnClickListener(this);
		view.findViewById(R.id.about_facebook_link).setOnClickListener(this);
		view.findViewById(R.id.about_email_link).setOnClickListener(this);

		TextView aboutVersion = view.findViewById(R.id.about_version);
		// The version line is first filled with two empty arguments, so it still has text if the
		// package lookup below throws.
		aboutVersion.setText(getString(R.string.about_version, "", ""));

		// Without a configured override the parser config's file version is shown
		int fileVersion = App.getInstance(getContext()).getConfigStore().getLastVersion();
		if (fileVersion == 0) fileVersion = ParserConfig.getInstance(getContext()).getFileVersion();
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

			// fileVersion + "" turns the int into a string. Example: versionName "1.2",
			// versionCode 12 and fileVersion 5 pass "1.2 (12)" and "5" to the format string.
			aboutVersion.setText(getString(R.string.about_version, pInfo.versionName + " (" + pInfo.versionCode + ")", fileVersion + ""));
		} catch (PackageManager.NameNotFoundException e) {
			Timber.e(e, "How can THAT ever happen???");
		}

		// The dialog itself is the listener, so OK reaches onClick(DialogInterface, int) and
		// dismisses.
		builder.setPositiveButton(getString(R.string.alert_ok), this);
		builder.setInverseBackgroundForced(true);

		return builder.create();
	}
}
