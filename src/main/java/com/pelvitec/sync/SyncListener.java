/*
 * Callbacks for a sync package's arrival and for the result of processing it.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;

public interface SyncListener {
    public void packageReceived(SyncPackage sp);

    public void packageProcessed(SyncPackage syncPackage, Result response);
}
