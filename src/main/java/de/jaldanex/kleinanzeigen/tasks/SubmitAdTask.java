/*
 * Submits an ad form to eBay, Quoka or both in the background and reports the outcome through
 * dialogs. doInBackground fills the form from preferences and clears both clients' abort state. It
 * logs in to eBay if needed and uploads each image to each chosen platform it is not yet on. It
 * then replaces the cancellable dialog with a non-cancellable submit dialog and submits to eBay
 * first, then Quoka. Status text and upload progress go to whichever dialog is registered under
 * ProgressDialogFragment.TAG. Cancelling the first dialog calls abort on both clients.
 * onPostExecute dismisses the dialog and branches on the UploadResult status.
 */
package de.jaldanex.kleinanzeigen.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;
import de.jaldanex.kleinanzeigen.category.QuokaPortal;
import de.jaldanex.kleinanzeigen.dialog.CaptchaDialog;
import de.jaldanex.kleinanzeigen.dialog.ProgressDialogFragment;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.UploadResult;
import de.jaldanex.kleinanzeigen.model.UploadResult.UploadStatus;
import de.jaldanex.kleinanzeigen.model.UploadedImage;
import de.jaldanex.kleinanzeigen.storage.AppPreferences;
import de.jaldanex.kleinanzeigen.util.AppSettings;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.IndexCallback;
import de.jaldanex.kleinanzeigen.util.Tracker;

public class SubmitAdTask extends AsyncTask<AdForm, Void, UploadResult> implements IndexCallback
{
    /**
     * The application context, taken in the constructor, serves string lookups and client
     * singletons without depending on the fragment's activity.
     */
    private Context context;
    /**
     * Set from params[0] at the start of doInBackground, and null before that.
     */
    private AdForm ad;
    private Fragment fragment;
    private AppPreferences preferences;
    /**
     * Holds whichever of the two dialogs was created last. Other lookups find the dialog by tag
     * instead.
     */
    private ProgressDialogFragment progressDialog;

    public SubmitAdTask(final Fragment fragment, final AppPreferences preferences)
    {
        this.fragment = fragment;
        // The fragment must be attached when the task is constructed, because getContext() returns
        // null for a detached fragment.
        this.context = fragment.getContext().getApplicationContext();
        this.preferences = preferences;
    }

    /*
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected UploadResult doInBackground(final AdForm... params)
    {
        ad = params[0];
        // Overwrites the form's emails, contact, address, phone and footer with stored values
        // before anything is sent.
        populateAd();

        try
        {
            EbayWebClient.getInstance(context).clearAbort();
            QuokaPortal.getInstance(context).clearAbort();

            // Log in to eBay if not logged in yet
            if (ad.getPlatforms().contains(Platform.EBAY) && !EbayWebClient.getInstance(context).isLoggedIn())
            {
                // Logging in before the image loop ensures the eBay uploads below run with a
                // session.
                EbayWebClient.getInstance(context).login(preferences.getEmail(Platform.EBAY), preferences.getPassword(Platform.EBAY), null);
            }

            int counter = 1;
            for (UploadedImage image : ad.getImages())
            {
                // For the second of three images this yields "2 von 3 bei ", followed by the
                // platform's short name when it is used.
                final String progressText = counter + " von " + ad.getImages().size() + " bei ";
                // An image the form already reports as uploaded to a platform is skipped for that
                // platform only.
                if (ad.getPlatforms().contains(Platform.EBAY) && !image.isUploadedTo(Platform.EBAY))
                {
                    showUploadStatus(context.getString(R.string.create_uploading_img_msg, progressText + Platform.EBAY.getShortName()));
                    // this is passed as IndexCallback, so the upload's progress reaches onProgress.
                    EbayWebClient.getInstance(context).uploadImage(image, "image/jpeg", "my_image.jpg", this);
                }

                if (ad.getPlatforms().contains(Platform.QUOKA) && !image.isUploadedTo(Platform.QUOKA))
                {
                    showUploadStatus(context.getString(R.string.create_uploading_img_msg, progressText + Platform.QUOKA.getShortName()));
                    QuokaPortal.getInstance(context).uploadImage(image, "image/jpeg", "my_image.jpg", this);
                }

                counter += 1;
            }

            // The cancellable upload dialog is swapped for a submit dialog. It is posted to the
            // main thread, not through the host, and the check inside run covers a host lost
            // during the uploads or before the runnable executes.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(fragment.getActivity() == null)
                        return;

                    Fragment prevDialog = fragment.getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                    if (prevDialog != null)
                        ((ProgressDialogFragment) prevDialog).dismiss();

                    progressDialog = new ProgressDialogFragment();
                    progressDialog.setCancelable(false);

                    Bundle args = new Bundle();
                    args.putString("ARGS_MESSAGE", context.getString(R.string.create_submitting_msg));
                    progressDialog.setArguments(args);
                    progressDialog.showNow(fragment.getActivity().getSupportFragmentManager(), ProgressDialogFragment.TAG);
                }
            });

            // Starts as OK so that, when eBay is not selected, the Quoka branch below still runs.
            UploadResult submitResult = new UploadResult(UploadStatus.OK);
            if (ad.getPlatforms().contains(Platform.EBAY))
            {
                showUploadStatus(context.getString(R.string.create_submitting_msg_site, Platform.EBAY.getFullName()));
                // With a non-blank password in the form no password is passed. A null, empty or
                // whitespace-only one passes the stored eBay password.
                String password = ((ad.getPassword() != null) && (ad.getPassword().trim().length() != 0)) ? null :
                        preferences.getPassword(Platform.EBAY);
                submitResult = EbayWebClient.getInstance(context).submitAd(params[0], password);

                // The captcha image is fetched here, in the background, so that CaptchaDialog
                // later receives it inside the result.
                if (submitResult.getCaptchaChallenge() != null)
                {
                    submitResult.setCaptchaImage(EbayWebClient.getInstance(context).fetchBinary(submitResult.getCaptchaUrl()));
                }
            }

            // Quoka is submitted only if the eBay step returned OK or was skipped. Any other eBay
            // status is returned unchanged.
            if (submitResult.getStatus() == UploadStatus.OK && ad.getPlatforms().contains(Platform.QUOKA))
            {
                showUploadStatus(context.getString(R.string.create_submitting_msg_site, Platform.QUOKA.getFullName()));
                submitResult = QuokaPortal.getInstance(context).submitOffer(ad, preferences.getPassword(Platform.QUOKA));
            }

            return submitResult;
        }
        catch (GeneralException ex)
        {
            // A GeneralException maps to ABORTED, which is shown as a short toast. Every other
            // exception maps to ERROR and carries its message.
            return new UploadResult(UploadStatus.ABORTED);
        }
        catch (Exception ex)
        {
            return new UploadResult(UploadStatus.ERROR, ex.getMessage());
        }
    }

    @Override
    protected void onPostExecute(final UploadResult uploadResult)
    {
        // A detached fragment or a finishing activity drops the result without dismissing or
        // showing anything.
        if(fragment.getActivity() == null)
            return;

        if (fragment.getActivity().isFinishing())
            return;

        // This dismisses whichever dialog is under the tag, normally the submit dialog created
        // after the uploads.
        Fragment prevDialog = fragment.getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (prevDialog != null)
            ((ProgressDialogFragment) prevDialog).dismiss();

        switch (uploadResult.getStatus())
        {
            case ABORTED:
                DialogUtils.showShortToast(fragment.getActivity(), R.string.action_aborted);
                break;

            // An ad URL means a link is available, so the dialog offering to browse to it
            // is shown. Without one, only a plain confirmation appears.
            case OK:
                if (uploadResult.getAdUrl() != null)
                    showSubmitSuccess(uploadResult);
                else
                    DialogUtils.showErrorDialogTitled(fragment.getActivity(), R.string.create_submitted_title, R.string.create_submitted_msg);
                break;

            case VERIFICATION:
                DialogUtils.showErrorDialogTitled(fragment.getActivity(), R.string.message_title_hint, R.string.create_submitted_verification_msg);
                break;

            // UNKNOWN and ERROR both log SubmitAdFailed. Only ERROR shows the underlying message.
            case UNKNOWN:
                DialogUtils.showErrorDialog(fragment.getActivity(), R.string.error_unexpected_response);
                Tracker.logEvent(Tracker.TrackingEvent.SubmitAdFailed);
                break;

            case ERROR:
                DialogUtils.showErrorDialogText(fragment.getActivity(), context.getString(R.string.create_submitted_fail_msg)
                        + "\n" + uploadResult.getErrorMessage());
                Tracker.logEvent(Tracker.TrackingEvent.SubmitAdFailed);
                break;

            case CAPTCHA:
                // A null or blank error message shows no text dialog, but the captcha dialog still opens.
                if (uploadResult.getErrorMessage() != null && uploadResult.getErrorMessage().trim().length() > 0)
                    DialogUtils.showErrorDialogText(fragment.getActivity(), uploadResult.getErrorMessage());
                Tracker.logEvent(Tracker.TrackingEvent.SubmitAdCaptcha);
                // Receives the whole result, including any captcha image fetched in
                // doInBackground.
                CaptchaDialog.show(fragment, uploadResult);
                break;
        }
    }

    @Override
    protected void onPreExecute()
    {
        // Without a host activity no dialog is created, but the task continues to doInBackground.
        if(fragment.getActivity() == null)
            return;

        progressDialog = new ProgressDialogFragment();
        // Only this upload-phase dialog is cancelable. The submit dialog created later is not.
        progressDialog.setCancelable(true);

        Bundle args = new Bundle();
        args.putString("ARGS_MESSAGE", context.getString(R.string.create_submitting_msg));
        progressDialog.setArguments(args);
        progressDialog.setCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Both clients are aborted, whichever platforms the form targets.
                EbayWebClient.getInstance(context).abort();
                QuokaPortal.getInstance(context).abort();
            }
        });
        progressDialog.show(fragment.getActivity().getSupportFragmentManager(), ProgressDialogFragment.TAG);
    }

    /**
     * Copies profile data from preferences into the form. setNote receives the city. In the lite
     * build the footer is just the default footer. Otherwise a non-empty user footer follows a
     * separator, and the default footer is appended when the app comment is enabled, so with both
     * absent the footer is empty.
     */
    private void populateAd()
    {
        ad.setPlatformEmail(Platform.EBAY, preferences.getEmail(Platform.EBAY));
        ad.setPlatformEmail(Platform.QUOKA, preferences.getEmail(Platform.QUOKA));

        ad.setContactName(preferences.getName());
        ad.setStreet(preferences.getStreet());
        ad.setHouseNumber(preferences.getStreetNumber());

        ad.setShowMap(preferences.isShowMap());

        ad.setPhonePrefix(preferences.getTelephonePrefix());
        ad.setPhone(preferences.getTelephone());
        ad.setZipCode(preferences.getPlz());
        ad.setNote(preferences.getCity());

        if (AppSettings.isLite())
            ad.setFooter(preferences.getDefaultFooter());
        else
        {
            StringBuilder sb = new StringBuilder();
            String footer = preferences.getFooter();
            // For example, the footer "Bye" with the app comment disabled gives a newline, " ---
            // ", a newline, then "Bye".
            if (footer.length() > 0)
            {
                sb.append("\n --- \n");
                sb.append(footer);
            }
            if (preferences.isAppCommentEnabled())
                sb.append(preferences.getDefaultFooter());
            ad.setFooter(sb.toString());
        }
    }

    /**
     * Both buttons pop the back stack, and browse then also opens the ad URL. SubmitAdSuccess is
     * logged even when no dialog can be shown.
     */
    private void showSubmitSuccess(final UploadResult uploadResult)
    {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            // Not cancelable, so the dialog closes only through one of its two buttons.
            builder.setCancelable(false);
            builder.setTitle(context.getString(R.string.create_submitted_title));
            builder.setMessage(context.getString(R.string.create_submitted_msg_registered_user));
            builder.setPositiveButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    // The host may be lost while the dialog is open, so it is checked again on
                    // each click.
                    if(fragment.getActivity() == null)
                        return;

                    if (!fragment.getActivity().isFinishing())
                        fragment.getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            builder.setNegativeButton(context.getString(R.string.alert_browse_to), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    if(fragment.getActivity() == null)
                        return;

                    if (!fragment.getActivity().isFinishing())
                    {
                        fragment.getActivity().getSupportFragmentManager().popBackStack();

                        // This branch is reached only from the OK case with a non-null ad URL.
                        DialogUtils.openUrl(fragment.getActivity(), uploadResult.getAdUrl());
                    }
                }
            });
            builder.create().show();
        }

        Tracker.logEvent(Tracker.TrackingEvent.SubmitAdSuccess);
    }

    /**
     * Callable from the background thread because the update is posted to the UI thread. Without a
     * live host, when called or when the update runs, it does nothing.
     */
    private void showUploadStatus(final String message)
    {
        if(fragment.getActivity() == null  || fragment.getActivity().isFinishing())
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if(fragment.getActivity() == null)
                    return;

                Fragment prevDialog = fragment.getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                if (prevDialog != null)
                    ((ProgressDialogFragment) prevDialog).setMessage(message);
            }
        });
    }

    /**
     * Updates the dialog directly rather than posting to the main thread as showUploadStatus does.
     * The index is passed straight to setProgress.
     */
    @Override
    public void onProgress(int index)
    {
        if(fragment.getActivity() == null)
            return;

        if (!fragment.getActivity().isFinishing())
        {
            Fragment prevDialog = fragment.getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
            if (prevDialog != null)
                ((ProgressDialogFragment) prevDialog).setProgress(index);
        }
    }
}
