/*
 * Specialises the shared ad-list fragment for eBay by assigning the EbayWebClient singleton to
 * webClient after the base onCreate.
 */
package de.jaldanex.kleinanzeigen;

import android.os.Bundle;

import de.jaldanex.kleinanzeigen.category.EbayWebClient;

public class EbayAdListFragment extends AdListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize web client
        webClient = EbayWebClient.getInstance(getActivity());
    }
}
