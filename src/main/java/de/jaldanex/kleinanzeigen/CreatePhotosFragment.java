/*
 * Edits the photo, price, ad-type, seller-type and imprint part of the AdForm returned by
 * getAdForm. fillFromAd copies the form into the spinners, text fields and thumbnail strip, and
 * saveToAd copies the widget state back into the form. Gallery, camera and price-evaluator
 * requests are started through the parent fragment, and their results are handled in
 * onActivityResult. ParseSharedImageTask and ImageCompressTask receive this fragment as their
 * result handler, and each UploadedImage reaches onItem, which appends it to the form's image list
 * and to the thumbnail strip. Each thumbnail's child index is meant to match its image's index in
 * the form list. The suppressMessages flag silences toasts and hints during bulk refills.
 */
package de.jaldanex.kleinanzeigen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.model.SellerType;
import de.jaldanex.kleinanzeigen.model.UploadedImage;
import de.jaldanex.kleinanzeigen.exception.ServiceException;
import de.jaldanex.kleinanzeigen.exception.ServiceUnavailableException;
import de.jaldanex.kleinanzeigen.tasks.ImageCompressTask;
import de.jaldanex.kleinanzeigen.tasks.ItemResultHandler;
import de.jaldanex.kleinanzeigen.tasks.ParseSharedImageTask;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.Tracker;
import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CreatePhotosFragment extends BaseFragment implements ItemResultHandler, View.OnClickListener {

    private Spinner adTypeSpinner;
    private Spinner posterTypeSpinner;
    private Spinner priceTypeSpinner;
    private TextView priceText;
    private TextView imagesLabel;
    private TextView imprintText;
    private TextView imprintLabel;
    private Button cameraButton;
    private Button galleryButton;
    /**
     * True only while fillFromAd or onItemList is running, so that batch updates do not produce
     * one toast per change.
     */
    private boolean suppressMessages;
    private LinearLayout thumbnailLayout;
    /**
     * Saved under "mImageIru" in onSaveInstanceState and restored in onCreate, so a pending capture survives the fragment
     * being recreated while the camera is open.
     */
    private Uri cameraPhotoUri;

    /**
     * Turns the image's thumbnail bytes into an ImageView at the end of the strip and wires a tap
     * to select it and a long press to remove it. When the thumbnail bytes are null or empty, no
     * view is added, but the buttons are still refreshed.
     */
    private void addThumbnail(UploadedImage image) {
        final byte[] imData = image.getThumbnailBinary();
        if (imData != null && imData.length > 0) {
            Bitmap b = BitmapFactory.decodeByteArray(imData, 0, imData.length);

            ImageView thumb = (ImageView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.thumbnail_img, thumbnailLayout, false);
            thumb.setImageBitmap(b);
            thumbnailLayout.addView(thumb);

            // Only a thumbnail added to an empty strip gets the highlighted border. Later
            // thumbnails start unhighlighted until they are selected.
            if (thumbnailLayout.getChildCount() == 1) {
                thumb.setBackgroundDrawable(getResources().getDrawable(R.drawable.thumbnail_border));
            } else {
                thumb.setBackgroundDrawable(getResources().getDrawable(R.drawable.thumbnail_border_off));
            }

            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectThumbnail(view);
                }
            });

            // Returning true marks the long press as consumed.
            thumb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    removeThumbnail(view);
                    return true;
                }
            });

            if (!suppressMessages) {
                DialogUtils.showShortToast(getActivity(),
                        R.string.create_thumbnail_added);
            }

            // This count comes from the views in the strip, not from the form's image list.
            imagesLabel.setText(getString(R.string.create_images_label_dyn, thumbnailLayout.getChildCount()));
        }

        updateImageButtons();
    }

    /**
     * selectedIndex is the index of the thumbnail to highlight. An index out of range leaves every
     * border off, and then no notice is shown.
     */
    private void highlightThumbnail(int selectedIndex) {
        for (int i = 0; i < thumbnailLayout.getChildCount(); i++) {
            View child = thumbnailLayout.getChildAt(i);
            Resources res = getResources();
            if (i == selectedIndex) {
                child.setBackgroundDrawable(res.getDrawable(R.drawable.thumbnail_border));

                // The toast can fire only for the matching index, so at most once per call.
                if (!suppressMessages) {
                    DialogUtils.showShortToast(getActivity(),
                            R.string.create_gallery_index_changed);
                }
            } else {
                child.setBackgroundDrawable(res.getDrawable(R.drawable.thumbnail_border_off));
            }
        }
    }

    /**
     * Stores the tapped child's index through setGalleryImageIndex. A view not in the layout is never
     * stored, and every border is turned off.
     */
    private void selectThumbnail(View view) {
        // This local shadows the field but looks up the same create_thumbnails id that
        // onCreateView binds the field to.
        final LinearLayout thumbnailLayout = getView().findViewById(R.id.create_thumbnails);
        for (int i = 0; i < thumbnailLayout.getChildCount(); i++) {
            // Views are matched by reference, so the index found is the view's position in the
            // strip.
            if (view == thumbnailLayout.getChildAt(i)) {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.thumbnail_border));
                AdForm a = getAdForm();
                if (a != null) {
                    // The strip position is stored as the gallery index, which relies on the strip
                    // and the form's image list being in the same order.
                    a.setGalleryImageIndex(i);
                }

                if (!suppressMessages) {
                    DialogUtils.showShortToast(getActivity(),
                            R.string.create_gallery_index_changed);
                }
            } else {
                thumbnailLayout.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.thumbnail_border_off));
            }
        }
    }

    /**
     * Needs a non-empty title, which is sent as the "query" extra. The result comes back to onActivityResult
     * under request code 200 with a "price" int extra.
     */
    private void evaluatePrice() {
        Tracker.logEvent(Tracker.TrackingEvent.ClickEvaluator);

        AdForm ad = getAdForm();
        if (ad != null && !TextUtils.isEmpty(ad.getTitle())) {
            try {
                Intent evalIntent = new Intent("de.jaldanex.evaluator.EVALUATE_THIS");
                evalIntent.putExtra("query", ad.getTitle());
                evalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is started through the parent fragment, and request code 200 must match the
                // price branch in onActivityResult.
                getParentFragment().startActivityForResult(evalIntent, 200);
            } catch (ActivityNotFoundException e) {
                Tracker.logEvent(Tracker.TrackingEvent.ClickEvaluatorNotInstalled);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage(getString(R.string.create_evaluator_not_found));
                dialogBuilder.setTitle(getString(R.string.create_evaluator_title));
                dialogBuilder.setPositiveButton(getString(R.string.create_evaluator_dl_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogUtils.openUrl(getActivity(), getString(R.string.create_evaluator_dl_url));
                    }
                });
                dialogBuilder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
            }

        } else {
            // This runs both when there is no form and when its title is null or empty.
            DialogUtils.showErrorDialog(getActivity(), R.string.create_validation_title_eval_empty);
        }
    }

    /**
     * Binds the three spinners to their string arrays. The item order in each array must match the
     * position-to-enum mapping used in fillFromAd and saveToAd: price types are 0 negotiable, 1
     * fixed, 2 give-away; ad types are 0 offer, 1 wanted; poster types are 0 private, 1
     * commercial.
     */
    private void setUpSpinners() {
        final ArrayAdapter<CharSequence> priceTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.price_types, android.R.layout.simple_spinner_item);
        priceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceTypeSpinner.setAdapter(priceTypeAdapter);
        priceTypeSpinner.setSelection(0);
        priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int adapterPosition, long id) {
                // Position 2 is give-away. The price is cleared and locked, and saveToAd then
                // writes a price of 0.
                if (adapterPosition == 2) {

                    priceText.setText("");
                    priceText.setEnabled(false);
                } else {
                    priceText.setEnabled(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // pass
            }

        });

        final ArrayAdapter<CharSequence> adTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.ad_types, android.R.layout.simple_spinner_item);
        adTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adTypeSpinner.setAdapter(adTypeAdapter);
        adTypeSpinner.setSelection(0);

        final ArrayAdapter<CharSequence> posterTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.poster_types, android.R.layout.simple_spinner_item);
        posterTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        posterTypeSpinner.setAdapter(posterTypeAdapter);
        posterTypeSpinner.setSelection(0);

        posterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int adapterPosition, long id) {

                // Position 1 is commercial. The imprint is prefilled from preferences only when
                // the field is blank, so text the user typed is kept. Other positions only hide
                // the fields and leave their text in place.
                if (adapterPosition == 1) {
                    if (!suppressMessages) {
                        DialogUtils.showMessage(getActivity(),
                                R.string.message_title_hint, R.string.create_imprint_hint);
                    }
                    if (TextUtils.isEmpty(imprintText.getText().toString().trim())) {
                        imprintText.setText(getPreferences().getImprint());
                    }
                    imprintText.setVisibility(View.VISIBLE);
                    imprintLabel.setVisibility(View.VISIBLE);
                } else {
                    imprintText.setVisibility(View.GONE);
                    imprintLabel.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // pass
            }

        });
    }

    /**
     * Removes the long-pressed thumbnail and the image at the same index in the form. It then
     * makes the first remaining image the gallery image. For example, with three images, removing
     * the second deletes index 1, the former third image moves to index 1, and the gallery index
     * becomes 0.
     */
    private void removeThumbnail(View view) {
        AdForm a = getAdForm();
        final LinearLayout thumbnailLayout = getView().findViewById(R.id.create_thumbnails);
        for (int i = 0; i < thumbnailLayout.getChildCount(); i++) {
            if (view == thumbnailLayout.getChildAt(i)) {
                thumbnailLayout.removeViewAt(i);
                if (thumbnailLayout.getChildCount() > 0) {
                    // The first remaining thumbnail is selected before the form is updated, and
                    // that selection already stores index 0.
                    selectThumbnail(thumbnailLayout.getChildAt(0));
                }
                if (a != null) {
                    a.getImages().remove(i);
                    a.setGalleryImageIndex(0);
                }
                // Unlike addThumbnail, the label here counts the form's images.
                imagesLabel.setText(getString(R.string.create_images_label_dyn, a.getImages().size()));
                break;
            }
        }

        // This toast ignores suppressMessages.
        DialogUtils.showShortToast(getActivity(),
                R.string.create_thumbnail_removed);

        updateImageButtons();
    }

    /**
     * Asks a camera app to write a full-size photo to a fixed file in the app's external pictures
     * directory, so each capture replaces the previous one. The FileProvider authority has to
     * match a provider declared for the app, or getUriForFile throws.
     */
    private void takePicture() {
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

            File picturePath = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + File.separator + "yourPicture.jpg");

            Uri photoUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".my.package.name.provider",
                    picturePath);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Read and write access to the content URI is granted to every activity that can
            // handle the capture intent, because the chooser may pick any of them.
            List<ResolveInfo> resInfoList = getContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getContext().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // onActivityResult reads the photo back from this file URI for the same path, not from photoUri.
            this.cameraPhotoUri = Uri.fromFile(picturePath);
            getParentFragment().startActivityForResult(intent, 8392);
        } catch (Exception e) {
            Timber.e(e, "Error taking camera picture");
            DialogUtils.showErrorDialog(getActivity(),
                    R.string.error_temp_file);
        }
    }

    /**
     * Both buttons are enabled only while the form holds fewer images than max_photos_ui. For
     * example, with a limit of 5, four images leave the buttons enabled and a fifth disables them.
     */
    private void updateImageButtons() {
        cameraButton.setEnabled(getAdForm().getImages().size() < getResources().getInteger(R.integer.max_photos_ui));
        galleryButton.setEnabled(getAdForm().getImages().size() < getResources().getInteger(R.integer.max_photos_ui));
    }

    /**
     * Receives one result from the image tasks. A null image means the action was aborted. An
     * exception is shown as a dialog chosen by its type, and an exception type that matches none
     * of the three checks produces no message. The order of the instanceof checks decides which
     * dialog appears when an exception matches more than one branch.
     */
    @Override
    public void onItem(UploadedImage image) {
        if (image == null) {
            DialogUtils.showShortToast(getActivity(),
                    R.string.action_aborted);
        } else {
            if (image.getException() != null) {
                if (image.getException() instanceof ServiceUnavailableException) {
                    DialogUtils.showErrorWithDetail(getActivity(), R.string.error_image_upload_response,
                            "" + image.getException().getMessage());
                } else if (image.getException() instanceof ServiceException) {
                    DialogUtils.showErrorDialog(getActivity(), R.string.error_image_upload);
                } else if (image.getException() instanceof IOException) {
                    DialogUtils.showErrorDialog(getActivity(), R.string.error_image_upload_io);
                }
            } else {
                if (!suppressMessages) {
                    DialogUtils.showShortToast(getActivity(),
                            R.string.create_thumbnail_added);
                }
                
                AdForm ad = getAdForm();
                if (ad != null) {
                    // The image is added to the form before the thumbnail is added, so the
                    // updateImageButtons call at the end of addThumbnail already sees the new
                    // count.
                    ad.addImage(image);
                }
                addThumbnail(image);
            }
        }
    }

    /**
     * Rebuilds all widgets from the form and does nothing for a null form. Messages are suppressed
     * for the whole refill and re-enabled at the end.
     */
    public void fillFromAd(AdForm ad) {
        if (ad == null) {
            return;
        }

        suppressMessages = true;
        imprintText.setText(ad.getImprint());
        // The price is turned into text by string concatenation, so a price of 0 shows as "0".
        priceText.setText("" + ad.getPrice());

        // An enum value that no case covers leaves that spinner at its current selection.
        switch (ad.getAdType()) {
            case OFFER:
                adTypeSpinner.setSelection(0);
                break;
            case WANTED:
                adTypeSpinner.setSelection(1);
                break;
        }

        switch (ad.getPriceType()) {
            case NEGOTIABLE:
                priceTypeSpinner.setSelection(0);
                break;
            case FIXED:
                priceTypeSpinner.setSelection(1);
                break;
            case GIVE_AWAY:
                priceTypeSpinner.setSelection(2);
                break;
        }

        switch (ad.getSellerType()) {
            case PRIVATE:
                posterTypeSpinner.setSelection(0);
                break;
            case COMMERCIAL:
                posterTypeSpinner.setSelection(1);
                break;
        }

        // The strip and label are reset before the images are re-added, so refilling does not
        // duplicate thumbnails.
        thumbnailLayout.removeAllViews();
        imagesLabel.setText(getString(R.string.create_images_label_dyn, 0));
        for (UploadedImage ui : ad.getImages()) {
            addThumbnail(ui);
        }

        // Runs after all thumbnails exist so that the stored gallery index replaces the
        // first-child border that addThumbnail applied.
        highlightThumbnail(ad.getGalleryImageIndex());

        suppressMessages = false;
    }

    /**
     * Ignores every result that is not RESULT_OK. Request code 123 is the gallery, 8392 is the
     * camera and 200 is the price evaluator, matching the codes used when each request was
     * started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 123) { //gallery
                Uri selectedFileUri = data.getData();
                new ParseSharedImageTask(this, this).execute(selectedFileUri);
            } else if (requestCode == 8392) { //camera
                // The saved file URI takes priority, and it is cleared once the task starts so
                // that a later result cannot reuse it. Without a saved URI, a Bitmap in the "data"
                // extra is compressed instead.
                if (this.cameraPhotoUri != null) {
                    new ParseSharedImageTask(this, this).execute(this.cameraPhotoUri);
                    this.cameraPhotoUri = null;
                } else if (data != null && data.hasExtra("data") && data.getExtras().get("data") instanceof Bitmap) {
                    Bitmap image = (Bitmap) data.getExtras().get("data");
                    new ImageCompressTask(this, this).execute(image);
                }
            } else if (requestCode == 200) { //price evaluator
                // A missing extra reads as 0. Values of 0 or below keep the current price text,
                // but the success toast is shown either way.
                int returnedNumber = data.getIntExtra("price", 0);
                if (returnedNumber > 0) {
                    priceText.setText("" + returnedNumber);
                }
                DialogUtils.showShortToast(getActivity(),
                        R.string.create_evaluator_success);
            }
        }
    }

    /**
     * Maps the spinner positions back to enums. An unexpected position, such as when nothing is
     * selected, leaves the price type at NEGOTIABLE.
     */
    protected void saveToAd() {
        AdForm myAd = getAdForm();
        if (myAd != null) {
            myAd.setAdType(adTypeSpinner.getSelectedItemPosition() == 0 ? AdType.OFFER : AdType.WANTED);
            myAd.setSellerType(posterTypeSpinner.getSelectedItemPosition() == 0 ? SellerType.PRIVATE : SellerType.COMMERCIAL);

            PriceType priceType = PriceType.NEGOTIABLE;
            switch (priceTypeSpinner.getSelectedItemPosition()) {
                case 0:
                    priceType = PriceType.NEGOTIABLE;
                    break;
                case 1:
                    priceType = PriceType.FIXED;
                    break;
                case 2:
                    priceType = PriceType.GIVE_AWAY;
                    break;
            }

            myAd.setPriceType(priceType);
            if (priceType != PriceType.GIVE_AWAY) {
                try {
                    // Text that does not parse, such as "" or "12a", keeps the form's previous
                    // price.
                    myAd.setPrice(Integer.parseInt(priceText.getText().toString()));
                } catch (NumberFormatException e) {
                    // pass
                }
            } else {
                myAd.setPrice(0);
            }


            // The imprint is saved even when the field is hidden for a private seller.
            myAd.setImprint(imprintText.getText().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // The URI survives only if it was pending when the state was saved, since
            // onSaveInstanceState writes the key only in that case.
            if (savedInstanceState.containsKey("mImageIru")) {
                this.cameraPhotoUri = Uri.parse(savedInstanceState.getString("mImageIru"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_photos, container, false);

        adTypeSpinner = view.findViewById(R.id.create_spinner_adtype);
        posterTypeSpinner = view.findViewById(R.id.create_spinner_postertype);
        priceTypeSpinner = view.findViewById(R.id.create_spinner_pricetype);
        priceText = view.findViewById(R.id.create_text_price);
        imagesLabel = view.findViewById(R.id.create_images_label);
        imprintText = view.findViewById(R.id.create_imprint);
        imprintLabel = view.findViewById(R.id.create_imprint_label);
        thumbnailLayout = view.findViewById(R.id.create_thumbnails);

        galleryButton = view.findViewById(R.id.create_images_add_button);
        galleryButton.setOnClickListener(this);
        cameraButton = view.findViewById(R.id.create_images_cam_button);
        cameraButton.setOnClickListener(this);
        view.findViewById(R.id.create_evaluate_button).setOnClickListener(this);

        // The spinners get their adapters before fillFromAd so that the positions it selects
        // exist.
        setUpSpinners();
        fillFromAd(getAdForm());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.cameraPhotoUri != null) {
            outState.putString("mImageIru", this.cameraPhotoUri.toString());
        }
    }

    /**
     * Delivers a batch of images through onItem with toasts silenced, then turns messages back on.
     */
    @Override
    public void onItemList(List<UploadedImage> data) {
        this.suppressMessages = true;
        for (UploadedImage uploadedImage : data) {
            onItem(uploadedImage);
        }
        this.suppressMessages = false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.create_images_add_button) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 123 must match the gallery branch in onActivityResult.
            getParentFragment().startActivityForResult(Intent.createChooser(intent, "Bild wählen"), 123);
        } else if (id == R.id.create_images_cam_button) {
            takePicture();
        } else if (id == R.id.create_evaluate_button) {
            evaluatePrice();
        }
    }
}
