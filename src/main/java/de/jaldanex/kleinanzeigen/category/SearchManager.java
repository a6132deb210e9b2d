/*
 * Runs a search across the enabled providers one after another and merges their ads into one list.
 * The constructor creates the providers in a fixed order; search keeps those whose platform is in
 * the filter, reports progress before each one, merges its results and filters the whole merged
 * list again. cancel is not synchronized, so it can run while search holds the lock; it sets a
 * volatile flag checked before each provider and cancels every active provider.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.text.TextUtils;

import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.model.Ad;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.util.FilterCallback;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchManager {
	private volatile boolean cancelled = false;
	private List<SearchProvider> providers = new ArrayList<SearchProvider>();
	/**
	 * Copy-on-write, so cancel can iterate it while search clears and refills it.
	 */
	private List<SearchProvider> activeProviders = new CopyOnWriteArrayList<SearchProvider>();
	
	public SearchManager(Context ctx) {
        providers.add(new QuokaSearchProvider(ctx));
        providers.add(new MarktParser(ctx));
        providers.add(new KalaydoSearchParser(ctx));
        providers.add(new EbaySearchParser(ctx));
        providers.add(new SearchParser(ctx));
	}
	
    /**
     * Ads are removed when the distance exceeds the radius, the price lies outside a set bound (-1
     * means no bound), or pictures-only is set and the image URL is empty. Ads without title
     * or URL are always removed and logged.
     */
    private void filterItems(final AdList unfiltered, final SearchFilter filter, final int radius) {
        final Iterator<Ad> iter = unfiltered.iterator();
        Ad ad;
        while (iter.hasNext()) {
            ad = iter.next();
            // Integer.valueOf needs the distance text to be a plain number. filterItems runs after
            // every merge, so ads from earlier providers are checked again with the same outcome.
            if (ad.getDistance() != null && Integer.valueOf(ad.getDistance()) > radius
                    || filter.getMaxPrice() > -1 && ad.getPrice() > filter.getMaxPrice()
                    || filter.getMinPrice() > -1 && ad.getPrice() < filter.getMinPrice()
                    || filter.getPicturesOnly() && TextUtils.isEmpty(ad.getImageUrl())) {
                iter.remove();
            }
            else if(TextUtils.isEmpty(ad.getTitle()) || TextUtils.isEmpty(ad.getUrl())) {
            	iter.remove();
            	Timber.w("Item with empty title/url %s", ad);
            }
        }
    }
	
	public void cancel() {
		cancelled = true;
		for(SearchProvider provider : activeProviders) {
			provider.cancel();
		}
	}

    public synchronized AdList search(String searchText, String postCode, String cityName, int radius,
            SearchFilter filter, FilterCallback fc) throws GeneralException, LoadException {
        AdList result = new AdList();
        
        // Rebuilt on every search, keeping the provider order, from the filter's platforms.
        activeProviders.clear();
        
        for(SearchProvider provider : providers)	{
        	if(filter.getPlatforms().contains(provider.getSource())) {
        		activeProviders.add(provider);
        	}
        }
        
        // Reset here, so a cancel made before this search began has no effect; a cancel during a
        // provider's search ends the loop before the next provider with GeneralException.
        cancelled = false;
        int i = 0;
        for(SearchProvider provider : activeProviders) {
        	if(cancelled) {
        		throw new GeneralException();
        	}
        	
        	// Progress counts from 1, e.g. 2 of 3 when the second active provider starts.
        	i ++;
        	if(null != fc) {
        		fc.onSearchProgress(i, activeProviders.size(), provider.getSource());
        	}
        	
        	result.merge(
        			provider.search(searchText, postCode, cityName, radius, filter));
        	
        	filterItems(result, filter, radius);
        }
        
        return result;
    }
}
