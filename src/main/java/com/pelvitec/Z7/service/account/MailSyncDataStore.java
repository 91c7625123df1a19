/*
 * Keeps one account's mail in the email content provider and answers the sync engine's folder and
 * item callbacks against it. stop() loads the account and, through initFolders, fills two inverse
 * in-memory maps between folder row ids and special folder ids; when no special folders are stored
 * it creates the five standard ones. Several callbacks refill those maps lazily when they are
 * empty, and account must be set before any method reads it. Incoming items become EmailData rows
 * written by saveMail and insertOrUpdateMail, while moves, deletes and read-state changes run as
 * ContentProviderOperation batches whose results are paired with the requested ids. Successful
 * changes are announced by broadcast intents, and delivery results drive a retry counter and move
 * outgoing mail on to the Sent folder or back to the Drafts folder.
 */
package com.pelvitec.Z7.service.account;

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

import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.common.Z7Helper;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.contract.Meetings;
import com.pelvitec.Z7.common.contract.Pending;
import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.common.util.HtmlUtils;
import com.pelvitec.Z7.service.attachment.AttachmentUploadManager;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.FolderNames;
import com.pelvitec.Z7.shared.FolderViewPreferences;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.sync.BooleanIntKey;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.IntStringKey;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.MailAddress;
import com.pelvitec.sync.PartialSyncDataInfo;
import com.pelvitec.sync.SyncAttachment;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncService;
import com.pelvitec.sync.TextItem;
import com.pelvitec.mail.data.EmailData;
import com.pelvitec.mail.data.MeetingRequestData;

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
 * Mail sync data store backed by the email content provider.
 * Folders are kept in the folder table and cached by local and special id.
 */
public class MailSyncDataStore extends SyncDataStore {

    private static final String TAG = "Z7ClientMailSyncDataStore";

    /**
     * Default delivery time for mails that arrive without one
     */
    private static final Date EPOCH_DATE;
    static {
        // Only year, month and day are set, so the remaining time fields keep the values from the
        // moment the class loads; Calendar months count from zero.
        Calendar c = Calendar.getInstance();
        c.set(2002, 1, 1); //Set to some older value
        // addItem assigns this single shared Date instance to every incoming mail that arrives
        // without a delivery time.
        EPOCH_DATE = c.getTime();
    }

    /**
     * Maps a folder's local row id to its special folder id. Only folders with a non-zero special
     * id are entered, by initFolders and addFolder, so a missing key means a user folder or an
     * unknown id. Keys and values are autoboxed Integers, so lookups must pass an int or Integer,
     * not a long.
     */
    private final HashMap folderSpecialIds = new HashMap();

    /**
     * Inverse of folderSpecialIds, from special id to local row id. The two maps are filled and
     * cleared together, and several callbacks treat an empty folderLocalIds as the signal to call
     * initFolders again.
     */
    private final HashMap folderLocalIds = new HashMap();

    /**
     * Taken from the client context in the constructor and used for the folder queries and the
     * batch operations; some methods fetch a resolver from syncSession instead.
     */
    ContentResolver resolver;

    /**
     * Assigned only in stop(); every method that dereferences account assumes stop() has already
     * run.
     */
    Z7Account account;

    /**
     * Used only from handleFailure: uploads long bodies and attachments of queued outgoing mail,
     * and resets attachment status when a send is pushed back to the Drafts folder.
     */
    private AttachmentUploadManager dataTransfer;

    public MailSyncDataStore(ClientContext context, AccountDataCache cache) {
        // The short value 256 passed up here is the same data type value this class uses for its
        // settings mediator, its data store lookup and every SyncItemIdentifier it builds.
        super(context, cache, (short) 256);
        this.dataTransfer = new AttachmentUploadManager(context);
        this.resolver = context.getContext().getContentResolver();
    }

    /**
     * Initializes the folder store with on device folder structures
     */
    @Override
    protected void stop() {
        // stopRequested makes this initialisation run once; resolveState clears it, so the next
        // call loads the account and the folders again.
        if (!stopRequested) {
            // account must be set before initFolders, which reads its id and passes it to the
            // folder query and the preferences.
            account = dataSource.getAccount();

            initFolders();

            Z7Logger.fine(TAG, account.nickname + " cache init done");
            stopRequested = true;
        }
    }

    /**
     * Checks whether or not folder is syncable
     * @param folderId
     * @return
     */
    public boolean isFolderSyncable(int folderId) {

        // Check whether folder is explicitly mentioned in sync settings
        Boolean syncable = (Boolean) account.getSettingsMediator((short) 256)
                .getSetting(folderId, 5, false);

        // An explicit per-folder value (setting 5 for this folder id) wins; only when it is null
        // does the account's feature gate decide from the folder name. For example, a folder with
        // no stored setting whose name the gate allows is reported as syncable.
        boolean isSyncable;
        if (syncable != null) {
            isSyncable = syncable.booleanValue();
        } else {
            // If not, fall back to the feature gate
            isSyncable = account.createSource().isAllowedForAccount(
                    FolderNames.getFolderName(folderId));
        }

        Z7Logger.fine(TAG, "isFolderSyncable folderid:" + folderId
                + " syncable:" + isSyncable);

        return isSyncable;
    }

    /**
     * Loads and inits folder structure
     */
    private void initFolders() {
        // Initialize folders from persistent storage
        String where = "account_id=" + account.accountId + " AND special_id!=0";
        // Only rows with a non-zero special_id are loaded, so user folders never reach the id
        // maps. Each row is put in both maps; a repeated call overwrites the same keys rather than
        // adding entries.
        Cursor c = resolver.query(Folders.foldersUri, new String[] {"_id",
                "special_id"}, where, null, "_id ASC");

        try {
            // A null cursor and an empty result both leave the maps untouched, which sends control
            // into the creation branch below.
            if (c != null && c.moveToFirst()) {
                do {
                    int folderId = c.getInt(0);
                    int specialId = c.getInt(1);

                    folderSpecialIds.put(folderId, specialId);
                    folderLocalIds.put(specialId, folderId);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        /* if we don't have folders, create all and upload info to server */
        if (folderSpecialIds.isEmpty()) {
            // Reached only when no special folder row exists for the account. Each of the five
            // folders goes through addFolder, which saves it, caches its two ids and broadcasts
            // FOLDER_ADDED.
            Z7Logger.fine(TAG, "Initializing Folder store");

            /* get persisted enabled state */
            PreferenceStore prefs =
                new PreferenceStore(PreferencesProvider.forAccount(syncSession.getContext(),
                        account.accountId));

            // Whether each new folder starts syncable is read from the persisted per-account view
            // preferences, through createFolder.
            FolderViewPreferences folderPrefs =
                new FolderViewPreferences(account.isp, prefs);

            // Create folders
            addFolder(createFolder(1, "Inbox", folderPrefs));
            addFolder(createFolder(2, "Outbox", folderPrefs));
            addFolder(createFolder(5, "Sent", folderPrefs));
            addFolder(createFolder(4, "Drafts", folderPrefs));
            addFolder(createFolder(3, "Trash", folderPrefs));

            // Notify connector that folders were created
            Bundle b = syncSession.getEngineBridge().fillBundle(71,
                        account.accountId, 0, null, null);
            // The bundle of type 71 for this account is sent only after folders were created here,
            // not on a normal load of existing folders.
            syncSession.getEngineBridge().send(b, account.getSourceId());
        }

        Z7Logger.fine(TAG, "Folders created");
    }

    /**
     * Creates SyncFilter instance with specified parameters
     * @param type folder type
     * @param defName default folder name
     * @param folderPrefs
     * @return
     */
    private SyncFilter createFolder(int type, String defName,
            Z7FeatureGate folderPrefs) {

        // Check if folder syncable
        Boolean syncable = folderPrefs.isAllowedForAccount(FolderNames.getFolderName(type));

        // Create Folder instance
        return new SyncFilter(accountId, defName, -1, type,
                (syncable != null ? syncable.booleanValue() : false));
    }

    /**
     * Takes MailAddress string as input and returns array of MailAddress objects.
     * This is used for setting recipients of mail.
     *
     * Parsing is done using Rfc822Tokenizer.tokenize().
     *
     * @param address Recipient address list
     * @return MailAddress array
     */
    public static MailAddress [] parseAddresses(String address) {

        // Stays null, not an empty array, when the input is null, empty or yields no tokens, so
        // callers must handle null; parseSingleAddress by contrast always returns an object.
        MailAddress [] toReturnAddress = null;

        if (!TextUtils.isEmpty(address)) {
            Rfc822Token[] token = Rfc822Tokenizer.tokenize(address);
            if (token.length > 0) {
                // One MailAddress per token, in input order. A token with neither name nor address
                // still produces an empty entry, unlike addRecipients, which drops tokens without
                // an address.
                toReturnAddress = new MailAddress[token.length];
                for (int i = 0; i < toReturnAddress.length; i++) {
                    toReturnAddress[i] = new MailAddress();
                    if (!TextUtils.isEmpty(token[i].getName())) {
                        // Names are quoted only when they hold characters that need it, per
                        // Rfc822Token.quoteNameIfNecessary; addresses are stored as tokenized,
                        // without the trim that addRecipients applies.
                        toReturnAddress[i].setDisplayName(Rfc822Token
                                .quoteNameIfNecessary(token[i].getName()));
                    }
                    if (!TextUtils.isEmpty(token[i].getAddress())) {
                        toReturnAddress[i].setAddress(token[i].getAddress());
                    }
                }
            }
        }

        return toReturnAddress;
    }

    /**
     * Adds specified folder to cache
     * @param folder folder to add
     */
    public synchronized void addFolder(SyncFilter folder) {
        Z7Logger.fine(TAG, "ADDING FOLDER " + folder.key);

        // Save folder and cache its ids
        try {
            // localId becomes the saved row id. If the save fails it is set to -1 and no broadcast
            // goes out.
            folder.localId = syncSession.getPersistentStore(1, account.accountId).write(-1, folder);

            // Only special folders (type != 0) enter the id maps. Folders created by the sync
            // engine through addFolder(SyncItem, ...) have type 0 and are known by row id only.
            if (folder.type != 0) {
                folderSpecialIds.put(folder.localId, folder.type);
                folderLocalIds.put(folder.type, folder.localId);
            }
        } catch (Exception e) {
            Z7Logger.severe(TAG, "Not able to save folder " + folder, e);
            folder.localId = -1;
            return;
        }

        // Send intent
        Intent intent = new Intent("com.valrevio.Z7.FOLDER_ADDED");
        // Special and user folders send the same extras; parent_folder_id carries folder.status,
        // and addAccountExtras adds the account id, address and AccountManager identity.
        intent.putExtra("folder_id", folder.localId);
        intent.putExtra("folder_special_id", folder.type);
        intent.putExtra("folder_name", folder.key);
        intent.putExtra("parent_folder_id", folder.status);
        addAccountExtras(intent);
        syncSession.getBroadcaster().broadcast(intent, account.getSourceId());

        Z7Logger.finest(TAG, "broadcast event EVENT_FOLDER_ADDED:" + intent.toString());
    }

    /**
     * Loads header and body and returns it
     *
     * @param id mail id
     * @return mail
     */
    public EmailData getMail(int id) {
        Z7Logger.fine(TAG, "MDS Getting mail with id " + id);
        EmailData mail = null;

        try {
            // Any exception while loading is logged and swallowed, so callers see null alike for a
            // missing row, a query error or a decoding failure.
            mail = loadMail(id);

            if (mail != null) {
                // The display key is set to the row id that was asked for, before the mail is
                // returned.
                mail.setDisplayKey(id);
            } else {
                Z7Logger.severe(TAG, "error. could not feth mail with id "+id);
            }
        } catch (Exception ex) {
            Z7Logger.severe(TAG, "Couldn't get mail from records localId=" + id, ex);
        }

        return mail;
    }

    /**
     * Reads one email row by _id through the account-scoped emails URI, adds a meeting request
     * when the row has meeting state, then adds every attachment row whose email_id matches.
     * Returns null when the email row is missing or not unique. Both cursors are closed in finally
     * blocks even when a step throws.
     */
    private EmailData loadMail(int id) {
        Cursor mailsCursor = null;
        Cursor attachmentsCursor = null;

        try {
            mailsCursor = syncSession.getContext().getContentResolver()
                .query(getEmailsUri(), EmailData.columns, "_id=" + id,
                    null, null);

            // Check the cursor
            if (mailsCursor == null || !mailsCursor.moveToFirst() || mailsCursor.getCount() != 1) {

                Z7Logger.warning(TAG, "failed to fetch message with id " + id);
                return null;
            }

            // The meetings table is searched first with the same _id as the email, which matches
            // how insertOrUpdateMail back-references the meeting insert to the new email row id.
            MeetingRequestData meeting = null;

            if (EmailData.hasMeetingState(mailsCursor)) {

                meeting = loadMailBody(id);

                if (meeting == null) {
                    // Fall back to the calendar item blob stored with the email
                    byte[] blob = mailsCursor.getBlob(20);
                    // The blob comes from column 20 of EmailData.columns. decodeMeeting may return
                    // null, and a feed without a calendar item entry also leaves meeting null;
                    // either way the mail is built without a meeting.
                    FeedEntry feed = MeetingRequestData.decodeMeeting(blob);
                    if (feed != null) {
                        FeedEntry calendarFeed = feed.getFeedEntry(Z7Base.PROP_CALENDAR_ITEM);
                        if (calendarFeed != null) {
                            meeting = new MeetingRequestData(id, new CalendarItem(calendarFeed));
                        }
                    }
                }
            }

            // EmailData is built while the cursor still sits on the row, before the outer finally
            // block closes it.
            EmailData md = new EmailData(mailsCursor, account, meeting, id);

            try {

                // The cursor indices used below follow this array's order: 0 file_name, 1 size, 2
                // mime_type, 3 est_size, 4 uri, 5 can_download, 6 display_name, 7 remote_location.
                final String [] fields = new String [] {
                        "file_name",
                        "size",
                        "mime_type",
                        "est_size",
                        "uri",
                        "can_download",
                        "display_name",
                        "remote_location" };

                attachmentsCursor = syncSession.getContext().getContentResolver().query(
                    Attachments.attachmentsUri, fields,
                    "email_id=" + id, null,
                    null);

                Z7Logger.finest(TAG, "Found attachments in table "
                    + attachmentsCursor.getCount());

                if (attachmentsCursor.moveToFirst()) {

                    while (!attachmentsCursor.isAfterLast()) {
                        // contentId is read from the uri column, which insertOrUpdateMail fills
                        // from the attachment key, not from the content_id column.
                        String contentId = attachmentsCursor.getString(4);

                        // The constructor receives columns 0, 1, 3, 2 and 6 in that order, so
                        // est_size (3) is passed before mime_type (2).
                        SyncAttachment item = new SyncAttachment(
                            attachmentsCursor.getString(0),
                            attachmentsCursor.getInt(1),
                            attachmentsCursor.getInt(3),
                            attachmentsCursor.getString(2),
                            attachmentsCursor.getString(6));

                        // Round trip with insertOrUpdateMail: can_download is written from
                        // isCompressed and remote_location from getEncoding, so reading them back
                        // restores those two properties. A null remote_location leaves the
                        // encoding unset.
                        item.setCompressed(attachmentsCursor.getInt(5) != 0);

                        String encoding = attachmentsCursor.getString(7);

                        if (encoding != null) {
                            item.setEncoding(encoding);
                        }

                        // store the location in the item data
                        item.put(Z7Base.PROP_ATTACHMENT_URI, contentId);

                        // attachments with a stored location get empty data
                        if (contentId != null) {
                            item.setData(new byte[0]);
                        }

                        md.addAttachment(item);

                        // Move to the next row
                        attachmentsCursor.moveToNext();
                    }
                }
            } finally {
                if (attachmentsCursor != null) {
                    attachmentsCursor.close();
                }
            }

            return md;
        } finally {
            if (mailsCursor != null) {
                mailsCursor.close();
            }
        }
    }

    /**
     * Reads the meetings row whose _id equals the email id; returns null unless exactly one row
     * matches, which lets loadMail fall back to the blob stored with the email.
     */
    private MeetingRequestData loadMailBody(int id) {

        Cursor cursor = null;

        try {
            cursor = syncSession.getContext().getContentResolver().query(
                    Meetings.meetingsUri, MeetingRequestData.columns,
                    "_id=" + id, null,  null);

            // Check the cursor
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1) {
                Z7Logger.warning(TAG, "failed to fetch message with id " + id);
                return null;
            }

            return new MeetingRequestData(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the mail whose sync map entry has the given item id by walking every entry from
     * iterateItems, so the cost grows with the number of mapped items. The first match decides: a
     * native id that is not a SyncItemIdentifier, or a row getMail cannot load, gives null without
     * checking further entries, and no match at all also gives null.
     */
    public EmailData getMailBySyncId(int itemId) {
        Z7Logger.fine(TAG, "getMailBySyncId: searching for Z7SyncMapItem with sync id = " + itemId);

        for (Iterator iter = iterateItems(); iter.hasNext();) {

            SyncMapItem mapItem = (SyncMapItem) iter.next();
            if (mapItem.getItemId() == itemId) {

                Z7Logger.fine(TAG, "getMailBySyncId: found Z7SyncMapItem item " + mapItem);

                SyncItemIdentifier itemIdentifier = null;

                try {
                    itemIdentifier = (SyncItemIdentifier) mapItem.getNativeId();
                } catch (ClassCastException ex) {
                    Z7Logger.fine(TAG, "getMailBySyncId: Z7SyncMapItem::getNativeId returned non SDSyncItemIdentifier!");
                    ex.printStackTrace();
                    return null;
                }

                EmailData item = getMail(itemIdentifier.getIntId());

                if (item == null) {
                    Z7Logger.fine(TAG, "getMailBySyncId: no Mail found with Id = " + itemIdentifier.getIntId());
                }

                return item;
            }
        }

        return null;
    }

    /**
     * Saves mail header differences to storage
     *
     * @param details the data
     * @return true if save was successful
     */
    public synchronized boolean saveMailHeaders(EmailData details) {

        // insertOrUpdateMail signals failure with -1; any exception it throws is logged and also
        // reported as false.
        try {
            return insertOrUpdateMail(details) != -1;
        } catch (Exception ex) {
            Z7Logger.severe(TAG, "Couldn't set header data to headerstore", ex);
        }

        return false;
    }

    /**
     * Either inserts or updates mail.
     *
     * Whether this is an insert or an update depends on the mail's
     * record id (-1 means insert).
     *
     * @param details mail
     * @return record local id for inserted/updated email, -1 if the save failed
     */
    private int insertOrUpdateMail(EmailData details) {

        // The mail's org action doubles as its row id: any value other than -1 selects an update
        // of that row, and -1 selects a batch insert. For example, org action 17 updates the row
        // with _ID 17 and returns 17 when exactly one row changed.
        int orgAction = details.getOrgAction();
        int recordid = orgAction;
        ContentResolver resolver = syncSession.getContext().getContentResolver();

        if (orgAction != -1) {

            /* Update the existing row with the specified rowId */
            int uCnt = resolver.update(getEmailsUri(), details.toContentValues(),
                "_ID=" + orgAction, null);

            Z7Logger.info(TAG, "Sync item update.");

            // Zero or several updated rows both count as failure. The update path writes only the
            // email's own content values; attachment and meeting rows are not touched.
            if (uCnt != 1) {
                Z7Logger.severe(TAG, "!Error updating record " + orgAction);
                recordid = -1;
            }
        } else {

            /*
             * Use a batch operation to handle insertion of emails because we
             * need to add attachments and there is no insert-variant which
             * accepts attachments
             */
            ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

            // index is 0 because the list is still empty; the email insert therefore sits at
            // position 0 and every back reference below points at it.
            int index = ops.size();

            ops.add(ContentProviderOperation.newInsert(getEmailsUri())
                .withValues(details.toContentValues()).build());

            // Each attachment feed becomes one insert whose email_id is filled by back reference
            // with the new email row id, so the email and its attachments are applied in one
            // batch.
            if (details.hasAttachments()) {

                // Add attachments to local store
                int attIndex = 0;
                ArrayList<FeedEntry> attItems = details.getAttachments();

                for (FeedEntry feed : attItems) {

                    SyncAttachment attItem = new SyncAttachment(feed);

                    ContentValues values = new ContentValues();
                    values.put("file_name",
                        attItem.getFileName());
                    values.put("display_name",
                        attItem.getDescription());
                    values.put("mime_type",
                        attItem.getContentType());

                    PartialSyncDataInfo partialInfo = attItem.getDataInfo();
                    values.put("est_size",
                        partialInfo.getEstimatedSize());
                    values.put("size",
                        partialInfo.getFullSize());

                    values.put("content_id",
                        attItem.getChecksum());

                    // position of the attachment in the attachments list.
                    values.put("pos", attIndex++);

                    // can_download stores isCompressed and remote_location stores getEncoding;
                    // loadMail reads the same columns back into those properties.
                    values.put("can_download",
                        attItem.isCompressed());

                    values.put("remote_location",
                        attItem.getEncoding());

                    // uri receives the attachment key. loadMail later reads this column as the
                    // attachment location, and queryAttachmentPaths collects it for file deletion
                    // when content_id, the checksum, is set.
                    values.put("uri",
                        attItem.getAttachmentKey());

                    // mark encrypted attachments
                    if (attItem.isEncrypted()) {
                        // Encrypted attachments get status 5; other attachment rows are inserted
                        // without a status value.
                        values.put("status", 5);
                    }

                    ops.add(ContentProviderOperation
                        .newInsert(Attachments.attachmentsUri)
                        .withValueBackReference("email_id", index)
                        .withValues(values).build());
                }
            }

            // Insert initial meeting, if needed
            MeetingRequestData meeting = details.getMeetingRequest();

            if (meeting != null) {

                // The meeting row's _id is back-referenced to the email row id, which is why
                // loadMailBody can find the meeting by the email's id.
                ops.add(ContentProviderOperation.newInsert(Meetings.meetingsUri)
                    .withValueBackReference("_id", index)
                    .withValues(meeting.toContentValues()).build());
            }

            // The record id is the last path segment of the email insert's result URI, so a result
            // URI ending in 42 gives 42. A provider failure, an operation failure or a non-numeric
            // segment all land in the catch and give -1.
            try {
                // Extract record id from the first uri
                recordid = Integer.valueOf(resolver.applyBatch
                    ("com.valrevio.Z7.provider.email", ops)[index].uri.getLastPathSegment());
            } catch (Exception e) {
                Z7Logger.severe(TAG, "Insert email failed", e);
                recordid = -1;
            }
        }

        return recordid;
    }

    /**
     * Gets content URI for email content provider for email from current
     * syncSession
     *
     * @return email uri
     */
    final Uri getEmailsUri() {
        // The email queries, inserts, updates and deletes in this class use this URI, scoped by
        // the session's client id.
        return Emails.accountEmailsUri(syncSession.getClientId());
    }

    /**
     * Saves mail to storage.
     *
     * @param mailId local id of the mail
     * @return true if save was successful
     */
    public synchronized boolean saveNewMail(int mailId) {

        // add Follow-up refs if the sent mail is a reply to another mail
        EmailData md = getMail(mailId);

        // is it a reply to another email, get the reference for the OrgId, MailDetail
        if (md.getMessage().getOriginalMsgAction() != 0) {

            // A follow-up reference is searched only when the message has a non-zero original
            // action; getOrgId supplies the row id of the mail it refers to.
            int refId = md.getOrgId();

            // find the mail associated with this mailId
            EmailData origMail = getMail(refId);
            // When the referenced row cannot be loaded, the mail is saved with no follow-up
            // status.
            if (origMail != null) {

                SyncMapItem mapItem = null;

                // get the Z7SyncMapItem corresponding to refId
                SyncItemIdentifier siid = new SyncItemIdentifier(
                        refId, origMail.getFolderId(), -1,
                        (short) 256, accountId);

                // First attempt: the original's own sync map entry, keyed by its row id, its
                // folder, -1 and the data type value.
                mapItem = findMapItem(siid);

                if (mapItem != null) {

                    // A mapping corresponding to the original mail was found.
                    md.setFollowupStatus(mapItem.getItemId());
                } else {

                    Z7Logger.fine(TAG, "saveNewMail: original message Z7SyncMapItem not found!");

                    // get the Z7SyncMapItem for original's parent
                    Z7Logger.fine(TAG, "saveNewMail: getting Z7SyncMapItem for parent of " + origMail);

                    // try to obtain parent mail from sync id
                    refId = origMail.getOrgId();
                    // Second attempt: the original's org id is treated as a sync item id and
                    // resolved with getMailBySyncId, and that mail's org action is then used as
                    // row id for the map lookup. If either step fails the mail is still saved,
                    // only without a follow-up status.
                    origMail = getMailBySyncId(refId);

                    if (origMail == null) {
                        Z7Logger.fine(TAG, "saveNewMail: can't get mail with sync id " + refId);
                        return saveNewMailRecord(md);
                    }

                    refId = origMail.getOrgAction();

                    // get the Z7SyncMapItem corresponding to refId
                    siid = new SyncItemIdentifier(
                            refId, origMail.getFolderId(), -1,
                            (short) 256, accountId);

                    mapItem = findMapItem(siid);

                    if (mapItem != null) {
                        Z7Logger.fine(TAG, "saveNewMail: found Z7SyncMapItem for mail with id " + refId);
                        md.setFollowupStatus(mapItem.getItemId());
                    }
                }
            }
        }

        return saveNewMailRecord(md);
    }

    /**
     * Saves new mail to storage
     *
     * @param md
     * @return
     */
    private boolean saveNewMailRecord(EmailData md) {

        Z7Logger.finest(TAG, "start, SDMailDataStore->saveNewMail()");

        boolean response = false;

        // get current date to send it to Z7Backend
        Date date = new Date(System.currentTimeMillis());
        // The delivery time is always overwritten with the current time, whatever the caller had
        // set.
        md.setDeliveryTime(date);

        // The From address is rebuilt from the account address; setting 24 of the mail settings,
        // or an empty string when it is unset, is passed as the third argument.
        String sentSignature = (String) account.getSettingsMediator((short) 256)
                .getSetting(0, 24, false);

        final MailAddress from = new MailAddress(
            1, account.email,
            (sentSignature != null) ? sentSignature : "", 1);
        md.setFrom(from);

        int folderId = md.getFolderId();

        // specialFolderId is null for folders outside the cache, such as user folders; it is still
        // put into the draft-saved intent below as a null extra.
        final Integer specialFolderId = (Integer) folderSpecialIds.get(folderId);

        // Mails in the Outbox are added through the sync engine
        if (specialFolderId != null && specialFolderId.intValue() == 2) {
            // Outbox mails skip the local save here: addItem stores them and applyItem records the
            // change. response becomes true only when the outbox lookup and addItem both return
            // OK.
            try {
                // This path never calls saveMail on md: addItem builds and saves a new EmailData
                // from md's Mail, so md's own org action is left unchanged, and addItem sends no
                // EMAIL_RECEIVED for special folder 2. The result of the folder lookup or of
                // addItem becomes the response.
                FolderIdentifier[] outbox = new FolderIdentifier[1];
                Result result = getSpecialFolder(2, outbox);
                if (Result.isOk(result)) {
                    SyncItemIdentifier[] id = new SyncItemIdentifier[1];
                    ChangeKeySerializer[] changeKey = new ChangeKeySerializer[1];
                    Mail data = md.getMessage();
                    result = addItem(outbox[0], data, id, changeKey);
                    if (Result.isOk(result)) {
                        // applyItem is reached only when addItem succeeded and receives the id and
                        // change key that addItem filled in.
                        dataSource.applyItem(outbox[0], id[0], changeKey[0]);
                    }
                }

                response = Result.isOk(result);
            } catch (Exception ex) {
                Z7Logger.severe(TAG, "[saveNewMail]", ex);
            }
        } else {
            // Save the email message.
            int id = saveMail(md);
            // saveMail has already stored the new row id as md's org action, so a later save of
            // the same object updates this row.
            if (id == -1) {

                Z7Logger.fine(TAG, "[saveNewMail] failed");
                response = false;
            } else {
                // Tell the UI that the email is saved into local DB.
                Intent intent = new Intent("com.valrevio.Z7.EMAIL_DRAFT_SAVED");
                String subject = md.getSubject();
                String message = md.getBodyText();
                intent.putExtra("message_id", id);
                intent.putExtra("folder_special_id", specialFolderId);
                // Previews are capped at 50 characters: a 120-character subject sends only its
                // first 50. The body preview also turns carriage returns into spaces and trims
                // both ends, so it can come out shorter than 50.
                intent.putExtra("subject", (subject != null ?
                    subject.substring(0, Math.min(subject.length(), 50)) : ""));
                intent.putExtra("message", (message != null ?
                    message.substring(0, Math.min(message.length(), 50)).replace('\r', ' ').trim()
                    : ""));
                intent.putExtra("email", md.getFromAddress());
                intent.putExtra("EXTRA_DATE",
                    md.getDeliveryTime().getTime());
                intent.putExtra("is_read", !md.isUnread());
                intent.putExtra("has_attachments", md.hasAttachments());

                addAccountExtras(intent);
                syncSession.getBroadcaster().broadcast(intent, account.getSourceId());
                Z7Logger.finest(TAG, "broadcast event EVENT_EMAIL_DRAFT_SAVED:" + intent.toString());

                response = true;
            }

        }

        return response;
    }

    /**
     * Saves mail to storage
     *
     * @param details mail
     * @return record local id for inserted/updated email, -1 on failure
     */
    public synchronized int saveMail(EmailData details) {

        int orgAction;
        int recordId;

        Z7Logger.finest(TAG, "start, SDMailDataStore->saveMail()");

        orgAction = details.getOrgAction();

        if (orgAction != -1) {
            Z7Logger.finest(TAG, "found id:" + details.getDisplayName()
                    + "," + orgAction);
        }
        // The parent folder id is only used in the log messages below; the row's folder comes from
        // the content values of details.
        int folderId = new SyncItem2(details.getMessage()).getParentFolderId();

        Z7Logger.finest(TAG, "Saving mail to folder " + folderId);
        try {
            recordId = insertOrUpdateMail(details);
        } catch (Exception ex) {
            int mailid = -1;
            Z7Logger.warning(TAG, "Message not saved to folder: " + folderId
                    + " store: " + "Message id: " + mailid, ex);
            return -1;
        }

        Z7Logger.fine(TAG, "Message saved to folder: " + folderId + " store: "
                + "Message id: " + recordId);

        // The returned id, including -1 from a failed insert or update, is written back as the org
        // action: after a successful insert the next save of this object becomes an update, and
        // after a -1 result it becomes an insert again.
        details.setOrgAction(recordId);

        return recordId;
    }

    /**
     * Moves mail with specified id to correct special folder
     *
     * @param md mail
     * @return true if move was made successfully
     */
    protected synchronized boolean moveMailToFolder(EmailData md, int specialFolder) {

        // Wraps a single move. The mail's current folder id is passed on so moveEmails can skip a
        // mail already in the target folder; true only when that one row was updated.
        int id = md.getOrgAction();
        int fromFolderId = md.getFolderId();

        return moveToSpecialFolder(Collections.singletonList(
                new Z7EmailId(account.accountId, fromFolderId, id)), specialFolder).size() > 0;
    }

    /**
     * Bulk move operation - moves given email ids to specified folder
     *
     * @param ids email IDs to move
     * @param specialFolderId Folder to move to
     * @return List with successfully moved
     */
    public synchronized List moveToSpecialFolder(List ids, int specialFolderId) {

        // The special id is resolved through folderLocalIds; an unknown special id, for instance
        // before initFolders ran, returns an empty immutable list and moves nothing.
        Integer targetFolderId = (Integer) folderLocalIds.get(specialFolderId);

        if (targetFolderId == null) {
            Z7Logger.severe(TAG, "Cannot move to special folder " + specialFolderId + ", getting local id failed");
            return Collections.EMPTY_LIST;
        }

        // Update all emails in same batch
        return moveEmails(ids, targetFolderId.intValue());
    }

    /**
     * Moves emails to specified local folder
     * @param ids the email ids to move
     * @param targetFolderId target folder Id
     * @return list of z7 email ids that were moved
     */
    public synchronized List moveEmails(List ids, int targetFolderId) {

        // Populate batch of operations to update each email
        ArrayList ops = new ArrayList();
        // ids in the same order as the operations
        List queuedIds = new ArrayList();
        // Ids are checked and queued in one pass: an id from another account throws
        // IllegalArgumentException before any row is changed, and an id whose recorded folder
        // already equals the target gets no operation. That skip relies on the folder id stored in
        // Z7EmailId, not on the database row.
        for (Iterator iter = ids.iterator(); iter.hasNext(); ) {
            Z7EmailId id = (Z7EmailId)iter.next();

            if (id.getAccountId() != account.accountId) {
                throw new IllegalArgumentException("Bad account id, expected " + account.accountId +
                        ", received " + id.getAccountId());
            }

            if (id.getFolderId() == targetFolderId) {
                // Mail already in target folder
                Z7Logger.warning(TAG, "mail already in target folder, skipping move");
                continue;
            }

            String where = "_id=?";
            String [] selectionArgs = new String[] {String.valueOf(id.getEmailId())};
            // queuedIds grows in step with ops, so the nth batch result belongs to the nth queued
            // id when the results are matched below.
            queuedIds.add(id);
            ops.add(ContentProviderOperation.newUpdate(getEmailsUri()).withSelection(where,
                    selectionArgs).withValue("folder_id", targetFolderId)
                    .build());
        }

        // Apply all changes at once
        ContentProviderResult[] results = null;
        try {
            // All updates run in one applyBatch call; an exception returns an empty list without
            // telling which rows, if any, changed.
            results = resolver.applyBatch("com.valrevio.Z7.provider.email", ops);
        } catch (Exception ex) {
            Z7Logger.severe(TAG, "Moving emails failed", ex);
            return Collections.EMPTY_LIST;
        }

        // Collect successfully moved
        List moved = new ArrayList(ids.size());
        Iterator iter = queuedIds.iterator();
        for (ContentProviderResult res : results) {
            Z7EmailId id = (Z7EmailId) iter.next();

            // Check for success
            if (res.count.intValue() == 1) {
                // A mail counts as moved only when exactly one row matched its _id; for three
                // queued ids with counts 1, 0 and 1 the result holds the first and the third.
                moved.add(id);
            } else {
                Z7Logger.warning(TAG, "Failed to move email " + id + " to local folder "
                        + targetFolderId);
            }
        }

        // The logged total counts every requested id, including those skipped because they were
        // already in the target folder.
        Z7Logger.info(TAG, "Tried to move " + ids.size() + " emails in local database, "
                + moved.size() + " succeeded");
        return moved;
    }


    /**
     * Deletes mail from local storage
     *
     * @param localId record local id
     * @param folderId folder id where to delete from
     */
    public synchronized void deleteMail(int folderId, int localId) {
        // The id list is built with this account's own id, so the account check in
        // buildDeleteOperations passes for it.
        deleteMails(Collections.singletonList(new Z7EmailId(account.accountId, folderId, localId)));
    }

    /**
     * Deletes given emails
     * @param ids List of email ids to delete.
     */
    public void deleteMails(List ids) {

        // Fetch temporary storage locations of embedded attachments for emails
        // Need to do this before email entries are deleted
        Map attachmentPaths = queryAttachmentPaths(resolver, ids);

        // Populate batch of operations to delete each email
        ContentProviderResult[] results = applyDeleteOperations(ids);

        // Clean up attachments and notify of deleted emails
        int deletedCount = 0;
        // A batch failure yields null results and skips all cleanup: no files are removed and no
        // EMAIL_REMOVED broadcast goes out. An id from another account makes buildDeleteOperations
        // throw inside applyDeleteOperations, where it is caught the same way.
        if (results != null && results.length > 0) {
            deletedCount = deleteAttachments(ids, attachmentPaths, results);
        }

        Z7Logger.info(TAG, "Tried to delete " + ids.size() +
                " emails from local database, " + deletedCount + " succeeded");
    }

    /**
     * Walks the batch results in step with ids, which lines up because buildDeleteOperations adds
     * exactly one delete per id in list order. For each row deleted exactly once it removes the
     * mail's embedded attachment files and its internal attachment folder, then broadcasts
     * EMAIL_REMOVED; it returns how many rows were deleted.
     */
    private int deleteAttachments(List ids, Map attachmentPaths,
            ContentProviderResult[] results) {
        int deletedCount;
        deletedCount = 0;
        Iterator iter = ids.iterator();
        for (ContentProviderResult res : results) {
            Z7EmailId id = (Z7EmailId) iter.next();
            if (res.count.intValue() == 1) {
                // Successfully deleted
                deletedCount++;

                // Delete any embedded attachments linked to the mail
                String mailId = String.valueOf(id.getEmailId());
                Z7Logger.finest(TAG, "Deleting embedded attachments for mail: "
                        + mailId);
                // The map from queryAttachmentPaths is keyed by email id strings, hence the
                // String.valueOf conversion; a mail with no collected paths passes null, which
                // deleteAttachmentFiles ignores.
                deleteAttachmentFiles(syncSession.getContext(), id.getAccountId(),
                        (List) attachmentPaths.get(mailId));

                // Delete any internal attachment storage related to mail
                File tmpStore = Z7Helper.getAttachmentFile(
                        syncSession.getContext(), id.getAccountId(), (int) id.getEmailId(), null);
                Z7Logger.finest(TAG, "Deleting internal attachments folder: "
                        + tmpStore.getAbsolutePath());
                // The per-mail folder is removed recursively whether or not it holds files; only
                // success is logged.
                if (CommonUtils.deleteRecursively(tmpStore)) {
                    Z7Logger.finest(TAG,
                            "Succesfully deleted internal attachments folder: "
                                    + tmpStore.getAbsolutePath());
                }

                // Broadcast event
                broadcastEmailRemoved(id);
            } else {
                Z7Logger.warning(TAG, "Failed to delete email " + id);
            }

        }
        return deletedCount;
    }

    /**
     * Applies prepared delete operations
     * @param ids
     * @return
     */
    private ContentProviderResult[] applyDeleteOperations(List ids) {

        // The delete list is built inside the try, so provider errors and the account-mismatch
        // IllegalArgumentException from buildDeleteOperations both end as a logged failure with
        // null results.
        ContentProviderResult[] results = null;
        try {
            results = resolver.applyBatch("com.valrevio.Z7.provider.email",
                    buildDeleteOperations(account, ids));
        } catch (Exception ex) {
            Z7Logger.severe(TAG, "Deleting emails failed", ex);
        }
        return results;
    }

    /**
     * Projection for getting attachment storage locations for a set of emails
     */
    private static final String [] ATTACHMENT_PROJECTION =
        { "email_id", "uri" };

    /**
     * Helper method for delete of attachments in file system
     *
     * @param context
     * @param accountId
     * @param attachmentPaths
     */
    private static void deleteAttachmentFiles(Context context, int accountId, List attachmentPaths) {

        // A null list means no paths were collected for the mail, and nothing is deleted.
        if (attachmentPaths != null) {
            // Delete embedded attachments in internal storage related to mail
            String attachmentDir = Z7Helper.getAttachmentDir(context, accountId)
                    .getAbsolutePath();
            for (Iterator iter = attachmentPaths.iterator(); iter.hasNext();) {
                String path = (String) iter.next();

                // Verify we're only deleting files from our own storage
                if (path != null && toFile(path).getAbsolutePath().startsWith(attachmentDir)) {
                    // Only paths whose absolute form begins with this account's attachment
                    // directory reach here; directories and missing files are left alone, and a
                    // failed delete is not logged.
                    File installed = toFile(path);
                    if (installed.exists() && !installed.isDirectory()) {
                        if (installed.delete()) {
                            Z7Logger.finest(TAG, "Removed attachment: " + path);
                        }
                    }
                } else {
                    // Null paths and paths outside the attachment directory are only logged, never
                    // deleted.
                    Z7Logger.finest(TAG, "Skipping attachment: " + path);
                }
            }
        }
    }

    private static File toFile(String path) {
        // Paths with a file: prefix are parsed as URIs, so percent-encoded characters are decoded;
        // any other string is taken as a plain file path. A malformed file: URI throws
        // IllegalArgumentException from URI.create or the File constructor.
        return path.startsWith("file:") ? new File(URI.create(path)) : new File(path);
    }

    /**
     * Builds list of operations to be executed for deletion of specified email ids
     * @param ids
     * @return
     */
    private ArrayList buildDeleteOperations(Z7Account acc, List ids) {
        // Create operations list
        ArrayList ops = new ArrayList(ids.size());

        // One delete per id, in list order, which deleteAttachments relies on when pairing results
        // with ids; a mismatched account id aborts the whole build before anything is applied.
        for (Iterator iter = ids.iterator(); iter.hasNext();) {
            Z7EmailId id = (Z7EmailId) iter.next();

            // Make sure account id matches expectations
            if (id.getAccountId() != acc.accountId) {
                throw new IllegalArgumentException(
                        "Bad account id, expected " + acc.accountId +
                        ", received " + id.getAccountId());
            }

            String where = "_id=?";
            // The id is passed as a selection argument instead of being joined into the where
            // clause.
            String[] selectionArgs = new String[] { String.valueOf(id.getEmailId()) };
            ContentProviderOperation op = ContentProviderOperation.newDelete(getEmailsUri())
                    .withSelection(where, selectionArgs).build();
            ops.add(op);
        }
        return ops;
    }

    /**
     * Gets embedded attachment URIs for a group of emails represented by specified email ids
     * @param ids list of email ids
     * @return a Map, which contains email ids and a List of attachment URIs for that mail id
     */
    private static Map queryAttachmentPaths(ContentResolver resolver, List ids) {
        // Returns an immutable empty map when nothing matches or the query fails; otherwise a map
        // from email id string to the list of uri values of attachments whose content_id is set.
        Map paths = Collections.emptyMap();

        // Build query params
        StringBuilder selection = new StringBuilder();
        // Builds a comma-separated list of the numeric email ids for the IN clause; ids 4, 9 and
        // 12 give 4,9,12.
        for (int i = 0; i < ids.size(); i++) {
            Z7EmailId id = (Z7EmailId) ids.get(i);
            if (i > 0) {
                selection.append(",");
            }
            selection.append(id.getEmailId());
        }

        String emailField = "email_id";
        Cursor cursor = resolver.query(Attachments.attachmentsUri,
                ATTACHMENT_PROJECTION, emailField + " IN (" +
                selection.toString() + ") AND " +
                        "content_id" + " IS NOT NULL", null, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                paths = new HashMap(ids.size());
                while (cursor.moveToNext()) {
                    // email_id is read as a string, so the map keys are decimal strings that
                    // deleteAttachments matches with String.valueOf of the email id.
                    String emailId = cursor.getString(0);
                    String path = cursor.getString(1);
                    List pathsList = (List) paths.get(emailId);
                    if (pathsList == null) {
                        pathsList = new LinkedList();
                        paths.put(emailId, pathsList);
                    }
                    pathsList.add(path);
                }
            }

        } catch (Exception ex) {
            Z7Logger.warning(TAG, "Failed to select email embedded attachment locations");
            // A failure partway through discards partial results, so no attachment files are
            // deleted for any mail in this call.
            paths = Collections.emptyMap();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }

    /**
     * Sends a broadcast event indicating that mail has been deleted
     * @param id
     */
    private void broadcastEmailRemoved(Z7EmailId id) {
        // Unlike the other mail broadcasts, this intent skips addAccountExtras; it carries the
        // account id from the email id and no account name.
        Intent intent = new Intent("com.valrevio.Z7.EMAIL_REMOVED");
        intent.putExtra("account_id", id.getAccountId());
        intent.putExtra("message_id", (int) id.getEmailId());
        intent.putExtra("folder_id", id.getFolderId());
        syncSession.getBroadcaster().broadcast(intent, account.getSourceId());
    }

    /**
     * Marks given emails read or unread
     * @param ids
     * @param read
     */
    public void markReadState(List ids, boolean read) {

        // Create operations to update read state
        ArrayList ops = new ArrayList();
        boolean updatesUnread = false;
        // Every id gets exactly one operation, so results can be paired with ids directly; an id
        // from another account throws before the batch runs.
        for (Iterator iter = ids.iterator(); iter.hasNext();) {
            Z7EmailId id = (Z7EmailId)iter.next();

            // Make sure account id matches expectations
            if (id.getAccountId() != account.accountId) {
                throw new IllegalArgumentException("Bad account id, expected " + account.accountId +
                        ", received " + id.getAccountId());
            }

            if (!updatesUnread && getFolderSpecialId(id.getFolderId()) == 1) {
                updatesUnread = true;
            }
            // Add operation
            String where = "_id=?" + " AND " + "is_unread" + "=?";
            // The selection also requires the row's current is_unread to be the opposite of the
            // target: marking read matches only rows where is_unread is 1. A mail already in the
            // requested state updates zero rows, is logged as a failure and gets no broadcast.
            String [] selectionArgs = new String[] {String.valueOf(id.getEmailId()),
                    read ? "1":"0"};
            ops.add(ContentProviderOperation.newUpdate(getEmailsUri()).withSelection(where,
                    selectionArgs).withValue("is_unread", !read)
                    .build());
        }

        // Apply all changes at once
        ContentProviderResult[] results = null;
        try {
            results = resolver.applyBatch("com.valrevio.Z7.provider.email", ops);
        } catch (Exception ex) {
            Z7Logger.severe(TAG, "Deleting emails failed", ex);
            return;
        }

        // Notify other contenders of successful update
        int updateCount = 0;
        Iterator iter = ids.iterator();
        for (ContentProviderResult res : results) {
            Z7EmailId id = (Z7EmailId) iter.next();

            // Only rows that actually changed produce an EMAIL_UPDATED broadcast carrying the new
            // read state; these intents skip addAccountExtras as well.
            if (res.count.intValue() == 1) {
                updateCount++;

                // broadcast only if this update is successful
                Intent intent = new Intent("com.valrevio.Z7.EMAIL_UPDATED");
                intent.putExtra("account_id", account.getAccountId());
                intent.putExtra("message_id", (int) id.getEmailId());
                intent.putExtra("is_read", read);
                syncSession.getBroadcaster().broadcast(intent, account.getSourceId());
            } else {
                Z7Logger.warning(TAG, "Failed to mark email read/unread: " + id);
            }
        }

        Z7Logger.info(TAG, "Tried to update " + ids.size() +
                " emails from local database, " + updateCount + " succeeded");
    }

    @Override
    public Result addFolder(SyncItem syncItem, TextItem folder,
            SyncItem[] itemId, ChangeKeySerializer[] actualChangeKey) {

        // The id maps are reloaded first when empty, for instance after resolveState cleared them.
        if (folderLocalIds.size() == 0) {
            initFolders();
        }

        int parentId = -1;

        if (syncItem != null) {
            // A null parent means a top-level folder, recorded as -1.
            parentId =  ((FolderIdentifier) syncItem).getLocalId();
        }

        // Sync engine folders are created with type 0 and not syncable, so addFolder saves and
        // broadcasts them but does not enter them in the id maps.
        SyncFilter filter = new SyncFilter(account.accountId, folder.getText(),
                parentId, 0, false);
        addFolder(filter);
        // addFolder marks a failed save with local id -1, which is reported as FAILED without
        // filling the output arrays.
        if (filter.localId == -1) {
            return Result.FAILED;
        }
        itemId[0] = new FolderIdentifier(filter.localId, filter.type);
        // The change key pairs the parent id with the folder name held in the filter.
        actualChangeKey[0] = new IntStringKey(parentId, filter.key);
        return Result.OK;
    }

    @Override
    public Result addItem(SyncItem folder, SyncItemData item,
            ItemKey[] itemId, ChangeKeySerializer[] actualChangeKey) {

        Z7Logger.info(TAG, "start, SDMailDataStore->addItem()");

        if (folderLocalIds.size() == 0) {
            initFolders();
        }

        // A null item is accepted and reported as OK without saving anything.
        if (item != null) {
            Mail data = new Mail(item);
            if (data.getDeliveryTime() == null) {
                data.setDeliveryTime(EPOCH_DATE);
            }

            // The local row id is stored in the mail and returned in the item id; the special id
            // only decides whether a notification goes out.
            int folderId = ((FolderIdentifier) folder).getLocalId();
            int fid = ((FolderIdentifier) folder).getSpecialId();

            try {
                data.put(Z7Base.PROP_FOLDER_ID, Integer.valueOf(folderId));
                // The change key records the unread flag and the local folder id as they were when
                // the mail was added.
                actualChangeKey[0] = new BooleanIntKey(data.isUnread(), folderId);

                EmailData md = new EmailData(data, account);

                // saveMail returns the saved row id, or -1 on failure; that id becomes the native
                // part of the returned SyncItemIdentifier.
                final int dataId = saveMail(md);
                if (dataId == -1) {
                    Z7Logger.severe(TAG, "[addItem] cannot save mail, returning Z7_E_FAIL");
                    return Result.FAILED;
                }

                itemId[0] = new SyncItemIdentifier(dataId, folderId,
                        -1, (short) 256, accountId);

                Z7Logger.finest(TAG, "[addItem] saved mail item " + itemId[0]);

                // No notification for mails in Outbox or Sent
                final boolean sendNotification =
                    (fid == 2 || fid == 5) ? false : true;
                // Mails added to special folders 2 and 5, the Outbox and Sent folders created in
                // initFolders, produce no EMAIL_RECEIVED; any other special id does.
                if (sendNotification) {
                    // sendNotification is always true inside this block, so the sender address
                    // from the Mail is used.
                    final String from = sendNotification ? data.getSender()
                            .getAddress() : md.getFromAddress();
                    final String subject = data.getSubject();
                    final String message;
                    final String messageBody = data.getBody();
                    // HTML bodies lose their tags before the preview is cut. The type compare
                    // ignores case, so TEXT/HTML also matches, while a value carrying parameters,
                    // such as a charset suffix, does not and keeps its tags.
                    if (data.hasContentType()
                            && !TextUtils.isEmpty(data.getContentType())
                            && data.getContentType().toLowerCase().equals(
                            "text/html")) {
                        message = HtmlUtils.stripTags(messageBody);
                    } else {
                        message = messageBody;
                    }
                    Intent intent = new Intent("com.valrevio.Z7.EMAIL_RECEIVED");
                    intent.putExtra("message_id",
                            dataId);
                    intent.putExtra("folder_special_id", fid);
                    intent.putExtra("folder_id", folderId);
                    intent.putExtra("subject", (subject != null ? subject
                            .substring(0, Math.min(subject.length(),
                                    50)) : ""));
                    intent.putExtra("message", (message != null ? message
                            .substring(0, Math.min(message.length(),
                                    50)).replace('\r', ' ').trim() : ""));
                    intent.putExtra("email", from);
                    intent.putExtra("EXTRA_DATE",
                            data.getDeliveryTime().getTime());
                    intent.putExtra("is_read", !data.isUnread());
                    intent.putExtra("has_attachments", data
                            .hasAttachments());

                    addAccountExtras(intent);
                    syncSession.getBroadcaster().broadcast(intent, account.getSourceId());
                    Z7Logger.finest(TAG, "broadcast event EVENT_EMAIL_RECEIVED:"
                            + intent.toString());
                }
            } catch (Exception ex) {
                // An exception after saveMail, such as one while building the intent, returns
                // FAILED even though the row has already been written.
                Z7Logger.severe(TAG, "[addItem] returning Z7_E_FAIL", ex);
                return Result.FAILED;
            }
        }

        Z7Logger.fine(TAG, "end, SDMailDataStore->addItem()");
        return Result.OK;

    }

    @Override
    public void notifyDeliveryResult(short packageType, Object token, Result error)
    {
        Z7Logger.finest(TAG, "[packageDataDeliveryNotification] token = " + token + " Error "
                + error + " reason code:" + Result.getErrorCode(error) + " Package type = "
                + packageType);
        // For package types other than 1 and 8 an error only moves account status 1 to 3 and
        // returns; a success of those types falls through to reset the retry counter.
        if (packageType != 1 && packageType != 8 && Result.isError(error))
        {
            if (account.status == 1)
            {
                account.setStatus((byte) 3);
            }
            return;
        }

        // A non-retryable error on package type 1 or 8 returns without taking the success path
        // below.
        if (Result.isError(error))
        {
            // Only retryable errors are handled in this block; a non-retryable one returns at its
            // end with no callback and no change to the counter.
            byte reasonCode = Result.getErrorCode(error);
            if (Result.isRetryable(error))
            {
                if (reasonCode != 16 && reasonCode != 19 && reasonCode != 18
                        && reasonCode != 24 && reasonCode != 21)
                {
                    Z7Logger.warning(TAG, "Unknown nack reason code "
                            + reasonCode
                            + " received in packageDataDeliveryNotification");
                }

                // Code 19 sends a connection-failed callback before the retry counting, so it
                // repeats on every such error.
                if (reasonCode == 19)
                {
                    Z7ServiceCallback callback = new Z7ServiceCallback(
                            CallbackType.Z7_CALLBACK_CONNECTION_FAILED,
                            Integer.valueOf(account.getAccountId()));
                    syncSession.getEngineBridge().send(callback, account.getSourceId());
                }

                // retryCount starts at -1 and rises on each retryable error until it reaches
                // MAX_RETRIES: with the value 5 that is six silent increments, and the seventh
                // consecutive retryable error sends ENDPOINT_NOT_CONNECTED and resets the counter
                // to -1.
                if (retryCount < MAX_RETRIES)
                {
                    retryCount++;
                    return;
                }

                Z7ServiceCallback callback = new Z7ServiceCallback(
                        CallbackType.Z7_CALLBACK_ENDPOINT_NOT_CONNECTED,
                        Integer.valueOf(account.getAccountId()));
                syncSession.getEngineBridge().send(callback, account.getSourceId());
                retryCount = -1; //reset retry count
                return;
            }
            return;
        }

        Z7Logger.finest(TAG, "SEND SUCCESSFUL");
        // A successful package of type 1 or 8 sends EMAIL_POLL_STARTED; any success resets the
        // retry counter.
        if ((packageType == 1) || (packageType == 8))
        {
            //we have started poll for email
            Z7ServiceCallback callback = new Z7ServiceCallback(
                    CallbackType.Z7_CALLBACK_EMAIL_POLL_STARTED,
                    Integer.valueOf(account.getAccountId()));
            syncSession.getEngineBridge().send(callback, account.getSourceId());
        }
        retryCount = -1; //reset retry count
    }

    /**
     * Required for retry logic in PackageDeliveryNotification
     */
    public static int MAX_RETRIES = 5;

    /**
     * Required for retry logic in PackageDeliveryNotification
     */
    private int retryCount = -1;

    @Override
    public int getFolderId() {
        return retryCount;
    }

    @Override
    public boolean acceptChange(SyncItem folder, ItemKey sIe,
            ChangeKeySerializer changeKey, SyncItem2 item) {
        // No filtering happens here: every incoming change is accepted.
        return true;
    }

    @Override
    public Result validateItem(SyncItem2 syncDataToCheck) {
        return Result.OK;
    }

    @Override
    public void registerBatch(short packageType, Object token) {
        Z7Logger.fine(TAG, "[dataDeliveryPending] token = " + token);
    }

    @Override
    public Result deleteFolder(SyncItem itemId) {
        // Only the folder row is deleted, matched by account and local id; mails in it and the id
        // maps are left as they are.
        int intId = ((FolderIdentifier) itemId).getLocalId();
        final String where = "account_id="
                + account.accountId + " AND _id=" + intId;

        int count = resolver.delete(Folders.foldersUri, where, null);
        // Any count other than exactly one reports NOT_FOUND and broadcasts nothing.
        if (count == 1) {
            Intent intent = new Intent("com.valrevio.Z7.FOLDER_REMOVED");
            intent.putExtra("folder_id", intId);
            addAccountExtras(intent);
            syncSession.getBroadcaster().broadcast(intent, account.getSourceId());

            Z7Logger.finest(TAG, "broadcast event EVENT_FOLDER_REMOVED:"
                    + intent.toString());
            return Result.OK;
        }

        Z7Logger.warning(TAG,
                "Failed to update parent and name of folder " + intId);
        return Result.NOT_FOUND;
    }

    /**
     * Deletes one mail row by its local id through deleteMail, which also removes its attachment
     * files and broadcasts EMAIL_REMOVED when the row goes.
     */
    public Result deleteItem(final SyncItem folder, ItemKey itemId) {
        int folderId = ((FolderIdentifier) folder).getLocalId();
        int item = ((SyncItemIdentifier) itemId).getIntId();
        Z7Logger.fine(TAG, "[deleteItem] folder = " + folderId + " native id " + item);

        // Deleting from Drafts reports a failed delete to the UI
        Integer spFolderId = (Integer) folderSpecialIds.get(folderId);
        // The callback carries the mail id as its ref id, and the delete below still runs, so a
        // mail in Drafts is removed locally after the failure is reported.
        if (spFolderId != null && spFolderId.intValue() == 4) {
            Z7ServiceCallback delCallback = new Z7ServiceCallback(
                    CallbackType.Z7_CALLBACK_EMAIL_DELETE_FAILED,
                    Integer.valueOf(account.getAccountId()));
            delCallback.setRefId(item);
            syncSession.getEngineBridge().send(delCallback, account.getSourceId());
        }
        try {
            // deleteMail logs batch failures itself, so FAILED is returned only for exceptions
            // that escape it; a row that was not deleted still yields OK.
            deleteMail(folderId, item);

        } catch (Exception ex) {
            Z7Logger.severe(TAG, "[deleteItem] returning Z7_E_FAIL", ex);
            return Result.FAILED;
        }

        return Result.OK;
    }

    @Override
    public Result findDuplicate(SyncItem folder, SyncItemData item,
            ItemKey[] itemId) {
        // No duplicate search is done; OK is returned without filling itemId.
        return Result.OK;
    }

    @Override
    public Result setFolderProperties(SyncItem folder, TextItem[] index) {
        return Result.OK;
    }

    @Override
    public Result getRequestedItemData(SyncItem folder, ItemKey itemId,
            SyncItemData[] item, SyncItemData baseTemplate) {
        int folderId = ((FolderIdentifier) folder).getLocalId();

        Z7Logger.warning(TAG, "[getItem, template] TODO folder = " + folderId
                + " item id " + itemId);
        return Result.OK;
    }

    @Override
    public Result getItemData(SyncItem folder, ItemKey itemId,
            SyncItemData[] item) {
        Z7Logger.finest(TAG, "start, SDMailDataStore->getItemData()");

        int folderId = ((FolderIdentifier) folder).getLocalId();
        SyncItemIdentifier itemIdentifier = (SyncItemIdentifier) itemId;
        Z7Logger.finest(TAG, "[getItem] folder = " + folderId + " item id " + itemId);

        // The integer part of the item id is the local email row id; a row that cannot be loaded
        // maps to NOT_FOUND.
        EmailData details = getMail(itemIdentifier.getIntId());
        if (details == null) {
            return Result.NOT_FOUND;
        }
        Mail data = details.getMessage();
        Z7Logger.finest(TAG, "[Z7SyncDataStore.getItem] found mail, subject = " +
                data.getShortSubject());
        data.clearFlag();

        // mail body longer than 10000 characters is truncated
        if (account.isSyncEnabled()) {
            // Truncation applies only when account sync is enabled; otherwise the full body is
            // returned whatever its size.
            if (isLargeBody(data)) {
                truncateBody(data);
            }
        }
        item[0] = data;
        return Result.OK;
    }

    // truncate the Body
    void truncateBody(Mail data) {
        // The full size recorded is the UTF-8 byte count, not the character count: a
        // 12,000-character ASCII body records 12,000, while two-byte characters record more. The
        // body is then emptied and the size travels in the body info; an encoding failure leaves
        // the body as it was.
        try {
            byte[] body = data.getBody().getBytes("UTF-8");
            Z7Logger.fine(TAG,
                    "Set mail body to empty and upload it to server by data transfer because mail body's length:" +
                data.getBody().length() + " is great than max leng[10000], body size:" + body.length);
            PartialSyncDataInfo partialInfo = new PartialSyncDataInfo();
            partialInfo.setFullSize(body.length);
            // clear the body
            data.setBody("");
            data.setBodyInfo(partialInfo);
        } catch (Exception ex) {
            Z7Logger.severe(TAG, "Upload mail body error", ex);
        }

    }

    // check is long body
    boolean isLargeBody(Mail data) {
        // Compares the character length with a strict greater-than, so a body of exactly 10,000
        // characters stays whole; a null body is never large.
        if (data.getBody() != null &&
                data.getBody().length() > 10000) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Result loadItemData(SyncItem folder, ItemKey itemId,
            SyncItemData[] item, SyncItemData baseTemplate) {
        return getRequestedItemData(folder, itemId, item, baseTemplate);
    }

    @Override
    public Result getSpecialFolder(int specialFolderId, SyncItem[] itemId) {
        if (folderLocalIds.size() == 0) {
            initFolders();
        }
        // Special id 0 pairs with a null folder, the reverse of queryFolder, which reports 0 for a
        // null item.
        if (specialFolderId == 0) {
            itemId[0] = null;
            return Result.OK;
        }
        Integer localId = (Integer)folderLocalIds.get(specialFolderId);

        // Ids absent from folderLocalIds, including any whose folder row does not exist, return
        // UNSUPPORTED and leave itemId[0] unchanged.
        if (localId == null) {
            Z7Logger.severe(TAG, "Unsupported special folder id: " + specialFolderId);
            return Result.UNSUPPORTED;
        }

        itemId[0] = new FolderIdentifier(localId.intValue(), specialFolderId);
        return Result.OK;
    }

    @Override
    public Result queryFolder(SyncItem syncItem, int[] specFolderId) {
        if (syncItem == null) {
            specFolderId[0] = 0;
            return Result.OK;
        }

        FolderIdentifier local = (FolderIdentifier) syncItem;
        // The lookup uses the identifier's local id; the special id it carries is only logged.
        // Folders outside the cache, such as user folders, return NOT_FOUND.
        Integer folderId = (Integer)folderSpecialIds.get(local.getLocalId());

        if (folderId == null) {
            Z7Logger.severe(TAG, "Unsupported local special folder id: " + local.getLocalId() + " (special id: " + local.getSpecialId() + ")");
            return Result.NOT_FOUND;
        }

        specFolderId[0] = folderId.intValue();
        return Result.OK;
    }

    @Override
    public synchronized boolean handleFailure(final SyncItem folder, ItemKey syncItemIdentifier, SyncItem2 changedEntry, Result error)
    {
        EmailData details = null;
        Z7Logger.fine(TAG,  "[itemDataDeliveryNotification] Z7Result: 0x" + error
                + " error?" + Result.isError(error));
        // Folder results need no handling and are acknowledged at once.
        if (syncItemIdentifier instanceof FolderIdentifier)
        {
            return true;
        }

        // folderId is the parent folder id recorded in the changed entry, and it is compared
        // directly with 2 below.
        int folderId = changedEntry.getParentFolderId();

        // Mapping for Dataid and Folder id.
        int mailId = ((SyncItemIdentifier) syncItemIdentifier).getIntId();

        // An error with status code 5 returns false at once, before any mail is loaded or moved.
        boolean isMailDeleted = Result.isError(error) && Result.getStatusCode(error) == 5;

        if (isMailDeleted)
        {
            return false;
        }
        else {
            // Here the outcome picks the mail's next folder: OK or PENDING moves it to special
            // folder 5 and broadcasts EMAIL_SENT, QUEUED leaves it and starts uploads, and any
            // other result moves it to special folder 4 unless the account is busy.
            if (folderId == 2) {
                int targetTmpFolder = 2;
                boolean moveMail = false;

                details = getMail(mailId);

                if (details == null) {
                    Z7Logger.warning(TAG, "Mail not found for data delivery notification");
                } else {
                    // setUnread and setReceiptPending change only the loaded object;
                    // moveMailToFolder writes just folder_id, so these flags reach the EMAIL_SENT
                    // extras but not the stored row.
                    if (Result.PENDING.equals(error) || Result.OK.equals(error)) {
                        // Set receipt pending flag
                        details.setUnread(false);
                        details.setReceiptPending(true);
                        moveMail = true;
                        targetTmpFolder = 5;
                    } else if (Result.QUEUED.equals(error)) {
                        Z7Logger.finest(TAG, "Message not moved from outbox as status is QUEUED.");
                        // Mail body longer than the max length is uploaded by data transfer
                        if (details.getBodyText() != null && details.getBodyText().length() > 10000) {
                            // Bodies over 10,000 characters go to the upload manager as UTF-8
                            // bytes; an encoding or upload error is logged and the attachment
                            // upload below still runs.
                            try {
                                byte[] body = details.getBodyText().getBytes("UTF-8");
                                Z7Logger.fine(TAG, "Mail body's length:" + details.getBodyText().length() + " is great than max leng[10000], body size:" + body.length + ", so using datatransfer to upload");
                                dataTransfer.uploadMailBody(body, (SyncItemIdentifier)syncItemIdentifier, account);
                            } catch (Exception ex) {
                                Z7Logger.severe(TAG, "Upload mail body error", ex);
                            }
                        }

                        dataTransfer.uploadAttachments((SyncItemIdentifier)syncItemIdentifier, account);
                    }
                    // If the endpoint is not busy, push the mail back to Drafts.
                    else if ((!account.isBusy())) {
                        if (details != null) {
                            details.setUnread(true);
                        }
                        moveMail = true;
                        targetTmpFolder = 4;
                    }

                    // The move comes before the follow-up notifications; if it throws, the
                    // notifications for that target are skipped, but getItemResult below still
                    // runs.
                    if (moveMail) {
                        try {
                            moveMailToFolder(details, targetTmpFolder);
                            // Returning to special folder 4 reports EMAIL_SEND_FAILED with the
                            // mail id and resets the attachment status of this item.
                            if (targetTmpFolder == 4) {
                                //we are pushing this back to draft, send out a notification.
                                Z7ServiceCallback callback = new Z7ServiceCallback(
                                        CallbackType.Z7_CALLBACK_EMAIL_SEND_FAILED,
                                        Integer.valueOf(account.getAccountId()));
                                callback.setRefId(mailId);
                                syncSession.getEngineBridge().send(callback, account.getSourceId());
                                // the message is back in drafts, reset the attachment status.
                                dataTransfer.resetAttachmentStatus((SyncItemIdentifier)syncItemIdentifier);
                            } else if (targetTmpFolder == 5) {
                                Intent intent = new Intent(
                                        "com.valrevio.Z7.EMAIL_SENT");
                                intent.putExtra("message_id",
                                        mailId);
                                // The EMAIL_SENT extras use the same 50-character previews as the
                                // other mail broadcasts, with folder_special_id set to 5.
                                String from = details.getFromAddress();
                                String subject = details.getSubject();
                                String message = details.getBodyText();
                                intent.putExtra("folder_special_id",
                                        targetTmpFolder);
                                intent.putExtra("subject", (subject != null ? subject
                                        .substring(0, Math.min(subject.length(),
                                                50)) : ""));
                                intent.putExtra("message", (message != null ? message
                                        .substring(0, Math.min(message.length(),
                                                50)).replace('\r', ' ').trim() : ""));
                                intent.putExtra("email", from);
                                intent.putExtra("EXTRA_DATE",
                                        details.getDeliveryTime().getTime());
                                intent.putExtra("is_read", !details.isUnread());
                                intent.putExtra("has_attachments", details.hasAttachments());

                                addAccountExtras(intent);
                                syncSession.getBroadcaster().broadcast(intent, account.getSourceId());
                            }
                        } catch (Exception ex) {
                            Z7Logger.severe(TAG, "Failed to delete mail from Outbox " + syncItemIdentifier);
                        }
                        // getItemResult is called with this mail's sync map item id once a move
                        // was attempted, whether or not the move succeeded.
                        getItemResult(findMapItem(syncItemIdentifier).getItemId());
                    }
                }

            } else if (Result.isError(error) && !Result.isFatal(error)) {
                // A non-fatal error on a mail still in the Outbox (special id 2) moves it back to
                // Drafts as unread, unless the account is busy.
                EmailData completeMail = getMail(mailId);

                if (completeMail == null) {
                    Z7Logger.warning(TAG, "Mail not found for data delivery notification");
                } else if (!account.isBusy() && completeMail != null
                        && getFolderSpecialId(new SyncItem2(completeMail.getMessage()).getParentFolderId()) == 2) {
                    // if the endpoint is not busy, push the mail back to Drafts.
                    completeMail.setUnread(true);
                    moveMailToFolder(completeMail, 4);
                }

                Z7Logger.severe(TAG, error + " -- Error, received a permanent error for new outbound message. We need handling for this case and should move back to Drafts, etc.");
            } else if (error.equals(Result.PENDING)) {
                if (isFolderSyncable(folderId)) {
                    deleteItem(folder, syncItemIdentifier);
                } else {
                    getItemResult(findMapItem(syncItemIdentifier).getItemId());
                }
            } else if (Result.isError(error)) {
                Z7Logger.warning( TAG, "Received error code: 0x " + error + " from connector.  There is no recoverable action so removing change and ignoring error");
            }
        }

        // Every path except the status-code-5 error returns true.
        return true;
    }

    @Override
    public Result mergeItemData(SyncItemData primaryFolderItem,
            SyncItemData secondaryFolderItem, SyncItemData[] mergeEntry) {

        Z7Logger.warning(TAG, "TODO [mergeEntries] primary = " +
                primaryFolderItem + " secondary " + secondaryFolderItem);
        return Result.OK;
    }

    @Override
    public Result applyRemoteUpdate(final SyncItem respFolder,
            ItemKey browseId, SyncItemData localItem, ItemKey[] syncItemKey,
            ChangeKeySerializer[] changeKey) {
        Z7Logger.warning(TAG, "TODO [processReceivedItemResponse] folder = " +
                respFolder + " item id " + browseId);
        return Result.OK;
    }

    @Override
    public Result pruneOldItems(int maxAge) {
        Z7Logger.info(TAG, "pruneOldItems");

        // Check if we need to read max age from preferences
        if (maxAge < 0) {
            // Get setting from preferences
            maxAge = ((Integer) account.getSettingsMediator(
                        (short) 256).getSetting(0,
                        1, false)).intValue();
        }

        // A negative maxAge was replaced by setting 1 of the mail settings above. The long
        // literals keep the product in long arithmetic: 30 days gives 2,592,000,000 ms, more than
        // an int can hold.
        final long minWantedTime = System.currentTimeMillis() - maxAge * 24l * 3600l * 1000l;

        Z7Logger.info(TAG, "Max mail age: " + maxAge + ", window start time: "
                + new Date(minWantedTime));

        final SyncService msc = account.getDataStore((short) 256);
        // Without the data store for this type nothing is scheduled and ERROR is returned.
        if (msc == null) {
            Z7Logger.severe(TAG, "Failed to obtain sync content handler, " + "cannot prune emails");

            return Result.ERROR;
        }

        PruneTask pruneAndRemoveTask = new PruneTask(this, minWantedTime, msc);

        // Pruning runs on the session's task executor; OK only means the task was submitted, not
        // that any mail was removed.
        account.getSession().getTaskExecutor().submitRunnable(pruneAndRemoveTask);

        return Result.OK;
    }

    @Override
    public Result prepare() {
        Z7Logger.warning(TAG, "[refreshAllRequested] TODO");
        return null;
    }

    @Override
    public Result reset() {

        Z7Logger.finest(TAG, "[resetData]");
        // Order matters: rows are deleted first, then the id maps are cleared so initFolders
        // rebuilds them from what survives. rebuildSyncCache keeps special folder rows, so
        // initFolders normally reloads them and recreates the five folders only when none remain.
        rebuildSyncCache();

        clearFolderMaps();

        // delete the attachments
        deleteAttachmentDirectory();

        // re-initialize the folders
        initFolders();

        try {
            // Sync ids are reset last; an exception here returns FAILED although the local data is
            // already gone.
            dataSource.resetSyncIds(true);
        } catch (Exception ex) {
            Z7Logger.severe(TAG, "[resetdata] returning Z7_E_FAIL", ex);
            return Result.FAILED;
        }

        return Result.OK;
    }

    synchronized void rebuildSyncCache() {

        // Three deletes run as one batch: all of the account's emails, its user folders
        // (special_id 0) and its pending rows, while special folder rows stay. Failures are only
        // logged, so callers carry on as if the data were gone.
        ArrayList ops = new ArrayList(3);

        // Delete all emails of account
        String where = "account_id=" + this.accountId;
        ops.add(ContentProviderOperation.newDelete(getEmailsUri()).withSelection(where, null)
                .build());

        // Delete all user folders for account
        where = "account_id=" + this.accountId + " AND special_id=0";
        ops.add(ContentProviderOperation.newDelete(Folders.foldersUri).withSelection(where, null)
                .build());

        // Delete all pending changes for account
        where = "account_id=" + this.accountId;
        ops.add(ContentProviderOperation.newDelete(Pending.pendingUri).withSelection(where,
                null).build());
        try {
            resolver.applyBatch("com.valrevio.Z7.provider.email", ops);
        } catch (RemoteException e) {
            Z7Logger.severe(TAG, "Failed to delete data", e);
        } catch (OperationApplicationException e) {
            Z7Logger.severe(TAG, "Failed to delete data", e);
        }
    }

    private void clearFolderMaps() {
        // Both maps are cleared together; the lazy reload checks elsewhere look at folderLocalIds
        // alone.
        folderSpecialIds.clear();
        folderLocalIds.clear();
    }

    private void deleteAttachmentDirectory() {
        // Removes the account's whole attachment directory and everything beneath it.
        File attachment = Z7Helper.getAttachmentDir(syncSession.getContext(), account.accountId);
        CommonUtils.deleteRecursively(attachment);
    }

    @Override
    public Result resolveState() {

        Z7Logger.finest(TAG, "[deleteDataStore]");
        // Same cleanup as reset, but without rebuilding folders or resetting sync ids; clearing
        // stopRequested below makes the next stop() reload the account and the folders.
        rebuildSyncCache();

        clearFolderMaps();

        // delete the attachments
        deleteAttachmentDirectory();

        stopRequested = false;

        return Result.OK;
    }

    @Override
    public Result getStatus() {

        Z7Logger.warning(TAG, "[checkForUpdatesRequested] TODO");
        return null;
    }

    @Override
    public Result updateFolder(SyncItem syncItem, TextItem folder,
            SyncItem[] parentFolderId, SyncItem[] changeLog,
            ChangeKeySerializer[] actualChangeKey) {
        int folderId =  ((FolderIdentifier) syncItem).getLocalId();
        // A null parent entry is stored as -1, the same top-level marker that addFolder uses.
        int parentId = -1;

        if (parentFolderId[0] != null) {
            parentId =  ((FolderIdentifier) parentFolderId[0]).getLocalId();
        }

        final String where = "account_id=" + account.accountId + " AND _id=" + folderId;
        ContentValues values = new ContentValues();
        // On a folder row, folder_id holds the parent's local id.
        values.put("folder_id", parentId);
        values.put("name", folder.getText());

        // Exactly one updated row means success and anything else is NOT_FOUND. The id maps are
        // not touched, since only the name and the parent change.
        if (resolver.update(Folders.foldersUri, values, where, null) == 1) {
            return Result.OK;
        }

        Z7Logger.warning(TAG,
                "Failed to update parent and name of folder " + folderId);
        return Result.NOT_FOUND;
    }

    @Override
    public Result updateItem(SyncItem oldFolder,
            ItemKey syncItemIdentifier, final SyncItemData item,
            SyncItem newFolder, ItemKey[] actItemId,
            ChangeKeySerializer[] readChangeKey) {

        // With no new folder the mail stays in its old one, which is how replaceItem calls this
        // method.
        int folder = ((FolderIdentifier) oldFolder).getLocalId();
        int newFolderId = folder;

        if (newFolder != null) {
            newFolderId = ((FolderIdentifier) newFolder).getLocalId();
        }

        int mailId = ((SyncItemIdentifier) syncItemIdentifier).getIntId();

        Z7Logger.fine(TAG, "[updateItem] oldFolder = " + folder + ", newFolder = " + newFolderId
                + ", native id " + mailId + ", item data ");
        // The item keeps its identifier, so actItemId echoes the input even when the update later
        // fails.
        actItemId[0] = syncItemIdentifier;

        Mail data = new Mail(item);
        EmailData details = getMail(mailId);
        if (details == null) {
            Z7Logger.warning(TAG, "trying to update a removed item.");
            return Result.FAILED;
        }

        // in mail, we can only toggle read flag and move to folder.
        boolean wasUnread = details.isUnread();
        boolean isUnseenChanged;
        boolean isUnread;
        // Only incoming data that holds the unread property can change the read state. Without it
        // the stored value is kept: a stored unread mail with no unread property stays unread and
        // isUnseenChanged is false.
        if (data.containsKey(Z7Base.PROP_UNREAD)) {
            isUnread = data.isUnread();
            isUnseenChanged = wasUnread != isUnread;
        } else {
            isUnseenChanged = false;
            isUnread = wasUnread;
        }
        // A save is needed for a folder change, a real read-state change or a change marker; when
        // none applies nothing is written and readChangeKey is left unset.
        boolean needSaveMail = folder != newFolderId ||
        isUnseenChanged || data.containsKey(Z7Base.PROP_CHANGE_MARKER);

        if (needSaveMail) {

            try {
                Mail message = details.getMessage();
                // The incoming properties are merged into the stored Mail and the folder id is set
                // to the new folder; saveMailHeaders then writes the whole header set back.
                message.merge(data);
                message.put(Z7Base.PROP_FOLDER_ID, Integer.valueOf(newFolderId));
                boolean isSaveSuccess = saveMailHeaders(details);
                if (!isSaveSuccess) {
                    return Result.FAILED;
                }

                // The change key mirrors the new read state and folder; pinned is set when the
                // incoming data is a read receipt.
                readChangeKey[0] = new BooleanIntKey(isUnread, newFolderId);
                // mark that this is a read receipt
                if (data.isReadReceipt()) {
                    ((BooleanIntKey)readChangeKey[0]).pinned = true;
                }
            }
            catch (Exception ex) {
                return Result.FAILED;
            }
        }

        // Broadcast event for UI if read status has changed
        if (isUnseenChanged) {

            // A failed save returned earlier, so this broadcast only follows a stored read-state
            // change.
            Intent intent = new Intent("com.valrevio.Z7.EMAIL_UPDATED");
            intent.putExtra("account_id", account.getAccountId());
            intent.putExtra("message_id", mailId);
            intent.putExtra("is_read", !isUnread);
            syncSession.getBroadcaster().broadcast(intent, account.getSourceId());

        }

        return Result.OK;
    }

    @Override
    public Result replaceItem(SyncItem oldFolder, ItemKey syncItemIdentifier, SyncItemData item,
            ItemKey[] actItemId, ChangeKeySerializer[] readChangeKey, ItemKey[] flags, ChangeKeySerializer[] flagskey) {

        // The flags and flagskey arrays are never filled; only actItemId and readChangeKey can be
        // set by updateItem.
        return updateItem(oldFolder, syncItemIdentifier, item, null, actItemId, readChangeKey);
    }

    /**
     * Add recipients from the specified string to mail.
     *
     * @param result the mail
     * @param text the string
     * @param type recipient type
     */
    public static void addRecipients(Mail result, String text, int type) {

        if (text == null || text.length() == 0) {
            return;
        }

        // Each token whose address is non-empty after trimming is added as a recipient of the
        // given type; tokens with only a display name are dropped, and names are quoted when
        // needed.
        Rfc822Token[] token = Rfc822Tokenizer.tokenize(text);
        for (int i = 0; i < token.length; i++) {

            MailAddress addr = new MailAddress();
            if (!TextUtils.isEmpty(token[i].getName())) {
                addr.setDisplayName(Rfc822Token.quoteNameIfNecessary(token[i].getName()));
            }
            if (!TextUtils.isEmpty(token[i].getAddress())) {
                addr.setAddress(token[i].getAddress().trim());
            }

            if (addr.getAddress().length() != 0) {
                result.addRecipient(type, addr);
            }
        }
    }

    /**
     * Parses a single address into a mail address.
     *
     * @param text the address string
     * @return the address, or an empty address if a valid one could not be extracted.
     */
    public static MailAddress parseSingleAddress(String text) {

        // Always returns an object: empty input or no tokens give an empty MailAddress, and with
        // several tokens only the first is used, so two comma-separated addresses yield the first
        // one.
        MailAddress addr = new MailAddress();

        if (!TextUtils.isEmpty(text)) {

            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
            if (tokens.length == 0) {
                Z7Logger.warning(TAG, "No Rfc822Token found");
            } else {
                if (tokens.length > 1) {
                    Z7Logger.warning(TAG, "More than 1 Rfc822Token found; returning first");
                }
                if (!TextUtils.isEmpty(tokens[0].getName())) {
                    addr.setDisplayName(Rfc822Token.quoteNameIfNecessary(tokens[0].getName()));
                }
                if (!TextUtils.isEmpty(tokens[0].getAddress())) {
                    addr.setAddress(tokens[0].getAddress());
                }
            }
        }

        return addr;
    }

    /**
     * Gets account's folder id for given special folder id
     * @param specialId
     * @return
     */
    public Integer getFolderLocalId(int specialId) {
        // Null for special ids not in the cache; no reload is attempted here.
        return (Integer) folderLocalIds.get(specialId);
    }

    /**
     * Gets the syncItem of specified folder
     * @param specialId
     * @return
     */
    public FolderIdentifier getFolderItem(int specialId) {
        // First try to get folder local id from cache
        Integer folderId = (Integer)folderLocalIds.get(specialId);
        FolderIdentifier folder = null;
        if (folderId != null) {
            folder = new FolderIdentifier(folderId.intValue(), specialId);
        } else {
            SyncMapItem[] items = new SyncMapItem[1];
            // On a cache miss the inherited lookupItem(int, SyncMapItem[]) is tried with the
            // special id; it is a different overload from lookupItem(String, ...), which this
            // class answers with UNSUPPORTED.
            Result result = lookupItem(specialId, items);
            if (Result.isError(result) || (items[0].getNativeId() == null)) {
                Z7Logger.severe(TAG, "Failed to get sync map item for folder " + specialId
                        + ", error: " + result);
                return null;
            }
            // The map item's native id is used directly as the folder identifier.
            folder = (FolderIdentifier) items[0].getNativeId();
        }

        return folder;
    }

    public int getFolderSpecialId(int folderId) {
        // Folders not in the cache, user folders among them, report 0, the same value that
        // queryFolder gives for a null folder.
        Integer specialId = (Integer)folderSpecialIds.get(folderId);
        if (specialId == null) {
            return 0;
        }
        return specialId.intValue();
    }

    /**
     * Converts an email details object to a sync item identifier
     * @param md mail
     * @return
     */
    public SyncItemIdentifier toItemIdentifier(EmailData md) {
        // The display name must parse as an integer, or NumberFormatException is thrown. The
        // parsed value is used both as the native id and as the third identifier field.
        int nativeId = Integer.parseInt(md.getDisplayName());
        int folderId = md.getFolderId();

        return new SyncItemIdentifier(nativeId, folderId, nativeId,
                (short) 256, md.getAccountId());
    }

    //>>>>>>>>>>>>>>> Old unsupported methods

    @Override
    public Result deleteFolderByKey(String folderName) {
        return Result.UNSUPPORTED;
    }

    public Result getFolderByName(SyncItem rootSyncItem, String folderName) {
        return Result.UNSUPPORTED;
    }

    @Override
    public Result updateFolderByKey(String folderName,
            TextItem folder, SyncItem[] itemId, SyncItem[] parentFolderId,
            ChangeKeySerializer[] actualChangeKey) {
        return Result.UNSUPPORTED;
    }

    @Override
    public Result updateItemByKey(SyncItem syncItem, String folderName,
            SyncItemData item, ItemKey[] actItemId,
            ChangeKeySerializer[] changeKey) {
        return Result.UNSUPPORTED;
    }

    @Override
    public Result lookupItem(String name,
            SyncMapItem[] itemId) {
        return Result.UNSUPPORTED;

    }

    public SyncMapItem findMapItemFor(Z7EmailId itemId) {
        // Builds the identifier the same way as the lookups in saveNewMail: row id, folder id, -1
        // and the data type value 256, with the id's own account. The long email id is narrowed to
        // int.
        return findMapItem(new SyncItemIdentifier((int)itemId.getEmailId(),
                itemId.getFolderId(), -1, (short) 256, itemId.getAccountId()));
    }

    public SyncMapItem findSyncItem(Z7EmailId itemId) {
        return findMapItemFor(itemId);
    }

    private void addAccountExtras(Intent intent) {

        // Put java account id and account name in the intent
        intent.putExtra("account_id", account.accountId);
        intent.putExtra("account_name", account.email);

        // Put also the account manager account to identify the account
        Account amAcc = account.getAccount();
        // The AccountManager extras are added only when the account has one, so listeners must
        // cope with their absence.
        if (amAcc != null) {
            intent.putExtra("am_account_name", amAcc.name);
            intent.putExtra("am_account_type", amAcc.type);
        }
    }

    @Override
    public Result deleteItem(SyncItem syncItem,
            ItemKey itemId, boolean allowToDeleteServer) {
        // allowToDeleteServer is ignored; the local delete runs either way.
        return deleteItem(syncItem, itemId);
    }

    @Override
    public Result deleteItemByKey(SyncItem oldFolder, String realFolderName,
            boolean useRealFolderName) {
        // Delegates to getFolderByName, which always returns UNSUPPORTED.
        return getFolderByName(oldFolder, realFolderName);
    }

    @Override
    public boolean isValidStatus(int folderId) {
        if (!super.isValidStatus(folderId))
            return false;
        // Values 2 and 3 are rejected even when the base class accepts them.
        return folderId != 2 && folderId != 3;
    }

    //<<<<<<<<<<<<<<<< Old unsupported methods
}
