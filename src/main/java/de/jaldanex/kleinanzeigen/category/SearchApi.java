package de.jaldanex.kleinanzeigen.category;

import java.util.List;

import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.IndexCallback;

/**
 * Operations a search back end offers; abort and clearAbort control cancellation of calls that are
 * running.
 */
public interface SearchApi {

    void downloadFile(final String string, final String currentFilePath, IndexCallback listener);

    public Platform getServerInfo();

    String fetchAdDescription(AdDraft search, final String descriptionUrl, String query,  IndexCallback listener);

    List<AdDraft> searchAds(String searchString, String pageQuery, IndexCallback listener);

    void setFavorite(AdDraft ad, boolean markForFavorite);

    void clearAbort();

    void abort();

}
