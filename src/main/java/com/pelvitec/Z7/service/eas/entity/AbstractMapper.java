/*
 * Base for mappers that translate between EAS server keys and local sync identifiers for one
 * account and one sync target. EAS keys pass through the account's key mapper to local integer
 * keys, which the sync map of the account's content handler converts to native folder or item ids,
 * and back the other way. The sync target sets the data type stamped on new sync items.
 */
package com.pelvitec.Z7.service.eas.entity;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.ItemIdentifier;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.token.Result;

public abstract class AbstractMapper {

	protected EASAccount mAccount;
	protected KeyMapper mKeyMapper;
	private ExchangeSyncTask.SyncTarget mTarget;
	
	public AbstractMapper(EASAccount account, ExchangeSyncTask.SyncTarget target) {
		mAccount = account;
		mTarget = target;
		mKeyMapper = mAccount.getEasAccountPreferences().getKeyMapper();
	}
	
	private short getContentId() {
		short result;
		// All targets fall to the default, so the content handler is looked up with id 256.
		switch (mTarget) {
		default:
			result = 256;
			break;
		}
		return result;
	}
	
	protected Z7SyncMap getSyncMap() {
		return getSyncHandler().getSyncMap();
	}
	
	protected Z7SyncContentHandler getSyncHandler() {
		return mAccount.getSyncContentHandler(getContentId());
	}
	
	protected SyncItem2 getZ7SyncItem(SyncItem syncItem) {
		int folderId = mKeyMapper.getLocalKey(syncItem);
		// Both the item and its parent are resolved to local keys before the sync item is built.
		int parentFolderId = mKeyMapper.getLocalKey(syncItem.getParentId());
		return getZ7SyncItem(folderId, parentFolderId);
	}

	private SyncItem2 getZ7SyncItem(int z7Id, int z7ParentId) {
		SyncItem2 item;
	
		// The parent id is passed first, then the item id; the two short arguments are 0 and the
		// update flags are set to 0.
		item = new SyncItem2(z7ParentId, z7Id, (short)0, (short)0, getSyncDataType());
		item.setUpdateFlags(0);
		
		return item;
	}
	
	private short getSyncDataType() {
		int result;
		switch (mTarget) {
		// Folders map to data type 1 and Email to 101; any other target yields 0.
		case Folders:
			result = 1;
			break;
		case Email:
			result = 101;
			break;
		default:
			result = 0;
			break;
		}
		return (short) result;
	}
	
	protected int getZ7FolderLocalKey(String easServerKey) {
	
		// The intValue call below throws NullPointerException if the key mapper has no entry for
		// this server key.
		Integer z7ServerKey = mKeyMapper.getLocalKey(easServerKey);
	
		ItemIdentifier rawFolderIdentifer[] = new ItemIdentifier[1];
		
		int ret = getSyncMap().getNativeFolderIdFromSyncFolderId(
				z7ServerKey.intValue(), rawFolderIdentifer);
	
		int folderID;
	
		// A failed lookup yields folder id 0; otherwise the native id string is parsed as an int,
		// e.g. "42" becomes 42.
		if (Result.Z7_FAILED(ret))
			folderID = 0;
		else
			folderID = Integer.parseInt(rawFolderIdentifer[0].toNativeId());
	
		return folderID;
	}
	
	public String getEasServerKey(ItemKey itemId) {
		int[] syncId = new int[1];
	
		// syncId[0] starts at 0 and is used as the local key whatever status getSyncIdFromNativeId
		// returns.
		getSyncMap().getSyncIdFromNativeId(itemId, syncId);
		return mKeyMapper.getServerKey(Integer.valueOf(syncId[0]));
	}
	
	protected Z7ClientMailSyncDataStore getEmailDataStore() {
		return mAccount.getEmailSyncDataStore();
	}

}
