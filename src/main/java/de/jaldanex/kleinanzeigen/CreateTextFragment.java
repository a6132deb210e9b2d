/*
 * Binds the ad's title and description to two text fields. fillFields copies them from the AdForm
 * into the views when the view is created, and saveFields writes the current text back. Both do
 * nothing when getAdForm returns null.
 */
package de.jaldanex.kleinanzeigen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdForm;

public class CreateTextFragment extends BaseFragment {

    private TextView titleField;
    private TextView descriptionField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_text, container, false);

        titleField = view.findViewById(R.id.create_text_title);
        descriptionField = view.findViewById(R.id.create_text_description);

        fillFields(getAdForm());

        return view;
    }

    /**
     * Can be called again after onCreateView to reload the fields from another form.
     */
    public void fillFields(AdForm ad) {
        if (ad != null) {
            descriptionField.setText(ad.getDescription());
            titleField.setText(ad.getTitle());
        }
    }

    /**
     * The fields must already be bound by onCreateView. Whatever text they show, including empty
     * text, overwrites the form's values.
     */
    public void saveFields() {
        AdForm ad = getAdForm();
        if (ad != null) {
            ad.setDescription(descriptionField.getText().toString());
            ad.setTitle(titleField.getText().toString());
        }
    }
}
