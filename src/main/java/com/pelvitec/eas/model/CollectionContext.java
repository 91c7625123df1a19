/*
 * Ties a folder sync source to one folder's options and lazily asks that source for the sync store
 * and the changes.
 */
package com.pelvitec.eas.model;

import com.pelvitec.calendar.sync.SyncProperties;

public class CollectionContext extends ValueHolder {
	private FolderSyncSource account;
	private Folder options;
	private SyncProperties store;
	private SyncChanges collectionInfo;
	private static final SyncProperties defaultStore = new SyncProperties();

	public CollectionContext () {
		super ();
	}

	public Folder getOptions() {
		return options;
	}

	public void setOptions(Folder options) {
		this.options = options;
	}
	
	public FolderSyncSource getAccount() {
		return account;
	}

	public void setAccount(FolderSyncSource account) {
		this.account = account;
	}

	public SyncProperties getStore() {
		if (store == null){
			store = account == null ? null : account.getStore();			
		}
		// With no source or a null store, the shared static defaultStore is returned and nothing
		// is cached, so later calls ask again.
		return store != null ? store : defaultStore ;
	}
	
	public SyncChanges getCollectionInfo() {
		if ( collectionInfo  == null ) {
			collectionInfo = account == null ? null :
				account.getChanges(options);
		}
		return collectionInfo;
	}

}
