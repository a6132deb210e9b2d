/*
 * Contract for one ad platform: getSource names it, search returns its ads for a query and
 * location, and cancel stops a running search.
 */
package de.jaldanex.kleinanzeigen.category;

import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.model.AdList;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.SearchFilter;

/**
 * Implementations are chosen by getSource against the filter's platforms.
 */
public interface SearchProvider {
	Platform getSource();
	AdList search(String query, String zipCode, String city, int radius, SearchFilter searchFilter) throws LoadException, GeneralException;
	
	void cancel();
}
