/*
 * Specialises the shared ad-list fragment for Quoka by assigning the QuokaPortal singleton to
 * webClient after the base onCreate.
 */
package de.jaldanex.kleinanzeigen;

import android.os.Bundle;

import de.jaldanex.kleinanzeigen.category.QuokaPortal;

public class QuokaAdListFragment extends AdListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize web client
        webClient = QuokaPortal.getInstance(getActivity());
    }
}
