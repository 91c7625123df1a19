/*
 * Runs a contact lookup query in the background for the email viewer. When the query finishes it
 * builds a contact lookup URI from the first row and hands it to the viewer's contact badge; with
 * no match it asks the viewer to refresh the badge instead.
 */
package com.pelvitec.Z7.app.email;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

class ContactLookupHandler extends AsyncQueryHandler {
    final EmailViewerBase viewer;

    public ContactLookupHandler(EmailViewerBase base, ContentResolver contentResolver) {
        super(contentResolver);
        viewer = base;
    }

    
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        Uri lookupUri = null;
        long contactId = 0;
        try {
            // Only token 0 is handled; any other token leaves lookupUri null and ends in
            // updateContactBadge.
            switch(token) {
                case 0: {
                    if (cursor != null && cursor.moveToFirst()) {
                        contactId = cursor.getLong(EmailViewerBase.CONTACT_ID_COLUMN);
                        String lookupKey = cursor.getString(EmailViewerBase.LOOKUP_KEY_COLUMN);
                        // The contact id and lookup key are read at the column positions fixed by
                        // EmailViewerBase's projection.
                        lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                    }
                    break;
                }
            }
        } 
        finally {
            // The cursor is closed on every path, including when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        if(lookupUri != null)
        	viewer.assignContactBadge(lookupUri, contactId);
        else
    		viewer.updateContactBadge();
    }
}
