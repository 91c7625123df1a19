/*
 * Base for syncers that turn model sync items into local SyncItem2 records for one folder type of
 * an EasAccount. The constructor takes its key mapper from the account preferences' item cache;
 * getClient asks the account for the data store of a code page, and getConnection reads that
 * store's sync map. toSyncItem maps the item's server id and its parent's server id to local int
 * keys, while resolveServerId goes the other way, from a local ItemKey through the sync map back
 * to a server key.
 */
package com.pelvitec.Z7.service.eas.contact;

import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.g.task.ItemType;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMap;
import com.pelvitec.sync.SyncService;

public abstract class BaseSyncer
{
    protected KeyMapper converter;
    protected EasAccount syncContext;
    private ItemType folderType;
    
    public BaseSyncer(EasAccount syncContext, ItemType folderType)
    {
        this.syncContext = syncContext;
        this.folderType = folderType;
        this.converter = this.syncContext.getAccountPreferences().getItemCache();
    }
    
    // Every folder type currently uses the same code page
    private short getCodePage()
    {
        // With no case labels in the switch, 256 is returned for every folder type.
        short codePage = 256;
        switch (this.folderType)
        {
        }
        return codePage;
    }
    
    protected SyncMap getConnection()
    {
        return getClient().getSyncMap();
    }
    
    protected SyncService getClient()
    {
        short codePage = getCodePage();
        return this.syncContext.getDataStore(codePage);
    }
    
    protected SyncItem2 toSyncItem(SyncItem ei)
    {
        // The item itself gets a local key created if it has none, but its parent is only looked
        // up, so the parent folder must already be mapped.
        return createItem(this.converter.getOrCreateLocalKey(ei).intValue(), this.converter.getLocalKeyForServerKey(ei.getParentId()).intValue());
    }
    
    private SyncItem2 createItem(int id, int parentId)
    {
        // Both short fields start at zero and update flags are cleared, so the new record carries
        // no pending changes.
        SyncItem2 result = new SyncItem2(parentId, id, (short)0, (short)0, getFolderTypeCode());
        result.setUpdateFlags(0);
        return result;
    }
    
    private short getFolderTypeCode()
    {
        // Folders map to 1, Email to 101, and every other folder type to 0.
        int code = 0;
        switch (this.folderType)
        {
        case Folders: 
            code = 1;
            break;
        case Email: 
            code = 101;
        }
        return (short)code;
    }
    
    public String resolveServerId(ItemKey id)
    {
        // getItemId writes the local id into this one-slot array, so it stays 0 if the call writes
        // nothing.
        int[] localId = new int[1];
        getConnection().getItemId(id, localId);
        return this.converter.getServerKeyForLocalKey(Integer.valueOf(localId[0]));
    }
    
    protected MailSyncDataStore getSettings()
    {
        return this.syncContext.getEmailService();
    }
}
