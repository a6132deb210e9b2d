/*
 * Lets the user pick an eBay and a Quoka category for the ad form, and edit the extra eBay fields
 * that belong to the chosen eBay leaf. A change button starts a CategoryLoadTask on the parent
 * fragment, passing the two static stacks. Picks come back through onCategorySelected: a non-leaf
 * pick starts another load with that category, while a leaf pick pushes the leaf, stores a copy of
 * the whole chosen path in the AdForm and empties both stacks. For an eBay leaf an ItemLoadTask
 * then loads additional fields, and onItemsLoaded shows them in a dialog whose OK button writes
 * the entered values back into those fields. The stacks are static, so every instance of this
 * fragment and both platform pickers share them, and they are also written into the saved instance
 * state.
 */
package de.jaldanex.kleinanzeigen;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.dialog.CategoryChooserDialog;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.AdditionalField;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.CategoryTree;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.category.CategoryLoader;
import de.jaldanex.kleinanzeigen.tasks.CategoryLoadTask;
import de.jaldanex.kleinanzeigen.tasks.ItemLoadTask;
import de.jaldanex.kleinanzeigen.util.DialogUtils;

import timber.log.Timber;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class CategoryChooserFragment extends BaseFragment implements View.OnClickListener,
        CategoryChooserDialog.CategoryListener, ItemLoadTask.ItemsCallback {
    private TextView ebayCategoryText;
    private TextView quokaCategoryText;
    /**
     * The last additional-fields load that was started. While it is non-null and not FINISHED,
     * loadEbayAdditionalFields starts no new one.
     */
    private ItemLoadTask additionalFieldsTask;

    /**
     * Handed to CategoryLoadTask together with chosenCatStack on every load. A leaf pick clears
     * it.
     */
    public static Stack<CategoryTree> catListStack = new Stack<>();
    /**
     * On a leaf pick the leaf is pushed onto this stack, and a copy of its contents becomes the
     * form's category list for that platform.
     */
    public static Stack<Category> chosenCatStack = new Stack<>();

    /**
     * The casts from getSerializable to List are unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed restore is only logged, and the stacks keep whatever they held before. Within
        // the process the static stacks still hold the walk; after the process was killed they are
        // empty and get the saved items, which come back from the parcel as a plain list.
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey("mCatListStack") && catListStack.isEmpty()) {
                    // The keys here must match the ones written in onSaveInstanceState.
                    catListStack.addAll((List<CategoryTree>) savedInstanceState.getSerializable("mCatListStack"));
                }

                if (savedInstanceState.containsKey("mChosenCatStack") && chosenCatStack.isEmpty()) {
                    chosenCatStack.addAll((List<Category>) savedInstanceState.getSerializable("mChosenCatStack"));
                }
            } catch (Exception e) {
                Timber.e(e, "Error restoring state!");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment machinery adds the returned view to
        // the container.
        View view = inflater.inflate(R.layout.fragment_create_cat, container, false);

        ebayCategoryText = view.findViewById(R.id.create_category_text);
        quokaCategoryText = view.findViewById(R.id.create_category_text_quoka);
        view.findViewById(R.id.create_category_change_button).setOnClickListener(this);
        view.findViewById(R.id.create_category_change_button_quoka).setOnClickListener(this);

        // Only the eBay button gets a context menu. It opens on a long press, or from onClick when
        // the form already has eBay additional fields.
        registerForContextMenu(view.findViewById(R.id.create_category_change_button));
        // Fills the labels from the current form. If an eBay leaf is already selected, this may
        // also start the additional-fields load.
        updateCategoryLabels(getAdForm());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("mCatListStack", catListStack);
        outState.putSerializable("mChosenCatStack", chosenCatStack);
    }

    @Override
    public void onClick(View v) {
        // Both stay null for unknown ids, but that branch returns before the load is started.
        Platform platform = null;
        Fragment fragment = null;

        int id = v.getId();
        if (id == R.id.create_category_change_button) {
            //if it has additional fields show the context menu.
            AdForm adForm = getAdForm();
            // When the eBay leaf already has additional fields, a tap opens the context menu,
            // which offers editing the fields or choosing the category again, instead of starting
            // a new choice.
            if (adForm != null && adForm.getAdditionalFields(Platform.EBAY).size() > 0) {
                v.performLongClick();
                return;
            }

            //check mandatory data
            String password = getPreferences().getPassword(Platform.EBAY);
            String email = getPreferences().getEmail(Platform.EBAY);
            // Blank values count as missing because they are trimmed, so an email of only spaces
            // sends the user to the preferences.
            if (email == null || email.trim().length() == 0 || password == null || password.trim().length() == 0) {
                DialogUtils.showShortToast(getActivity(), R.string.error_my_items_no_ebay_acc, Platform.EBAY.getFullName());
                getMainActivity().showPreferences();
                return;
            }

            platform = Platform.EBAY;
            fragment = getParentFragment();
        } else if (id == R.id.create_category_change_button_quoka) {
            platform = Platform.QUOKA;
            fragment = getParentFragment();
        } else {
            return;
        }

        // No parent category is passed here. A non-leaf pick in onCategorySelected passes the
        // picked category instead.
        CategoryLoadTask.start(fragment, platform, catListStack, chosenCatStack, null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.cat_chooser_context_menu, menu);
        AdForm adForm = getAdForm();
        // With no eBay fields the edit item is disabled. If there is no form at all, the item
        // stays enabled, and selecting it does nothing.
        if (adForm != null && adForm.getAdditionalFields(Platform.EBAY).size() == 0) {
            menu.findItem(R.id.context_menu_edit_fields).setEnabled(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.context_menu_edit_fields) {
            AdForm adForm = getAdForm();
            if (adForm != null) {
                showAdditionalInputs(adForm.getAdditionalFields(Platform.EBAY));
            }

            return true;
        } else if (item.getItemId() == R.id.context_menu_rechoose_cat) {
            // This starts a new choice with the current stacks, which are empty after a leaf was
            // chosen.
            CategoryLoadTask.start(getParentFragment(), Platform.EBAY, catListStack, chosenCatStack, null);

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCategorySelected(Category category) {
        Platform site = category.getSite();
        // Only Quoka categories update the Quoka label; every other site writes to the eBay label.
        TextView label = ebayCategoryText;
        if (site == Platform.QUOKA) {
            label = quokaCategoryText;
        }

        if (category.isLeaf()) {
            AdForm adForm = getAdForm();
            if (adForm != null) {
                // Removes the old path for this site before the new path is stored.
                adForm.clearCategories(site);
                chosenCatStack.push(category);
                // The form gets a shallow copy, so clearing the stacks on the next lines does not
                // empty the form's list. For example, with chosen parents [A, B] and leaf C, the
                // form receives [A, B, C] and both stacks become empty.
                adForm.setCategories(site, (List<Category>) chosenCatStack.clone());
                chosenCatStack.clear();
                catListStack.clear();
                label.setText(adForm.getCategoryPath(site));

                // Called for every site, because the eBay check happens inside the method.
                loadEbayAdditionalFields(site, adForm);
            }
        } else {
            // For a non-leaf pick the stacks and the form are left unchanged here, and the loader
            // is started with the picked category.
            CategoryLoadTask.start(getParentFragment(), site, catListStack, chosenCatStack, category);
        }
    }

    /**
     * A PENDING or RUNNING task blocks a new start, so repeated leaf picks during a load start at
     * most one task at a time.
     */
    protected void loadEbayAdditionalFields(Platform platform, AdForm adForm) {
        // Runs only for eBay, only while eBay is not yet enabled on the form, and only when no
        // earlier additional-fields task is still pending or running.
        if (platform == Platform.EBAY && !adForm.isPlatformEnabled(Platform.EBAY) &&
                (additionalFieldsTask == null || additionalFieldsTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // This fragment is also passed as the ItemsCallback, so the loaded fields arrive in
            // onItemsLoaded.
            additionalFieldsTask = new ItemLoadTask(this, CategoryLoader.getInstance(getActivity()), this);
            additionalFieldsTask.execute(adForm);
        }
    }

    /**
     * A null form leaves the labels untouched. Both label views must be bound first, which
     * onCreateView does before it calls this method.
     */
    public void updateCategoryLabels(AdForm adForm) {
        if (adForm != null) {
            if (adForm.isLeafSelected(Platform.EBAY)) {
                loadEbayAdditionalFields(Platform.EBAY, adForm);
            }

            String path = adForm.getCategoryPath(Platform.EBAY);
            // TextUtils.isEmpty is true for both null and "", so either case shows the placeholder
            // text.
            if (!TextUtils.isEmpty(path)) {
                ebayCategoryText.setText(path);
            } else {
                ebayCategoryText.setText(getString(R.string.create_category_empty));
            }

            path = adForm.getCategoryPath(Platform.QUOKA);
            if (!TextUtils.isEmpty(path)) {
                quokaCategoryText.setText(path);
            } else {
                quokaCategoryText.setText(getString(R.string.create_category_empty));
            }
        }
    }

    /**
     * For each field the dialog gets a bold label followed by an input. The map keeps each field's
     * input view so the OK button can read it back.
     */
    private void showAdditionalInputs(List<AdditionalField> addFields) {
        final HashMap<AdditionalField, View> inputFields = new HashMap<>();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView rootScrollView = (ScrollView) inflater.inflate(R.layout.dialog_additional_inputs, null);
        LinearLayout root = rootScrollView.findViewById(R.id.add_input_root);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        for (AdditionalField field : addFields) {
            TextView text = new TextView(getActivity());
            text.setTextColor(getResources().getColor(R.color.dialog_text));
            text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            text.setText(field.getLabel());
            root.addView(text);

            // Types other than TEXT and DROPDOWN get only a label and are not put into the map, so
            // the OK handler never touches them.
            switch (field.getType()) {
                case TEXT:
                    EditText input = new EditText(getActivity());
                    input.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    root.addView(input);
                    if (field.getValue() != null)
                        input.setText(field.getValue());

                    inputFields.put(field, input);
                    break;

                case DROPDOWN:
                    Spinner spinner = new Spinner(getActivity());
                    spinner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    // The spinner shows attribute names, while the field value holds the attribute
                    // mapped to a name. A null name is skipped during the preselection search
                    // below.
                    String[] items = field.getAttributeNames().toArray(new String[field.getAttributeNames().size()]);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    root.addView(spinner);
                    if (field.getValue() != null) {
                        for (int i = 0; i < items.length; i++) {
                            // Preselects the first name whose attribute equals the stored value.
                            // For example, names [x, y] with getAttribute("y") equal to the value
                            // select index 1. If nothing matches, the spinner keeps its default
                            // first item.
                            if (items[i] != null && field.getValue().equals(field.getAttribute(items[i]))) {
                                spinner.setSelection(i);
                                break;
                            }
                        }
                    }

                    inputFields.put(field, spinner);
                    break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.category_input_fields_title));
        builder.setInverseBackgroundForced(true);
        builder.setView(rootScrollView);
        builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String value;
                // HashMap iteration order is unspecified, but each field is set on its own, so the
                // order does not affect the result.
                for (AdditionalField field : inputFields.keySet()) {
                    switch (field.getType()) {
                        case TEXT:
                            value = ((EditText) inputFields.get(field)).getText().toString();
                            break;

                        case DROPDOWN:
                            // The selected display name is mapped back through getAttribute, so
                            // the field stores the attribute, not the name.
                            value = (String) ((Spinner) inputFields.get(field)).getSelectedItem();
                            value = field.getAttribute(value);
                            break;

                        default:
                            continue;
                    }

                    field.setValue(value);
                }

                // After the values are copied back, the views are no longer needed, so the map is
                // released.
                inputFields.clear();
                dialog.dismiss();
            }
        });
        // Cancel leaves every field value as it was before the dialog opened.
        builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inputFields.clear();
                dialog.dismiss();
            }
        });
        builder.show();
        // The toast appears right away, together with the dialog, not after it closes.
        DialogUtils.showShortToast(getActivity(), R.string.mandatory_hint);
    }

    @Override
    public void onItemsLoaded(List<AdditionalField> result) {
        // Cleared first so a later leaf selection can start a new additional-fields task.
        additionalFieldsTask = null;
        // The loaded fields are shown at once in the input dialog, so the user is asked for them
        // right after picking an eBay leaf.
        showAdditionalInputs(result);
    }

    public void refresh() {
        //Nothing to be done here
    }
}
