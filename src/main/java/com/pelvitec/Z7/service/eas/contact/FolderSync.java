/*
 * Mirrors server folder changes into the local mail store. syncFolder sends a change to the client
 * when the folder already has a map entry. Otherwise it looks up the parent entry, creates or
 * reuses a local folder through sendRequest, and records the new mapping with updateItem.
 * deleteFolder clears a folder's low flag bits and then sends it as update type 2, while
 * lookupFolder asks the data store to delete the folder behind a mapped entry.
 */
package com.pelvitec.Z7.service.eas.contact;

import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.SyncFilter;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.token.Result;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.g.task.ItemType;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.IntStringKey;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.TextItem;

public class FolderSync extends BaseSyncer {
  
  public FolderSync(EasAccount syncService) {
    super(syncService, ItemType.Folders);
  }
  
  /**
   * Single-element arrays carry results back from getItemEntry and sendRequest. Each step runs
   * only if the previous result is not an error, and the last result reached is returned.
   */
  public Result syncFolder(Folder folder) {
    SyncItem2 syncItem = toSyncItem(folder);
    TextItem item = createFolderItem(folder);
    syncItem.setItemData(item);
    Result result = Result.OK;
    SyncMapItem localItem = getConnection().findItem(syncItem.getSyncId());
    if (localItem != null) {
      result = getClient().processExistingItemChange(null, syncItem, localItem).getResult();
    } else {
      com.pelvitec.sync.SyncItem[] pp = new com.pelvitec.sync.SyncItem[1];
      result = getConnection().getItemEntry(syncItem.getParentFolderId(), pp);
      if (!Result.isError(result)) {
        com.pelvitec.sync.SyncItem[] mysp = new com.pelvitec.sync.SyncItem[1];
        ChangeKeySerializer[] ss = new ChangeKeySerializer[1];
        result = sendRequest(pp[0], item, mysp, ss, syncItem.getSyncId());
        if (!Result.isError(result)) {
          ItemKey[] myp = new ItemKey[1];
          myp[0] = mysp[0];
          // The mapping is written only when sendRequest assigned a change key, and a PENDING
          // result is passed along as the final argument.
          if (ss[0] != null) {
            result = getConnection().updateItem(syncItem.getParentFolderId(), syncItem.getSyncId(), myp[0], ss[0], myp[0].getType(), syncItem
                .getLocalChangeCount(), result.equals(Result.PENDING));
          }
        }
      }
    }
    return result;
  }
  
  protected TextItem createFolderItem(Folder folder) {
    TextItem item = new TextItem(2);
    item.setText(folder.getName());
    return item;
  }
  
  /**
   * The type parameter receives the caller's sync id. A value above 114 is reset to 0 and always
   * creates a folder. Otherwise, an existing local folder registered for that value is reused,
   * with a change key built from the parent id and the folder name. A missing parent gives parent
   * id -1.
   */
  protected Result sendRequest(com.pelvitec.sync.SyncItem parent, TextItem dirname, com.pelvitec.sync.SyncItem[] sc, ChangeKeySerializer[] changekeyAssigned,
      int type) {
    int parentid;
    if (parent != null) {
      parentid = ((FolderIdentifier) parent).getLocalId();
    } else {
      parentid = -1;
    }
    MailSyncDataStore client = getSettings();
    
    if (type > 114) {
      type = 0;
    } else {
      Integer folderId = client.getFolderLocalId(type);
      if (folderId != null && folderId.intValue() > 0) {
        sc[0] = new FolderIdentifier(folderId.intValue(), type);
        changekeyAssigned[0] = new IntStringKey(parentid, dirname.getText());
        return Result.OK;
      }
    }
    // localId, type and key are read from the filter after addFolder, and they become the
    // identifier and the change key.
    SyncFilter fc = new SyncFilter(syncContext.accountId, dirname.getText(), parentid, type, false);
    client.addFolder(fc);
    sc[0] = new FolderIdentifier(fc.localId, fc.type);
    changekeyAssigned[0] = new IntStringKey(parentid, fc.key);
    return Result.OK;
  }
  
  public Result deleteFolder(Folder folder) {
    SyncItem2 syncItem = toSyncItem(folder);
    clearAllFlags(folder);
    TextItem item = createFolderItem(folder);
    syncItem.setItemData(item);
    syncItem.setUpdateType(2);
    SyncItemResult result = getClient().handleReceivedItem(null, syncItem);
    // A null result, or a result with a null code, counts as OK.
    return (result == null || result.getResult() == null) ? Result.OK : result.getResult();
  }
  
  /**
   * Clears the low eight flag bits, 1 through 128, one at a time; a folder with no map entry is
   * left alone.
   */
  private void clearAllFlags(SyncItem folder) {
    int cid = converter.getLocalKeyForServerKey(folder.getServerId());
    SyncMapItem item = getConnection().findItem(cid);
    if (item != null) {
      for (int i = 0; i < 8; i++) {
        item.clearFlag((short) (1 << i));
      }
    }
  }
  
  /**
   * Returns OK without touching the store when the folder has no map entry; otherwise it returns
   * the data store's delete result.
   */
  public Result lookupFolder(SyncItem folder) {
    int cid = converter.getLocalKeyForServerKey(folder.getServerId());
    SyncMapItem item = getConnection().findItem(cid);
    return item != null ? getClient().getDataStore().deleteFolder((com.pelvitec.sync.SyncItem) item.getNativeId()) : Result.OK;
  }
  
}
