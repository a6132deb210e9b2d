package de.jaldanex.kleinanzeigen;

import android.os.Bundle;

import de.jaldanex.kleinanzeigen.category.QuokaPortal;

/**
 * Ad list backed by the Quoka portal client, assigned after base setup.
 */
public class QuokaAdListFragment extends AdListFragment {
    @Override
    public void M0(Bundle savedInstanceState) {
        super.M0(savedInstanceState);

        // initialize web client
        webClient = QuokaPortal.getInstance(P());
    }
}
