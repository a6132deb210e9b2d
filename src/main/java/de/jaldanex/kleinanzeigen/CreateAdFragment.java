/*
 * Hosts the ad creation screen as three pager pages with matching tabs (categories, text, photos),
 * which all edit one shared AdForm held in AdHolder.advertisement. Before that form is read, saved
 * or submitted, syncFragments copies each page's state into it. Submitting runs from the floating
 * button through validateAndSubmit, the site chooser dialog and onSitesSelected into submitAd,
 * which starts SubmitAdTask; a captcha callback submits again with a form it supplies. Images
 * shared into the app are parsed by background tasks and return through onItem and onItemList to
 * the photos page. Templates are saved to and loaded from TemplateDatabase, with a prompt to
 * overwrite when inserting throws NotFoundException.
 */
package de.jaldanex.kleinanzeigen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.jaldanex.kleinanzeigen.dialog.CaptchaDialog;
import de.jaldanex.kleinanzeigen.dialog.CategoryChooserDialog;
import de.jaldanex.kleinanzeigen.dialog.SiteChooserDialogFragment;
import de.jaldanex.kleinanzeigen.dialog.TemplateChooserDialogFragment;
import de.jaldanex.kleinanzeigen.exception.NotFoundException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.model.UploadResult;
import de.jaldanex.kleinanzeigen.model.UploadedImage;
import de.jaldanex.kleinanzeigen.storage.TemplateDatabase;
import de.jaldanex.kleinanzeigen.tasks.ItemResultHandler;
import de.jaldanex.kleinanzeigen.tasks.ParseSharedImageTask;
import de.jaldanex.kleinanzeigen.tasks.ParseSharedImagesTask;
import de.jaldanex.kleinanzeigen.tasks.SubmitAdTask;
import de.jaldanex.kleinanzeigen.util.AdUtils;
import de.jaldanex.kleinanzeigen.util.Checkable;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import de.jaldanex.kleinanzeigen.util.MainPagerAdapter;
import de.jaldanex.kleinanzeigen.util.Refreshable;
import de.jaldanex.kleinanzeigen.util.Selectable;
import de.jaldanex.kleinanzeigen.util.Tracker;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class CreateAdFragment extends BaseFragment implements Checkable, ItemResultHandler, Selectable, CaptchaDialog.CaptchaCallback,
        TemplateChooserDialogFragment.OnTemplateSelectedListener,
        CategoryChooserDialog.CategoryListener,
        SiteChooserDialogFragment.OnSitesSelectedListener,
        Refreshable {

    public static final String TAG = CreateAdFragment.class.getName();
    /**
     * Upload result kept across recreation under the key "mAdResponse"; in this class it is only
     * written when restored in onCreate.
     */
    private UploadResult adResponse;
    private ViewPager pager;
    /**
     * Created in onCreateView; its page accessors return null for pages not yet created, which is
     * why most callers check them first.
     */
    private MainPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Obtained in onCreate, so template actions need onCreate to have run.
     */
    private TemplateDatabase templateStore;

    /**
     * Non-cancelable prompt used by both up and back navigation: Yes discards the screen through
     * the navigator, No only closes the dialog and leaves the ad untouched.
     */
    private void showUnsavedChangesDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);
        alert.setMessage(getString(R.string.create_unsaved_msg));
        alert.setTitle(getString(R.string.create_unsaved_title));
        alert.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMainActivity().getNavigator().discard();
            }
        });
        alert.setNegativeButton(getString(R.string.alert_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        alert.create()
                .show();
    }


    /**
     * Checks each Platform in enum order, but only those in the form's platform set, and stops at
     * the first failure, so one platform's preferences are checked before a later platform's
     * category. Example: platforms EBAY and QUOKA, both with a leaf category, QUOKA preferences
     * invalid: the QUOKA toast shows, preferences open, and nothing is submitted.
     */
    private void submitAd() {
        for (Platform pf : Platform.values()) {
            if (AdHolder.advertisement.getPlatforms().contains(pf) && !AdHolder.advertisement.isLeafSelected(pf)) {
                DialogUtils.showErrorDialogTitled(getActivity(), R.string.message_title_hint, R.string.create_validation_cat, pf.getShortName());
                pager.setCurrentItem(0);
                return;
            }
            if (AdHolder.advertisement.getPlatforms().contains(pf) && !AdUtils.isValidForPlatform(getPreferences(), pf)) {
                // Only EBAY and QUOKA have a toast; any other platform with invalid preferences
                // goes to the preferences screen without a message.
                switch (pf) {
                    case EBAY:
                        DialogUtils.showLongToast(getActivity(), R.string.error_prefs_ebay);
                        break;
                    case QUOKA:
                        DialogUtils.showLongToast(getActivity(), R.string.error_prefs_quoka);
                        break;
                    default:
                        break;
                }
                getMainActivity().showPreferences();
                return;
            }
        }
        // The form was just replaced in onSitesSelected, so page state is copied in again before
        // the task reads it.
        syncFragments();
        new SubmitAdTask(this, getPreferences()).execute(AdHolder.advertisement);
        Tracker.logAds(AdHolder.advertisement.getPlatforms());
    }

    /**
     * Single image parsed from a shared intent; it is dropped if the photos page does not exist
     * yet.
     */
    @Override
    public void onItem(UploadedImage image) {
        if (pagerAdapter.getCreatePhotosFragment() != null) {
            pagerAdapter.getCreatePhotosFragment()
                    .onItem(image);
        }
    }

    /**
     * Handles one shared image for ACTION_SEND and a list for ACTION_SEND_MULTIPLE; any other
     * action is ignored. Parsing runs in a task that reports back to this fragment through onItem
     * or onItemList. Errors are only logged, not shown to the user.
     */
    protected void handleSharedIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String stream = Intent.EXTRA_STREAM;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            if (extras.containsKey(stream)) {

                // Selecting the photos tab moves the pager to page 2 through the tab listener,
                // which also enables the submit button.
                tabLayout.getTabAt(2)
                        .select();
                try {
                    Uri shared_image_uri = extras.getParcelable(stream);
                    new ParseSharedImageTask(this, this).execute(shared_image_uri);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(stream);
            // A null list means the intent had no stream extra, so nothing is selected or parsed.
            if (imageUris != null) {

                tabLayout.getTabAt(2)
                        .select();
                try {
                    ArrayList<Uri> shared_image_uris = intent.getParcelableArrayListExtra(stream);
                    new ParseSharedImagesTask(this, this).execute(shared_image_uris);
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                }
            }
        }
    }

    /**
     * Copies the pages into the form first so the title check sees the latest text. The title is
     * measured untrimmed here, unlike validateAndSubmit, so a title of exactly 10 characters
     * passes even if some are spaces.
     */
    public void saveTemplate() {
        Tracker.logEvent(Tracker.TrackingEvent.SaveTemplate);
        syncFragments();
        if (AdHolder.advertisement.getTitle() == null || AdHolder.advertisement.getTitle()
                .length() < 10) {
            DialogUtils.showErrorDialog(getActivity(), R.string.create_validation_title_min_length);
            pager.setCurrentItem(1);
            return;
        }

        try {

            templateStore.insertNewAd(AdHolder.advertisement);
            DialogUtils.showShortToast(getActivity(), R.string.create_toast_template_saved);
        } catch (NotFoundException ex) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setCancelable(false);
            alert.setMessage(getString(R.string.create_template_overwrite_msg));
            alert.setTitle(getString(R.string.create_template_overwrite_title));
            alert.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    templateStore.saveAd(AdHolder.advertisement, true);
                    DialogUtils.showShortToast(getActivity(), R.string.create_toast_template_saved);
                }
            });
            alert.setNegativeButton(getString(R.string.alert_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alert.create()
                    .show();

        }
    }

    /**
     * Saves each page into the form before AdHolder.advertisement is read, saved or submitted.
     * Pages the adapter has not created yet are skipped, so this is safe to call before the views
     * exist.
     */
    protected void syncFragments() {
        if (pagerAdapter != null) {
            if (pagerAdapter.getCategoryChooserFragment() != null) {
                pagerAdapter.getCategoryChooserFragment()
                        .refresh();
            }
            if (pagerAdapter.getCreateTextFragment() != null) {
                pagerAdapter.getCreateTextFragment()
                        .saveFields();
            }
            if (pagerAdapter.getCreatePhotosFragment() != null) {
                pagerAdapter.getCreatePhotosFragment()
                        .saveToAd();
            }
        }
    }

    /**
     * The button is only enabled while the photos page is shown, as set in onPageSelected.
     */
    @Override
    public void onFabClick() {
        this.validateAndSubmit();
    }

    /**
     * Replaces the shared form with the one from the captcha dialog and submits it directly,
     * without syncFragments or validation.
     */
    @Override
    public void submitCaptcha(AdForm adForm) {
        AdHolder.advertisement = adForm;
        new SubmitAdTask(this, getPreferences()).execute(adForm);
    }

    /**
     * Passes every result to all child fragments, so each page must filter by requestCode itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Called by the site chooser with the form carrying the chosen platforms; submitAd then checks
     * categories and preferences for those platforms.
     */
    @Override
    public void onSitesSelected(AdForm adForm) {
        AdHolder.advertisement = adForm;
        this.submitAd();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Shared database instance fetched once and used by the template save and load paths.
        templateStore = TemplateDatabase.getInstance(getActivity());
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey("mAdResponse")) {
                    adResponse = (UploadResult) savedInstanceState.getSerializable("mAdResponse");
                }
            } catch (Exception e) {
                Timber.e(e, "Error restoring state!");
            }
        }


        // A new form is made on a fresh start, and also when saved state exists but the static
        // form is null, as after the process was recreated. On a plain recreation such as rotation
        // the existing form and its edits are kept.
        if (savedInstanceState == null || AdHolder.advertisement == null) {
            AdHolder.advertisement = new AdForm();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_create_pager, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_create_pager, container, false);

        pager = layout.findViewById(R.id.pager);
        // A limit of 5 is above the three pages, so no page is destroyed when swiping and page
        // state survives between tabs.
        pager.setOffscreenPageLimit(5);
        pagerAdapter = new MainPagerAdapter(this.getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int pos, float offset, int offsetPixels) {
            }

            // Keeps the tab strip in step with swipes. The tab and page listeners call each other,
            // and the loop ends because reselecting the current tab goes to the empty
            // onTabReselected.
            @Override
            public void onPageSelected(int pos) {
                hideKeyboard();
                tabLayout.getTabAt(pos)
                        .select();
                // Page 2 is the photos page, the last step, so only there are the submit button
                // and menu actions enabled.
                if (pos == 2) {
                    setFabState(MainActivity.MainFabState.CREATE_AD);
                    enableActions();
                } else {
                    setFabState(MainActivity.MainFabState.DISABLED);
                    disableActions();
                }
                // Every page change copies page state into the form, so edits are kept even if the
                // user never submits.
                syncFragments();
            }
        });
        tabLayout = layout.findViewById(R.id.tab_layout);
        TabLayout.Tab categoriesTab = tabLayout.newTab();
        categoriesTab.setText(R.string.tab_cats);
        tabLayout.addTab(categoriesTab);

        TabLayout.Tab textTab = tabLayout.newTab();
        textTab.setText(R.string.tab_text);
        tabLayout.addTab(textTab);

        TabLayout.Tab photosTab = tabLayout.newTab();
        photosTab.setText(R.string.tab_photos);
        tabLayout.addTab(photosTab);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // Starts disabled because the pager opens on the categories page; onPageSelected enables
        // it once page 2 is reached.
        setFabState(MainActivity.MainFabState.DISABLED);
        disableActions();

        hideKeyboard();
        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save_template) {
            saveTemplate();
            return true;
        } else if (id == R.id.action_templates) {
            Tracker.logScreen(Tracker.Screen.TemplateList);
            // The chosen template comes back through onTemplateSelected.
            TemplateChooserDialogFragment.show(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Always consumes the up press; the dialog decides whether the screen is left.
     */
    @Override
    public boolean handleUpPress() {
        showUnsavedChangesDialog();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_create);
        // Images shared into the app are imported only once per intent
        if (getActivity().getIntent() != null && !getActivity().getIntent()
                .getBooleanExtra("EXTRA_CREATE_IMGS_PROCESSED", false)) {
            // The flag is set before handling so that a later resume with the same intent skips
            // the import.
            getActivity().getIntent().putExtra("EXTRA_CREATE_IMGS_PROCESSED", true);
            handleSharedIntent(getActivity().getIntent());
        }
        hideKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Page state goes into the static form, which is not put in the bundle; only the upload
        // result is written to outState.
        syncFragments();

        outState.putSerializable("mAdResponse", adResponse);
    }

    /**
     * List of images parsed from ACTION_SEND_MULTIPLE, forwarded like onItem.
     */
    @Override
    public void onItemList(List<UploadedImage> list) {
        if (pagerAdapter.getCreatePhotosFragment() != null) {
            pagerAdapter.getCreatePhotosFragment()
                    .onItemList(list);
        }
    }

    @Override
    public AdForm getAdForm() {
        // Returns the shared form, so callers see the same object this fragment edits and submits.
        return AdHolder.advertisement;
    }

    @Override
    public void onCategorySelected(Category selectedCategory) {

        // Unlike onItem, this does not check for null, so the categories page must already exist
        // when a category is chosen.
        pagerAdapter.getCategoryChooserFragment()
                .onCategorySelected(selectedCategory);
    }

    @Override
    public void onTemplateSelected(AdForm ad) {
        // Photos are loaded into the template before it becomes the shared form, and then the
        // three pages are refilled from it, so the pages show the template rather than the
        // previous edits.
        Tracker.logEvent(Tracker.TrackingEvent.LoadTemplate);
        templateStore.loadPhotos(ad);
        AdHolder.advertisement = ad;
        pagerAdapter.getCategoryChooserFragment()
                .updateCategoryLabels(ad);
        pagerAdapter.getCreateTextFragment()
                .fillFields(ad);
        pagerAdapter.getCreatePhotosFragment()
                .fillFromAd(ad);
        DialogUtils.showShortToast(getActivity(), R.string.create_toast_template_loaded);
    }

    public void validateAndSubmit() {
        this.hideKeyboard();
        syncFragments();
        // Validation stops at the first failure, in this order: mandatory fields for EBAY, then
        // title, then description, then images, then categories. Each failure jumps to the page
        // that holds the field, where one is set.
        if (!AdUtils.validateMandatoryFields(getActivity(), AdHolder.advertisement, Platform.EBAY)) {
            pager.setCurrentItem(0);
            return;

        }
        // Trimmed length: a title such as "  Fahrrad  " trims to 7 characters and fails, then the
        // text page opens.
        if (AdHolder.advertisement.getTitle()
                .trim().length() < 10) {
            DialogUtils.showErrorDialogTitled(getActivity(), R.string.message_title_hint, R.string.create_validation_title_min_length);
            pager.setCurrentItem(1);
            return;
        }
        // The description must have at least 20 non-blank characters once trimmed. A failure shows
        // the description message.
        if (AdHolder.advertisement.getDescription().trim()
                .length() < 20) {
            DialogUtils.showErrorDialogTitled(getActivity(), R.string.message_title_hint, R.string.create_validation_desc);
            pager.setCurrentItem(1);
            return;
        }
        // Any price type other than GIVE_AWAY needs a price above 0; for example a price of 0
        // fails. This check does not change the page.
        if (AdHolder.advertisement.getPriceType() != PriceType.GIVE_AWAY &&
                AdHolder.advertisement.getPrice() <= 0) {
            DialogUtils.showErrorDialogTitled(getActivity(), R.string.message_title_hint, R.string.create_validation_price);
            return;
        }

        // Combined across all platforms, since the platforms for this ad are chosen only
        // afterwards in the site dialog; one platform with a leaf category is enough.
        boolean atLeastOnePlatformHasCategories = false;
        for (Platform p : Platform.values()) {
            atLeastOnePlatformHasCategories |= AdHolder.advertisement.isLeafSelected(p);
        }

        if (!atLeastOnePlatformHasCategories) {
            pager.setCurrentItem(0);
            DialogUtils.showErrorDialogTitled(getActivity(), R.string.message_title_hint, R.string.create_validation_cat_at_least_one);
            return;
        }

        // Platform choice comes last. The listener callback leads back into onSitesSelected.
        SiteChooserDialogFragment.show(this);
    }

    /**
     * Back moves one page left, for example from photos (2) to text (1); on the first page it asks
     * about unsaved changes. It is always consumed.
     */
    @Override
    public boolean handleBackPress() {
        if (pager.getCurrentItem() == 0) {
            showUnsavedChangesDialog();
            return true;
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            return true;
        }

    }
}
