package de.jaldanex.kleinanzeigen.category;

import java.util.List;

import de.jaldanex.kleinanzeigen.exception.ConfigException;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.exception.RequestException;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.util.IndexCallback;

/**
 * Account operations a site offers (login, own ads, delete, activate); abort and clearAbort
 * control cancellation of calls that are running.
 */
public interface SearchApi {

    void login(final String username, final String password, IndexCallback listener) throws ConfigException, GeneralException;

    public Platform getPlatform();

    String deleteItem(AdDraft item, final String username, String password,  IndexCallback listener) throws ConfigException, LoadException, GeneralException;

    List<AdDraft> loadMyItems(String username, String password, IndexCallback listener) throws ConfigException, LoadException, GeneralException, RequestException;

    void setItemActive(AdDraft ad, boolean active) throws LoadException, RequestException;

    void clearAbort();

    void abort();

    /**
     * Forgets the session, so the next call logs in anew.
     */
    void reset();

}
