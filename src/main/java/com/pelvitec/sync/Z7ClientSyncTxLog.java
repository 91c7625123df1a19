/*
 * Transaction log for one content type that repeats the base log's commit and wipe in the account
 * data cache.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.util.Z7Result;

public class Z7ClientSyncTxLog extends Z7SyncTxLog {
    private AccountDataCache m_txlogStore;
    private short m_contentId;

    public Z7ClientSyncTxLog(AccountDataCache txLogStore, Z7LogChangeMerger logChangeMerger, short contentId) {
        super(txLogStore.getTxStore(contentId), logChangeMerger);
        m_txlogStore = txLogStore;
        m_contentId = contentId;
    }

    public Z7Result commit() {
        // The cache write happens only after a successful base commit and only while the static
        // update flag is set. A thrown exception turns the result into a persistence error.
        Z7Result result = super.commit();
        if (Z7Result.Z7_SUCCEEDED(result)) {
            if (Z7ClientSyncDataStore.m_isUpdateSyncLogToDB) {
                try {
                    m_txlogStore.commitSyncTxLog(m_contentId);
                } catch (Exception e) {
                    result = Z7Result.Z7_E_PERSISTENCE_ERROR;
                }
            }
        }

        return result;
    }

    public Z7Result obliterate() {
        try {
            // The stored log is cleared first; if that throws, the base obliterate is skipped.
            m_txlogStore.oblitSyncTxLog(m_contentId);
        } catch (Exception e) {
            return Z7Result.Z7_E_PERSISTENCE_ERROR;
        }
        return super.obliterate();
    }
}
