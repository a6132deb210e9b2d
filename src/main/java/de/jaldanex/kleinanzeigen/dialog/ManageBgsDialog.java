/*
 * Offers actions for one saved search agent: activate or set its interval, deactivate, and delete
 * behind a confirmation step. The agent travels serialized in the arguments. Activate, deactivate
 * and confirmed delete each call the matching ManageBgsListener method on the target fragment and
 * close the dialog. The delete and no buttons only flip a ViewSwitcher between the delete button
 * and its yes/no confirmation.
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
import de.jaldanex.kleinanzeigen.model.SearchAgent;
import de.jaldanex.kleinanzeigen.model.SearchInterval;

public class ManageBgsDialog extends DialogFragment implements View.OnClickListener {

	public static final String TAG = ManageBgsDialog.class.getName();
	/**
	 * Set in onCreateDialog and read by onClick, so clicks rely on the dialog having been created.
	 */
	private SearchAgent searchItem;
	/**
	 * Holds the delete button and its yes/no confirmation as switchable children.
	 */
	private ViewSwitcher switcher;

	public interface ManageBgsListener {
		void activate(SearchAgent item);

		void deactivate(SearchAgent item);

		void delete(SearchAgent item);
	}

	public static void show(Fragment fragment, SearchAgent item) {
		final ManageBgsDialog dialog = new ManageBgsDialog();

		final Bundle arguments = new Bundle();
		arguments.putSerializable("EXTRA_MANAGE_BGS", item);
		dialog.setArguments(arguments);

		// The target fragment must implement ManageBgsListener, because onClick casts it without a
		// check.
		dialog.setTargetFragment(fragment, 9972);
		dialog.show(fragment.getFragmentManager(), ManageBgsDialog.TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		searchItem = (SearchAgent) getArguments().getSerializable("EXTRA_MANAGE_BGS");

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_manage_background_search, null);
		switcher = v.findViewById(R.id.dialog_manage_bgs_delete_switcher);

		Button activate = v.findViewById(R.id.dialog_manage_bgs_activate);
		activate.setOnClickListener(this);

		Button deactivate = v.findViewById(R.id.dialog_manage_bgs_deactivate);
		deactivate.setOnClickListener(this);

		Button delete = v.findViewById(R.id.dialog_manage_bgs_delete);
		delete.setOnClickListener(this);
		v.findViewById(R.id.dialog_manage_bgs_delete_yes).setOnClickListener(this);
		v.findViewById(R.id.dialog_manage_bgs_delete_no).setOnClickListener(this);

		// A DISABLED agent gets the activate label and a disabled deactivate button. Any other
		// interval relabels activate to set the interval and leaves deactivate clickable.
		activate.setText(searchItem.getInterval() == SearchInterval.DISABLED ? R.string.context_menu_activate_item : R.string.context_menu_set_interval);
		deactivate.setEnabled(searchItem.getInterval() != SearchInterval.DISABLED);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.my_items_item_context_title));
		builder.setView(v);
		builder.setInverseBackgroundForced(true);
		// Cancel only closes the dialog and calls no listener method.
		builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				ManageBgsDialog.this.dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_manage_bgs_activate:
				((ManageBgsListener) getTargetFragment()).activate(searchItem);
				dismiss();
				break;
			case R.id.dialog_manage_bgs_delete:
				// Delete does not act yet; it advances the switcher to the confirmation. Only yes
				// calls delete, and no steps back.
				switcher.showNext();
				break;
			case R.id.dialog_manage_bgs_delete_yes:
				((ManageBgsListener) getTargetFragment()).delete(searchItem);
				dismiss();
				break;
			case R.id.dialog_manage_bgs_delete_no:
				switcher.showPrevious();
				break;
			case R.id.dialog_manage_bgs_deactivate:
				((ManageBgsListener) getTargetFragment()).deactivate(searchItem);
				dismiss();
				break;
		}
	}
}
