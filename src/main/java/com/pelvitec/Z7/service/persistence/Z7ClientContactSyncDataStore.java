package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ContactManagerCore;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7ContactSyncItemChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.Z7Result;

/**
 * Sync data store for contacts. The contacts are stored directly on the device,
 * so local changes are detected through the contacts provider.
 */
public class Z7ClientContactSyncDataStore extends Z7ClientSyncDataStore
{
    /**
     * Provider notifications are batched. The first one schedules a single task this long in the
     * future, and any further ones before that task runs are absorbed into it.
     */
    private static final int CONTACT_CHANGE_PROCESSING_DELAY_MS = 10000; // 10s
    /**
     * Set when a HANDLE_CONTACT_CHANGE task is queued and cleared by handleContactChange, so at
     * most one such task waits at a time.
     */
    private boolean mChangeProcessingTaskScheduled = false;

	public static final String TAG = "Z7ClientContactSyncDataStore";
	private ContentResolver mContentResolver;
	private ContentObserver contactContentObserver;

	/**
	 * Constructor. 
	 * @param context client context
	 * @param cache cache associated with account
	 */
	public Z7ClientContactSyncDataStore(ClientContext context, AccountDataCache cache)
	{
		// The same content type value is passed to getSyncContentHandler below, and the two must
		// stay equal.
		super(context, cache, (short) 258);
        
        contactContentObserver = new ContentObserver(context.getServiceHandler())
        {
            @Override
            public void onChange(boolean selfChange)
            {
                // Ignore self-originated change notifications
                if (!selfChange)
                {
                    scheduleChangeProcessing();
                }
            }
        };
        mContentResolver = context.getContext().getContentResolver();
        // With notifyForDescendants false, only notifications on the RawContacts URI itself reach
        // the observer.
        mContentResolver.registerContentObserver(RawContacts.CONTENT_URI, false, contactContentObserver);

        // An initial run picks up contacts that were flagged dirty or deleted while no observer
        // was registered.
        scheduleChangeProcessing();
	}
	   
    private void scheduleChangeProcessing()
    {
        if (!mChangeProcessingTaskScheduled)
        {
            mChangeProcessingTaskScheduled = true;
            SDTask task = new SDTask(SDTask.Type.HANDLE_CONTACT_CHANGE,
                                                  m_account);
            task.setConnectionMode(0);
            m_account.getServiceContext().getTaskManager().submitTaskDelayed(task,
                                                                             CONTACT_CHANGE_PROCESSING_DELAY_MS);
        }
    }
	
	@Override
	public void releaseStore()
	{
	    // Stops provider notifications for this store. The constructor registers the observer, so
	    // a released store should not be used again.
	    mContentResolver.unregisterContentObserver(contactContentObserver);
	}
	
	public void handleContactChange()
	{
	    Z7Logger.v(TAG, "handleContactChange");
	    // The flag is cleared before any work starts, so a provider change that arrives while this
	    // run is in progress schedules a fresh run instead of being lost.
	    mChangeProcessingTaskScheduled = false;
	    // Groups are committed before contacts in each run.
	    handleContactGroupChange();
	    
	    // search for dirty and deleted contacts
        String[] projection = new String[]
        {
            RawContacts._ID, RawContacts.DIRTY, RawContacts.DELETED
        };

        // Only rows of this store's account are selected. Account name and type are bound as
        // arguments rather than joined into the SQL.
        String selection = "(" +RawContacts.DIRTY+ "=1 OR " +RawContacts.DELETED+"=1) AND " +
        		 RawContacts.ACCOUNT_NAME + "=? AND "+ RawContacts.ACCOUNT_TYPE + "=?";
        
        Z7Logger.v(TAG, "searching for dirty contacts for account " + m_account.getAccount());
        
        Cursor contactsToCommit = mContentResolver.query(RawContacts.CONTENT_URI,
                projection,
                selection,
                new String[] { m_account.getAccount().name, m_account.getAccount().type },
                null);
        
        // A null cursor means nothing is processed in this run.
        if (contactsToCommit != null)
        {
            Z7Logger.v(TAG, "dirty contacts: " + contactsToCommit.getCount());
            
            try
            {
                if(contactsToCommit.moveToFirst())
                {
                    do
                    {
                        int id = contactsToCommit.getInt(0);
                        int isDirty = contactsToCommit.getInt(1);
                        int isDeleted = contactsToCommit.getInt(2);
                        
                        SDSyncItemIdentifier itemId = new SDSyncItemIdentifier(id, m_account.getAccountId());

                        // Deletion is checked first, so a row flagged both deleted and dirty is
                        // reported only as a deletion.
                        if (isDeleted != 0)
                        {
                            Z7Logger.i(TAG, "Contact " + id + " is marked as deleted");
                            
                            // The sync handler is told about the deletion before the local copy is
                            // removed.
                            m_account.getSyncContentHandler((short) 258).itemDeleted(null, itemId);
                            m_context.getContactManager().removeContact(String.valueOf(id));
                        }
                        else if (isDirty != 0)
                        {
                            Z7Logger.i(TAG, "Contact " + id + " is marked as dirty");
                                                        
                            Z7Contact contact = m_context.getContactManager().getLocalContact(String.valueOf(id),
                                                                                              m_accountId);
                            
                            Z7SyncItemChangeKey changeKey = new Z7ContactSyncItemChangeKey(ContactManagerCore.getContactHash(contact));
                            m_account.getSyncContentHandler((short) 258).itemChanged(null, itemId, changeKey, null, contact, 0);
                            
                            ContentValues values = new ContentValues();
                            // Clearing DIRTY after the change is reported keeps the row from being
                            // picked up and reported again on every later run.
                            values.put(RawContacts.DIRTY, false);
                            mContentResolver.update(ContactManagerCore.addUriParameters(RawContacts.CONTENT_URI, false), values, "_id=" + id, null);
                        }
                    }
                    while (contactsToCommit.moveToNext());
                }
            }
            finally
            {
                // The cursor is closed even if reporting an item throws.
                contactsToCommit.close();
            }
        }
	}
    
    public void handleContactGroupChange()
    {
        String[] projection = new String[]
        {
            Groups._ID, Groups.DIRTY, Groups.DELETED
        };

        String selection = "(" + Groups.DIRTY + "=1 OR " + Groups.DELETED + "=1) AND " +
                 Groups.ACCOUNT_NAME + "=? AND "+ Groups.ACCOUNT_TYPE + "=?";
        
        Cursor groupsToCommit = mContentResolver.query(Groups.CONTENT_URI,
                projection,
                selection,
                new String[] { m_account.getAccount().name, m_account.getAccount().type },
                null);
        
        if (groupsToCommit != null)
        {
            try
            {
                if (groupsToCommit.moveToFirst())
                {
                    do
                    {
                        ContactManagerCore.Z7ContactGroupId id = ContactManagerCore.Z7ContactGroupId.fromRawId(groupsToCommit.getLong(0));
                        int isDirty = groupsToCommit.getInt(1);
                        int isDeleted = groupsToCommit.getInt(2);
                        
                        // Groups are reported through the same sync content handler as contacts,
                        // with identifiers built from the group id.
                        SDSyncItemIdentifier itemId = new SDSyncItemIdentifier((int) id.getId(), m_account.getAccountId());

                        if (isDeleted != 0)
                        {
                            Z7Logger.i(TAG, "Group " + id.getId() + " is marked as deleted");
                            m_account.getSyncContentHandler((short) 258).itemDeleted(null, itemId);
                            // Group removal goes through the same contact manager call as
                            // contacts, keyed by the group id's string form.
                            m_context.getContactManager().removeContact(id.toString());
                        }
                        else if (isDirty != 0)
                        {
                            Z7Logger.i(TAG, "Group " + id.getId() + " is marked as dirty");
                                                        
                            Z7Contact contact = m_context.getContactManager().getLocalContact(id.toString(), m_accountId);
                            
                            Z7SyncItemChangeKey changeKey = new Z7ContactSyncItemChangeKey(ContactManagerCore.getContactHash(contact));
                            m_account.getSyncContentHandler((short) 258).itemChanged(null, itemId, changeKey, null, contact, 0);
                            
                            ContentValues values = new ContentValues();
                            values.put(Groups.DIRTY, false);
                            // The DIRTY flag is cleared using the raw group id, which may differ
                            // from the id used in the item identifier above.
                            mContentResolver.update(ContactManagerCore.addUriParameters(Groups.CONTENT_URI, false), values, Groups._ID + "=" + id.getRawId(), null);
                        }
                    }
                    while (groupsToCommit.moveToNext());
                }
            }
            finally
            {
                groupsToCommit.close();
            }
        }
    }
    	
	/** 
	 * Called to add a new item to datastore 
	 * @param folderIdentifier parent folder identifier
	 * @param itemData item data to add
	 * @param newIdentifier identifier of the added item, must be set by the callee
	 * @param newChangeKey new change key of the added item, must be set by the callee
	 * @return result of the operation
	 */	
	@Override
	public Z7Result addItem(Z7SyncFolderIdentifier folderIdentifier,
	                        Z7SyncItemData itemData,
							Z7SyncItemIdentifier[] newIdentifier,
	                        Z7SyncItemChangeKey[] newChangeKey)
	{
		Z7Logger.v(TAG, "SDContactStore.addItem:" + itemData + " , " + newIdentifier + " , " + newChangeKey + ","+ folderIdentifier);
		Z7Contact z7Contact = new Z7Contact(itemData);
		String[] uid = new String[1];

		Z7Result res = m_context.getContactManager().saveLocalContact(z7Contact, -1, uid, m_account);
		if (Z7Result.Z7_SUCCEEDED(res))
		{
			// The out parameters are filled only on success. The new local id is expected to be
			// numeric, because it is parsed as an int.
			newIdentifier[0] = new SDSyncItemIdentifier(Integer.parseInt(uid[0]), m_account.getAccountId());
			// The change key is a hash of the contact as sent, so later local edits show up as a
			// different key.
			newChangeKey[0] = new Z7ContactSyncItemChangeKey(ContactManagerCore.getContactHash(z7Contact));
		}

		return res;
	}

	/**
	 * Called to delete a item from datastore
	 * @param folderIdentifier parent folder identifier
	 * @param identifier identifier of the item to delete
	 * @return result of the operation
	 */	
	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier)
	{
	    Z7Logger.v(TAG, "SDContactStore.deleteItem:" + folderIdentifier + " , " + identifier );
		Z7Result result = Z7Result.Z7_E_FAIL;
		// The identifier must be an SDSyncItemIdentifier; any other type fails the cast before the
		// try block.
		String uID = ((SDSyncItemIdentifier)identifier).toNativeId();
		
        try
        {
            m_context.getContactManager().removeContact(uID);
            // Any exception from removal is logged and turned into Z7_E_FAIL rather than
            // propagated.
            result = Z7Result.Z7_OK;
        }
        catch (Exception ignore)
        {
            Z7Logger.e(TAG, "PIM ERROR on deleteItem. " + ignore);
        }
		    
		return result;
	}

	/** 
	 * Called to get a item from db
	 * @param folderIdentifier parent folder identifier
	 * @param identifier identifier of the item
	 * @param outItemData receives the item data
	 * @return result of the operation
	 */
	@Override
	public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier, Z7SyncItemData[] outItemData)
	{
	    Z7Logger.v(TAG, "SDContactStore.getItem:" + identifier + " , " + outItemData + "," +folderIdentifier);
		String uid = ((SDSyncItemIdentifier)identifier).toNativeId();
		try {
		    outItemData[0] = m_context.getContactManager().getLocalContact(uid, m_accountId);		    
		}
		catch (RuntimeException e) {
		    Z7Logger.i(TAG, "SDContactStore.getItem()", e);
		    // Runtime failures are logged and then rethrown to the caller.
		    throw e;
		} 
		// A contact that cannot be found gives Z7_E_FAIL instead of an exception.
		return outItemData[0] != null ? Z7Result.Z7_OK : Z7Result.Z7_E_FAIL;
	}

	/**
	 *
	 * Called to update an item in db
	 * @param folderIdentifier parent folder identifier
	 * @param identifier identifier of the item to update
	 * @param itemData data of the updating item
	 * @param newFolderIdentifier parent folder identifier where to move
	 * @param newIdentifier identifier of the item updated
	 * @param newChangeKey new change key of the updated item
	 * @return result of the operation
	 */
	@Override
	public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier,
							   Z7SyncItemIdentifier identifier,
						       Z7SyncItemData itemData,
						       Z7SyncFolderIdentifier newFolderIdentifier,
						       Z7SyncItemIdentifier[] newIdentifier,
							   Z7SyncItemChangeKey[] newChangeKey)
	{
	    Z7Logger.v(TAG, "SDContactStore.updateItem:" + folderIdentifier + " , " + identifier + "," + itemData);
		Z7Result result = Z7Result.Z7_OK;

		String uid = ((SDSyncItemIdentifier)identifier).toNativeId();
		try {
		    Z7Result ret = m_context.getContactManager().updateContact(new Z7Contact(itemData), 
		                                                         Integer.parseInt(uid), m_account, null);
		    // Failure codes pass through unchanged, and any success code is normalised to Z7_OK.
		    result = Z7Result.Z7_FAILED(ret) ? ret : Z7Result.Z7_OK;
	    }
	    catch (Exception ignore) {
            Z7Logger.e(TAG, "PIM ERROR on updateItem. " + ignore, ignore);
            // A non-numeric native id or any other exception from the update ends up here as
            // Z7_E_FAIL.
            result = Z7Result.Z7_E_FAIL;
        }

		return result;
	}


	@Override
	public boolean itemDataDeliveryNotification(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier,
            Z7SyncItem item,
            Z7Result error)
    {
		Z7Logger.v(TAG, "SDContactStore.itemDataDeliveryNotification:" + identifier + " , " + item + "," +folderIdentifier + ","+ error);

		boolean result = true;
		// A null error counts as delivered. Returning false asks for the item to be resent.
		if(error != null)
		{
		    if(Z7Result.Z7_FAILED(error))
		    {
		        Z7Logger.d(TAG,"Should be resent");
				// should be resent 
				result = false; 
		    }
		}
		return result;
    }

    @Override
    public void packageDataDeliveryNotification(short packageType,
            Object token,
            Z7Result error)
    {
        // Package delivery results need no action in this store and are only logged.
        Z7Logger.v(TAG, "SDContactStore.packageDataDeliveryNotification:" + packageType + " , " + token + "," +error);

    }

    @Override
    public Z7Result resetData()
    {
        Z7Logger.v(TAG, "SDContactStore.resetData:");
        // Resetting wipes every contact of the account through deleteDataStore and deleteAllData.
        Z7Result res = deleteDataStore();
        return res;
    }

    @Override
    Z7Result deleteAllData()
    {
        Z7Result res = m_context.getContactManager().wipeout(m_account);
        return res;
    }

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods are No ops since they don't make sense for this store
	/////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Called to delete a folder from datastore
	 * @param folderIdentifier identifier of the folder to delete
	 * @return Z7_E_UNSUPPORTED
	 */	
	@Override
	public Z7Result deleteFolder(String folderIdentifier)
	{
	    return Z7Result.Z7_E_UNSUPPORTED;
	}

	

    @Override
    public Z7Result updateFolder(String folderIdentifier, Z7Folder itemData, Z7SyncFolderIdentifier[] newParentFolderIdentifier,
            Z7SyncFolderIdentifier[] newFolderIdentifier, Z7SyncItemChangeKey[] newChangeKey)
    {
         return Z7Result.Z7_E_UNSUPPORTED;
    }
	/**
	 *
	 * Called to update an item in db
	 * @param folderIdentifier identifier of the parent folder of the item
	 * @param identifier identifier of the item to update
	 * @param itemData data of the updating item
	 * @param newIdentifier identifier of the item updated
	 * @param newChangeKey new change key of the updated item
	 * @return Z7_E_UNSUPPORTED
	 */
	@Override
	public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier,
							   String identifier,
						       Z7SyncItemData itemData,
							   Z7SyncItemIdentifier[] newIdentifier,
							   Z7SyncItemChangeKey[] newChangeKey)
	{
	    return Z7Result.Z7_E_UNSUPPORTED;
	}	
		
	
	/** 
	 * Gets map item by native id.
	 * @param nativeId native identifier
	 * @param item Z7SyncMapItem to fill
	 * @return Z7_E_UNSUPPORTED
	 */
	@Override
	public Z7Result getMapItem(String nativeId, Z7SyncMapItem[] item)
	{
	    return Z7Result.Z7_E_UNSUPPORTED;
	}

	 /**
	  * Called to delete a item from datastore
	  * @param folderIdentifier identifier of the parent folder of the item
	  * @param identifier identifier of the item to delete
	  * @return Z7_E_UNSUPPORTED
	  */    
	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, String identifier)
	{
	    return Z7Result.Z7_E_UNSUPPORTED;
	}

    @Override
    public Z7Result deleteDataStore()
    {
        return deleteAllData();
    }
	/**
	 * Called to delete a item from datastore
	 * @param folderIdentifier identifier of the parent folder of the item
	 * @param identifier identifier of the item to delete
	 * @param moveToTrash ignored by this store
	 * @return result of the operation
	 */	
	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier,
	        boolean moveToTrash)
	{
	    // moveToTrash has no meaning for contacts, so the item is deleted outright.
	    return deleteItem(folderIdentifier, identifier);
	}	
	/**
	 * Called to delete a item from datastore
	 * @param folderIdentifier identifier of the parent folder of the item
	 * @param identifier identifier of the item to delete
	 * @param moveToTrash ignored by this store
	 * @return Z7_E_UNSUPPORTED
	 */	
	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, String identifier,
	        boolean moveToTrash)
	{	    
	    // Forwards to the String overload, which always returns Z7_E_UNSUPPORTED.
	    return deleteItem(folderIdentifier, identifier);
	}

}
