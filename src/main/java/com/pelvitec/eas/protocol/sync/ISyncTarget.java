/*
 * Contract for one sync exchange: a typed request for a SyncCollection kind returns a matching
 * typed response, or throws EasException.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.SyncCollection;

public interface ISyncTarget<T extends SyncCollection>
{
    EasSyncResponse<T> performSync(EasSyncRequest<T> request) throws EasException;
}
