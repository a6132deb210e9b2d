/*
 * Asks the user to confirm a template import or export, chosen by a boolean in the fragment
 * arguments. A positive answer is forwarded to the target SettingsFragment's own onClick with the
 * same dialog and button values. Either button closes the dialog.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.SettingsFragment;
import de.jaldanex.kleinanzeigen.free.R;

public class CreateTemplateDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String TAG = CreateTemplateDialog.class.getName();
	private boolean importMode = true;

	/**
	 * The target fragment must be a SettingsFragment, since onClick casts it without a check when
	 * OK is pressed.
	 */
	public static void show(Fragment fragment, boolean importMode) {
		final CreateTemplateDialog dialog = new CreateTemplateDialog();

		Bundle args = new Bundle();
		args.putBoolean("mImportMode", importMode);
		dialog.setArguments(args);

		dialog.setTargetFragment(fragment, 1234);
		dialog.show(fragment.getActivity().getSupportFragmentManager(), TAG);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel skips the forwarding and only reaches dismiss below.
		if (which == Dialog.BUTTON_POSITIVE) {
			((SettingsFragment) (getTargetFragment())).onClick(dialog, which);
		}

		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.message_title_hint));
		builder.setPositiveButton(R.string.alert_ok, this);
		builder.setNegativeButton(R.string.alert_cancel, this);

		// importMode is refreshed from the arguments here. True selects the import hint and false
		// the export hint.
		builder.setMessage(getString((importMode = getArguments().getBoolean("mImportMode")) ? R.string.create_template_import_hint : R.string.create_template_export_hint));
		builder.setInverseBackgroundForced(true);

		return builder.create();
	}
}
