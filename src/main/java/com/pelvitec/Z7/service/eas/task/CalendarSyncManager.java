/*
 * Applies an ActiveSync calendar Sync response to the local calendar store and reports each item's
 * outcome. applyResponse first handles the server's statuses for items the client sent, pruning
 * the change log down to the ids that must be resent. It then applies the server's new, updated
 * and deleted events through changeLog.runWithWait, collects failures as text and logs them, and
 * stores the folder's new sync key. keyMapper links server ids, local ids and UIDs.
 * serverKeyResolver keeps one sync key per folder server id. getSettings turns account settings
 * into filter and truncation values for the request.
 */
package com.pelvitec.Z7.service.eas.task;

import android.util.Log;

import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.EasCalendarSyncContentHandler;
import com.pelvitec.mail.service.eas.EasContentHandler;
import com.pelvitec.Z7.service.eas.convert.AppointmentConverter;
import com.pelvitec.Z7.service.eas.convert.AttendeeConverter;
import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.CalendarReportHelper;
import com.pelvitec.Z7.service.reporting.helpers.ItemReportHelper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.calendar.sync.SyncProperties;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.PropertyNode;
import com.pelvitec.eas.model.SimplePropertyNode;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.eas.model.TextNode;
import com.pelvitec.eas.calendar.Attendee;
import com.pelvitec.eas.calendar.CalendarEvent;
import com.pelvitec.token.Result;
import com.pelvitec.setting.SettingSink;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncKeyInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class CalendarSyncManager
{
	// Private Data Members ....................................................

	private               EasAccount				         account;
	private final         ByNameFinder                 pendingItems     = new ByNameFinder();
	private final         ByIdFinder                   responseHandler  = new ByIdFinder();
	private               KeyMapper                    keyMapper;
	private               KeyStore                     serverKeyResolver;
	private final         EasCalendarSyncContentHandler changeLog;

	// Public Constructors .....................................................

	public CalendarSyncManager(EasAccount account, EasCalendarSyncContentHandler changeLog)
	{
		this.account          = account;
		this.changeLog        = changeLog;
		this.keyMapper        = account.getAccountPreferences().getItemCache();
		this.serverKeyResolver = account.getAccountPreferences().getSyncKeyMap();
	}

	// Public Methods ..........................................................

	public void applyResponse(Folder folder, SyncResponse response)
	{
		SyncResponses responses = response.getChanges();
		if (!responses.isEmpty())
		{
			// Client-side results are handled before any server change is applied. The change log
			// keeps only the ids that handleSyncResults reports as failed, and is flushed when the
			// response carries no client results.
			changeLog.clearPendingExcept(handleSyncResults(responses, response.getFirstCollection()));
		}
		else
		{
			changeLog.flushLog();
		}
		SyncChanges changes     = response.getCollection();
		List        failures    = new LinkedList();
		if (changes != null)
		{
			if (changes.hasChanges())
			{
				// Server "new" items whose server id is already mapped come back from addItems and
				// are appended to the updated list. Adds therefore run before changes so that
				// these items are applied as changes; deletes run last.
				Collection converted = addItems(changes.getNewItems(), failures);
				changes.getUpdatedItems().addAll(converted);
				changeItems(changes.getUpdatedItems(), failures);
				deleteItems(changes.getDeletedItems(), failures);
			}
		}
		if (failures.size() > 0)
		{
			if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "CalendarSyncManager", "Failed to apply server changes:\n" + failures);
			}
		}
		// The sync key is stored under the collection's folder id only after every item has been
		// applied.
		serverKeyResolver.putKeyValue(changes.getFolderId(), response.getSyncKey());
		if (response.isMoreAvailable())
		{
			// Client counters for the first collection are reported only when the server says more
			// data is available.
			reportResults(response.getFirstCollection());
		}
	}

	private void reportResults(SyncChanges collection)
	{
		CalendarReportHelper reporter = account.getReporter().getCalendarHelper();

		reportItemStatus(reporter, collection.getNewItems(), 1);
		reportItemStatus(reporter, collection.getUpdatedItems(), 2);
		reportItemStatus(reporter, collection.getDeletedItems(), 3);
	}

	// type: 1 = add, 2 = change, 3 = delete
	private void reportItemStatus(ItemReportHelper reporter, List collection, int type)
	{
        // A list of n elements produces n reports of the kind chosen by type; a type outside 1 to
        // 3 produces no report.
        for (int i=0; i<collection.size(); i++)
        {
            switch (type)
            {
                case 1:
                    reporter.reportClientAdds(TransferResult.FAIL);
                    break;
                case 2:
                    reporter.reportClientChanges(TransferResult.OK);
                    break;
                case 3:
                    reporter.reportClientDeletes(TransferResult.OK);
                    break;
             }
        }
	}

	/**
	 * Returns the ids that should stay pending for resend. For adds, status ONE re-keys the local
	 * id to the new server id, and SIX drops the item. For changes, ONE, SEVEN and SIX all remove
	 * the pending entry. Any other status puts the id in the set. Deletes never add to the set and
	 * are reported only when their status is not ONE.
	 */
	public Set handleSyncResults(SyncResponses        responses,
			                     SyncChanges collection)
	{
		Set  failedIds = new HashSet();
		Integer    status;
		ItemReportHelper reporter = account.getReporter().getCalendarHelper();

		for (TextNode item : (Iterable<TextNode>) responses.getAdds())
		{
			status = item.getStatus();
			if (EasContentHandler.ONE.equals(status))
			{
				Log.i("CalendarSyncManager", "Item (localId:'" + item.getText() + "'; serverId:'"+item.getServerId()+"') added to server");
				// The add result's text carries the local id as a decimal string. For example,
				// "42" gives localId 42, its guid is looked up, and updateByLocalKey(serverId, 42,
				// guid) re-maps it. Non-numeric text makes Integer.valueOf throw.
				Integer localId = Integer.valueOf(item.getText());
				String guid    = keyMapper.getGuidForLocalKey(localId);
				if (!keyMapper.updateByLocalKey(item.getServerId(), localId, guid))
				{
					Log.e("CalendarSyncManager", "Failed to re-map keys for new item (localId:'" + item.getText() + "'; serverId:'"+item.getServerId()+"')");
				}
				else
				{
					// The pending entry is removed only when the re-map succeeds. The add is still
					// reported OK either way.
					changeLog.removePendingItem(item.getText());
				}
				reporter.reportClientAdds(TransferResult.OK);
			}
			else
			{
				if (EasContentHandler.SIX.equals(status))
				{
					if (Z7Logger.isLoggable(Level.WARNING))
					{
						Z7Logger.log(Level.WARNING, "CalendarSyncManager", "Item (localId:'" + item.getText() + "') rejected by server - removing from change log");
					}
				}
				else
				{
					if (Z7Logger.isLoggable(Level.SEVERE))
					{
						Z7Logger.log(Level.SEVERE, "CalendarSyncManager", "Add failed for item (localId:'" + item.getText() + "')");
					}
					// Failed adds are keyed by the local-id text, while failed changes are keyed
					// by server id, so one set holds both kinds. For example, adds "5" with status
					// ONE and "6" with an unknown status return {"6"}.
					failedIds.add(item.getText());
				}
				reporter.reportClientAdds(TransferResult.FAIL);
			}
			pendingItems.findByName(item.getText(), collection.getNewItems());
		}
		for (SimplePropertyNode item : (Iterable<SimplePropertyNode>) responses.getChanges())
		{
			status = item.getStatus();
			if (EasContentHandler.ONE.equals(status))
			{
				if (Z7Logger.isLoggable(Level.INFO))
				{
					Z7Logger.log(Level.INFO, "CalendarSyncManager", "Item (serverId:'" + item.getServerId() + "') updated to server");
				}
				changeLog.removePendingItem(item.getServerId());
				reporter.reportClientChanges(TransferResult.OK);
			}
			else
			{
				if (EasContentHandler.SEVEN.equals(status))
				{
					if (Z7Logger.isLoggable(Level.WARNING))
					{
						Z7Logger.log(Level.WARNING, "CalendarSyncManager", "Conflict for item (serverId:'" + item.getServerId() + "') - server wins");
					}
					changeLog.removePendingItem(item.getServerId());
				}
				else
				{
					if (EasContentHandler.SIX.equals(status))
					{
						Log.w("CalendarSyncManager", "Item (serverId:'" + item.getServerId() + "') rejected by server - removing from change log");
						changeLog.removePendingItem(item.getServerId());
					}
					else
					{
						if (Z7Logger.isLoggable(Level.SEVERE))
						{
							Z7Logger.log(Level.SEVERE, "CalendarSyncManager", "Change failed for item (serverId:'" + item.getServerId() + "') - resend in next sync");
						}
						failedIds.add(item.getServerId());
					}
				}
				reporter.reportClientChanges(TransferResult.FAIL);
			}
			responseHandler.findById(item, collection.getUpdatedItems());
		}
		for (PropertyNode item : (LinkedList<PropertyNode>) responses.getDeletions())
		{
			status = item.getStatus();
			if (!EasContentHandler.ONE.equals(status))
			{
				reporter.reportClientDeletes(TransferResult.FAIL);
				responseHandler.findById(item, collection.getDeletedItems());
			}
		}
		return (failedIds);
	}

	// Private Methods .........................................................

	private void deleteItems(Collection changes, List failures)
	{
		SyncItem2 item;
        Integer    localId;
        Integer    parentId;
		Iterator   elements;
		CalendarEvent     change;
		ItemReportHelper reporter;

		// Only deletes whose server id is already mapped are applied. Unknown server ids are
		// skipped without a failure entry or a report.
		elements = changes.iterator();
		while (elements.hasNext())
		{
			change = (CalendarEvent)elements.next();
			if (keyMapper.containsServerKey(change.getServerId()))
			{
				localId  = keyMapper.getOrCreateLocalKey(change);
				parentId = keyMapper.getLocalKeyForServerKey(change.getParentId());
				// Update type 3 marks a delete, matching 1 for adds and 2 for changes in addItems
				// and changeItems.
				item     = new SyncItem2(parentId.intValue(), localId.intValue(), (short) 0, (short) 0, (short) 101);
				CalendarItem calendarEvent = new CalendarItem(item);
				item.setUpdateFlags(0);
				item.setItemData(calendarEvent);
				item.setUpdateType(3);
				reporter = account.getReporter().getCalendarHelper();
				if (Result.isFailure(changeLog.runWithWait(null, item).getResult()))
				{
					failures.add("Item (serverId:'" + change.getServerId() + "' mappedId:'" + localId + "') DELETE failed\n");
					reporter.reportServerDeletes(TransferResult.FAIL);
				}
				else
				{
					// If successful, remove the id from the key mapper
					keyMapper.deleteByLocalKey(localId);
					reporter.reportServerDeletes(TransferResult.OK);
				}
			}
		}
	}

	private void changeItems(Collection changes, List failures)
	{
		SyncItem2    item;
        Integer       itemId;
        Integer       itemParentId;
		SyncMapItem mappedItem;
		CalendarEvent                change;
		ItemReportHelper reporter;

		// For each changed event the local id is resolved or created and the mapping is refreshed
		// with the event's UID. The sync map entry then gives the native id of the stored event. A
		// change with start, end and another field is rebuilt from scratch; otherwise the stored
		// event is loaded and only attendees and exceptions are overlaid.
		for (CalendarEvent changedEvent : (Collection<CalendarEvent>) changes)
		{
			change = changedEvent;
			itemId       = keyMapper.getOrCreateLocalKey(change);
			itemParentId = keyMapper.getLocalKeyForServerKey(change.getParentId());
			keyMapper.updateByLocalKey(change.getServerId(), itemId, change.getUid());
            item   = new SyncItem2(itemParentId.intValue(), itemId.intValue(), (short) 0, (short) 0, (short) 101);
            mappedItem = changeLog.getSyncMap().findItem(itemId.intValue());
			if (mappedItem != null)
			{
            	ItemKey actualId;

            	try
            	{
            		// The native id key must parse as an int. For example, "17" gives 17, while
            		// "abc" throws NumberFormatException, which is logged, recorded as a failure,
            		// and the item is skipped.
            		int itemNativeId = Integer.valueOf(mappedItem.getNativeId().getKey()).intValue();
            		actualId = new SyncItemIdentifier(Integer.valueOf(itemNativeId), 0, mappedItem.getItemId(), (short) 257);
            	}
            	catch (NumberFormatException nfe)
            	{
            		LoggerRegistry.getDefaultLogger().finest("CalendarSyncManager", "Incorrect syncId for mappedItemId (id:" + mappedItem.getNativeId().getKey() + ")");
					failures.add("Failed to resolve nativeId for item (serverId:'" + change.getServerId() + "' mappedId:'" + itemId + "') CHANGE failed\n");
					continue;
            	}
                CalendarItem calendarEvent;
            	if (hasAnyField(change))
            	{
                    calendarEvent = new CalendarItem(item);
                    if (change.hasAttendees())
					{
						List                       mappedAttendeesList       = null;
						boolean getOriginalAttendees = false;

						for (Attendee attendee : (Iterable<Attendee>) change.getAttendees())
						{
							// An attendee with no status or status 0 takes its status from the
							// stored event, matched by stored title equal to attendee name, and
							// the first match wins. The stored event is read at most once per
							// change, because the flag is set even when no read happens.
							if (attendee.getAttendeeStatus() == null || attendee.getAttendeeStatus().intValue() == 0)
							{
								if (!getOriginalAttendees)
								{
									// The stored attendees can only be read when the data store is
									// a ClientCalendarSyncDataStore; otherwise the list stays null
									// and statuses are left as sent.
									if (actualId != null && changeLog.getDataStore() instanceof ClientCalendarSyncDataStore)
									{
										((ClientCalendarSyncDataStore)changeLog.getDataStore()).readEventForItem(actualId, calendarEvent);
										mappedAttendeesList = calendarEvent.getList(ContactFields.ATTENDEES);
									}
									getOriginalAttendees = true;
								}
								if (mappedAttendeesList != null)
								{
									for (Object object : mappedAttendeesList)
									{
										SyncKeyInfo attendeeInfo = (SyncKeyInfo) object;
										if (attendeeInfo.getTitle() != null && attendeeInfo.getTitle().equals(attendee.getName()))
										{
											attendee.setAttendeeStatus(AttendeeConverter.mapAttendeeType(attendeeInfo.getFlags().intValue()));
											break;
										}
									}
								}
							}
						}
					}
                	// When the recurrence info is present, its title becomes the organizer display
                	// name and its key becomes the organizer email.
                	applyMappedIds(change, calendarEvent.getRecurrence());
					// Attendees are cleared before encoding so that the rebuilt event holds only
					// the attendees from the change.
					calendarEvent.clearAttendees();
					AppointmentConverter.encodeItem(change, calendarEvent);
            	}
            	else
            	{
            		SyncItemData[] candidates = new SyncItemData[1];
            		// The stored event is fetched through a one-element array. If the fetch fails,
            		// the change is recorded as failed and skipped.
            		if (Result.isFailure(changeLog.getDataStore().getItemData(null, actualId, candidates)))
                	{
                		LoggerRegistry.getDefaultLogger().finest("CalendarSyncManager", "No calendar item found for mappedItem (id:" + actualId.getKey() + ")");
    					failures.add("Item (serverId:'" + change.getServerId() + "' mappedId:'" + itemId + "') not found in device DB. CHANGE failed\n");
    					continue;
                	}
            		item.setItemData(candidates[0]);
            		calendarEvent = (CalendarItem)candidates[0];
            		applyMappedIds(change, calendarEvent.getRecurrence());
            		// Existing attendees are cleared only when the change carries attendees, but
            		// encodeAttendees runs in both cases.
            		if (change.hasAttendees())
					{
						calendarEvent.clearAttendees();
					}
					AppointmentConverter.encodeAttendees(change, calendarEvent);
            		// Exceptions are replaced as a whole: all child items are dropped and
            		// re-encoded from the change.
            		if (change.hasExceptions())
					{
						calendarEvent.clearChildren();
						AppointmentConverter.encodeSubItems(change, calendarEvent);
					}
                }
            	item.setUpdateFlags(0);
                item.setItemData(calendarEvent);
                item.setUpdateType(2);
				reporter = account.getReporter().getCalendarHelper();
                if (Result.isFailure(changeLog.runWithWait(null, item).getResult()))
                {
                	failures.add("Item (serverId:'" + change.getServerId() + "' mappedId:'" + itemId + "') CHANGE failed\n");
					reporter.reportServerChanges(TransferResult.FAIL);
                }
				else
				{
					reporter.reportServerChanges(TransferResult.OK);
				}
			}
			else
			{
				// Without a sync map entry the change is only recorded as failed; no server-change
				// report is sent.
				LoggerRegistry.getDefaultLogger().finest("CalendarSyncManager", "No syncMapItem found for calendar item (id:" + change.getServerId() + ")");
				failures.add("Failed to resolve nativeId for item (serverId:'" + change.getServerId() + "' mappedId:'" + itemId + "') CHANGE failed\n");
			}
		}
	}

	private void applyMappedIds(CalendarEvent change, SyncKeyInfo data)
	{
		if (data != null)
		{
			change.setOrganizerDisplayName(data.getTitle());
			change.setOrganizerEmail(data.getKey());
		}
	}

	// True when the change has start and end times and at least one other field
	private static boolean hasAnyField(CalendarEvent change)
	{
		// The non-short-circuit operators evaluate every getter. For example, start and end set
		// with only a subject gives true; start and end with nothing else gives false; a missing
		// end time gives false.
		return ((change.getBusyStatus() != null |
				 false |
				 change.getSensitivity() != null |
				 change.getLocation() != null |
				 change.getReminderMinutes() != null |
				 change.getDescription() != null |
				 change.getMeetingStatus() != null |
				 change.getSensitivity() != null |
				 change.getLastModified() != null |
				 change.getDuration() != null |
				 change.getAllDayEvent() != null |
				 change.getOrganizerDisplayName() != null |
				 change.getOrganizerEmail() != null |
				 change.getTimeZone() != null |
				 change.getUid() != null |
				 change.getSubject() != null) &
				 change.getStartTime() != null &
				 change.getEndTime() != null);
	}

	private Collection addItems(Collection changes, List failures)
	{
		Collection                   response;
		SyncItem2    item;
        Integer       itemId;
        Integer       itemParentId;
        CalendarEvent change;
		ItemReportHelper reporter;

		// Server items whose server id is already mapped are not inserted. They are returned, and
		// applyResponse applies them as changes. For example, new items A (mapped) and B
		// (unmapped) return [A] and insert only B.
		response = new LinkedList();
		for (Iterator elements = changes.iterator(); elements.hasNext(); )
		{
			change = (CalendarEvent)elements.next();
			if (keyMapper.containsServerKey(change.getServerId()))
			{
				response.add(change);
			}
			else
			{
				itemId  = keyMapper.getOrCreateLocalKey(change);
				itemParentId = keyMapper.getLocalKeyForServerKey(change.getParentId());
				// The new local key is mapped to the server id and UID before the insert runs. A
				// failed insert is reported as FAIL but the mapping is not removed.
				keyMapper.updateByLocalKey(change.getServerId(), itemId, change.getUid());
				item = new SyncItem2(itemParentId.intValue(), itemId.intValue(), (short) 0, (short) 0, (short) 101);
				item.setUpdateFlags(0);
                CalendarItem calendarEvent = new CalendarItem(item);
                AppointmentConverter.encodeItem(change, calendarEvent);
				item.setItemData(calendarEvent);
				item.setUpdateType(1);
				reporter = account.getReporter().getCalendarHelper();
                if (Result.isFailure(changeLog.runWithWait(null, item).getResult()))
                {
					failures.add("Item (serverId:'" + change.getServerId() + "' mappedId:'" + itemId + "') ADD failed\n");
					reporter.reportServerAdds(TransferResult.FAIL);
                }
				else
				{
					reporter.reportServerAdds(TransferResult.OK);
				}
			}
		}
		return (response);
	}

    public SyncProperties getSettings()
    {
        SyncProperties settings = new SyncProperties();
        SettingSink                   deviceSettings;
        Object                        daysAge;

        // Filtered days take the first setting only when it is an Integer above 14; anything else,
        // including a missing value, gives 14. For example, 30 stays 30 and 7 becomes 14.
        deviceSettings = account.getSettingsMediator((short) 257);
        daysAge        = deviceSettings.getValue(0, 1, false);
        if (daysAge instanceof Integer)
        {
		    if (((Integer)daysAge).intValue() > 14)
		    {
			    settings.setFilteredDays(((Integer)daysAge).intValue());
		    }
		    else
		    {
			    settings.setFilteredDays(14);
		    }
        }
	    else
	    {
		    settings.setFilteredDays(14);
	    }
	    // The second setting is a size in kilobytes, so 5 becomes a truncation size of 5120. A
	    // negative or non-Integer value leaves truncation unset.
	    daysAge = deviceSettings.getValue(0, 2, false);
	    if (daysAge instanceof Integer)
	    {
		    if (((Integer)daysAge).intValue() >= 0)
		    {
			    settings.setTruncationSize(((Integer)daysAge).intValue() * 1024);
		    }
	    }
        return (settings);
    }

    public String getServerKey(Folder target)
    {
        // Returns the sync key stored for the folder's server id, or the key store's default when
        // none is stored.
        return (serverKeyResolver.getKeyOrDefault(target.getServerId()));
    }
}
