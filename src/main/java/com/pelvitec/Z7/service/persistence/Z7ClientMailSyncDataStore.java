/*
 * Keeps one account's synced mail in the email content provider and answers the sync engine's item
 * and folder callbacks for it. Two in-memory maps mirror the folders that carry a non-zero special
 * id (Inbox 1, Outbox 2, Trash 3, Drafts 4, Sent 5). initializeStores loads them from the Folders
 * table and creates those five folders when the account has none; initialize(), the sync-side
 * addFolder and addItem, and getSpecialFolderIdentifier trigger that load, and resetData and
 * deleteDataStore clear it. Incoming items go through addItem into saveMail and persist, which
 * insert the email, its attachments and meeting data in one batch, and a client event is then
 * broadcast. Outgoing mail is saved into the Outbox through saveNewMail and moved to Sent or
 * Drafts when itemDataDeliveryNotification reports the send result, while m_retries counts
 * transport failures across calls to packageDataDeliveryNotification.
 */
package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.common.util.HTMLConverter;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.attachment.ANUploadManager;
import com.pelvitec.Z7.shared.FilteredFolderSettings;
import com.pelvitec.Z7.shared.FolderHelper;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7ClientFolderChangeKey;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailAddress;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.sync.pim.Z7MeetingRequestData;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds on Z7ClientSyncDataStore, which supplies m_context, m_cache, m_accountId, m_isInitialized
 * and the sync map item methods (getMapItem, deleteMapItem, iterateItems) used throughout this
 * class.
 */
public class Z7ClientMailSyncDataStore extends Z7ClientSyncDataStore
{
    static final String TAG = "Z7ClientMailSyncDataStore";
    /**
     * Taken from the client context in the constructor; some methods use this field while others
     * fetch a resolver again through m_context.getContext().
     */
    ContentResolver mContentResolver;

    /**
     * Selects one email row by _id; it is also the selection for the folder move updates and
     * read-state updates, not only for deletes.
     */
    private static final String DELETE_EMAIL_SELECTION = "_id=?";

    /**
     * Authority passed to every applyBatch call in this class; each batch is handed to that
     * provider in a single call.
     */
    public static final String EMAIL_AUTHORITY = "com.valrevio.Z7.provider.email";

    /**
     * Maps a local folder row id to its special folder id and holds only folders whose special id
     * is non-zero; kept in step with m_specialToLocalFolderId by initializeStores and addFolder
     * and cleared together with it. Several callbacks read an empty map as not yet loaded.
     */
    private final HashMap<Integer, Integer> m_localToSpecialFolderId = new HashMap<Integer, Integer>();
    /**
     * Reverse of the map above; special ids such as 2 (Outbox) are resolved through it, and a
     * missing key yields Z7_E_UNSUPPORTED, an empty move or a null identifier depending on the
     * caller.
     */
    private final HashMap<Integer, Integer> m_specialToLocalFolderId = new HashMap<Integer, Integer>();

    // Track how many times we have tried to send the current outgoing message.
    private int m_retries = -1;

    /** 
     * Indicates maximum number of tries to re-send an outgoing message after connection failure notification
     * have been received from connector.
     */
    public static int MAX_RETRIES = 5;

    /**
     * Minimum amount of bytes to be allocated for a Record.
     */
    public static final int MIN_RECORD_SIZE = 10240;

    /**
     * The maximum size of mail body which should be Upload to server separately end-to-end
     */
    public static final int MAX_UNSPLIT_BODY_LENGTH = 10000;

    /**
     * Set by initialize() from the account cache; methods that dereference it need initialize() to
     * have run first.
     */
    Z7Account m_account;

    /**
     * Fallback time that addItem gives incoming mail arriving without a delivery time; it is
     * computed once when the class loads, so every such mail gets the same value.
     */
    private static final Date DEFAULT_DELIVERY_TIME;
    static {

        // The calendar starts from the current instant and only the year, month and day are
        // replaced, so the time of day comes from class loading.
        Calendar c = Calendar.getInstance();
        c.set(2002, 1, 1);
        DEFAULT_DELIVERY_TIME = c.getTime();
    }
    
    /**
     * Columns read by selectEmbeddedAttachmentLocations; the two index constants below must follow
     * this order.
     */
    private static final String [] PROJ_ATTACHMENT_LOCATION = {
        "email_id",
        "uri",
    };
    private static final int PROJ_ATTACHMENT_LOCATION_EMAIL_ID_INDEX = 0;
    private static final int PROJ_ATTACHMENT_LOCATION_URI_INDEX = 1;
    
    /**
     * Used by itemDataDeliveryNotification to upload large bodies and attachments of queued
     * outgoing mail and to reset attachment status after a failed send.
     */
    private ANUploadManager m_uploadManager;

    /**
     * Only wires the resolver and upload manager; account state is loaded later by initialize(),
     * not here.
     */
    public Z7ClientMailSyncDataStore(ClientContext context, AccountDataCache cache)
    {
        // The same short value is passed wherever this class names its content type: to the
        // settings mediator, to item identifiers and to the sync content handler.
        super(context, cache, (short) 256);

        m_uploadManager = new ANUploadManager(context);
        mContentResolver = context.getContext().getContentResolver();
    }


	/**
	 * A stored Boolean for setting 5 of the folder decides the answer; null falls through to the
	 * account's default folder settings. The result decides in itemDataDeliveryNotification
	 * whether a consumed item is deleted locally or only loses its sync map item.
	 */
	public boolean isFolderSyncable(int folderId) {
		Boolean syncsetting = (Boolean) m_account.getSettingsMediator(
				(short) 256).getLatestValue(folderId,
				5,
				false);

		// Fall back to the default folder settings when no explicit value is stored
		boolean isSyncable = (syncsetting != null) ? syncsetting
				: m_account.getFolderSettings()
						.isSyncEnabled(FolderHelper.getFolderSpecialName(folderId));

		Z7Logger.d(TAG, "isFolderSyncable folderid:" + folderId + " syncable:"
				+ isSyncable);
		return isSyncable;
	}


    /**
     * Pre-cache syncfolder admin information about folders into memory.
     */
    private void initializeStores()
    {
        // Only folders with a non-zero special id for this account are loaded, in _id order, into
        // both maps; if two rows share a special id, the later row wins in
        // m_specialToLocalFolderId because put overwrites.
        String where = "account_id=" + m_account.m_id + " AND special_id!=0";

        Cursor cursor = mContentResolver.query(Z7Content.Folders.CONTENT_URI, 
                new String[] {"_id", "special_id"}, where, null, "_id ASC");
                            
        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    int localId = cursor.getInt(0);
                    int specialFolderId = cursor.getInt(1);

                    m_localToSpecialFolderId.put(localId, specialFolderId);
                    m_specialToLocalFolderId.put(specialFolderId, localId);
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // An empty map after the query means the account has no special folders yet, so the five
        // defaults are created; addFolder puts each of them into both maps, so a later call finds
        // them and skips this block.
        if (m_localToSpecialFolderId.isEmpty())
        {
            // Add default folders
            Z7Logger.d(TAG, "Initializing Folder store");
            
            // Sync defaults for the new folders come from the account's shared preferences,
            // filtered by the account's logo id.
            Configuration sp = new SharedPreferencesConfiguration(Z7DBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_account.m_id));
            Z7FolderSettings filteredSettings = new FilteredFolderSettings(m_account.m_logoId, sp);
            
            // The special ids passed here (1, 2, 5, 4, 3) are what the rest of the class matches
            // on; the order of creation only affects the row ids the folders receive.
            addFolder(getZ7EmailFolder(1, "Inbox",   filteredSettings));
            addFolder(getZ7EmailFolder(2, "Outbox",  filteredSettings));
            addFolder(getZ7EmailFolder(5, "Sent",    filteredSettings));
            addFolder(getZ7EmailFolder(4, "Drafts",  filteredSettings));
            addFolder(getZ7EmailFolder(3, "Trash",   filteredSettings));
            
            // Callback type 71 is dispatched only when the default folders were just created, not
            // on later loads.
            Bundle params = m_context.getCallbackHandler().obtain(71, m_account.m_id, 0, null, null);
            m_context.getCallbackHandler().dispatchCallback(params, m_account.getClientId());
        }

        Z7Logger.d(TAG, "Folders created");
    }
    
    /**
     * Builds a top-level folder (parent -1) with the given special id; a null sync setting for the
     * folder's special name becomes false.
     */
    private Z7EmailFolder getZ7EmailFolder(int folderId, String folderName, Z7FolderSettings filteredSettings)
    {
        Boolean syncMode = filteredSettings.isSyncEnabled(FolderHelper.getFolderSpecialName(folderId));
        return new Z7EmailFolder(m_accountId, folderName, -1, folderId, (syncMode != null) ? syncMode : false);
    }

    /**
     * Returns null for null or empty input and when the tokenizer finds no tokens; otherwise one
     * Z7MailAddress per token in input order, with the name and address set only when non-empty,
     * so a token lacking either gives an address with that part unset.
     */
    public static Z7MailAddress [] parseAddresses(String addrress)
    {
        if (!TextUtils.isEmpty(addrress))
        {
            Rfc822Token [] addresses = Rfc822Tokenizer.tokenize(addrress);
            
            if (addresses.length > 0)
            {
                Z7MailAddress [] z7Addresses = new Z7MailAddress[addresses.length];
                for (int i = 0; i < z7Addresses.length; i++)
                {

                    Z7MailAddress emailAddress = new Z7MailAddress();

                    if (!TextUtils.isEmpty(addresses[i].getName()))
                    {
                        // quoteNameIfNecessary call is required, as some senders give invalid addresses with an unquoted name
                        emailAddress.setDisplayName(Rfc822Token.quoteNameIfNecessary(addresses[i].getName()));
                    }

                    if (!TextUtils.isEmpty(addresses[i].getAddress()))
                    {
                        emailAddress.setAddress(addresses[i].getAddress());
                    }

                    z7Addresses[i]  = emailAddress;
                }

                return z7Addresses;
            }
        }
        return null;
    }

    /**
     * Runs once until deleteDataStore clears m_isInitialized; the account must be read from the
     * cache before initializeStores, whose query uses m_account.
     */
    @Override
    protected void initialize()
    {
        if (!m_isInitialized)
        {
            m_account = m_cache.getAccount();            
            initializeStores();
            Z7Logger.d(TAG, m_account.m_name + " cache init done");
            m_isInitialized = true;
        }
    }

    /**
     * Adds a folder to the account in the headerstore
     * @param folder
     */
    public synchronized void addFolder(Z7EmailFolder folder)
    {
        // Writes the folder to the context's store 1 with record id -1, stores the returned id in
        // folder.m_localId and, for special folders, in both maps. On any exception m_localId
        // becomes -1 and no event is sent; the sync-side addFolder overload checks for that -1.
        Z7Logger.d(TAG, "ADDING FOLDER " + folder.m_folderName);
        
        try
        {
            int folderLocalId = m_context.getStore(1, m_account.m_id).setRecord(-1, folder);
            folder.m_localId = folderLocalId;                            

            // Update local copy
            if (folder.m_specialFolderId != 0)
            {
                m_localToSpecialFolderId.put(folder.m_localId, folder.m_specialFolderId);
                m_specialToLocalFolderId.put(folder.m_specialFolderId, folder.m_localId);
            }
        }
        catch (Exception e) // NOPMD
        {
            Z7Logger.e(TAG, "Not able to save folder " + folder, e);
            folder.m_localId = -1;
            return;
        }

        // The FOLDER_ADDED broadcast is sent only when saving succeeded.
        Intent intent = new Intent("com.valrevio.Z7.FOLDER_ADDED");
        intent.putExtra("folder_id", folder.m_localId);
        intent.putExtra("folder_special_id", folder.m_specialFolderId);
        intent.putExtra("folder_name", folder.m_folderName);
        intent.putExtra("parent_folder_id", folder.m_localParentFolderId);
        // The folder event carries the local id, special id, name and parent id plus the account
        // details added by addAccountInfo.
        addAccountInfo(intent);

        m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
        Z7Logger.v(TAG, "broadcast event EVENT_FOLDER_ADDED:" + intent.toString());
    }

    /**
     * Deletes a folder from the account in the headerstore
     *
     * @param folder
     */
    public synchronized void deleteFolder(Z7EmailFolder folder)
    {
        // Removes only the store record; unlike addFolder it leaves both special-folder maps
        // untouched and sends no broadcast.
        m_context.getStore(1, m_account.m_id).removeRecord(folder.m_localId);

    }

    /**
     * Updates the folder in the headerstore
     * @param folder
     */
    public synchronized void updateFolderStaticData(Z7EmailFolder folder)
    {
        try
        {
            // Overwrites the existing record at folder.m_localId; failures are printed and not
            // reported to the caller.
            m_context.getStore(1, m_account.m_id).setRecord(folder.m_localId, folder);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Read a message and its attachments from the local database
     * @param id
     * @return the message or null
     */
    public Z7EmailData getMail(int id)
    {
        // Wraps fetch: a null from fetch or any exception gives null, and on success the numeric
        // id is also set as the data's id so callers can read it through getId().
        Z7EmailData mailData = null;
        Z7Logger.d(TAG, "MDS Getting mail with id " + id);
        try
        {
            mailData = fetch(id);
            if (mailData == null)
            {
                Z7Logger.e(TAG, "error. could not feth mail with id " + id);
            }
            else
            {
                mailData.setId(id);
            }
        }
        catch (Exception e)
        {
            Z7Logger.e(TAG, "Couldn't get mail from records localId=" + id, e);
            mailData = null;
        }

        return mailData;
    }
   
    /**
     * Builds the message from its email row and then adds one attachment per Attachment row with
     * that email_id. Meeting data comes first from the Meetings row sharing the email's _id and,
     * when that is missing, from the appointment map stored in column 20 of the email row.
     */
    private Z7EmailData fetch(int id)
    {
        Cursor cursor = null;
        Z7EmailData emailData;
        
        try
        {
            cursor = m_context.getContext().getContentResolver().query(
                    getEmailsUriWithClientIdArg(),
                    Z7EmailData.PROJECTION, 
                    "_id=" + id, null, null);
            
            // Rejects a missing cursor, an empty result, or more than one row for the id.
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1)
            {
                Z7Logger.w(TAG, "failed to fetch message with id " + id);
                return null;
            }
            
            Z7MeetingRequestData meetingData = null;

            if (Z7EmailData.isMeetingRequest(cursor))
            {
                meetingData = fetchMeetingRequest(id);
                if (meetingData == null)
                {
                    // The fallback meeting data is built only when both the decoded column-20 map
                    // and its meeting-data entry exist; otherwise the mail is returned without
                    // meeting data.
                    IntArrayMap fullEmail = Z7MeetingRequestData.convertAppintmentData(cursor.getBlob(20));
                    if (fullEmail != null)
                    {
                        IntArrayMap appointment = fullEmail.getIntArrayMap(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA);
                        if (appointment != null)
                        {
                            meetingData = new Z7MeetingRequestData(id, new Z7Appointment(appointment));
                        }
                    }
                }
            }

            emailData = new Z7EmailData(cursor, m_account, meetingData, id);
            
            // fetch attachment information, if this email has attachments
            if (cursor != null)
            {
                // The email cursor is closed and cleared before the variable is reused, so the
                // finally block only has to close the attachment cursor.
                cursor.close();
                cursor = null;
            }

            // Indexes used below follow this order: 0 file name, 1 size, 2 MIME type, 3 estimated
            // size, 4 uri, 5 download flag, 6 display name, 7 remote location.
            final String[] AttachmentsProjection = {
                    "file_name",
                    "size",
                    "mime_type",
                    "est_size",
                    "uri",
                    "can_download",
                    "display_name", 
                    "remote_location"
            };

            cursor = m_context.getContext().getContentResolver().query(Z7Content.Attachment.CONTENT_URI, AttachmentsProjection, "email_id=" + id, null, null);

            Z7Logger.v(TAG, "Found attachments in table " + cursor.getCount());

            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    String uri = cursor.getString(4);

                    // Constructor arguments are, in order, file name, size, estimated size, MIME
                    // type and display name, so indexes 3 and 2 appear swapped relative to the
                    // projection.
                    Z7SyncAttachment attachment = new Z7SyncAttachment(
                            cursor.getString(0),
                            cursor.getInt(1),
                            cursor.getInt(3), 
                            cursor.getString(2), 
                            cursor.getString(6));

                    attachment.setCanDownload(cursor.getInt(5) != 0);
                    String remoteLocation = cursor.getString(7);
                    if (remoteLocation != null)
                    {
                        attachment.setContentLocation(remoteLocation);
                    }
                    attachment.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, uri); // set the local uri no matter what
                    if (uri != null)
                    {
                        // An attachment with a local uri gets an empty byte array as data, while
                        // the uri itself is kept under the local-data key set just above.
                        attachment.setData(new byte[0]);
                    }
                    emailData.addAttachment(attachment);
                    cursor.moveToNext();
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return emailData;
    }

    /**
     * Looks up the Meetings row whose _id equals the email id, which is how persist links the two;
     * returns null unless exactly one such row exists.
     */
    private Z7MeetingRequestData fetchMeetingRequest(int id)
    {
        Cursor cursor = null;
        Z7MeetingRequestData data = null;
        
        try
        {
            cursor = m_context.getContext().getContentResolver().query(
                    Z7Content.Meetings.CONTENT_URI,
                    Z7MeetingRequestData.PROJECTION_WITH_APPOINTMENT, 
                    "_id=" + id, null, null);

            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1)
            {
                Z7Logger.w(TAG, "failed to fetch message with id " + id);
                return null;
            }
            
            data = new Z7MeetingRequestData (cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return data;
    }
    
 
    
    
    /**
     * Scans every sync map item linearly for the given sync item id and loads the mail whose local
     * id sits in that item's native identifier. The search stops at the first match; a native id
     * that is not an SDSyncItemIdentifier ends it with null, and no match also gives null.
     */
    public Z7EmailData getMailBySyncId(int aSyncId)
    {
        Z7SyncMapItem tmpSyncItem;
        SDSyncItemIdentifier tmpSyncItemIdentificator;
        Z7EmailData tmpZ7Mail = null;

        Z7Logger.d(TAG, "getMailBySyncId: searching for Z7SyncMapItem with sync id = " + aSyncId);
        Iterator<Z7SyncMapItem> allSyncItems = iterateItems();

        while (allSyncItems.hasNext())
        {
            tmpSyncItem = allSyncItems.next();

            if (tmpSyncItem.getItemId() == aSyncId)
            {
                Z7Logger.d(TAG, "getMailBySyncId: found Z7SyncMapItem item " + tmpSyncItem);

                try
                {
                    tmpSyncItemIdentificator = (SDSyncItemIdentifier) tmpSyncItem.getNativeId();
                }
                catch (ClassCastException e)
                {
                    Z7Logger.d(TAG, "getMailBySyncId: Z7SyncMapItem::getNativeId returned non SDSyncItemIdentifier!");
                    e.printStackTrace();
                    break;
                }

                tmpZ7Mail = getMail(tmpSyncItemIdentificator.getIntId());

                if (tmpZ7Mail == null)
                {
                    Z7Logger.d(TAG, "getMailBySyncId: no Mail found with Id = " + tmpSyncItemIdentificator.getIntId());
                }
                break;
            }
        }
        return tmpZ7Mail;
    }

    /**
     * True only when persist reports an id other than -1; exceptions are logged and turned into
     * false. Rows with a local id are updated, rows without one are inserted.
     */
    public synchronized boolean updateMailRecord(Z7EmailData emailData)
    {
        try
        {
            return persist(emailData) != -1;
        }
        catch (Exception e)
        {
            Z7Logger.e(TAG, "Couldn't set header data to headerstore", e);
        }
        
        return false;
    }
    
    /**
     * Returns the existing local id after an update that touched exactly one row, the id parsed
     * from the inserted email's URI after a batch insert, or -1 otherwise. The update path
     * rewrites only the email row's values; attachments and meeting data are written only on
     * insert.
     */
    private int persist(Z7EmailData emailData)
    {
        int result = -1;
        final int localId = emailData.getLocalId();
        ContentResolver resolver = m_context.getContext().getContentResolver();
        if (localId != -1)
        {
            final int count = resolver.update(
                    getEmailsUriWithClientIdArg(), emailData.asContentValues(), "_ID=" + localId, null);
            
            Z7Logger.i(TAG, "Sync item update.");

            // The update path returns -1 when the row count is not 1.
            result = localId;
            if (count != 1)
            {
                Z7Logger.e(TAG, "!Error updating record " + localId);
                result = -1;
            }
        }
        else
        {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            
            // Add a SyncOperation to insert the email
            final int emailOpIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(getEmailsUriWithClientIdArg())
                    .withValues(emailData.asContentValues())
                    .build());
            
            // Add SyncOperation to insert attachments
            if (emailData.hasAttachments())
            {
                int seq = 0;
                ArrayList<IntArrayMap> attachments = emailData.getAttachmentList();
                
                for (IntArrayMap attachmentData : attachments)
                {
                    final Z7SyncAttachment sda = new Z7SyncAttachment(attachmentData);

                    ContentValues cv = new ContentValues();
                    cv.put("file_name", sda.getFilename());
                    cv.put("display_name", sda.getDisplayName());
                    cv.put("mime_type", sda.getContentType());
                    Z7PartialSyncDataInfo info = sda.getDataInfo();
                    cv.put("est_size", info.getEstSize());
                    cv.put("size", info.getFullSize());                    
                    cv.put("content_id", sda.getContentId());
                    // pos numbers attachments in list order, so three attachments get positions 0,
                    // 1 and 2.
                    cv.put("pos", seq++);
                    cv.put("can_download", sda.getCanDownload());
                    cv.put("remote_location", sda.getContentLocation());
                    cv.put("uri", sda.getContentUri());
                    // Status 5 is written only for attachments already downloaded; other rows are
                    // inserted without a status value.
                    if (sda.getIsDownloaded())
                    {
                        cv.put("status", 5);
                    }
                    ops.add(ContentProviderOperation.newInsert(Z7Content.Attachment.CONTENT_URI)
                            .withValueBackReference("email_id", emailOpIndex)
                            .withValues(cv)
                            .build());
                }
            }
            
            // Insert the meeting data
            Z7MeetingRequestData meeting = emailData.getMeetingRequest();
            if (meeting != null)
            {
                // The meeting row takes the new email's id as its own _id, which is the key
                // fetchMeetingRequest queries by.
                ops.add(ContentProviderOperation.newInsert(Z7Content.Meetings.CONTENT_URI)
                        .withValueBackReference("_id", emailOpIndex)
                        .withValues(meeting.asContentValues())
                        .build());
            }

            try
            {
                // The email's id is the last path segment of its result URI; a URI ending in /42
                // gives 42. Any failure in the batch or in parsing leaves the result at -1.
                ContentProviderResult[] res = resolver.applyBatch(EMAIL_AUTHORITY, ops); 
                Uri uri = res[emailOpIndex].uri;
                result = Integer.valueOf(uri.getLastPathSegment());
            }
            catch (Exception ex)
            {
                result = -1;
                Z7Logger.e(TAG, "Insert email failed", ex);
            }
        }
        
        return result;
    }

    /**
     * Emails URI built with this client's id; every query, update, insert and delete on the emails
     * table in this class goes through it.
     */
    final Uri getEmailsUriWithClientIdArg()
    {
        return Z7Content.Emails.getUri(m_context.getClientId());
    }

    /**
     * Loads the mail by local id and, when its original-message action is non-zero, replaces its
     * original-message id (a local id) with the sync item id of that message's map item before
     * saving. Example: original local id 12 whose map item id is 340 leaves 340 stored. If the
     * original has no map item, its own original-message id is taken as a sync id and that
     * message's map item is used; if none is found the stored value is kept.
     */
    public synchronized boolean saveNewMail(int id)
    {
        Z7EmailData emailData = getMail(id);
       
        if (emailData.getOriginalMessageAction() != 0)
        {
            // since original message does not already have Z7SyncMapItem for new bodyData sync stage,
            // it is necessary to find its parent (which should have Z7SyncMapItem for sure)  and set its id to original message's one

            // get original message map item
            int originalMsgLocalId = emailData.getOriginalMessageId();
            Z7EmailData tmpOriginalEmailData = getMail(originalMsgLocalId);

            if (tmpOriginalEmailData != null)
            {
                // get orginal message map item
                SDSyncItemIdentifier originalMailItemId = new SDSyncItemIdentifier(originalMsgLocalId,
                                                                     tmpOriginalEmailData.getFolderId(),
                                                                     -1,
                                                                     (short) 256,
                                                                     m_accountId);

                Z7SyncMapItem tmpMapItem = getMapItem(originalMailItemId);
                if (tmpMapItem != null)
                {
                    // map item exists
                    emailData.setOriginalMessageId(tmpMapItem.getItemId());
                }
                else
                {
                    // original message's Z7SyncMapItem not found.
                    // searching its parent. Original message's ones SHOULD exist
                    Z7Logger.d(TAG, "saveNewMail: original message Z7SyncMapItem not found!");
                    
                    Z7Logger.d(TAG, "saveNewMail: getting Z7SyncMapItem for parent of " + tmpOriginalEmailData);

                    // getMailBySyncId walks all map items, so this fallback costs one pass over
                    // the sync map.
                    int parentIdSync = tmpOriginalEmailData.getOriginalMessageId();
                    tmpOriginalEmailData = getMailBySyncId(parentIdSync); // SyncID
                    if (tmpOriginalEmailData == null)
                    {
                        Z7Logger.d(TAG, "saveNewMail: can't get mail with sync id " + parentIdSync);
                        
                        // allow to keep previous value
                        return saveNewMail(emailData);
                    }
                    else
                    {
                        originalMsgLocalId = tmpOriginalEmailData.getLocalId();
                        originalMailItemId = new SDSyncItemIdentifier(originalMsgLocalId,
                                                       tmpOriginalEmailData.getFolderId(),
                                                       -1,
                                                       (short) 256,
                                                       m_accountId);
                        tmpMapItem = getMapItem(originalMailItemId);
                        if (tmpMapItem != null)
                        {
                            Z7Logger.d(TAG, "saveNewMail: found Z7SyncMapItem for mail with id " + originalMsgLocalId);
                            emailData.setOriginalMessageId(tmpMapItem.getItemId());
                        }
                    }
                }
            }
        }
        
        return saveNewMail(emailData);
    }

    /**
     * Stamps the delivery time as now and the sender as the account's address, with setting 24 as
     * the display name or an empty name when unset. Mail in the Outbox (special id 2) goes through
     * addItem and is reported to the cache with itemAdded; mail elsewhere is only persisted and
     * announced with EMAIL_DRAFT_SAVED. Returns false on any failure.
     */
    private boolean saveNewMail(Z7EmailData emailData)
    {
        Z7Logger.v(TAG, "start, SDMailDataStore->saveNewMail()");

        boolean result = true;

        // Save a new mail
        emailData.setDeliveryTime(new Date(System.currentTimeMillis()));
        final String fromName = (String)m_account.getSettingsMediator((short) 256)
            .getLatestValue(0, 24, false);
        emailData.setSender(new Z7MailAddress(1, m_account.m_email, (fromName != null)? fromName : "", 1));

        // A folder without a special id gives null here and therefore takes the else branch.
        Integer specialFolderId = m_localToSpecialFolderId.get(emailData.getFolderId());
        
        if (specialFolderId != null && specialFolderId.intValue() == 2)
        {            
            try
            {
                Z7MailFolderIdentifier[] tmpFolderId =  new Z7MailFolderIdentifier[1];
                result = false;
                if (Z7Result.Z7_SUCCEEDED(getSpecialFolderIdentifier(2, tmpFolderId)))
                {
                    SDSyncItemIdentifier[] newId = new SDSyncItemIdentifier[1];
                    Z7SyncItemChangeKey[] newKey = new Z7SyncItemChangeKey[1];

                    // result becomes true only when getSpecialFolderIdentifier and addItem both
                    // succeed.
                    if (Z7Result.Z7_SUCCEEDED(addItem(tmpFolderId[0], emailData.asZ7Mail(), newId, newKey)))
                    {
                        // add id to cache
                        m_cache.itemAdded(tmpFolderId[0], newId[0], newKey[0]);
                        result = true;
                    }
                }
            }
            catch (Exception e)
            {
                result = false;
                Z7Logger.e(TAG, "[saveNewMail]", e);
            }
        }
        else
        {
            // saveMail updates the row when the mail already has a local id and inserts a new one
            // otherwise.
            int nativeid = saveMail(emailData);

            if (nativeid == -1)
            {
                result = false;
                Z7Logger.d(TAG, "[saveNewMail] failed");
            }
            else
            {
                Intent intent = new Intent("com.valrevio.Z7.EMAIL_DRAFT_SAVED");
                
                String emailAddress = emailData.getFirstAddress();

                String subject = emailData.getSubject();
                String body = emailData.getBody();
            
                intent.putExtra("message_id", nativeid);
                intent.putExtra("folder_special_id", specialFolderId);
                // Previews keep at most 50 characters: an 80-character subject is cut to its first
                // 50, and the body preview also turns carriage returns into spaces and is trimmed.
                intent.putExtra("subject", subject != null? subject.substring(0, Math.min(subject.length(), 50)) : "");
                intent.putExtra("message", body != null? body.substring(0, Math.min(body.length(), 50)).replace('\r', ' ').trim() : "");
                intent.putExtra("email", emailAddress);
                intent.putExtra("EXTRA_DATE", emailData.getDeliveryTime().getTime());
                intent.putExtra("is_read", !emailData.getUnread());
                intent.putExtra("has_attachments", emailData.hasAttachments());
                addAccountInfo(intent);

                m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
                Z7Logger.v(TAG, "broadcast event EVENT_EMAIL_DRAFT_SAVED:" + intent.toString());
            }
                
        }    
        return result;
    }

    boolean shouldBeSaved(Z7Mail mail)
    {
        // All messages are currently saved.
        return true;
    }
    /**
     * Saves the given message into the local database.
     * @param emailData
     * @return the local id of the saved message, or -1 on failure
     */
    public synchronized int saveMail(Z7EmailData emailData)
    {
    	// persist signals failure with -1 instead of throwing, and that -1 is stored as the local
    	// id and returned; only an exception returns -1 without touching the local id. The
    	// Z7SyncItem is built only to read the parent folder id for the logs.
    	Z7Logger.v(TAG, "start, SDMailDataStore->saveMail()");
        if(emailData.getLocalId() != -1)
        {
            Z7Logger.v(TAG, "found id:" + emailData.getId() +","+emailData.getLocalId());
        }

        Z7SyncItem z7Item = new Z7SyncItem(emailData.asZ7Mail());
        int folderId = z7Item.getParentFolderId();
        Z7Logger.v(TAG, "Saving mail to folder " + folderId);

        int messageId = -1;

        try
        {
        	// Save email locally
        	messageId = persist(emailData);
        }
        catch (Exception e)
        {
            // TODO delete records from header store and abort
            Z7Logger.w(TAG, "Message not saved to folder: " + folderId  +" store: Message id: " + messageId, e);
            return -1;
        }

        Z7Logger.d(TAG, "Message saved to folder: " + folderId +" store: Message id: " + messageId);
        
        emailData.setLocalId(messageId);
        
        return messageId;
    }
    
    /**
     * Moves one mail through the bulk path and returns true only when its row was updated; a mail
     * already in the destination is skipped by moveEmailsLocally and so yields false.
     */
    protected synchronized boolean moveMailToSpecialFolder(Z7EmailData mail, int destFolderSpecialId)
    {
        final int emailId = mail.getLocalId();
        final int srcFolderId = mail.getFolderId();
        Z7EmailId source = new Z7EmailId(m_account.m_id, srcFolderId, emailId);
        List<Z7EmailId> moved = moveEmailsLocallyToSpecialFolder(Collections.singletonList(source), destFolderSpecialId);
        return moved.size() > 0;
    }
    
    /**
     * Move emails to target folder with given special id, update local database.
     * 
     * @param mailIds email ids to move
     * @param targetSpecialFolderId special id of destination folder
     */
    public synchronized List<Z7EmailId> moveEmailsLocallyToSpecialFolder(List<Z7EmailId> mailIds, int targetSpecialFolderId)
    {
        // Only special folders present in m_specialToLocalFolderId can be targets; an unknown
        // special id moves nothing and returns an empty list.
        Integer specialTargetId = m_specialToLocalFolderId.get(targetSpecialFolderId);
        if (specialTargetId == null)
        {
            Z7Logger.e(TAG, "Cannot move to special folder " + targetSpecialFolderId + ", getting local id failed");
            return Collections.emptyList();
        }
        else
        {
            return moveEmailsLocally(mailIds, specialTargetId);
        }
    }   
    
    /**
     * Rewrites folder_id for each mail in one batch and returns the ids whose update touched
     * exactly one row. Ids already in the target folder are left out of the batch; an id from
     * another account throws IllegalArgumentException before anything is written. A failed batch
     * returns an empty list.
     */
    public synchronized List<Z7EmailId> moveEmailsLocally(List<Z7EmailId> mailIds, int targetFolderId)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(); 
        // Ids in the same order as the batched operations
        List<Z7EmailId> batchedIds = new ArrayList<Z7EmailId>();
        for (Z7EmailId id : mailIds)
        {
            if (id.getAccountId() != m_account.m_id)
            {
                throw new IllegalArgumentException("Bad account id, expected " + m_account.m_id + ", received " + id.getAccountId());
            }
            if (id.getFolderId() == targetFolderId)
            {
                Z7Logger.w(TAG, "mail already in target folder, skipping move");
                continue;
            }
            // Add update to batch
            ContentProviderOperation op = ContentProviderOperation
                    .newUpdate(getEmailsUriWithClientIdArg())
                    .withSelection(DELETE_EMAIL_SELECTION, new String[] {String.valueOf(id.getId())})
                    .withValue("folder_id", targetFolderId)
                    .build();
            ops.add(op);
            batchedIds.add(id);
        }
        
        // Apply the batch, collect ids of successfully moved emails.
        final ContentProviderResult[] results;
        try
        {
            results = mContentResolver.applyBatch(EMAIL_AUTHORITY, ops);
        }
        catch (Exception ex)
        {
            Z7Logger.e(TAG, "Moving emails failed", ex);
            return Collections.emptyList();
        }
        
        List<Z7EmailId> movedIds = new ArrayList<Z7EmailId>();
        int pos = 0;
        // Results come back in batch order, so the n-th result belongs to batchedIds[n], not
        // mailIds[n]; with mails A, B and C where B is already in the target, the two results
        // match A and C.
        for (ContentProviderResult result : results)
        {
            // Check how many rows were affected.
            final Z7EmailId id = batchedIds.get(pos++);
            if (result.count == 1)
            {
                movedIds.add(id);
            }
            else
            {
                Z7Logger.w(TAG, "Failed to move email " + id + " to local folder " + targetFolderId);
            }
        }
        
        Z7Logger.i(TAG, "Tried to move " + mailIds.size() + " emails in local database, "
                + movedIds.size() + " succeeded");
        
        return movedIds;
    }
    
    /**
     * Delete a mail and optionally remove the corresponding sync map item.
     * @param folderId
     * @param localId
     * @param removeSyncMapItem
     * @throws Exception
     */
    public synchronized void deleteMail(int folderId, int localId, boolean removeSyncMapItem) throws Exception
    {
        // get sync map item
        SDSyncItemIdentifier mailItemId = new SDSyncItemIdentifier(localId,
                folderId,
                -1, // sync id not known
                (short) 256,
                m_accountId);

        Z7SyncMapItem tmpMapItem = getMapItem(mailItemId);

        // The cache decides whether the delete goes ahead; when call_itemDeleted returns false,
        // neither the map item nor the row is removed.
        if (m_cache.call_itemDeleted(tmpMapItem))
        {
            if(removeSyncMapItem)
            {
            	// Remove sync item
            	if (tmpMapItem != null)
            	{
            		Z7Logger.v(TAG, "Removing sync map item " + folderId +","+localId);
            		deleteMapItem(tmpMapItem.getItemId());
            	}
            	Z7Logger.v(TAG, "Removing sync map item " + folderId +","+localId);
            }
            
            // Remove record
            deleteMailLocal(folderId, localId);    
        }
    }


    /**
     * Delete a mail, but leave any Z7SyncMapItem information intact
     * @param folderId
     * @param id
     * @throws Exception
     */
    public synchronized void deleteMailLocal(int folderId, int id) throws Exception
    {
        // Goes through the bulk path, so attachment cleanup and the EMAIL_REMOVED event happen
        // here too; only sync map items stay.
        final Z7EmailId mailId = new Z7EmailId(m_account.m_id, folderId, id);
        List<Z7EmailId> mailIds = Collections.singletonList(mailId);
        deleteEmailsLocally(mailIds);
    }

    /**
     * Delete emails by database ids, without sync information.
     * 
     * @param mailIds email ids to delete in a bulk.
     */
    public void deleteEmailsLocally(List<Z7EmailId> mailIds)
    {
        // Select list of embedded attachments, which needs to be deleted. Keys are stringified mail ids,
        // values are URI strings of attachments.
        Map<String, List<String>> embeddedAttachments = selectEmbeddedAttachmentLocations(mContentResolver, mailIds);
        
        // Delete from database
        final ContentProviderResult[] results = doDeleteEmails(mailIds);
        
        // Attachment locations are read before the delete batch runs and used after it, per
        // deleted mail. A null result from a failed batch counts as zero deletions, so no files
        // are removed and no events are sent.
        int deletedCount = 0;
        if (results != null && results.length > 0)
        {
            deletedCount = handleDeletedEmails(mailIds, embeddedAttachments, results);
        }
        
        Z7Logger.i(TAG, "Tried to delete " + mailIds.size() + " emails from local database, "
                + deletedCount + " succeeded");
    }

    /**
     * Pairs results with mailIds by position, which holds because prepareDeleteEmailsBatch adds
     * one delete per id in order. For each row removed it deletes the mail's embedded attachment
     * files and its internal attachment directory and broadcasts EMAIL_REMOVED; any other count is
     * only logged.
     */
    private int handleDeletedEmails(List<Z7EmailId> mailIds,
            Map<String, List<String>> embeddedAttachments,
            final ContentProviderResult[] results)
    {
        int deletedCount = 0;       
        int deletePos = 0;
        for (ContentProviderResult result : results)
        {
            Z7EmailId mailId = mailIds.get(deletePos++); 
            
            // Check how many rows were affected.
            if (result.count == 1)
            {
                // Success, delete embedded attachments and Z7 metadata.
                deletedCount++;
                
                // The map keys are the email_id column read as text, so the id is turned into a
                // string to match them.
                String sMailId = String.valueOf(mailId.getId());
                
                Z7Logger.v(TAG, "Deleting embedded attachments for mail: " + sMailId);
                doDeleteEmailAttachments(m_context.getContext(), mailId.getAccountId(), embeddedAttachments.get(sMailId));

                // Delete resolved internal attachments
                File attachmentDir = UnsharedCommon.getInternalAttachmentPath(m_context.getContext(), mailId.getAccountId(), (int) mailId.getId(), null);
                Z7Logger.v(TAG, "Deleting internal attachments folder: " + attachmentDir.getAbsolutePath());
                // The result of removing the directory is only logged; a failure does not change
                // deletedCount.
                boolean success = Utils.deleteDir(attachmentDir);
                if (success)
                {
                    Z7Logger.v(TAG, "Succesfully deleted internal attachments folder: " + attachmentDir.getAbsolutePath());
                }
                
                // Send event
                broadcastDeleteNotification(mailId);
            }
            else // Should really only be 1 if no error.
            {            
                Z7Logger.w(TAG, "Failed to delete email " + mailId);
            }
        }
        return deletedCount;
    }

    /**
     * Returns null when building or applying the batch fails, including the
     * IllegalArgumentException for a foreign account id, which is logged here rather than passed
     * on.
     */
    private ContentProviderResult[] doDeleteEmails(List<Z7EmailId> mailIds)
    {
        ContentProviderResult[] results = null;
        try
        {
            ArrayList<ContentProviderOperation> ops = prepareDeleteEmailsBatch(m_account, mailIds);
            results = mContentResolver.applyBatch(EMAIL_AUTHORITY, ops);
        }
        catch (Exception ex)
        {
            Z7Logger.e(TAG, "Deleting emails failed", ex);
        }
        return results;
    }

   
    /**
     * Deletes only regular files whose absolute path starts with the account's internal attachment
     * directory; other paths, null entries and a null list are skipped.
     */
    private static void doDeleteEmailAttachments(Context context, int accountId, List<String> attachments)
    {
        if (attachments != null)
        {
            // Validate and delete internal attachments.
            File internalDir = UnsharedCommon.getInternalAttachmentDirPath(context, accountId);
            String internalDirPath = internalDir.getAbsolutePath();
            
            for (String attachPath : attachments)
            {
                // Stored locations are URI strings, so getPath strips the scheme before the prefix
                // check, e.g. a file: URI yields its plain filesystem path.
                String path = (attachPath != null) ? Uri.parse(attachPath).getPath() : null;
                if(path != null && new File(path).getAbsolutePath().startsWith(internalDirPath))
                {
                    File f = new File(path);
                    if (f.exists() && !f.isDirectory())
                    {
                        if (f.delete())
                        {
                            Z7Logger.v(TAG,  "Removed attachment: " + attachPath);
                        }
                    }
                }
                else
                {
                    Z7Logger.v(TAG, "Skipping attachment: " + attachPath);
                }
            }
        }
    }

    /**
     * One delete per id, in list order, each selecting the row by _id; throws
     * IllegalArgumentException at the first id from another account.
     */
    private ArrayList<ContentProviderOperation> prepareDeleteEmailsBatch(Z7Account account, List<Z7EmailId> ids)
    {
        final ArrayList<ContentProviderOperation> deleteOps = new ArrayList<ContentProviderOperation>(ids.size());
        for (Z7EmailId id : ids)
        {
            if (id.getAccountId() != account.m_id)
            {
                throw new IllegalArgumentException("Bad account id, expected " + account.m_id + ", received " + id.getAccountId());
            }
            // Add delete to batch
            ContentProviderOperation deleteOp = ContentProviderOperation
                    .newDelete(getEmailsUriWithClientIdArg())
                    .withSelection(DELETE_EMAIL_SELECTION, new String[] {String.valueOf(id.getId())})
                    .build();
            deleteOps.add(deleteOp);                
        }
        return deleteOps;
    }

    /**
     * Get locations of embedded attachments in email bodies.
     * 
     * @param cr ContentResolver
     * @param mailIds list of IDs of emails.
     * @return map of string IDs keying list of attachment URIs.
     */
    private static Map<String, List<String>> selectEmbeddedAttachmentLocations(ContentResolver cr, List<Z7EmailId> mailIds)
    {
        // Builds a comma-separated id list for an IN clause, so ids 4, 9 and 15 give email_id IN
        // (4,9,15); only attachment rows with a content_id are taken as embedded. An empty map
        // comes back when the cursor is null, has no rows, or reading fails, and several uris for
        // one mail share one list.
        StringBuilder emailIdsSb = new StringBuilder();
        for (int i = 0; i < mailIds.size(); i++)
        {
            Z7EmailId emailId = mailIds.get(i);
            if (i > 0)
            {
                emailIdsSb.append(",");
            }
            emailIdsSb.append(emailId.getId());
        }
        
        String where = "email_id IN (" + emailIdsSb.toString()
                + ") AND content_id IS NOT NULL";
        Cursor attachC = cr.query(Z7Content.Attachment.CONTENT_URI,
                PROJ_ATTACHMENT_LOCATION, where, null, null);
        
        if (attachC != null)
        {
            try
            {
                if (attachC.getCount() > 0)
                {
                    Map<String, List<String>> aids = 
                        new HashMap<String, List<String>>(mailIds.size());
                    while (attachC.moveToNext())
                    {
                        String mailId = attachC.getString(PROJ_ATTACHMENT_LOCATION_EMAIL_ID_INDEX);
                        String uri = attachC.getString(PROJ_ATTACHMENT_LOCATION_URI_INDEX);
                        List<String> uris = aids.get(mailId);
                        if (uris == null)
                        {
                            uris = new LinkedList<String>();
                            aids.put(mailId, uris);
                        }
                        uris.add(uri);
                    }
                    return aids;
                }
            }
            catch (Exception ex)
            {
                Z7Logger.w(TAG, "Failed to select email embedded attachment locations");
            }
            finally
            {
                attachC.close();
            }
        }        
        return Collections.emptyMap();
    }

    private void broadcastDeleteNotification(Z7EmailId mailId)
    {
        // Unlike most events here it carries only the account, message and folder ids and skips
        // addAccountInfo.
        Intent intent = new Intent("com.valrevio.Z7.EMAIL_REMOVED");
        intent.putExtra("account_id", mailId.getAccountId());
        intent.putExtra("message_id", (int)mailId.getId());
        intent.putExtra("folder_id", mailId.getFolderId());

        m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
    }

    /**
     * Mark messages read/unread locally in the databases. Only changes database,
     * does not send notifications to server.
     * 
     * @param mailIds email ids to modify.
     */    
    public void markEmailsReadLocally(List<Z7EmailId> mailIds, boolean isRead)
    {
        // Each update also requires is_unread to hold the opposite of the target state, so a count
        // of 1 means the flag really changed. Example: marking an already read mail as read
        // selects is_unread=1, matches nothing, gives count 0, and the mail is logged with no
        // EMAIL_UPDATED event.
        boolean isInInbox = false;
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        for (Z7EmailId id : mailIds)
        {
            if (id.getAccountId() != m_account.m_id)
            {
                throw new IllegalArgumentException("Bad account id, expected " + m_account.m_id + ", received " + id.getAccountId());
            }
            if (!isInInbox)
            {
                isInInbox = getSpecialId(id.getFolderId()) == 1;
            }
        
            ContentProviderOperation op = ContentProviderOperation
                    .newUpdate(getEmailsUriWithClientIdArg())
                    .withSelection(DELETE_EMAIL_SELECTION + " AND is_unread=?", new String[]{String.valueOf(id.getId()), isRead ? "1" : "0"})
                    .withValue("is_unread", !isRead)
                    .build();
            
            batch.add(op);
        }
        
        final ContentProviderResult[] results;
        try {
            results = mContentResolver.applyBatch(EMAIL_AUTHORITY, batch);
        }
        catch (Exception ex)
        {
            Z7Logger.e(TAG, "Deleting emails failed", ex);
            return;
        }
        
        // Check for descreps in result count, send update notification.
        int okCount = 0;
        int pos = 0;
        // Results pair with mailIds by position, which holds because every id adds exactly one
        // operation to the batch.
        for (ContentProviderResult result : results)
        {
            
            // Check number of affected rows. Should only ever be 1 if no error.
            Z7EmailId email = mailIds.get(pos++);
            if (result.count == 1)
            {                
                // Notify
                okCount++;

                Intent intent = new Intent("com.valrevio.Z7.EMAIL_UPDATED");
                // item, id
                intent.putExtra("account_id", m_account.getAccountId());
                intent.putExtra("message_id", (int)email.getId());
                // field
                intent.putExtra("is_read", isRead);
                
                m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
            }
            else
            {            
                Z7Logger.w(TAG, "Failed to mark email read/unread: " + email);
            }
        }
        
        Z7Logger.i(TAG, "Tried to update " + mailIds.size() + " emails from local database, "
                + okCount + " succeeded");
    }

    @Override
    public void flush()
    {
        // NOP
    }

    public synchronized void dataCleanUp()
    {
        // -1 makes pruneOldItems take the maximum age from account setting 1.
        pruneOldItems(-1);
    }

    /**
     * Creates a user folder (special id 0, sync off) under the given parent, or with parent -1
     * when parentFolderIdentifier is null. Being non-special it is not added to the special-folder
     * maps; a failed save returns Z7_E_FAIL, and the change key pairs the parent id with the
     * folder name.
     */
    @Override
    public Z7Result addFolder(Z7SyncFolderIdentifier parentFolderIdentifier, Z7Folder itemData, Z7SyncFolderIdentifier [] newFolderIdentifier, Z7SyncItemChangeKey[] newChangeKey)
    {
        // If the folder map is empty, lets initialize the store first
        if (m_specialToLocalFolderId.size() == 0)
        {
            initializeStores();
        }

        int localParentFolderId = -1;
        if (parentFolderIdentifier != null)
        {
            localParentFolderId = ((Z7MailFolderIdentifier)parentFolderIdentifier).getId(); 
        }
        Z7EmailFolder mailFolder = new Z7EmailFolder(m_account.m_id, itemData.getFolderName(), localParentFolderId, 
                0, false);
        
        addFolder(mailFolder);
        if (mailFolder.m_localId == -1)
        {
            return Z7Result.Z7_E_FAIL;
        }

        // The identifier carries the new folder's special id, which is 0 for folders made here.
        newFolderIdentifier[0] = new Z7MailFolderIdentifier(mailFolder.m_localId, mailFolder.m_specialFolderId);
        // Parent namespace name 
        newChangeKey[0] = new Z7ClientFolderChangeKey(localParentFolderId, mailFolder.m_folderName);

        return Z7Result.Z7_OK;
    }

    /**
     * Stores a mail received from sync in the given folder and fills newIdentifier with its row id
     * (sync id left -1) and newChangeKey with its unread flag and folder. A null itemData does
     * nothing and returns Z7_OK. Mail added to Outbox (2) or Sent (5) is saved without an event;
     * other mail is announced with EMAIL_RECEIVED. A failed save or any exception returns
     * Z7_E_FAIL.
     */
    @Override
    public Z7Result addItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemData itemData,
            Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey)
    {
        Z7Logger.i(TAG, "start, SDMailDataStore->addItem()");
        // If the folder map is empty, lets initialize the store first
        if (m_specialToLocalFolderId.size() == 0)
        {
            initializeStores();
        } 

        if (itemData != null)
        {
            // Add new item to local database.
            Z7Mail tmpMail = new Z7Mail(itemData);

            if (tmpMail.getDeliveryTime() == null)
            {
                tmpMail.setDeliveryTime(DEFAULT_DELIVERY_TIME);
            }
            
            // The folder identifier must be a Z7MailFolderIdentifier; its local id becomes the
            // mail's parent folder and its special id decides whether an event is sent.
            int localFolderId = ((Z7MailFolderIdentifier) folderIdentifier).getId();
            int specialFolderId = ((Z7MailFolderIdentifier) folderIdentifier).getSpecialFolderId();

            try
            {
                // Save the local folder id as the parent folder id
                tmpMail.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, localFolderId);

                // Create item data
                Z7EmailData emailData = new Z7EmailData(tmpMail, m_account);

                // set checkChange
                newChangeKey[0] = new Z7ClientMailChangeKey(tmpMail.getUnread(),
                        localFolderId);
                final int messageId = saveMail(emailData);

                if (messageId == -1)
                {
                    Z7Logger.e(TAG, "[addItem] cannot save mail, returning Z7_E_FAIL");
                    return Z7Result.Z7_E_FAIL;
                } 

                // prepare mail item id

                newIdentifier[0] = new SDSyncItemIdentifier(
                        messageId,
                        localFolderId,
                        -1, // sync id not known
                        (short) 256,
                        m_accountId);

                Z7Logger.v(TAG, "[addItem] saved mail item " + newIdentifier[0]);

                boolean isOutgoing = specialFolderId == 2 || specialFolderId == 5;

                if (!isOutgoing) // Only broadcast for received emails
                {
                    String emailAddress;
                    if(!isOutgoing)
                    {
                        emailAddress = tmpMail.getSender().getAddress();
                    }
                    else
                    {
                        emailAddress = emailData.getFirstAddress();
                    }
                    String subject = tmpMail.getSubject();
                    String body = tmpMail.getBody();

                    // HTML bodies are turned into plain text before the 50-character preview is
                    // cut, so the preview shows text rather than markup.
                    if (tmpMail.hasContentType() && !TextUtils.isEmpty(tmpMail.getContentType()) && tmpMail.getContentType().toLowerCase().equals("text/html"))
                    {
                        body = HTMLConverter.convertToPlainText(body);
                    }

                    Intent intent = new Intent("com.valrevio.Z7.EMAIL_RECEIVED");
                    intent.putExtra("message_id", messageId);
                    intent.putExtra("folder_special_id", specialFolderId); 
                    intent.putExtra("folder_id", localFolderId);
                    intent.putExtra("subject", subject != null? subject.substring(0, Math.min(subject.length(), 50)) : "");
                    intent.putExtra("message", body != null? body.substring(0, Math.min(body.length(), 50)).replace('\r', ' ').trim() : "");
                    intent.putExtra("email", emailAddress);
                    intent.putExtra("EXTRA_DATE", tmpMail.getDeliveryTime().getTime());
                    intent.putExtra("is_read", !tmpMail.getUnread());
                    intent.putExtra("has_attachments", tmpMail.hasAttachments());
                    addAccountInfo(intent);

                    m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
                    Z7Logger.v(TAG, "broadcast event EVENT_EMAIL_RECEIVED:" + intent.toString());
                }
            }
            catch (Exception e)
            {      
                Z7Logger.e(TAG, "[addItem] returning Z7_E_FAIL", e);
                return Z7Result.Z7_E_FAIL;
            }
        }

        Z7Logger.d(TAG, "end, SDMailDataStore->addItem()");
        return Z7Result.Z7_OK;
    }

    /**
     * Package types 1 and 8, and any success, enter the first branch; a failure of another type
     * only moves an endpoint in status 1 to status 3. On success the retry count resets and types
     * 1 and 8 also dispatch EMAIL_POLL_STARTED. A failed type 1 or 8 that is a transport NACK is
     * absorbed while retries remain and then reported as ENDPOINT_NOT_CONNECTED.
     */
    @Override
    public void packageDataDeliveryNotification(short packageType, Object token, Z7Result error)
    {
        Z7Logger.v(TAG, "[packageDataDeliveryNotification] token = " + token + " Error " + error + " reason code:" + Z7Result.Z7_GET_TRANSPORT_NACK_REASON_CODE(error) + " Package type = " + packageType);

        if ((packageType == 1
            || packageType == 8)
            || !Z7Result.Z7_FAILED(error))
        {           
            // If failure is caused due to connection problem, try re-sending
            // the message MAX_RETRIES number of times before sending failure
            // notification to handset.
            if (Z7Result.Z7_FAILED(error))
            {     
                int errorCode = Z7Result.Z7_GET_TRANSPORT_NACK_REASON_CODE(error);
                
                if (Z7Result.Z7_IS_TRANSPORT_NACK(error))
                {
                    switch(errorCode)
                    {
                        // Reason code 19 dispatches CONNECTION_FAILED at once and then still goes
                        // through the retry count below.
                        case 19:
                        {
                            Z7ServiceCallback failed = new Z7ServiceCallback<>(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONNECTION_FAILED, Integer.valueOf(m_account.getAccountId()));
                            m_context.getCallbackHandler().dispatchCallback(failed, m_account.getClientId());
                            break;
                        }
                        case 16:
                        case 18:
                        case 21:
                        case 24:
                            // nothing to do here
                            break;
                        default:
                            Z7Logger.w(TAG, "Unknown nack reason code " + errorCode + " received in packageDataDeliveryNotification");
                            break;
                    }
                    
                    // m_retries starts at -1, so six NACKs raise it to 5 and return; the seventh
                    // finds 5 < 5 false, dispatches ENDPOINT_NOT_CONNECTED and resets the count to
                    // -1. MAX_RETRIES is public and not final, so changing it changes this count.
                    if(m_retries < MAX_RETRIES)
                    {
                        m_retries++;
                        return;
                    }
                    
                    Z7ServiceCallback notify = new Z7ServiceCallback<>(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ENDPOINT_NOT_CONNECTED, Integer.valueOf(m_account.getAccountId()));
                    m_context.getCallbackHandler().dispatchCallback(notify, m_account.getClientId());
                    m_retries = -1;
                    return;
                }
                // A type 1 or 8 failure that is not a transport NACK returns here too, without the
                // success path below.
                return;
            }

            Z7Logger.v(TAG, "SEND SUCCESSFUL");

            if (packageType == 1
                    || packageType == 8)
            {
                // generate a start notification
                Z7ServiceCallback notify = new Z7ServiceCallback<>(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_EMAIL_POLL_STARTED, Integer.valueOf(m_account.getAccountId()));
                m_context.getCallbackHandler().dispatchCallback(notify, m_account.getClientId());
            }
            
            m_retries = -1;
        }
        else
        {
            // A failed non-poll package marks a connected endpoint as disconnected
            if (m_account.m_endpointStatus == 1)
            {
                m_account.setEndpointStatus((byte) 3);
            }
        }
    }
    
    /**
     * Exposes the counter above; it is -1 at start, after a success and after the not-connected
     * notification.
     */
    @Override
    public int getRetries()
    {
        return m_retries;
    }
    
    /**
     * Used for e.g. calendar data to determine if new calendar cache data should be applied
     * @param aFolderIdentifier
     * @param anItemIdentifier
     * @param aChangeKey
     * @param aReceivedChange
     * @return
     */    
    @Override
    public boolean isItemUpToDateForChange(Z7SyncFolderIdentifier aFolderIdentifier,
            Z7SyncItemIdentifier anItemIdentifier, Z7SyncItemChangeKey aChangeKey,
            Z7SyncItem aReceivedChange)
    {
        // Mail is always up to date
        return true;
    }

    /**
     * Prepares item for processing and returns whether processing should
     * continue or not
     * @param receivedItem Item to be processed
     * @return Z7_OK
     */
    @Override
    public Z7Result prepareForProcessingReceivedItem(Z7SyncItem receivedItem)
    {
        return Z7Result.Z7_OK;
    }
    
    @Override
    public void dataDeliveryPending(short packageType, Object token)
    {   
        Z7Logger.d(TAG, "[dataDeliveryPending] token = " + token);
    }

    /**
     * Deletes the folder row matched by account and local id, broadcasts FOLDER_REMOVED and
     * returns Z7_OK when exactly one row went, otherwise Z7_E_NOT_FOUND. The special-folder maps
     * are not updated here.
     */
    @Override
    public Z7Result deleteFolder(Z7SyncFolderIdentifier folderIdentifier)
    {
        int localFolderId = ((Z7MailFolderIdentifier) folderIdentifier).getId();
        
        //TODO: care about subfolders???
        //TODO: Delete emails as well??
        String where = "account_id=" + m_account.m_id
               + " AND _id=" + localFolderId;
        
        int updatedRecords = mContentResolver.delete(Z7Content.Folders.CONTENT_URI, where, null);
        
        if (updatedRecords == 1)
        {
            Intent intent = new Intent("com.valrevio.Z7.FOLDER_REMOVED");        
            intent.putExtra("folder_id", localFolderId);
            addAccountInfo(intent);
            
            // Broadcast folder event
            m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
            Z7Logger.v(TAG, "broadcast event EVENT_FOLDER_REMOVED:" + intent.toString());
            
            return Z7Result.Z7_OK;
        }
        else 
        {   
            Z7Logger.w(TAG, "Failed to update parent and name of folder " + localFolderId);
            return Z7Result.Z7_E_NOT_FOUND;
        }
    }

    /**
     * Removes the mail from the local database only, keeping its sync map item, and returns
     * Z7_E_FAIL only when that delete throws. The Drafts callback below does not stop the delete
     * that follows it.
     */
    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier anItemIdentifier)
    {
        int localFolderId = ((Z7MailFolderIdentifier) folderIdentifier).getId();
        int intId = ((SDSyncItemIdentifier) anItemIdentifier).getIntId();

        Z7Logger.d(TAG, "[deleteItem] folder = " + localFolderId + " native id " + intId);

        // Deleting from the drafts folder notifies the client with a delete failure callback
        Integer specialFolderId = m_localToSpecialFolderId.get(localFolderId);
        if (specialFolderId != null && specialFolderId.intValue() == 4)
        {
            Z7ServiceCallback callback =
                    new Z7ServiceCallback<>(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_EMAIL_DELETE_FAILED,
                            Integer.valueOf(m_account.getAccountId()));
           callback.putReferenceId(intId);
            m_context.getCallbackHandler().dispatchCallback(callback, m_account.getClientId());
        }
        
        try
        {
        	// Do not delete data on server.
        	deleteMailLocal(localFolderId, intId);
        }
        catch(Exception ex)
        {
        	Z7Logger.e(TAG, "[deleteItem] returning Z7_E_FAIL", ex);
        	return Z7Result.Z7_E_FAIL;
        }
        
        return Z7Result.Z7_OK;    
    }

    @Override
    public Z7Result findDuplicate(Z7SyncFolderIdentifier folderId, Z7SyncItemData itemData,
            Z7SyncItemIdentifier[] newIdentifier)
    {
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier, Z7Folder[] outItemData,
            Z7Folder requestedTemplate)
    {
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier, Z7Folder[] outItemData)
    {
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier anItemIdentifier,
            Z7SyncItemData[] outItemData, Z7SyncItemData requestedTemplate)
    {
        int localFolderId = ((Z7MailFolderIdentifier) folderIdentifier).getId();

        Z7Logger.w(TAG, "[getItem, template] TODO folder = " + localFolderId + " item id " + anItemIdentifier);

        return Z7Result.Z7_OK;
    }

    /**
     * Loads the mail by the local id in the item identifier and returns it as a partial Z7Mail in
     * outItemData[0], or Z7_E_NOT_FOUND. When the account supports it and the body exceeds 10000
     * characters, the body is sent empty with only its byte size recorded.
     */
    @Override
    public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier anItemIdentifier,
            Z7SyncItemData[] outItemData)
    {
        Z7Logger.v(TAG, "start, SDMailDataStore->getItem()");

        int localFolderId = ((Z7MailFolderIdentifier) folderIdentifier).getId();
        SDSyncItemIdentifier mailItemID = (SDSyncItemIdentifier) anItemIdentifier;

        Z7Logger.v(TAG, "[getItem] folder = " + localFolderId + " item id " + anItemIdentifier);

        Z7EmailData mail = getMail(mailItemID.getIntId());
       
        Z7Result result;
        
        if (mail == null)
        {
            result = Z7Result.Z7_E_NOT_FOUND;
        }
        else
        {
            Z7Mail z7Mail = mail.asZ7Mail();
            Z7Logger.v(TAG, "[Z7SyncDataStore.getItem] found mail, subject = " + z7Mail.getPrintableSubject());
            z7Mail.setPartialObject();
            
            // Large bodies are uploaded separately when the account supports it
            if(m_account.supportsSeparateMailBodyUpload() && shouldUploadMailBodySeparately(z7Mail)) 
            {
                markMailBodyToBeUploadedSeparately(z7Mail);
            }
            
            outItemData[0] = z7Mail;
            result = Z7Result.Z7_OK;
        }
        
        return result;   
    }
    
    /**
     * Records the UTF-8 byte length as the full body size and empties the body, so the item
     * carries only the size. Byte and character counts can differ: a body of 12,000 two-byte
     * characters records 24,000. If encoding throws, the body is left unchanged because setBody
     * comes after getBytes.
     */
    void markMailBodyToBeUploadedSeparately(Z7Mail z7Mail){
        try 
        {
            byte[] bodyData = z7Mail.getBody().getBytes("UTF-8");
            Z7Logger.d(TAG, "Set mail body to empty and upload it to server by data transfer because mail body's length:" + z7Mail.getBody().length() + " is great than max leng["+MAX_UNSPLIT_BODY_LENGTH+"], body size:" + bodyData.length);
            Z7PartialSyncDataInfo z7partialsyncdatainfo = new Z7PartialSyncDataInfo();
            z7partialsyncdatainfo.setFullSize(bodyData.length);
            z7Mail.setBody("");
            z7Mail.setBodyInfo(z7partialsyncdatainfo);
        }
        catch (Exception e) 
        {
            Z7Logger.e(TAG, "Upload mail body error", e);
        }
    }   
    
    /**
     * Compares the character length, not bytes: a body of 10,000 characters stays inline and one
     * of 10,001 is split off; a null body is never split.
     */
    boolean shouldUploadMailBodySeparately(Z7Mail z7Mail){
        return ((z7Mail.getBody() != null) && ((z7Mail.getBody().length()) > MAX_UNSPLIT_BODY_LENGTH));  
    }   

    /**
     * Returns the item for resolving, using the template variant of getItem().
     * @param folderIdentifier
     * @param anItemIdentifier
     * @param outItemData
     * @param resolveTemplate
     * @return
     */
    @Override
    public Z7Result getItemForResolve(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier anItemIdentifier, Z7SyncItemData[] outItemData,
            Z7SyncItemData resolveTemplate)
    {
        return getItem(folderIdentifier, anItemIdentifier, outItemData, resolveTemplate);
    }

    /**
     * Get special folder identifier.
     * 
     * @param id Id of the special folder.
     * @param folderIdentifier folder identifier to be returned.
     * @return Z7_OK, if folder was found.
     *         Z7_E_UNSUPPORTED, if no folder with that identifier was found.
     */
    @Override
    public Z7Result getSpecialFolderIdentifier(int id, Z7SyncFolderIdentifier [] folderIdentifier)
    {
        // If the folder map is empty, lets initialize the store first
        if (m_specialToLocalFolderId.size() == 0)
        {
            initializeStores();
        }

        // Special id 0 stands for no special folder and is answered with a null identifier and
        // Z7_OK; any other id must be in the map, e.g. id 2 gives an identifier pairing the
        // Outbox's local id with 2.
        if (id == 0)
        {
            folderIdentifier[0] = null;
            return Z7Result.Z7_OK;
        }
        else
        {
            Integer localId = m_specialToLocalFolderId.get(id);
            if (localId == null)
            {
                Z7Logger.e(TAG, "Unsupported special folder id: " + id);
                return Z7Result.Z7_E_UNSUPPORTED;
            }
            else
            {
                Z7MailFolderIdentifier folderId = new Z7MailFolderIdentifier(localId, id);
                folderIdentifier[0] = folderId;
                return Z7Result.Z7_OK; 
            }
        }
    }

    /**
     * Get sync special folder identifier.
     * 
     * @param folderIdentifier folder identifier in local database.
     * @param outId sync id of the special folder to be returned.
     * @return Z7_OK, if sync folder identifier was found.
     *         Z7_E_NOT_FOUND, if no local folder with that identifier was found.
     */
    @Override
    public Z7Result getSyncSpecialFolderIdentifier(Z7SyncFolderIdentifier folderIdentifier, int [] outId)
    {
        // Inverse of getSpecialFolderIdentifier: null maps to 0, and a local id without a special
        // id gives Z7_E_NOT_FOUND with outId left unchanged.
        if (folderIdentifier == null)
        {
            outId[0] = 0;
            return Z7Result.Z7_OK;
        }
        else
        {
            Z7MailFolderIdentifier emailFolderIdentifier = (Z7MailFolderIdentifier) folderIdentifier;
            Integer syncId = m_localToSpecialFolderId.get(emailFolderIdentifier.getId());
            if (syncId == null)
            {
                Z7Logger.e(TAG, "Unsupported local special folder id: " + emailFolderIdentifier.getId() +
                        " (special id: " + emailFolderIdentifier.getSpecialFolderId() + ")");
                return Z7Result.Z7_E_NOT_FOUND;
            }
            else
            {
                outId[0] = syncId;
                return Z7Result.Z7_OK; 
            }
        }
    }
    
    @Override
    public boolean hasFolder(Z7SyncFolderIdentifier folderIdentifier)
    {
        Z7Logger.w(TAG,"TODO [hasFolder]");
        return false;
    }

    @Override
    public boolean hasItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier anItemIdentifier)
    {
        Z7Logger.w(TAG,"TODO [hasItem] folder = " + folderIdentifier + " item id " + anItemIdentifier);
        return false;
    }

    /**
     * Reacts to the delivery result for one item and returns false only for failures in result
     * group 5. Folder identifiers are acknowledged at once. For mail whose parent folder id is 2,
     * success moves it to Sent, QUEUED starts body and attachment uploads, and other results move
     * it to Drafts unless a relogin is running. Other permanent failures return Outbox mail to
     * Drafts, CONSUMED deletes the item locally or drops its map item, and remaining failures are
     * only logged.
     */
    @Override
    public synchronized boolean itemDataDeliveryNotification(Z7SyncFolderIdentifier folderIdentifier,
                                                Z7SyncItemIdentifier anItemIdentifier,
                                                Z7SyncItem anItem,
                                                Z7Result result)
    {
        Z7Logger.d(TAG, "[itemDataDeliveryNotification] Z7Result: 0x" + result + " error?" + Z7Result.Z7_FAILED(result));

        // Case 1: Callback for a completed folder change - do nothing. TODO: Pass to cache?
        if (anItemIdentifier instanceof Z7MailFolderIdentifier)
        {
            return true;
        }
        
        // The parent folder comes from the delivered item, not from the stored row.
        int localFolderId = anItem.getParentFolderId();
        int intId = ((SDSyncItemIdentifier) anItemIdentifier).getIntId();
        
        // Ignore failures from the operation error group
        if( Z7Result.Z7_FAILED(result) && Z7Result.Z7_RESULT_GROUP(result) == 5)
        {
            return false;
        }
        
        // Case 2: Notification about an outbound mail (sent)
        if (localFolderId == 2)
        {			
            Z7EmailData data = getMail(intId);
            if(data == null)
            {
                // Should not really happen
                Z7Logger.w(TAG, "Mail not found for data delivery notification");
            }
            else
            {
                boolean moveMessage = false;
				// Sent (5) is the default target; the branches below either keep it or switch it
				// to Drafts (4).
				int targetFolderSpecialId = 5;
                // Inform the handset about the message status
                if (Z7Result.Z7_S_CONSUMED.equals(result) || Z7Result.Z7_OK.equals(result))
                {
                    moveMessage = true;
                    data.setUnread(false);
                    data.setIsResponseEnd(true);
                    targetFolderSpecialId = 5;
                }
                else if (Z7Result.Z7_S_QUEUED.equals(result))
                {
                    Z7Logger.v(TAG, "Message not moved from outbox as status is QUEUED.");
                    moveMessage = false;
                    
                    // Only bodies over 10000 characters are uploaded through the upload manager
                    // here; attachments are handed to it for every queued mail.
                    if(data.getBody() != null && ((data.getBody().length()) > MAX_UNSPLIT_BODY_LENGTH)){
                        try {
                            byte[] bodyData = data.getBody().getBytes("UTF-8");
                            Z7Logger.d(TAG, "Mail body's length:" + data.getBody().length() + " is great than max leng["+MAX_UNSPLIT_BODY_LENGTH+"], body size:" + bodyData.length + ", so using datatransfer to upload");
                            m_uploadManager.uploadMailBody(bodyData, (SDSyncItemIdentifier) anItemIdentifier, m_account);
                        }
                        catch (Exception e) {
                            Z7Logger.e(TAG, "Upload mail body error", e);
                        }
                    }
                    
                   m_uploadManager.uploadAttachments((SDSyncItemIdentifier) anItemIdentifier, m_account);
                }
                else if (!m_account.isProcessingRelogin())
                {
                    // If we are not processing an user initiated connector login,
                    // notify user we have failed to send the message and move it
                    // to drafts for re-sending.
                    moveMessage = true;
                    targetFolderSpecialId = 4;

                    // Mark message as unread again. If it is re-sent and fails again, we still
                    // need to be able to move it to Drafts again.
                    data.setUnread(true);
                }

                // After the move attempt the item's sync map item is removed, whether the move
                // succeeded or threw.
                if (moveMessage)
                {
                    // Try to move message to appropriate folder from Outbox, e.g.
                    // to Sent Items if transmission was successful or back to drafts
                    // if transmission failed
                    try
                    {
                        // move message to the target folder
                        moveMailToSpecialFolder(data, targetFolderSpecialId);

                        // A move to Drafts stands for a failed send: the client gets
                        // EMAIL_SEND_FAILED with the mail id, and the upload manager resets this
                        // item's attachment status.
                        if(targetFolderSpecialId == 4)
                        {
                            Z7ServiceCallback callback = new Z7ServiceCallback<>(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_EMAIL_SEND_FAILED, Integer.valueOf(m_account.getAccountId()));
                            callback.putReferenceId(intId);
                            m_context.getCallbackHandler().dispatchCallback(callback, m_account.getClientId());
                            m_uploadManager.resetAttachmentsStatus((SDSyncItemIdentifier)anItemIdentifier);
                        }
                        else
                        {
                            // Notify handset about sent message
                            Intent intent = new Intent("com.valrevio.Z7.EMAIL_SENT");
                            intent.putExtra("message_id", intId);                        
                            String emailAddress = data.getFirstAddress();
                            
                            String subject = data.getSubject();
                            String body = data.getBody();
    
                            intent.putExtra("folder_special_id", targetFolderSpecialId);
                            intent.putExtra("subject", subject != null? subject.substring(0, Math.min(subject.length(), 50)) : "");
                            intent.putExtra("message", body != null? body.substring(0, Math.min(body.length(), 50)).replace('\r', ' ').trim() : "");
                            intent.putExtra("email", emailAddress);
                            intent.putExtra("EXTRA_DATE", data.getDeliveryTime().getTime());
                            intent.putExtra("is_read", !data.getUnread());
                            intent.putExtra("has_attachments", data.hasAttachments());
                            addAccountInfo(intent);
    
                            m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
                        }
                        
                    } catch (Exception e) {
                        Z7Logger.e(TAG, "Failed to delete mail from Outbox " + anItemIdentifier);
                    }
                    // Remove mapping item for the outbound item
                    deleteMapItem(getMapItem(anItemIdentifier).getItemId());
    				
                }
            }
        }
        // Case 3: Permanent failure
        else if (Z7Result.Z7_FAILED(result) && !Z7Result.Z7_IS_TEMPORARY_DATA_ERROR(result))
        {
            Z7EmailData data = getMail(intId);
            if(data == null)
            {
                // Should not really happen
                Z7Logger.w(TAG, "Mail not found for data delivery notification");
            }
            else if (!m_account.isProcessingRelogin())
            {
                // Move a message still in the outbox back to drafts for re-sending.
                int oldParentFolderId = new Z7SyncItem(data.asZ7Mail()).getParentFolderId();
                // Only mail whose stored folder has special id 2 is returned to Drafts; mail in
                // any other folder stays where it is.
                if (getSpecialId(oldParentFolderId) == 2)
                {
                    // Mark message as unread again. If it is re-sent and fails again, we still
                    // need to be able to move it to Drafts again.
                    data.setUnread(true);
                    moveMailToSpecialFolder(data, 4);
                }
            }

            // TODO: See how to react to this
            Z7Logger.e(TAG, result + " -- Error, received a permanent error for new outbound message. We need handling for this case and should move back to Drafts, etc.");
        }
        else if (result.equals(Z7Result.Z7_S_CONSUMED))
        {
            // Whether the consumed item is deleted locally or just loses its map item depends on
            // isFolderSyncable for its parent folder.
            if (isFolderSyncable(localFolderId))
            {
                deleteItem(folderIdentifier, anItemIdentifier);
            }
            else
            {
                deleteMapItem(getMapItem(anItemIdentifier).getItemId());				
            }
        }
        else if (Z7Result.Z7_FAILED(result))
        {
            // There is no recoverable action here, so just remove the change and continue
            Z7Logger.w(TAG, "Received error code: 0x " + result + " from connector.  There is no recoverable action so removing change and ignoring error");
            
        }
        
        return true;

    }

    @Override
    public Z7Result mergeEntries(Z7SyncItemData primaryItemData,
            Z7SyncItemData secondaryItemData, Z7SyncItemData[] resultItemData)
    {
        Z7Logger.w(TAG, "TODO [mergeEntries] primary = " + primaryItemData + " secondary " + secondaryItemData);
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result processReceivedItemResponse(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier anItemIdentifier, Z7SyncItemData newItemData,
            Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey)
    {
        Z7Logger.w(TAG, "TODO [processReceivedItemResponse] folder = " + folderIdentifier + " item id " + anItemIdentifier);
        return Z7Result.Z7_OK;
    }
    
    /**
     * Turns a maximum age in days into a cutoff in epoch milliseconds and hands the deletion to
     * the sync content handler on the service task executor, returning before it runs. A negative
     * maxAge reads setting 1 instead; a missing handler returns Z7_E_INVALID_STATE.
     */
    @Override
    public Z7Result pruneOldItems(int maxAge)
    {
        Z7Logger.i(TAG, "pruneOldItems");
    	
        long deleteBefore = 0;
        if (maxAge < 0)
        {
            // Use the max age from the account settings
            maxAge = (int) (Integer)m_account.getSettingsMediator((short) 256).getLatestValue(0, 1, false);
        }
        // The 24L makes the product a long: 30 days is 2,592,000,000 ms, more than an int holds;
        // maxAge 7 puts the cutoff 604,800,000 ms before now.
        deleteBefore = System.currentTimeMillis() - (maxAge * 24L * 60L * 60L * 1000L);
            
		
        Z7Logger.i(TAG, "Max mail age: " + maxAge + ", window start time: " + new Date(deleteBefore));
		
        // Ask sync code to delete items.
        final Z7SyncContentHandler sch = m_account.getSyncContentHandler((short) 256);
        if (sch == null)
        {
            Z7Logger.e(TAG, "Failed to obtain sync content handler, cannot prune emails");
            return Z7Result.Z7_E_INVALID_STATE;
        }
        else
        {
            // Do operation asynchronously NOT to block account scheduler for long periods of time.
            final long finalDeleteBefore = deleteBefore; 
            m_account.getServiceContext().getTaskExecutor().submitRunnableTask(
                new Runnable() {
                        public void run()
                        {
                            sch.doPruneItems(finalDeleteBefore);
                        }});
            return Z7Result.Z7_OK;
        }
    }

    @Override
    public Z7Result refreshAllRequested()
    {
        Z7Logger.w(TAG, "[refreshAllRequested] TODO");
        return null;
    }

    /**
     * Deletes this account's emails, pending transactions and non-special folders, clears both
     * maps and the attachment directory, then reloads. Special folders survive the delete, so
     * initializeStores finds them again instead of creating defaults. Only a failure while the
     * cache rebuilds its data stores returns Z7_E_FAIL.
     */
    @Override
    public Z7Result resetData()
    {
        Z7Logger.v(TAG, "[resetData]");

        // Delete header and message store 
        deleteHeaderAndMessageStores();
        clearSyncmapCache();
        clearAttachmentDir();
        
        initializeStores();
        
        try
        {
            m_cache.initDataStores(true);
        }
        catch (Exception ex)
        {
            Z7Logger.e(TAG, "[resetdata] returning Z7_E_FAIL", ex);
            return Z7Result.Z7_E_FAIL;
        }

        return Z7Result.Z7_OK;
    }
    
	/**
	 * Three deletes in one batch, each limited to m_accountId; folders are removed only where
	 * special_id is 0. Failures are logged and not passed on.
	 */
	synchronized void deleteHeaderAndMessageStores()
	{
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(3);
        
        // Delete emails
        ops.add(ContentProviderOperation.newDelete(getEmailsUriWithClientIdArg())
                .withSelection("account_id=" + m_accountId, null)
                .build());
        
        // Delete folders
        ops.add(ContentProviderOperation.newDelete(Z7Content.Folders.CONTENT_URI)
                .withSelection("account_id=" + m_accountId 
                        + " AND special_id=0", null)
                .build());

        // Delete pending transactions
        ops.add(ContentProviderOperation.newDelete(Z7Content.PendingTransactions.CONTENT_URI)
                .withSelection("account_id=" + m_accountId, null)
                .build());
        
        try
        {
            mContentResolver.applyBatch(EMAIL_AUTHORITY, ops);
        }
        catch (RemoteException e)
        {
            Z7Logger.e(TAG, "Failed to delete data", e);
        }
        catch (OperationApplicationException e)
        {
            Z7Logger.e(TAG, "Failed to delete data", e);
        }
	}

	
    /**
     * Empties both maps together so they stay mirrors; the next folder-related call that finds
     * them empty reloads them.
     */
    private void clearSyncmapCache() 
    {
        m_localToSpecialFolderId.clear();
        m_specialToLocalFolderId.clear();
    }
    
    /**
     * Removes the account's whole internal attachment directory, the same root
     * doDeleteEmailAttachments checks paths against.
     */
    private void clearAttachmentDir() 
    {
        File f = UnsharedCommon.getInternalAttachmentDirPath(m_context.getContext(), m_account.m_id);
        Utils.deleteDir(f);
    }

    /**
     * Same cleanup as resetData without the reload; clearing m_isInitialized makes the next
     * initialize() read the account and folders again.
     */
    @Override
    public Z7Result deleteDataStore()
    {
        Z7Logger.v(TAG, "[deleteDataStore]");

        deleteHeaderAndMessageStores();
        clearSyncmapCache();
        clearAttachmentDir();
        m_isInitialized = false;
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result checkForUpdatesRequested()
    {
        Z7Logger.w(TAG, "[checkForUpdatesRequested] TODO");
        return null;
    }

    /**
     * Renames and re-parents the folder row; a null new parent stores -1 in its folder_id column.
     * Returns Z7_E_NOT_FOUND unless exactly one row changed, and leaves newFolderIdentifier and
     * newChangeKey unset.
     */
    @Override
    public Z7Result updateFolder(Z7SyncFolderIdentifier folderIdentifier, Z7Folder itemData,
                                 Z7SyncFolderIdentifier [] newParentFolderIdentifier,
                                 Z7SyncFolderIdentifier [] newFolderIdentifier,
                                 Z7SyncItemChangeKey [] newChangeKey)
    {
        int localFolderId = ((Z7MailFolderIdentifier) folderIdentifier).getId();
        int newParentFolderId = -1;
        if (newParentFolderIdentifier[0] != null)
        {
            newParentFolderId = ((Z7MailFolderIdentifier) newParentFolderIdentifier[0]).getId();
        }
         
        String where = "account_id=" + m_account.m_id
               + " AND _id=" + localFolderId;
        
        ContentValues cv = new ContentValues();
        cv.put("folder_id", newParentFolderId);
        cv.put("name", itemData.getFolderName());
        
        int updatedRecords = mContentResolver.update(Z7Content.Folders.CONTENT_URI, cv, where, null);
        
        if (updatedRecords == 1)
        {
            return Z7Result.Z7_OK;
        }
        else 
        {   
            Z7Logger.w(TAG, "Failed to update parent and name of folder " + localFolderId);
            return Z7Result.Z7_E_NOT_FOUND;
        }

    }

    /**
     * Update item.
     * 
     * NOTE: Currently only the following fields are supported:
     * 
     * - unread flag
     * - read receipt pending flag
     * - local folder
     */
    @Override
    public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier anItemIdentifier, Z7SyncItemData itemData,
            Z7SyncFolderIdentifier newFolderIdentifier, Z7SyncItemIdentifier [] newIdentifier, Z7SyncItemChangeKey [] newChangeKey)
    {
        // Move item
        int localOldFolderId = ((Z7MailFolderIdentifier) folderIdentifier).getId();        
        // A null new folder means the mail stays where it is. The row is rewritten only when the
        // folder, the unread flag, or the presence of a read-receipt flag changes, and
        // EMAIL_UPDATED goes out only for an unread change. newRead and oldRead hold unread flags,
        // hence is_read is sent as !newRead: stored unread true, change false gives a written row
        // and is_read true.
        int localNewFolderId = localOldFolderId;
        if (newFolderIdentifier != null)        
        {
            localNewFolderId = ((Z7MailFolderIdentifier) newFolderIdentifier).getId();
        }
        int messageId = ((SDSyncItemIdentifier) anItemIdentifier).getIntId();
 
        Z7Logger.d(TAG, "[updateItem] oldFolder = " + localOldFolderId + ", newFolder = " + localNewFolderId + ", native id " + messageId + ", item data ");        
                
        // we have no data to compare the new id to...
        newIdentifier[0] = anItemIdentifier;
        
        Z7Mail dataChanges = new Z7Mail(itemData);        
        Z7EmailData emailData = getMail(messageId);

        if (emailData == null)
        {
            Z7Logger.w(TAG, "trying to update a removed item.");
            return Z7Result.Z7_E_FAIL;
        }

        boolean changeReadState = false;
       
        boolean newRead = emailData.getUnread();
        boolean oldRead = emailData.getUnread();
        // Compare the unread status before and after update.
        // Update the folder id if necessary.        
        if (dataChanges.containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_UNREAD))
        {
            newRead = dataChanges.getUnread();
            if(oldRead != newRead)
            {
                changeReadState = true;
            }
        }
        
        if (   localOldFolderId != localNewFolderId 
                // when message is marked as read or unread or read receipt request state changes
                // then information has to be broadcasted to update Email client
             || changeReadState
             || dataChanges.containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_READ_RECEIPT_PENDING))
        {       

            try
            {
                Z7Mail mail = emailData.asZ7Mail();
                // Update data and folder id
                mail.putAll(dataChanges);                
                mail.put (Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, localNewFolderId);
                // A false result stops here with Z7_E_FAIL before the change key is set.
                if(!updateMailRecord(emailData))
                {
                    return Z7Result.Z7_E_FAIL;                
                }
                
                // set this always so that read flag can be properly set
                newChangeKey[0] = new Z7ClientMailChangeKey(newRead, localNewFolderId);
                
                // Update change key with new member
                if(dataChanges.getReadReceiptPending())
                {
                    ((Z7ClientMailChangeKey) newChangeKey[0]).m_sendReadReceipt = true;                
                }
            }
            catch (Exception e)
            {
                return Z7Result.Z7_E_FAIL;
            }
        }

        if (changeReadState)
        {
            Intent intent = new Intent("com.valrevio.Z7.EMAIL_UPDATED");
            // 1. item, id
            intent.putExtra("account_id", m_account.getAccountId());
            intent.putExtra("message_id", messageId);
            // 2. field
            intent.putExtra("is_read", !newRead);            

            m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());

        }

        return Z7Result.Z7_OK;
    }

    /**
     * Handled as an update in place with no folder change; deletedIdentifier and initialChangeKey
     * are not set.
     */
    @Override
    public Z7Result replaceItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier anItemIdentifier, Z7SyncItemData item,
                                Z7SyncItemIdentifier [] newIdentifier,
                                Z7SyncItemChangeKey [] newChangeKey,
                                Z7SyncItemIdentifier [] deletedIdentifier,
                                Z7SyncItemChangeKey [] initialChangeKey)
    {
        return updateItem(folderIdentifier, anItemIdentifier, item, null, newIdentifier, newChangeKey);

    }

    /**
     * Tokenizes the list and adds one recipient of the given type per token whose trimmed address
     * is non-empty, quoting names when needed. Null or empty input adds nothing.
     */
    public static void addRecipients(Z7Mail mail, String addrs, int recipientType)
    {
        if (addrs == null || addrs.length() == 0)
        {
            return;
        }

        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addrs);
        for (Rfc822Token token : tokens)
        {

            Z7MailAddress a = new Z7MailAddress();
    
            if (!TextUtils.isEmpty(token.getName()))
            {        
                a.setDisplayName(Rfc822Token.quoteNameIfNecessary(token.getName()));
            }

            if (!TextUtils.isEmpty(token.getAddress()))
            {
                a.setAddress(token.getAddress().trim());
            }

            // Skip tokens without an address
            if (a.getAddress().length() != 0)
            {
                mail.addRecipient(recipientType, a);
            }
        }
    }

    /**
     * Unlike parseAddresses it never returns null and keeps only the first token; empty input or
     * no tokens gives an empty Z7MailAddress.
     */
    public static Z7MailAddress parse(String addrs) {

        Z7MailAddress z7Address = new Z7MailAddress();
        
        if (!TextUtils.isEmpty(addrs))
        {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addrs);
            if (tokens.length == 0)
            {
                Z7Logger.w(TAG, "No Rfc822Token found");
            }
            else // >= 1
            {
                if (tokens.length > 1)
                {
                    Z7Logger.w(TAG, "More than 1 Rfc822Token found; returning first");
                }
                
                if (!TextUtils.isEmpty(tokens[0].getName()))
                {
                    z7Address.setDisplayName(Rfc822Token.quoteNameIfNecessary(tokens[0].getName()));
                }
    
                if (!TextUtils.isEmpty(tokens[0].getAddress()))
                {
                    z7Address.setAddress(tokens[0].getAddress());
                }
            }
        }

        return z7Address;
    }
    /**
     * Returns null when the special id has no loaded folder; it does not trigger initializeStores.
     */
    public Integer getSpecialFolderLocalId(int folderId)
    {
    	return m_specialToLocalFolderId.get(folderId);
    }
    
    /**
     * This method is used to speed up creating the folder id object, so that
     * we may avoid getting a new sync map item from DS
     * @param folderId a special folder id or sync id of the folder
     * @return Z7MailFolderIdentifier or null if no folder with such id exists
     */
    public Z7MailFolderIdentifier createFolderIdFromSyncId(int folderId)
    {
        // Ids that are special folder ids are resolved from the map without touching the sync map;
        // others are looked up as map item ids, and a failed lookup or missing native id gives
        // null. The native id is cast to Z7MailFolderIdentifier, so a map item of another kind
        // throws ClassCastException.
        Integer localId = m_specialToLocalFolderId.get(folderId);
        
        if (localId != null)
        {
        	return new Z7MailFolderIdentifier(localId.intValue(), folderId);
        }
        else
        {
            Z7SyncMapItem[] mapItem = new Z7SyncMapItem[1];
            Z7Result res = getMapItem(folderId, mapItem);
            if (Z7Result.Z7_FAILED(res) || mapItem[0].getNativeId() == null)
            {
                Z7Logger.e(TAG, "Failed to get sync map item for folder " + folderId + ", error: " + res);
                return null;
            }
            return (Z7MailFolderIdentifier) mapItem[0].getNativeId();
        }
    }
    
    /**
     * Returns 0 for user folders and unknown ids, the same 0 that marks non-special folders in the
     * Folders table.
     */
    public int getSpecialId(int folderId)
    {
        Integer specialId = m_localToSpecialFolderId.get(folderId);
        return specialId == null? 0 : specialId;
    }
    
    /**
     * Checks whether the mail body is only partially synced.
     */
    public static boolean isBodyPartial(Z7Mail mail)
    {
        // A body counts as partial when its full size exceeds twice its character count: 1,000
        // characters with full size 3,000 is partial, with full size 2,000 it is not. Missing size
        // info or a missing body counts as complete.
        boolean partial = false;
        
        String bodyData = mail.getBody();
        Z7PartialSyncDataInfo info = mail.getBodyInfo();
        
        if(info != null && bodyData != null )
        {
            if(info.getFullSize() > bodyData.length() * 2)
            {
                partial = true;
            }
        }
        return partial;
    }
    
    /**
     * Get remaining body bytes
     * @param mail
     * @return the missing bytes in a mail body
     */
    public static int getMissingBodyBytes(Z7Mail mail)
    {
        // Uses the same scale as isBodyPartial: 1,000 characters against a full size of 3,000
        // gives 1,000 missing bytes. A complete body gives 0, and a partial one always gives a
        // positive number.
        if (!isBodyPartial(mail))
        {
            return 0;
        }
        
        else
        {
            return mail.getBodyInfo().getFullSize() - mail.getBody().length() * 2;
        }       
    }

    /**
     * Returns -1 is mail is not a meeting request
     * @param z7mail
     * @return meeting status or -1
     */
	public static int isMeetState(Z7Mail z7mail) 
	{
		// When calendar exceptions are present, the status is read from the first exception
		// instead of the meeting data itself; a missing status also gives -1.
		int state = -1;
				
		if (z7mail.containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA))
		{
			IntArrayMap array = z7mail.getIntArrayMap(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA);
			if (array.containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS))
			{			
				array = (IntArrayMap)array.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS).get(0);
			}
	
			state = array.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_MEETING_STATUS, -1);
		}
		return state;
	}

    /**
     * Parses the mail's string id and uses it for both the local and the sync id slots, unlike the
     * other identifiers here, which pass -1 for the sync id. A non-numeric id throws
     * NumberFormatException.
     */
    public SDSyncItemIdentifier getNativeId(Z7EmailData emailData)
    {
        int localId = Integer.parseInt(emailData.getId());
        int folderId = emailData.getFolderId();
        return new SDSyncItemIdentifier(localId, folderId, localId, (short) 256, emailData.getAccountId());
    }

    /*******************************
     * 
     * String identifier variants, not supported
     * 
     *******************************/

    @Override
    public Z7Result deleteFolder(String folderIdentifier)
    {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
            String identifier)
    {
        return Z7Result.Z7_E_UNSUPPORTED;

    }

    @Override
    public Z7Result updateFolder(String folderIdentifier, Z7Folder itemData,
            Z7SyncFolderIdentifier[] newParentFolderIdentifier,
            Z7SyncFolderIdentifier[] newFolderIdentifier,
            Z7SyncItemChangeKey[] newChangeKey)
    {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier,
            String identifier, Z7SyncItemData itemData,
            Z7SyncItemIdentifier[] newIdentifier,
            Z7SyncItemChangeKey[] newChangeKey)
    {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result getMapItem(String id, Z7SyncMapItem[] mapItem)
    {
        return Z7Result.Z7_E_UNSUPPORTED;
    }
    
    /**
     * Builds the same identifier shape as deleteMail, with sync id -1, from an email id.
     */
    public Z7SyncMapItem getMapItem(Z7EmailId mailId)
    {
        SDSyncItemIdentifier syncItemId = new SDSyncItemIdentifier((int)mailId.getId(), mailId.getFolderId(), -1,
                (short) 256, mailId.getAccountId());
        return getMapItem(syncItemId);
    }

    /**
     * Used by every event here except EMAIL_REMOVED and EMAIL_UPDATED, which set account_id
     * themselves; the Android account name and type are added only when the account has one.
     */
    private void addAccountInfo(Intent intent)
    {
        intent.putExtra("account_id", m_account.m_id);
        intent.putExtra("account_name", m_account.m_email);
        Account nativeAccount = m_account.getAccount();
        if (nativeAccount != null)
        {
            intent.putExtra("am_account_name", nativeAccount.name);
            intent.putExtra("am_account_type", nativeAccount.type);
        }
    }

    /**
     * moveToTrash is ignored; the mail is deleted locally as in the two-argument form.
     */
    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier anItemIdentifier, boolean moveToTrash)
    {
        return deleteItem(folderIdentifier, anItemIdentifier);
    }

    /**
     * String ids are not supported, so this returns Z7_E_UNSUPPORTED through that overload.
     */
    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
            String clientItemId, boolean moveToTrash)
    {
        return deleteItem(folderIdentifier, clientItemId);
    }
    
    @Override
    public boolean isHighPriority(int type)
    {
		// Update types 2 and 3 are never high priority
		return super.isHighPriority(type) && type != 2 && type != 3;
    }
}
