/*
 * Lets the user tick the platforms for the ad held in AdHolder.advertisement and writes the choice
 * back to it. show attaches the dialog to a target fragment. The checkboxes start from the ad's
 * current platforms, and OK collects the ticked ones in a fixed order. A non-empty choice is
 * stored on the ad and passed to the target through OnSitesSelectedListener; an empty choice shows
 * an error instead.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.AdHolder;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class SiteChooserDialogFragment extends DialogFragment {
    public static final String TAG = SiteChooserDialogFragment.class.getName();

    public SiteChooserDialogFragment() {
    }

    public static void show(Fragment onCompleteTarget) {
        SiteChooserDialogFragment dialog = new SiteChooserDialogFragment();
        // An empty arguments bundle is attached so that getArguments() is never null in this
        // fragment.
        dialog.setArguments(new Bundle());

        // The caller becomes the target fragment, which receives the result through
        // OnSitesSelectedListener.
        dialog.setTargetFragment(onCompleteTarget, 9992);
        dialog.show(onCompleteTarget.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Works on the static shared ad, which must not be null when the dialog is built; the OK
        // handler edits this same object.
        final AdForm advertisement = AdHolder.advertisement;

        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_site_chooser, null);
        ((CheckBox) view.findViewById(R.id.site_checkbox_ebay)).setChecked(advertisement.isLeafSelected(Platform.EBAY));
        ((CheckBox) view.findViewById(R.id.site_checkbox_quoka)).setChecked(advertisement.isLeafSelected(Platform.QUOKA));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.site_chooser_hint));
        builder.setView(view);
        builder.setInverseBackgroundForced(true);

        builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is built in the order EBAY then QUOKA, so ticking both gives [EBAY,
                // QUOKA].
                final List<Platform> selectedPlatforms = new ArrayList<Platform>();
                if (((CheckBox) view.findViewById(R.id.site_checkbox_ebay)).isChecked()) {
                    selectedPlatforms.add(Platform.EBAY);
                }
                if (((CheckBox) view.findViewById(R.id.site_checkbox_quoka)).isChecked()) {
                    selectedPlatforms.add(Platform.QUOKA);
                }

                // With nothing ticked, the ad keeps its earlier platforms and the target is not
                // notified.
                if (!selectedPlatforms.isEmpty()) {
                    advertisement.setPlatforms(selectedPlatforms);

                    // check whether target fragment implements interface
                    Fragment target = getTargetFragment();
                    if (target instanceof SiteChooserDialogFragment.OnSitesSelectedListener) {
                        ((SiteChooserDialogFragment.OnSitesSelectedListener) target).onSitesSelected(advertisement);
                    } else {
                        // A target without the interface gets no callback, but the platforms were
                        // still written to the ad above.
                        DialogUtils.showErrorDialogText(getActivity(), "TargetFragment does not implement OnSitesSelectedListener!");
                    }

                    dismiss();
                } else {
                    // Shows the no-site error instead of storing an empty platform list.
                    DialogUtils.showErrorDialog(getActivity(), R.string.error_no_site);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return builder.create();
    }

    public interface OnSitesSelectedListener {
        void onSitesSelected(AdForm advertisement);
    }
}
