/*
 * Lists the stored ad templates and lets the user pick one or delete one. onCreateDialog builds
 * the list with an empty adapter and then starts TemplateLoadTask, which shows the loading view,
 * reads every template from TemplateDatabase on a worker thread, and then fills the adapter. The
 * loading and empty-message views are switched between these steps. A tap dismisses the dialog and
 * passes the chosen template to the target fragment through OnTemplateSelectedListener. A long
 * press asks for confirmation and then removes the template from both the database and the
 * adapter.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.storage.TemplateDatabase;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.TemplateChooserAdapter;

import java.util.ArrayList;
import java.util.List;

public class TemplateChooserDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = TemplateChooserDialogFragment.class.getName();
    /**
     * Shown only when the loaded list is empty; it is hidden while loading.
     */
    private View emptyMessageView;
    /**
     * Visible from onPreExecute until onPostExecute has applied the results.
     */
    private View loadingView;
    /**
     * Created empty in onCreateDialog and filled by TemplateLoadTask; the delete handler also
     * removes entries from it.
     */
    private TemplateChooserAdapter templateAdapter;

    /**
     * Must run only after onCreateDialog has assigned the views and the adapter, because
     * onPreExecute touches them at once.
     */
    private void loadTemplates() {
        new TemplateLoadTask().execute();
    }

    public static void show(Fragment onCompleteTarget) {
        TemplateChooserDialogFragment dialog = new TemplateChooserDialogFragment();

        // The caller becomes the target fragment, which receives the chosen template through
        // OnTemplateSelectedListener.
        dialog.setTargetFragment(onCompleteTarget, 9991);
        dialog.show(onCompleteTarget.getFragmentManager(), TAG);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_template_chooser, null);
        emptyMessageView = view.findViewById(R.id.templates_empty_message);
        loadingView = view.findViewById(R.id.templates_loading);
        ListView listView = view.findViewById(R.id.template_chooser_list);
        // Starts with an empty list, so the dialog can appear before the database read finishes.
        templateAdapter = new TemplateChooserAdapter(getActivity(), new ArrayList<AdForm>());
        listView.setAdapter(templateAdapter);

        builder.setTitle(getString(R.string.template_chooser_dialog_title));
        builder.setView(view);
        builder.setInverseBackgroundForced(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The template is taken from the adapter before dismissing, and the target is
                // called after the dismiss.
                final AdForm template = (AdForm) listView.getAdapter().getItem(position);
                dismiss();

                // check whether target fragment implements interface
                Fragment target = getTargetFragment();
                if (target instanceof OnTemplateSelectedListener) {
                    ((OnTemplateSelectedListener) target).onTemplateSelected(template);
                } else {
                    // A target without the interface gets an error dialog instead, and the
                    // template is dropped.
                    DialogUtils.showErrorDialogText(getActivity(), "TargetFragment does not implement OnTemplateSelectedListener!");
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(TemplateChooserDialogFragment.this.getActivity());
                // Not cancelable, so the user must answer Yes or No.
                deleteBuilder.setCancelable(false);
                deleteBuilder.setMessage(TemplateChooserDialogFragment.this.getString(R.string.create_template_delete_msg));
                deleteBuilder.setTitle(TemplateChooserDialogFragment.this.getString(R.string.create_template_delete_title));
                deleteBuilder.setPositiveButton(TemplateChooserDialogFragment.this.getString(R.string.alert_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The item is looked up again at confirm time, using the position
                                // captured when the long press happened.
                                AdForm template = (AdForm) listView.getItemAtPosition(position);
                                // The row is deleted from the database first and then removed from
                                // the adapter, so the visible list matches storage.
                                TemplateDatabase.getInstance(getActivity()).deleteAd(template);
                                templateAdapter.removeTemplate(template);
                                DialogUtils.showShortToast(getActivity(), R.string.create_toast_template_deleted);
                            }
                        });
                deleteBuilder.setNegativeButton(TemplateChooserDialogFragment.this.getString(R.string.alert_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This dismiss() belongs to the outer fragment, so answering No
                                // also closes the template chooser.
                                dismiss();
                            }
                        });
                deleteBuilder.create().show();

                // Returning true consumes the long press, so the item click handler does not also
                // fire.
                return true;
            }
        });

        // Called last, after the loading view, empty view and adapter have been assigned.
        loadTemplates();

        return builder.create();
    }

    public interface OnTemplateSelectedListener {
        void onTemplateSelected(AdForm templateAd);
    }

    private class TemplateLoadTask extends AsyncTask<Void, Void, List<AdForm>> {

        @Override
        protected List<AdForm> doInBackground(Void... params) {
            // Runs on a worker thread; an exception thrown here is not caught by this task.
            return TemplateDatabase.getInstance(getActivity()).loadAllAds();
        }

        @Override
        protected void onPostExecute(List<AdForm> result) {
            // Results are dropped when getActivity() is null or finishing, so views of a closing screen are
            // not updated.
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Replaces the adapter's contents with the loaded list.
                templateAdapter.setTemplates(result);
                loadingView.setVisibility(View.INVISIBLE);
                // An empty result shows the empty message; any templates hide it.
                if (result.size() > 0) {
                    emptyMessageView.setVisibility(View.GONE);
                } else {
                    emptyMessageView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the load, so the empty message does not show while
            // loading.
            loadingView.setVisibility(View.VISIBLE);
            emptyMessageView.setVisibility(View.GONE);
        }
    }
}
