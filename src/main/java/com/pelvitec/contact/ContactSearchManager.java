/*
 * Runs a contact search for one account id across remote accounts and the device phonebook,
 * writing each hit as a row of the Search content table stamped with that id in client_id.
 * startSearch clears those rows, submits one remote search per matching activated account, keeps
 * each token in pendingTokens, then posts a ContactSearchTask that runs searchLocal on the service
 * handler. Remote replies come back through onSearchResult, which adds items and calls finishTask.
 * Completion (SEARCH_DONE callback, searching cleared) is signalled only when no token remains, or
 * right after the local pass if no remote task was submitted; authentication failures park the
 * task until resumeSearches resubmits it.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.common.f.DisplayName;
import com.pelvitec.Z7.service.reporting.helpers.ContactReportHelper;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.token.Result;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.contract.Search;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.contact2.ContactRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class ContactSearchManager implements SearchListener  {
    private final ConnectionContext service;
    private final ContactManagerCore contactManager;
    private final AccountCache accountList;
    private ContentResolver resolver;
    private TaskManager taskManager;
    /**
     * Id whose accounts take part (matched against getSourceId); it is stamped as client_id on
     * every inserted row, used by clearContacts to delete them, and is the target of the
     * SEARCH_DONE callback.
     */
    private int accountId;

    /**
     * True from startSearch until a SUCCESS is reported or cancelAll runs; addResults and
     * searchLocal stop adding rows once it turns false.
     */
    private boolean searching = false;
    /**
     * Tokens of remote searches still outstanding, stored as Integer; null until the first
     * startSearch, and cancelAll checks for null before use.
     */
    Vector pendingTokens;
    /**
     * Empty for a plain search, Email.CONTENT_ITEM_TYPE for an e-mail search; in the latter case
     * addContact and addSearchContact keep only entries that carry an e-mail value.
     */
    private String mimeType;
    /**
     * Tasks that failed authentication, keyed by task id; created lazily by onSearchResult and
     * drained per account by resumeSearches.
     */
    Hashtable pendingRelogin;
    /**
     * Set when at least one remote search was submitted; while false, ContactSearchTask reports
     * completion itself after the local pass.
     */
    boolean hasPendingTasks = false;

    public ContactSearchManager(ConnectionContext serviceContext,
            ContactManagerCore contactManager, AccountCache accountList,
            int accountId) {
        this.service = serviceContext;
        this.contactManager = contactManager;
        this.taskManager = serviceContext.getTaskManager();
        this.accountList = accountList;
        this.resolver = serviceContext.getContext().getContentResolver();
        this.accountId = accountId;
    }

    public void startSearch(String query) {
        // The empty mime type turns off the e-mail filter in addContact and addSearchContact.
        startSearch(query, "");
    }
    
    public void startEmailSearch(String query) {
        startSearch(query, Email.CONTENT_ITEM_TYPE);
    }
    
    /**
     * startSearch for contacts
     * 
     * @param query the search query
     */
    private void startSearch(String query, String mimeType) {
        // State is reset and this id's old rows are deleted before any remote task is submitted,
        // so rows inserted by the new search's replies are not removed by the clear.
        searching = true;
        this.mimeType = mimeType;
        this.pendingTokens = new Vector();
        clearContacts();
        hasPendingTasks = false;
        Iterator iterator = accountList.getAllAccounts().iterator();
        while (iterator.hasNext()) {
            Z7Account account = (Z7Account) iterator.next();
            // Only accounts whose source id equals this manager's id take part: one in status 4
            // gets a relogin callback and no search, one failing isActivated(261) is skipped.
            if (account.getSourceId() == accountId) {
                if (account.status == 4) {
                    service.getEngineBridge().sendBundle(
                            service.getEngineBridge().buildBundle(CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getValue(), account.accountId),
                            account.getSourceId());
                } else if (account.isActivated((short) 261)) {
                    int sDTaskToken = account.getSyncScheduler().submitContactSearch(account, query, this);
                    pendingTokens.addElement(sDTaskToken);
                    hasPendingTasks = true;
                }
            }
        }
        // The local pass runs later on the service handler, after every remote task has been
        // submitted, so hasPendingTasks is settled when ContactSearchTask reads it.
        ContactSearchTask contactSearchTask = new ContactSearchTask(this, query);
        service.getHandler().post(contactSearchTask);
    }

    /**
     * Saves a stored search row as a real contact: the row's blob is deserialized to a FeedEntry
     * and turned into a ContactRecord, then the saved contact's id and the row's source are
     * written back to the same row.
     */
    public void startSearch(long aSearchRowId) {
        Uri searchUri = Uri.withAppendedPath(Search.searchUri, String
                .valueOf(aSearchRowId));
        Cursor cursor = resolver.query(searchUri, new String[] { "blob", "source" },
                null,  null, null);
        try {
            if (cursor != null) {
                FeedEntry feed;
                if (cursor.moveToFirst()) {
                    feed = (FeedEntry) Serializer.deserialize(cursor.getBlob(0));
                    ContactRecord record = new ContactRecord(feed);
                    String[] resultUri = new String[1];
                    try {
                        // Group -1 is tried first; if that throws, the save is retried with 0, and
                        // an exception from the retry propagates to the caller.
                        contactManager.saveContact(record, -1, resultUri, null);
                    } catch (Exception e) {
                        Z7Logger.fine("ContactSearchManager", "Can't save contact to My Contacts group", e);
                        contactManager.saveContact(record, 0, resultUri, null);
                    }
                    ContentValues map = new ContentValues();
                    // saveContact fills resultUri[0], which is parsed as a decimal integer into
                    // source_id.
                    map.put("source_id", Integer.valueOf(resultUri[0]));
                    map.put("source", cursor.getString(1));
                    resolver.update(searchUri, map, null, null);
                }       
            }
        } catch (IOException e) {
            Z7Logger.severe("ContactSearchManager", "onItemClick", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Stops the search and cancels each outstanding remote task from the front of the vector until
     * it is empty, reporting each as CANCELLED, which the report helper records as a failed
     * transfer; a null task from cancelTask makes completeRequest skip the report.
     */
    public void cancelAll() {
        searching = false;
        
        while (pendingTokens != null && !pendingTokens.isEmpty()) {
            int token = ((Integer) pendingTokens.firstElement()).intValue();
            pendingTokens.removeElement(pendingTokens.firstElement()); 
            
            Z7Logger.finest("ContactSearchManager", "cancelling SDTask w/token" + token);

            SDTask task = taskManager.cancelTask(token);
            completeRequest(task, Result.CANCELLED);
        }
    }

    /**
     * Called for each finished remote search; the reply FeedEntry is read from task param 10009,
     * where ContactSearchResponseHandler stores it.
     */
    @Override
    public void onSearchResult(SDTask task, Result result) {
        FeedEntry feed = null;
        Object payload = task.getParam(10009);
        if (payload instanceof FeedEntry) {
            feed = (FeedEntry) payload;
        }
        
        Z7Account account = task.getAccount();

        if (result.equals(Result.SUCCESS)) {
            List list = null;

            // A reply without a FAILURE entry counts as success; its CONTACT_ITEMS list, when
            // non-empty, is stored through addResults.
            if (feed != null && feed.get(Z7Constants.FAILURE) == null) {
                list = (List) feed.get(Z7Constants.CONTACT_ITEMS);
                if (list != null && list.size() != 0) {
                    addResults(list, account);
                }

            } else {
                if (feed != null) {
                    Failure failure = feed.getFailure(Z7Constants.FAILURE);
                    Z7Logger.severe("ContactSearchManager", "Contact search Got error: " + failure);

                    // On AUTHENTICATION_REQUIRED or AUTHENTICATION_FAILED the task is parked and a
                    // relogin callback sent; returning skips finishTask, so the token stays
                    // pending and the search is not reported done until resumeSearches resubmits
                    // it or cancelAll runs.
                    if (failure != null
                            && (ErrorCode.AUTHENTICATION_REQUIRED.equals(failure.getErrorCode())
                                    || ErrorCode.AUTHENTICATION_FAILED.equals(failure.getErrorCode()))) {
                        if (pendingRelogin == null) {
                            pendingRelogin = new Hashtable();
                        }
                        pendingRelogin.put(task.getId(), task);
                        service.getEngineBridge().sendBundle(
                                service.getEngineBridge().buildBundle(
                                        CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED_CONTACT_SEARCH.getValue(),
                                        account.accountId), account.getSourceId());
                        return;
                    }
                } else {
                    Z7Logger.severe("ContactSearchManager", "Contact search Got error: response is null");
                }

                Z7Logger.fine("ContactSearchManager", "ContactManager Z7_E_FAIL");
            }
        }
        // Every other outcome, including non-SUCCESS results and other failures, ends the task
        // here.
        finishTask(task, result);
    }

    /**
     * Runs again the account's searches that waited for its password (parked by onSearchResult),
     * each under a new token in place of its own while its search is still pending.
     */
    public void resumeSearches(Z7Account account) {
        if (pendingRelogin != null) {
            // The values are copied into a new Vector so entries can be removed from
            // pendingRelogin while iterating.
            for (Iterator it = new Vector(pendingRelogin.values()).iterator(); it.hasNext();) {
                SDTask task = (SDTask) it.next();
                if (task.getAccount().accountId == account.accountId) {
                    pendingRelogin.remove(task.getId());
                    // A search is resubmitted only if its old token was still pending, so one
                    // already cancelled is dropped; the query is read back from task param 2.
                    if (pendingTokens.removeElement(task.getId())) {
                        pendingTokens.addElement(account.getSyncScheduler().submitContactSearch(account, task.getString(2, ""), this));
                    }
                }
            }
        }
    }

    /**
     * Example: tokens [7, 9]; task 7 succeeds, leaving [9], so WAITING is reported (counted OK, no
     * done callback); when 9 then succeeds the vector is empty and SUCCESS sends SEARCH_DONE.
     */
    public void finishTask(SDTask task, Result result) {
        // Remove and notify, if task list is emptied, and no error has been
        // reported   
        if (!pendingTokens.removeElement(task.getId()) && !pendingTokens.isEmpty()) {
            pendingTokens.removeElementAt(0);
        }
        completeRequest(task, 
                (Result.SUCCESS.equals(result) && !pendingTokens.isEmpty()) ? Result.WAITING : result);
    }

    public void addResults(List list, Z7Account account) {
        // The account's isp becomes the source column of each row; a null account gives an empty
        // source.
        String isp = (account == null) ? "" :  account.isp;

        // The loop checks searching on each step, so replies that arrive after cancelAll or after
        // completion add nothing.
        for (Iterator it = list.iterator(); searching && it.hasNext();) {
            FeedEntry entry = (FeedEntry) it.next();
            DisplayName idName = new DisplayName(entry);
            addContact(idName, isp);
        }
    }

    /**
     * Stores a remote search result; in an e-mail search, entries without
     * an e-mail value are skipped.
     *
     * @param displayName the found entry
     * @param source the source of the entry
     */
    void addContact(DisplayName displayName, String source) {
        boolean isGood = true;
        // In an e-mail search the getValues(5) list is read two elements at a time, and the entry
        // is kept once the second element of a pair is non-blank; a null list rejects it.
        if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            isGood = false;
            List<String> emails = displayName.getValues(5);
            if (emails != null) {
                for(Iterator<String> iter = emails.iterator(); iter.hasNext() && !isGood; ) {
                    iter.next();
                    isGood = iter.next().trim().length() != 0;
                }
            }
        }
        if (isGood) {
            String aSearchName = displayName.getDisplayName();
            // A blank display name falls back to extractDisplayName; if that also yields nothing,
            // the entry is not stored.
            if (TextUtils.isEmpty(aSearchName.trim())) {
                aSearchName = ContactSearchManager.extractDisplayName(displayName); 
            }
            if (!TextUtils.isEmpty(aSearchName)) {
                ContentValues values = new ContentValues();
                try {
                    // The whole entry is serialized into blob; a serialization IOException is
                    // logged and the row skipped.
                    values.put("blob", Serializer.serialize(displayName));
                    values.put("source", source);
                    values.put("name", aSearchName);
                    insertContact(values);
                } catch (IOException e) {
                    Z7Logger.severe("ContactSearchManager", "addContact", e);
                }
            }
        }
    }

    /**
     * 
     * @param list - may be null.
     * @return the first non-empty string of the list, or null.
     */
    private static String firstNonEmptyString(List list) {
        if (list != null)
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Object value = iterator.next();
                if (value != null) {
                    // Non-String elements and empty strings are passed over.
                    if ((value instanceof String) && !TextUtils.isEmpty(((String)value))) {
                        return (String)value;
                    }
                }
            }
        return null;
    }

    /**
     * Extract best available name from a DisplayName, trying three of its
     * fields in turn and taking the first non-empty value.
     */
    public static String extractDisplayName(DisplayName aDisplayName) {
        // Example: getValues(5) holds only "" and getValues(22) holds ["x"], so "x" is returned;
        // if none of the three lists has a non-empty string, the result is null.
        String aSearchName = firstNonEmptyString(aDisplayName.getValues(5));
        if (TextUtils.isEmpty(aSearchName)) {
            aSearchName = firstNonEmptyString(aDisplayName.getValues(22));
            if (TextUtils.isEmpty(aSearchName)) {
                aSearchName = firstNonEmptyString(aDisplayName.getValues(4));
                if (TextUtils.isEmpty(aSearchName)) {
                    aSearchName = null;
                }
            }
        }
        return aSearchName;
    }
 
    /**
     * @param aSearchName the Contact name, telephone or other ident
     * @param aSearchProvider
     * @param rowid
     */
    void addSearchContact(String aSearchName, String aSearchProvider, int rowid) {
        // Stores one phonebook hit; rowid is the raw contact id from searchLocal and becomes the
        // row's source_id.
        boolean shouldAdd = true;
        // For an e-mail search the Data table is queried for e-mail rows of that raw contact, and
        // the hit is stored only if at least one exists; a null cursor counts as none.
        if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String email_selection = ContactsContract.Data.RAW_CONTACT_ID + "=" 
                + rowid + " AND " + ContactsContract.Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";
            Cursor cursor = null;
            try {
                cursor = resolver.query(android.provider.ContactsContract.Data.CONTENT_URI,
                        null, email_selection, null, null);
                shouldAdd = (cursor != null && cursor.getCount() != 0);
                Z7Logger.fine("ContactSearchManager", " --- addSearchContact, name=" + aSearchName
                        + "id=" + rowid + " hasEmail?" + shouldAdd);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (shouldAdd) {
            ContentValues values = new ContentValues();
            values.put("name", aSearchName);
            values.put("source", aSearchProvider);
            values.put("source_id", Integer.valueOf(rowid));
            insertContact(values);
        }
    }

    void insertContact(ContentValues values) {
        // Every row is stamped with this manager's id so clearContacts can find and delete them.
        values.put("client_id", Integer.valueOf(accountId));
        resolver.insert(Search.searchUri, values);
    }

    /*
     *  Search local content providers. We accept a raw text query, and search 
     *  the contacts data table by display name and e-mail data.
     */
    public void searchLocal(String query) {
        Z7Logger.info("ContactSearchManager", "start to search local contact");
        long searchStartTime = SystemClock.elapsedRealtime();
        query = CommonUtils.stripQuotes(query);
        // stripQuotes runs first; a query left empty ends the local pass without inserting rows.
        if (query.length() == 0) {
            return;
        }
        String raw_contact_selection = "";
        String data_selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        List<String> dataArgs = new ArrayList<String>();
        // We create a select WHERE clause  with each query token discretely
        // and separated by OR
        StringTokenizer tokens = new StringTokenizer (query); 
        // Example: "ann 555" gives the name clause "DISPLAY_NAME like ? OR DISPLAY_NAME like ?", a
        // matching NUMBER clause, and args %ann% and %555% for each.
        while (tokens.hasMoreTokens())
        {
            String token= tokens.nextToken().trim ();
            if (token.length() == 0)
                continue;
            if (raw_contact_selection.length() > 0)
                raw_contact_selection += " OR ";
            if (data_selection.length() > 0)
                data_selection += " OR ";
            raw_contact_selection += android.provider.ContactsContract.Contacts.DISPLAY_NAME + " like ?";
            data_selection += android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?";
            selectionArgs.add("%" + token + "%");
            dataArgs.add("%" + token + "%");
        }
        // The final clause is name matches OR (number matches AND mimetype is e-mail);
        // Phone.NUMBER and the e-mail address share the data1 column, so this matches e-mail
        // addresses. Placeholders run names first, data second, which sets the order of
        // selectionArgs.
        data_selection = raw_contact_selection + " OR  ( " + " ( " + data_selection + " ) AND "
                + android.provider.ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "') ";
        // name arguments come first in the selection, data arguments after
        selectionArgs.addAll(dataArgs);

        // Now perform  query on Contacts data table
        Hashtable checkDupID = new Hashtable();
        Cursor cursor = null;
        try {
            long storeElapsed = SystemClock.elapsedRealtime();
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                            ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME },
                            data_selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
            Z7Logger.fine("ContactSearchManager", "Search Query done in "
                    + (SystemClock.elapsedRealtime() - storeElapsed) + "ms, "
                    + (cursor == null ? 0 : cursor.getCount()) + " results:");
            String displayName;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int rowid = cursor.getInt(0);
                    int contact_id = cursor.getInt(1);
                    displayName = cursor.getString(2);
                    if (displayName == null) {
                        displayName = "";
                    }
                    if (!checkDupID.containsKey(rowid)) {
                        addSearchContact(displayName, "phonebook", rowid);
                        checkDupID.put(rowid, displayName);
                        Z7Logger
                            .fine("ContactSearchManager", " -- raw_contact_id:" + rowid
                                + " contact_id:" + contact_id
                                + " DisplayName=" + displayName);
                    }
                } while (searching && cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        Z7Logger.info("ContactSearchManager", "finish search local contact in "
                + (SystemClock.elapsedRealtime() - searchStartTime) + "ms");
    }

    private void completeRequest(SDTask task, Result result) {
        // Notify the task result to the Dispatcher
        notifyDone(result, (task != null) ? task.getAccount().getReporter().getContactHelper() : null);
    }

    /**
     * Reports the results of the search
     *
     * @param result
     *            the result code of the call
     * @param reportTag
     *            the report tag to update, may be null
     */
    void notifyDone(Result result, ContactReportHelper reportTag) {
        // Only SUCCESS ends the search: the done callback is sent and searching cleared; WAITING
        // and failures leave it running.
        if (Result.SUCCESS.equals(result)) {
            service.getEngineBridge().sendCallback(new Z7ServiceCallback(CallbackType.Z7_CALLBACK_SEARCH_DONE, null), accountId);
            searching = false;
        }
        if (reportTag != null) {
            // WAITING, a partial remote success, counts as OK; any other non-SUCCESS result is
            // reported as FAIL.
            reportTag.reportRemoteContactSearch(!Result.SUCCESS.equals(result) && !Result.WAITING.equals(result) ? TransferResult.FAIL : TransferResult.OK);
        }
    }

    public void clearContacts() {
        // Removes every Search row stamped with this accountId by insertContact.
        resolver.delete(Search.searchUri, "client_id" + "=" + accountId, null);
    }
}
