/*
 * Applies one calendar Sync response from an Exchange ActiveSync server to the device and records
 * each outcome in calendar reports. handleSyncResponse first settles the local changes the device
 * sent, using the per-item statuses in handleResponses, then applies the server's adds, changes
 * and deletes through the content handler's scheduler, and finally stores the new sync key for the
 * collection. The key mapper is shared by every step and links server ids to integer local keys
 * and guids. applyAdds and applyChanges bind server ids into it before writing, and applyDeletes
 * drops a binding only after a successful delete.
 */
package com.pelvitec.Z7.service.eas.task;

import android.util.Log;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasCalendarSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasSDSyncContentHandlerImpl;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7AppointmentAssembler;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7MeetingParticipantAssembler;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.ItemReportHelper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.protocol.entity.AddResponse;
import com.pelvitec.eas.protocol.entity.BaseCommandResponse;
import com.pelvitec.eas.protocol.entity.ChangeResponse;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.Responses;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.setting.SettingsManager;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.token.Result;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class EasCalendarSyncManager
{
    private static final String TAG = "CalendarSyncManager";

    /**
     * Takes answered adds out of the sent new-items list by their local id.
     */
    private final ByClientIdRemover mAddsRemover = new ByClientIdRemover();
    /**
     * Takes answered changes and failed deletions out of the sent lists by server id.
     */
    private final ByServerIdRemover mByServerIdRemover = new ByServerIdRemover();

    private final EasCalendarSyncContentHandler mContentHandler;

    /**
     * Maps server ids to integer local keys and guids; it is read and updated by the add, change,
     * delete and response paths.
     */
    private KeyMapper mKeyMapper;
    /**
     * Holds the sync key per collection id, written after each response and read back by
     * getSyncKey.
     */
    private KeyStore mSyncKeyMapper;

    private EASAccount mEasAccount;

    public EasCalendarSyncManager(EASAccount easAccount, EasCalendarSyncContentHandler contentHandler)
    {
        mEasAccount = easAccount;
        mContentHandler = contentHandler;
        mKeyMapper = easAccount.getEasAccountPreferences().getKeyMapper();
        mSyncKeyMapper = easAccount.getEasAccountPreferences().getSyncKeyMapper();
    }

    /**
     * Response statuses are handled before server commands so that pending local changes are
     * settled before server data overwrites the same items.
     */
    public void handleSyncResponse(Folder folder, EasSyncResponse syncResponse)
    {
        Responses responses = syncResponse.getResponses();
        if (!responses.isEmpty())
        {
            // Ids returned here are the adds and changes that failed with a retryable status; they
            // are handed to clearPendingChanges with that set.
            Set<String> pendingItems = handleResponses(responses, syncResponse.getSentLocalChanges());
            mContentHandler.clearPendingChanges(pendingItems);
        }
        else
        {
            // With no per-item responses the pending changes are cleared as a whole.
            mContentHandler.clearPendingChanges();
        }

        ExchangeSyncContent<EasCalendarEvent> commands = syncResponse.getCommands();
        List<String> errors = new LinkedList<String>();
        if (commands != null && commands.hasChanges())
        {
            // Server adds for ids already mapped come back from applyAdds and are appended to the
            // changed list, so applyChanges updates them instead of inserting a second copy.
            Collection<EasCalendarEvent> addsAsChanges = applyAdds(commands.getNewItems(), errors);
            commands.getChanged().addAll(addsAsChanges);
            applyChanges(commands.getChanged(), errors);
            applyDeletes(commands.getDeleted(), errors);
        }

        // Failures on single items are only collected and logged; they do not stop the remaining
        // commands or the sync-key update below.
        if (errors.size() > 0 && Z7Logger.isLoggable(Level.SEVERE))
        {
            Z7Logger.log(Level.SEVERE, TAG, "Failed to apply server changes:\n" + errors);
        }

        // The key is stored after the commands were applied, under the collection id of the
        // command set.
        mSyncKeyMapper.putSyncKey(commands.getCollectionId(), syncResponse.getSyncKey());

        // Only the final response reports whatever is left in the sent lists, once every batch has
        // removed its answered items.
        if (syncResponse.isFinal())
        {
            reportLocalChangesLeft(syncResponse.getSentLocalChanges());
        }
    }

    /**
     * Counts the leftover sent items per kind: a leftover add counts as failed, while leftover
     * changes and deletes count as succeeded.
     */
    private void reportLocalChangesLeft(ExchangeSyncContent localChanges)
    {
        ItemReportHelper report = mEasAccount.getReportFactory().createCalendarReport();
        reportLocalChangesLeft(report, localChanges.getNewItems(), 1);
        reportLocalChangesLeft(report, localChanges.getChanged(), 2);
        reportLocalChangesLeft(report, localChanges.getDeleted(), 3);
    }

    /**
     * The updateType values follow the update types used in this class: 1 add, 2 change, 3 delete;
     * any other value reports nothing.
     */
    private void reportLocalChangesLeft(ItemReportHelper report, List<SyncCollection> items, int updateType)
    {
        for (int i = 0; i < items.size(); i++)
        {
            switch (updateType)
            {
                case 1:
                    report.clientAdd(TransferResult.FAIL);
                    break;
                case 2:
                    report.clientChange(TransferResult.OK);
                    break;
                case 3:
                    report.clientDelete(TransferResult.OK);
                    break;
            }
        }
    }

    /**
     * Returns local ids of adds and server ids of changes that failed with a status other than
     * success, conflict or malformed; those stay pending for the next sync. Each answered item is
     * also removed from sentLocalChanges, so the final report sees only unanswered items.
     */
    public Set<String> handleResponses(Responses responses, ExchangeSyncContent sentLocalChanges)
    {
        Set<String> localIdsLeft = new HashSet<String>();
        ItemReportHelper report = mEasAccount.getReportFactory().createCalendarReport();

        for (AddResponse addResponse : responses.getAdds())
        {
            Integer addStatus = addResponse.getStatus();
            if (EasSDSyncContentHandlerImpl.STATUS_SUCCESS.equals(addStatus))
            {
                Log.i(TAG, "Item (localId:'" + addResponse.getLocalId() + "'; serverId:'" + addResponse.getServerId() + "') " +
                        "added to server");
                // The local id must be a decimal integer string, otherwise Integer.valueOf throws
                // NumberFormatException.
                Integer localId = Integer.valueOf(addResponse.getLocalId());
                String guidKey = mKeyMapper.getGuidKey(localId);
                // Rebinds the existing local key and its guid to the id the server assigned.
                if (!mKeyMapper.updateByLocalKey(addResponse.getServerId(), localId, guidKey))
                {
                    Log.e(TAG, "Failed to re-map keys for new item " +
                            "(localId:'" + addResponse.getLocalId() + "'; serverId:'" + addResponse.getServerId() + "')");
                }
                else
                {
                    // The pending change is cleared only when the remap worked; the report still
                    // counts the add as OK either way.
                    mContentHandler.clearPendingChange(addResponse.getLocalId());
                }

                report.clientAdd(TransferResult.OK);
            }
            else
            {
                // A malformed item is not added to localIdsLeft, so it is dropped rather than
                // retried.
                if (EasSDSyncContentHandlerImpl.STATUS_MALFORMED_ITEM.equals(addStatus))
                {
                    if (Z7Logger.isLoggable(Level.WARNING))
                    {
                        Z7Logger.log(Level.WARNING, TAG, "Item (localId:'" + addResponse.getLocalId() + "') rejected by server - removing from change log");
                    }
                }
                else
                {
                    if (Z7Logger.isLoggable(Level.SEVERE))
                    {
                        Z7Logger.log(Level.SEVERE, TAG, "Add failed for item (localId:'" + addResponse.getLocalId() + "')");
                    }
                    localIdsLeft.add(addResponse.getLocalId());
                }
                report.clientAdd(TransferResult.FAIL);
            }

            mAddsRemover.remove(addResponse.getLocalId(), sentLocalChanges.getNewItems());
        }

        for (ChangeResponse changeResponse : responses.getChanges())
        {
            Integer changeStatus = changeResponse.getStatus();
            // A successful change response clears the pending entry keyed by server id.
            if (EasSDSyncContentHandlerImpl.STATUS_SUCCESS.equals(changeStatus))
            {
                if (Z7Logger.isLoggable(Level.INFO))
                {
                    Z7Logger.log(Level.INFO, TAG, "Item (serverId:'" + changeResponse.getServerId() + "') updated to server");
                }
                mContentHandler.clearPendingChange(changeResponse.getServerId());
                report.clientChange(TransferResult.OK);
            }
            else
            {
                // On conflict the pending change is dropped and the server's version is kept.
                if (EasSDSyncContentHandlerImpl.STATUS_CONFLICT.equals(changeStatus))
                {
                    if (Z7Logger.isLoggable(Level.WARNING))
                    {
                        Z7Logger.log(Level.WARNING, TAG, "Conflict for item (serverId:'" + changeResponse.getServerId() + "') - server wins");
                    }

                    mContentHandler.clearPendingChange(changeResponse.getServerId());
                }
                else if (EasSDSyncContentHandlerImpl.STATUS_MALFORMED_ITEM.equals(changeStatus))
                {
                    Log.w(TAG, "Item (serverId:'" + changeResponse.getServerId() + "') rejected by server - removing from change log");
                    mContentHandler.clearPendingChange(changeResponse.getServerId());
                }
                else
                {
                    if (Z7Logger.isLoggable(Level.SEVERE))
                    {
                        Z7Logger.log(Level.SEVERE, TAG, "Change failed for item (serverId:'" + changeResponse.getServerId() + "') - resend in next sync");
                    }

                    // Only this branch keeps the change pending for a resend; conflict and
                    // malformed are reported as FAIL but not retried.
                    localIdsLeft.add(changeResponse.getServerId());
                }
                report.clientChange(TransferResult.FAIL);
            }

            mByServerIdRemover.remove(changeResponse, sentLocalChanges.getChanged());
        }

        for (BaseCommandResponse deleteResponse : responses.getDeletions())
        {
            Integer deleteStatus = deleteResponse.getStatus();
            // Only failed deletions are reported here and taken out of the sent list; successful
            // ones stay in it, and in the final response reportLocalChangesLeft counts them as OK
            // deletes.
            if (!EasSDSyncContentHandlerImpl.STATUS_SUCCESS.equals(deleteStatus))
            {
                report.clientDelete(TransferResult.FAIL);
                mByServerIdRemover.remove(deleteResponse, sentLocalChanges.getDeleted());
            }
        }
        return localIdsLeft;
    }

    /**
     * Server ids that are not mapped are skipped silently, since there is no local item to remove.
     */
    private void applyDeletes(Collection<EasCalendarEvent> deletes, List<String> errors)
    {
        for (SyncItem toDelete : deletes)
        {
            if (mKeyMapper.containsKey(toDelete.getServerId()))
            {
                Integer nativeId = mKeyMapper.getLocalKey(toDelete);
                int folderNativeId = mKeyMapper.getLocalKey(toDelete.getParentId());
                // Builds an empty appointment record carrying only the folder and item keys, which
                // is enough for a delete.
                SyncItem2 data = new SyncItem2(
                        folderNativeId,
                        nativeId.intValue(),
                        (short) 0,
                        (short) 0,
                        (short) 101);

                Z7Appointment z7appt = new Z7Appointment(data);
                data.setUpdateFlags(0);
                data.setItemData(z7appt);
                data.setUpdateType(3);

                ItemReportHelper easStatusReportHelper = mEasAccount.getReportFactory().createCalendarReport();

                if (Result.Z7_FAILED(mContentHandler.processReceivedItemInScheduler(null, data).getResult()))
                {
                    errors.add("Item (serverId:'" + toDelete.getServerId() + "' mappedId:'" + nativeId + "') DELETE failed\n");
                    easStatusReportHelper.serverDelete(TransferResult.FAIL);
                }
                else
                {
                    // The mapping is removed only on success, so a failed delete keeps its local
                    // key.
                    mKeyMapper.remove(nativeId);
                    easStatusReportHelper.serverDelete(TransferResult.OK);
                }
            }
        }
    }

    /**
     * Each server change is resolved to the stored item through the key mapper and the sync map,
     * turned into an appointment and written with update type 2. Any lookup failure records an
     * error and moves on to the next item.
     */
    private void applyChanges(Collection<EasCalendarEvent> changes, List<String> errors)
    {
        for (EasCalendarEvent toChange : changes)
        {
            int nativeId = mKeyMapper.getLocalKey(toChange);
            int folderNativeId = mKeyMapper.getLocalKey(toChange.getParentId());
            // The mapping is refreshed with the event's uid as guid before the local item is
            // looked up.
            mKeyMapper.updateByLocalKey(toChange.getServerId(), nativeId, toChange.getUid());
            SyncItem2 data = new SyncItem2(folderNativeId, nativeId, (short) 0, (short) 0, (short) 101);

            Z7SyncMapItem syncMapItem = mContentHandler.getSyncMap().getItem(nativeId);
            int mappedItemId;
            int mappedSyncId;
            ItemKey oldSyncItemIdentifier = null;
            // A missing sync-map entry or one whose native id is not numeric makes the item
            // unresolvable, and it is skipped with an error.
            if (syncMapItem != null)
            {
                try
                {
                    mappedItemId = syncMapItem.getItemId();
                    mappedSyncId = Integer.valueOf(syncMapItem.getNativeId().toNativeId()).intValue();
                    oldSyncItemIdentifier = new SDSyncItemIdentifier(Integer.valueOf(mappedSyncId), 0, mappedItemId, (short) 257);
                }
                catch (NumberFormatException e)
                {
                    LoggerRegistry.getDefaultLogger().e(TAG, "Incorrect syncId for mappedItemId (id:" + syncMapItem.getNativeId().toNativeId() + ")");
                    errors.add("Failed to resolve nativeId for item (serverId:'" + toChange.getServerId() + "' mappedId:'" + nativeId + "') CHANGE failed\n");
                    continue;
                }
            }
            else
            {
                LoggerRegistry.getDefaultLogger().e(TAG, "No syncMapItem found for calendar item (id:" + toChange.getServerId() + ")");
                errors.add("Failed to resolve nativeId for item (serverId:'" + toChange.getServerId() + "' mappedId:'" + nativeId + "') CHANGE failed\n");
                continue;
            }
            Z7Appointment z7appt = null;
            // A partial change (see isDataProvided) is merged onto the item already stored on the
            // device; a full change rebuilds the appointment from the server data.
            if (!isDataProvided(toChange))
            {
                SyncItemData[] baseEvent = new SyncItemData[1];
                if (Result.Z7_FAILED(mContentHandler.getDataStore().getItem(null, oldSyncItemIdentifier, baseEvent)))
                {
                    LoggerRegistry.getDefaultLogger().e(TAG, "No calendar item found for mappedItem (id:" + oldSyncItemIdentifier.toNativeId() + ")");
                    errors.add("Item (serverId:'" + toChange.getServerId() + "' mappedId:'" + nativeId + "') not found in device DB. CHANGE failed\n");
                    continue;
                }
                // The stored item becomes the base, so fields the server omitted keep their device
                // values.
                data.setItemData(baseEvent[0]);
                z7appt = (Z7Appointment) baseEvent[0];
                // Copies the stored organizer onto the incoming event before participants are
                // rebuilt from it.
                setOrganizer(toChange, z7appt.getOrganizer());
                // Attendees are replaced only when the server sent attendees; otherwise the stored
                // list is kept.
                if (toChange.hasAttendees())
                {
                    z7appt.clearAttendees();
                }
                Z7AppointmentAssembler.buildZ7Participants(toChange, z7appt);
                // Exceptions are cleared and rebuilt only when the server sent them.
                if (toChange.hasExceptions())
                {
                    z7appt.clearExceptions();
                    Z7AppointmentAssembler.buildZ7Exceptions(toChange, z7appt);
                }
            }
            else
            {
                z7appt = new Z7Appointment(data);
                if (toChange.hasAttendees())
                {
                    List<Z7MeetingParticipant> attendees = null;
                    boolean attendeesProcessed = false;
                    // Attendees with no status or status 0 take their status from the stored
                    // attendee with the same email. The stored list is loaded at most once per
                    // item, and only when the data store is a Z7ClientCalendarSyncDataStore.
                    for (EasAttendee attendee : toChange.getAttendees())
                    {
                        if (attendee.getStatus() == null || attendee.getStatus().intValue() == 0)
                        {
                            if (!attendeesProcessed)
                            {
                                if (oldSyncItemIdentifier != null)
                                {
                                    if (mContentHandler.getDataStore() instanceof Z7ClientCalendarSyncDataStore)
                                    {
                                        ((Z7ClientCalendarSyncDataStore) mContentHandler.getDataStore()).getAttendees(oldSyncItemIdentifier, z7appt);
                                        attendees = z7appt.getList(Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
                                    }
                                }
                                attendeesProcessed = true;
                            }
                            if (attendees != null)
                            {
                                for (Z7MeetingParticipant z7MeetingParticipant : attendees)
                                {
                                    if (z7MeetingParticipant.getEmailAddress() != null && z7MeetingParticipant.getEmailAddress().equals(attendee.getEmail()))
                                    {
                                        attendee.setStatus(Z7MeetingParticipantAssembler.convertZ7StatusToEasStatus(z7MeetingParticipant.getStatus()));
                                        // The first email match wins; attendees with no match keep
                                        // their empty status.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                setOrganizer(toChange, z7appt.getOrganizer());
                // Attendees are cleared before the appointment is assembled so that the list holds
                // only the server's attendees.
                z7appt.clearAttendees();
                Z7AppointmentAssembler.buildAppoitment(toChange, z7appt);
            }

            data.setUpdateFlags(0);
            data.setItemData(z7appt);
            data.setUpdateType(2);

            ItemReportHelper easStatusReportHelper = mEasAccount.getReportFactory().createCalendarReport();

            if (Result.Z7_FAILED(mContentHandler.processReceivedItemInScheduler(null, data).getResult()))
            {
                errors.add("Item (serverId:'" + toChange.getServerId() + "' mappedId:'" + nativeId + "') CHANGE failed\n");
                easStatusReportHelper.serverChange(TransferResult.FAIL);
            }
            else
            {
                easStatusReportHelper.serverChange(TransferResult.OK);
            }
        }
    }

    /**
     * A null organizer leaves the event's own organizer fields untouched.
     */
    private void setOrganizer(EasCalendarEvent toChange, Z7MeetingParticipant organizer)
    {
        if (organizer != null)
        {
            toChange.setOrganizerEmail(organizer.getEmailAddress());
            toChange.setOrganizerName(organizer.getDisplayName());
        }
    }

    // Data counts as provided when start and end times are set along with at least one other field.
    private static boolean isDataProvided(EasCalendarEvent toChange)
    {
        // Example: subject and start time set with no end time gives false; start and end time set
        // with no other field also gives false, and the change is merged onto the stored item.
        boolean result = false;
        result |= toChange.getSubject() != null;
        result |= toChange.getBusyStatus() != null;
        result |= toChange.getDescription() != null;
        result |= toChange.getDuration() != null;
        result |= toChange.getAllDayEvent() != null;
        result |= toChange.getMeetingStatus() != null;
        result |= toChange.getBusyStatus() != null;
        result |= toChange.getLocation() != null;
        result |= toChange.getSensitivity() != null;
        result |= toChange.getReminder() != null;
        result |= toChange.getRecurrence() != null;
        result |= toChange.getOrganizerEmail() != null;
        result |= toChange.getOrganizerName() != null;
        result |= toChange.getUid() != null;
        result |= toChange.getUserTimeZone() != null;
        result &= toChange.getStartTime() != null;
        result &= toChange.getEndTime() != null;
        return result;
    }

    /**
     * Returns the adds whose server id is already mapped, for the caller to apply as changes; all
     * other adds are written here with update type 1.
     */
    private Collection<EasCalendarEvent> applyAdds(Collection<EasCalendarEvent> adds, List<String> errors)
    {
        Collection<EasCalendarEvent> changes = new LinkedList<EasCalendarEvent>();
        for (EasCalendarEvent toAdd : adds)
        {
            if (mKeyMapper.containsKey(toAdd.getServerId()))
            {
                changes.add(toAdd);
            }
            else
            {
                int nativeId = mKeyMapper.getLocalKey(toAdd);
                int folderNativeId = mKeyMapper.getLocalKey(toAdd.getParentId());

                // Binds the server id and uid to the local key before the item is written, so
                // later changes and deletes for this server id resolve to it.
                mKeyMapper.updateByLocalKey(toAdd.getServerId(), nativeId, toAdd.getUid());

                SyncItem2 data = new SyncItem2(folderNativeId, nativeId, (short) 0, (short) 0, (short) 101);
                data.setUpdateFlags(0);

                Z7Appointment z7appt = new Z7Appointment(data);
                Z7AppointmentAssembler.buildAppoitment(toAdd, z7appt);
                data.setItemData(z7appt);

                data.setUpdateType(1);

                // A new report helper is created for each item, as in the change and delete paths.
                ItemReportHelper easStatusReportHelper = mEasAccount.getReportFactory().createCalendarReport();

                if (Result.Z7_FAILED(mContentHandler.processReceivedItemInScheduler(null, data).getResult()))
                {
                    errors.add("Item (serverId:'" + toAdd.getServerId() + "' mappedId:'" + nativeId + "') ADD failed\n");

                    easStatusReportHelper.serverAdd(TransferResult.FAIL);
                }
                else
                {
                    easStatusReportHelper.serverAdd(TransferResult.OK);
                }
            }
        }
        return changes;
    }

    /**
     * Lower bound for the calendar filter window, in days.
     */
    private static final int EAS_CALENDAR_MIN_FILTER_DAYS = 14;

    public SyncProperties getSyncProperties()
    {
        final SyncProperties easSyncable = new SyncProperties();

        SettingsManager mediator = mEasAccount.getSettingsMediator((short) 257);

        // A missing or non-integer setting falls back to the minimum. Example: a setting of 7
        // becomes 14, and 30 stays 30.
        Object maxAge = mediator.getLatestValue(0, 1, false);
        if (maxAge instanceof Integer)
        {
            int days = (Integer) maxAge;
            if (days > EAS_CALENDAR_MIN_FILTER_DAYS)
            {
                easSyncable.setFilterDays(days);
            }
            else
            {
                easSyncable.setFilterDays(EAS_CALENDAR_MIN_FILTER_DAYS);
            }
        }
        else
        {
            easSyncable.setFilterDays(EAS_CALENDAR_MIN_FILTER_DAYS);
        }

        Object maxBodySize = mediator.getLatestValue(0, 2, false);
        if (maxBodySize instanceof Integer)
        {
            int size = (Integer) maxBodySize;
            // The setting is in kilobytes: 50 gives a truncation size of 51200. A negative or
            // non-integer value leaves the truncation size unset.
            if (size >= 0)
            {
                easSyncable.setTruncationSize(size * 1024);
            }
        }
        return easSyncable;
    }

    /**
     * Reads the key stored by handleSyncResponse; the folder's server id has to match the
     * collection id used there.
     */
    public String getSyncKey(Folder folder)
    {
        return mSyncKeyMapper.getSyncKey(folder.getServerId());
    }
}
