/*
 * Offers actions for one of the user's ad drafts: activate, deactivate, and delete behind a
 * confirmation step. The draft travels serialized in the arguments. Activate and deactivate share
 * one path that asks the target ManageItemListener to flip the draft's enabled flag, and a
 * confirmed delete calls delete. The delete and no buttons only switch a ViewSwitcher between the
 * delete button and its yes/no pair.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdDraft;

public class ManageItemDialog extends DialogFragment implements View.OnClickListener {

	public static final String TAG = ManageItemDialog.class.getName();
	/**
	 * Set in onCreateDialog from the arguments and read by every click path.
	 */
	private AdDraft item;
	private ViewSwitcher switcher;

	public interface ManageItemListener {
		void setActive(AdDraft item, boolean active);

		void delete(AdDraft item);
	}

	public static void show(Fragment fragment, AdDraft item) {
		final ManageItemDialog dialog = new ManageItemDialog();

		final Bundle arguments = new Bundle();
		arguments.putSerializable("EXTRA_MANAGE_ITEM", item);
		dialog.setArguments(arguments);

		// The target fragment must implement ManageItemListener, because onClick casts it without
		// a check.
		dialog.setTargetFragment(fragment, 9972);
		dialog.show(fragment.getFragmentManager(), ManageItemDialog.TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		item = (AdDraft) getArguments().getSerializable("EXTRA_MANAGE_ITEM");

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_manage_my_item, null);
		switcher = v.findViewById(R.id.dialog_manage_item_delete_switcher);

		Button activate = v.findViewById(R.id.dialog_manage_item_activate);
		activate.setOnClickListener(this);

		Button deactivate = v.findViewById(R.id.dialog_manage_item_deactivate);
		deactivate.setOnClickListener(this);

		Button delete = v.findViewById(R.id.dialog_manage_item_delete);
		delete.setOnClickListener(this);
		v.findViewById(R.id.dialog_manage_item_delete_yes).setOnClickListener(this);
		v.findViewById(R.id.dialog_manage_item_delete_no).setOnClickListener(this);

		// Both toggles are disabled whenever the draft has a non-null state. Otherwise only the
		// button that would change isEnabled is clickable. Example: enabled true with a null state
		// turns activate off and deactivate on.
		activate.setEnabled(!item.isEnabled() && item.getState() == null);
		deactivate.setEnabled(item.isEnabled() && item.getState() == null);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.my_items_item_context_title));
		builder.setView(v);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				ManageItemDialog.this.dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_manage_item_deactivate:
			case R.id.dialog_manage_item_activate:
				((ManageItemListener) getTargetFragment()).setActive(item, !item.isEnabled());
				dismiss();
				break;
			case R.id.dialog_manage_item_delete:
				// Delete only reveals the confirmation. Yes calls delete and closes the dialog,
				// and no switches back to the delete button.
				switcher.showNext();
				break;
			case R.id.dialog_manage_item_delete_yes:
				((ManageItemListener) getTargetFragment()).delete(item);
				dismiss();
				break;
			case R.id.dialog_manage_item_delete_no:
				switcher.showPrevious();
				break;
		}
	}
}
