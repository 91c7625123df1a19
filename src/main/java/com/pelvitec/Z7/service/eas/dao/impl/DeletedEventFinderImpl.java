/*
 * Finds an account's deleted calendar event by its _sync_id through the calendar content provider.
 * When CalendarProvider.isSdkAtLeast8 is set, it queries the events table for rows flagged both
 * deleted and dirty; otherwise it queries a separate deleted-events table. The first matching row
 * becomes a CalendarItem: the helper fills the whole event on the newer path but only the
 * organizer on the older one, and attendees are then loaded by the row's _id. The result is null
 * when no row matches or when the query itself is rejected.
 */
package com.pelvitec.Z7.service.eas.dao.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.calendar2.CalendarProvider;
import com.pelvitec.Z7.service.calendar2.Events;
import com.pelvitec.Z7.service.eas.dao.DeletedEventFinder;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.CalendarItem;

import java.util.logging.Level;

public class DeletedEventFinderImpl
implements DeletedEventFinder
{
    private ClientCalendarSyncDataStore helper;
    
    public DeletedEventFinderImpl(ClientCalendarSyncDataStore dataStore)
    {
        this.helper = dataStore;
    }
    
    private String buildAccountSelection(Z7Account account)
    {
        // The account name and type are written into the selection as quoted literals; only the
        // uid is passed as a bound argument.
        return "(_sync_account=\"" + account.getAccount().name + "\"" + " AND " + "_sync_account_type=\"" + account.getAccount().type + "\")";
    }
    
    public CalendarItem findDeletedEvent(Z7Account account, String uid)
    {
        CalendarItem event = null;
        
        String userEmail = account.getAccount().name;
        
        Uri srcUri;
        String whereClause;
        if (CalendarProvider.isSdkAtLeast8)
        {
            srcUri = Events.eventsUri;
            // Within this branch qualifyColumn returns the bare column name, because isSdkAtLeast8
            // is already true.
            whereClause = buildAccountSelection(account) + " AND " + "deleted" + "=1" + " AND " + qualifyColumn("_sync_dirty") + "=1" + " AND " + "_sync_id" + "=?";
        }
        else
        {
            srcUri = Events.deletedEventsUri;
            whereClause = buildAccountSelection(account) + " AND " + "_sync_id" + "=?";
        }
        // Both the events URI and the deleted-events URI carry caller_is_syncadapter=1.
        srcUri = addSyncAdapterParam(srcUri);
        
        ContentResolver resolver = account.getSession().getContext().getContentResolver();
        Cursor cursor = null;
        try
        {
            String[] projection = null;
            // A null projection asks for all columns, so the reader methods can find whatever they
            // need.
            cursor = resolver.query(srcUri, projection, whereClause, new String[] { uid }, null);
            // Only the first matching row is read, even if the logged count is greater than one.
            if ((cursor != null) && (cursor.moveToFirst()))
            {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7AppointmentDaoImpl", "# of deleted events found: " + cursor.getCount());
                }
                event = new CalendarItem();
                if (CalendarProvider.isSdkAtLeast8)
                {
                    this.helper.readEventFromCursor(cursor, event, resolver);
                }
                else
                {
                    ClientCalendarSyncDataStore.readOrganizer(cursor, event);
                }
                
                int eventIdIndex = cursor.getColumnIndex("_id");
                // getColumnIndex returns -1 when the result has no _id column, and then attendees
                // are not loaded.
                if (eventIdIndex != -1)
                {
                    int _id = cursor.getInt(eventIdIndex);
                    this.helper.loadAttendees(_id, event);
                }
            }
            return event;
        }
        catch (IllegalArgumentException e)
        {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7AppointmentDaoImpl", "Seven." + e.getMessage(), e);
            }
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after an IllegalArgumentException: it returns whatever event was built
        // before the throw, or null if the query itself failed.
        return event;
    }
    
    private static Uri addSyncAdapterParam(Uri uri)
    {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "1").build();
    }
    
    private static String qualifyColumn(String columnName)
    {
        // Before SDK 8 the column is prefixed with "Events." so that it names the Events table.
        return CalendarProvider.isSdkAtLeast8 ? columnName : "Events." + columnName;
    }
}
