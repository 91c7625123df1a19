/*
 * Mail operations that span accounts: bulk delete and read marking by item id, search with an
 * AsyncCallListener, stopping or saving a search, and wiping mail data.
 */
package com.pelvitec.Z7.api.pim;

import com.pelvitec.Z7.api.AsyncCallListener;

public interface GlobalPIMService {

    void clearSearchResults();

    void delete(PIMItemId... items);

    void markAsRead(PIMItemId... items);

    void markAsUnRead(PIMItemId... items);

    void saveSearch(long nativeContactId);

    void search(String query, boolean onlyContactsWithEmails, AsyncCallListener<Boolean> callback);

    void stopSearch();

    void wipe();

}
