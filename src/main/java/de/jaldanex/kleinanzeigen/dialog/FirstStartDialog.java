/*
 * Shows a non-cancelable first-start notice until the user confirms it once, and stores that
 * confirmation in the app preferences. MainActivity.initAnalytics runs on both paths: directly
 * from show when the notice was already dismissed, or from the OK button after the flag is saved.
 * A second link opens the cookie policy page without closing the notice.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import de.jaldanex.kleinanzeigen.App;
import de.jaldanex.kleinanzeigen.MainActivity;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

public class FirstStartDialog extends AppCompatDialogFragment implements View.OnClickListener {

    public static void show(MainActivity activity) {

        // The stored flag decides between showing the notice and starting analytics at once.
        if (!App.getInstance(activity).getPreferences().isFirstStartDismissed()) {
            new FirstStartDialog().show(activity.getSupportFragmentManager(), "first_start_dialog");
        } else {
            activity.initAnalytics();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.first_start_title));
        // Not cancelable, so back and outside taps do not close it. Only the OK button dismisses
        // it.
        setCancelable(false);

        View v = inflater.inflate(R.layout.dialog_first_start, container, false);

        v.findViewById(R.id.cookie_policy_more_link).setOnClickListener(this);
        v.findViewById(R.id.first_start_ok_button).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cookie_policy_more_link: {
                try {
                    // The policy string is parsed as given, with no scheme added. If no app can
                    // view it, a toast is shown instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cookie_policy_link))));
                } catch (Exception e) {
                    DialogUtils.showShortToast(getActivity(), R.string.error_link_type_not_supported);
                }
            }
            break;

            case R.id.first_start_ok_button: {
                // Saving the flag makes later calls to show skip the notice and call initAnalytics
                // directly.
                App.getInstance(getContext()).getPreferences().setFirstStartDismissed(true);
                ((MainActivity) requireActivity()).initAnalytics();
                dismiss();
            }
            break;
        }
    }

    @Override
    public int getTheme() {
        return R.style.Theme_AppCompat_Light_Dialog;
    }
}
