/*
 * Holds a change key together with the item, folder and mapping request it belongs to, plus a
 * start and end id, all as public fields.
 */
package com.pelvitec.Z7.service.account;

import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncMapItem;

public class PendingUpdate {
    
    public ChangeKeySerializer change;
    public SyncItemIdentifier message;
    public FolderIdentifier folder;
    public SyncMapItem request;
    public int startId;
    public int endId;
}
