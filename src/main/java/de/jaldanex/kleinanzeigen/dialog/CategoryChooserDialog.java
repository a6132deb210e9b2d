/*
 * Lets the user drill through a category tree in a list dialog. Its navigation state lives in two
 * static stacks held by CategoryChooserFragment: categoryStack holds the levels and selectionStack
 * holds the choices that led to them. The dialog shows the top level's categories and title. A tap
 * hands the tapped category to the target fragment and closes the dialog, and the back key pops
 * one level while more than one level remains.
 */
package de.jaldanex.kleinanzeigen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.jaldanex.kleinanzeigen.CategoryChooserFragment;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.CategoryTree;
import de.jaldanex.kleinanzeigen.util.DialogUtils;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CategoryChooserDialog extends DialogFragment implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener, DialogInterface.OnKeyListener {
	public static final String TAG = CategoryChooserDialog.class.getName();

	/**
	 * This is the same object as CategoryChooserFragment.catListStack, assigned by reference, so
	 * pops and clears here change the shared navigation state too.
	 */
	private Stack<CategoryTree> categoryStack;
	private Stack<Category> selectionStack;
	/**
	 * Kept so onKey can retitle the open dialog. It is set back to null in onDismiss.
	 */
	private AlertDialog dialog;
	private ListView listView;

	public interface CategoryListener {
		void onCategorySelected(Category category);
	}

	public static void show(Fragment fragment) {
		// Shows only while the fragment is attached and its activity is not finishing. Exceptions
		// from show are logged and not rethrown.
		if (fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
			final CategoryChooserDialog categoryChooserDialog = new CategoryChooserDialog();

			categoryChooserDialog.setTargetFragment(fragment, 9981);
			try {
				categoryChooserDialog.show(fragment.getFragmentManager(), TAG);
			} catch (Exception e) {
				Timber.e(e, "Unexpected error showing dialog");
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		this.dialog = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped Category comes from the list adapter. It reaches the target only if that
		// fragment implements CategoryListener; otherwise an error dialog appears. In both cases
		// the dialog closes.
		Category selectedCategory = (Category) listView.getItemAtPosition(position);
		if (getTargetFragment() instanceof CategoryListener) {
			((CategoryListener) getTargetFragment()).onCategorySelected(selectedCategory);
		} else
			DialogUtils.showErrorDialogText(getActivity(), "TargetFragment does not implement OnCategorySelectedListener!");

		dismiss();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		// Back goes up one category level while there is one to return to
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// Both stacks are popped together so the current level and the choice that led to it
			// stay paired. The title falls back to the general one when the parent level has no
			// title.
			if (categoryStack.size() > 1 && !selectionStack.isEmpty()) {
				// Example: with three levels and two selections, one back press leaves two levels
				// and shows the middle level's categories.
				categoryStack.pop();
				selectionStack.pop();
				List<Category> cats = categoryStack.peek().getCategories();
				listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.category_chooser_row, cats));
				if (categoryStack.peek().getTitle() != null) {
					this.dialog.setTitle(categoryStack.peek().getTitle());
				} else {
					this.dialog.setTitle(R.string.category_chooser_dialog_title);
				}
				// Returning true consumes this back press, so the dialog stays open.
				return true;
			} else {
				// With one level or no selections left, both shared stacks are emptied and false
				// lets the back key close the dialog. A later onCreateDialog on empty stacks shows
				// an empty list and sets no title.
				categoryStack.clear();
				selectionStack.clear();
			}
		}
		return false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_category_chooser, null);
		// Starts as an empty list so that a null or empty stack still gives the adapter a valid
		// list.
		List<Category> cats = new ArrayList<>();
		categoryStack = CategoryChooserFragment.catListStack;
		selectionStack = CategoryChooserFragment.chosenCatStack;
		if (categoryStack != null && !categoryStack.empty()) {
			cats = categoryStack.peek().getCategories();

			if (categoryStack.peek().getTitle() != null) { // details title provided
				builder.setTitle(categoryStack.peek().getTitle());
			} else { // general title
				builder.setTitle(R.string.category_chooser_dialog_title);
			}

		}

		listView = view.findViewById(R.id.category_chooser_list);
		listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.category_chooser_row, cats));

		builder.setView(view);
		builder.setOnCancelListener(this);
		// Forces the inverse background only on API levels up to GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			builder.setInverseBackgroundForced(true);

		listView.setOnItemClickListener(this);
		// Key events go to onKey, which handles back navigation between levels.
		builder.setOnKeyListener(this);
		dialog = builder.create();
		return dialog;
	}
}
