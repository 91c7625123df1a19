/*
 * Carries the inputs of one sync: the target folder, the content handler, and sync properties and
 * local changes pulled from the handler on first request and then cached.
 */
package com.pelvitec.eas.protocol.entity;

import com.pelvitec.eas.protocol.sync.SyncProperties;

public class EasSyncRequest<T extends SyncCollection> extends EasSyncKeyContainer
{
	private static final SyncProperties defaultSyncProperties = new SyncProperties();
	private IEasContentHandler mContentHandler = null;
	private Folder mFolder = null;
	private SyncProperties mSyncProperties = null;
	private ExchangeSyncContent<T> mLocalChanges;
	
	public <T> EasSyncRequest()
	{
		
	}
	
	public <T> EasSyncRequest(Folder f)
	{
		mFolder = f;
	}

	public Folder getSyncFolder() 
	{
		return mFolder;
	}
	
	public void setSyncFolder(Folder folder)
	{
		mFolder = folder;
	}

	public IEasContentHandler getContentHandler() 
	{
	    return mContentHandler;
	}

	public void setContentHandler(IEasContentHandler exchangeSyncContentRepository) 
	{
		mContentHandler = exchangeSyncContentRepository;
	}

	public SyncProperties getSyncProperties() 
	{
		if (mSyncProperties == null)
		{
			// A null result is not cached, so a handler set later is still asked; meanwhile the
			// shared default is returned.
			mSyncProperties = (mContentHandler == null) ? null :
				mContentHandler.getSyncProperties();
		}
		return (mSyncProperties != null) ? mSyncProperties : defaultSyncProperties;
	}
	
	public ExchangeSyncContent<T> getLocalChanges()
	{
		if(mLocalChanges == null)
		{
			// Fetched once for the folder set at that moment, so set folder and handler before the
			// first call.
			mLocalChanges = (mContentHandler == null) ? null : (ExchangeSyncContent<T>) mContentHandler.getLocalChanges(mFolder);
		}
		return mLocalChanges;
	}
	
}
