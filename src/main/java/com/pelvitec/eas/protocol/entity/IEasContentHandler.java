/*
 * Handler contract: gives a folder's local changes and sync key, sync properties, and applies a
 * sync response.
 */
package com.pelvitec.eas.protocol.entity;

import com.pelvitec.eas.protocol.sync.SyncProperties;

public interface IEasContentHandler {
	public ExchangeSyncContent<? extends SyncCollection> getLocalChanges(Folder folder);
	public SyncProperties getSyncProperties();
	public void handleSyncResponse(Folder folder, EasSyncResponse changes);
	public String getSyncKey(Folder folder);
}
