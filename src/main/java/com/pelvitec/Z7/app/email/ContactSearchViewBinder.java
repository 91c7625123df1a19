/*
 * Binds contact search rows for a SimpleCursorAdapter. Column 1 is an ImageView that gets a
 * provider icon, and every other column is a TextView that gets the column's string. The icon
 * depends on the row's source and on whether any of the source's email addresses is in the
 * search's Microsoft domain list.
 */
package com.pelvitec.Z7.app.email;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ResourceHelper;

import java.util.Iterator;

class ContactSearchViewBinder implements SimpleCursorAdapter.ViewBinder {
	final ContactSearch search;
	
	
	ContactSearchViewBinder(ContactSearch search) {
		this.search = search;
	}
	
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // The address lookup runs once for every bound column, not just for the icon column.
        int sourceId = cursor.getInt(cursor.getColumnIndexOrThrow("source_id"));
        Iterator addresses = search.queryEmails(0L, sourceId).iterator();
        
        boolean isMicrosoft = false;
        // Stops at the first address whose domain matches, leaving isMicrosoft true. If there are
        // no addresses it stays false.
        while (addresses.hasNext()) {
            isMicrosoft = AppUtility.isDomainInList((String) addresses.next(), search.microsoftDomains);
            if (isMicrosoft) {
                break;
            }
        }
        switch(columnIndex) {
			case 1: {
				String source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
				int icon = 0;
				if (isMicrosoft) {
				    // Any Microsoft-domain address overrides the row's own source and shows the
				    // "eas" provider icon.
				    icon = search.stringResources.getProviderIcon("eas");
				} else {
				    // source must be non-null here. A "phonebook" source uses the built-in
				    // contacts drawable, and any other source gets its provider tab icon.
				    if (!source.equals("phonebook")) {
				        icon = ResourceHelper.getProviderTabIcon(source, 0);
				    } else {
				        icon = R.drawable.contacts;
				    }
				}
				((ImageView)view).setImageResource(icon);
				break;
			}
			default:
				((TextView)view).setText(cursor.getString(columnIndex));
				break;
		}
		// Returning true tells SimpleCursorAdapter that this binder has handled the view, so it
		// applies no default binding.
		return true;
	}
}
