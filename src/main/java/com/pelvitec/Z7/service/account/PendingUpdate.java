package com.pelvitec.Z7.service.account;

import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncItem3;

/**
 * A plain mutable holder; every field stays unset until a caller assigns it.
 */
public class PendingUpdate {
    
    public ChangeKeySerializer change;
    public SyncItemIdentifier message;
    public FolderIdentifier folder;
    public SyncItem3 request;
    public int startId;
    public int endId;
}
