/*
 * Implements the account-wide mail operations on the remote IZ7Email interface held by a
 * ConnectedService. Each method sends one remote call inside a UsingRemote block. Bulk operations
 * first convert PIMItemId values to Z7EmailId through toZ7EmailArray. Delete and search go through
 * runIfConnectionAllowed with account 0. The other operations use runConnected.
 */
package com.pelvitec.Z7.api.pim;

import android.os.RemoteException;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.shared.Z7Logger;

public class GlobalPIMServiceImpl implements GlobalPIMService {

    private static final String TAG = "GlobalPIMServiceImpl";
    private final ConnectedService<IZ7Email> m_service;

    public GlobalPIMServiceImpl(ConnectedService<IZ7Email> service) {
        m_service = service;
    }

    private void markRead(final PIMItemId[] items, final boolean isRead) {
        // The same helper serves both markAsRead and markAsUnRead, differing only in the flag. The
        // id conversion runs inside use, so it happens only once the wrapper runs the block.
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email service) throws RemoteException {
                service.massMarkRead(toZ7EmailArray(items), isRead);
            }
        });
    }

    @Override
    public void clearSearchResults() {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email service) throws RemoteException {
                service.clearSearchResults();
            }
        });
    }

    @Override
    public void delete(final PIMItemId... items) {
        // A null items array is logged as zero messages; toZ7EmailArray maps it to an empty
        // array.
        Z7Logger.i(TAG, "Delete requested for " + (items == null ? 0 : items.length) + " messages");
        // The account argument is 0 rather than any item's own account.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email service) throws RemoteException {
                service.massDelete(toZ7EmailArray(items));
            }
        }, 0);
    }

    @Override
    public void markAsRead(PIMItemId... items) {
        markRead(items, true);
    }

    @Override
    public void markAsUnRead(PIMItemId... items) {
        markRead(items, false);
    }

    @Override
    public void saveSearch(final long nativeContactId) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email service) throws RemoteException {
                service.saveSearchResult(nativeContactId);
            }
        });
    }

    @Override
    public void search(final String query, final boolean onlyContactsWithEmails,
            final AsyncCallListener<Boolean> callback) {
        // This class never calls the callback itself. It is handed to runIfConnectionAllowed along
        // with the block. The flag chooses between a recipient search and a general search, and
        // the same query string goes to either one.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>()
        {
            @Override
            public void use(IZ7Email service) throws RemoteException {
                if (onlyContactsWithEmails) {
                    service.searchMailRecipient(query);
                } else {
                    service.search(query);
                }
            }
        }, callback, 0);
    }

    @Override
    public void stopSearch() {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email service) throws RemoteException {
                service.stopSearch();
            }
        });
    }

    /** @hide */ Z7EmailId[] toZ7EmailArray(PIMItemId[] ids) {
        // A null array becomes an empty array, so remote calls never receive null. Order is kept:
        // three ids give three Z7EmailIds in the same positions. A null element inside the array
        // throws NullPointerException in toZ7EmailId.
        Z7EmailId[] z7Ids;
        if (ids == null) {
            z7Ids = new Z7EmailId[0];
        } else {
            z7Ids = new Z7EmailId[ids.length];
            for (int i = 0; i < ids.length; i++) {
                z7Ids[i] = ids[i].toZ7EmailId();
            }
        }
        return z7Ids;
    }

    @Override
    public void wipe() {
        // Wiping goes through runConnected, so unlike delete it is not checked with
        // runIfConnectionAllowed.
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email service) throws RemoteException {
                service.wipeEmailData();
            }
        });
    }

}
