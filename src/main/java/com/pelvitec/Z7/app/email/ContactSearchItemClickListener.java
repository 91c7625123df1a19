/*
 * Reacts to a tap on a contact search result. In pick mode it returns the choice through
 * selectEmail. Otherwise it opens the contact: rows that carry a raw contact id go to the platform
 * contacts viewer, and other rows go to the app's own contact viewer, built from the search URI
 * and the row id.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.pelvitec.Z7.app.ViewContactActivity;
import com.pelvitec.Z7.common.contract.Search;
import com.pelvitec.Z7.shared.Z7Logger;

class ContactSearchItemClickListener implements AdapterView.OnItemClickListener {
    final ContactSearch search;

    ContactSearchItemClickListener(ContactSearch search) {
        this.search = search;
    }
    
    /** {@inheritDoc} */
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        SimpleCursorAdapter adapter =  (SimpleCursorAdapter) parent.getAdapter();
        // The cursor must be moved to the tapped row before column 4 is read; that column holds
        // the raw contact id, and zero means the row has none.
        adapter.getCursor().moveToPosition(position);
        int iId = adapter.getCursor().getInt(4);
        if (Intent.ACTION_PICK.equals(search.getIntent().getAction())) {
            search.selectEmail(id, iId);
        }
        else {
            if (iId != 0) {
                // Maps the raw contact to its aggregate contact. For example, raw id 42 gives the
                // selection "_id=42", and the first row's CONTACT_ID becomes the path segment of
                // the Contacts URI that is viewed.
                String selection = ContactsContract.RawContacts._ID + "=" + iId;
                Cursor cursor = search.getContentResolver().query(
                        ContactsContract.RawContacts.CONTENT_URI, 
                        new String[]{ ContactsContract.RawContacts.CONTACT_ID }, 
                        selection, 
                        null, 
                        null);
                
                // A null cursor or an empty result opens nothing; the finally block closes the
                // cursor even if starting the activity throws.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int i = cursor.getInt(0);
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(i));
                            
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            search.startActivity(intent);  
                            Z7Logger.fine("ContactSearch", "uri:" + uri+" orgId:"+iId);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                Z7Logger.finest("ContactSearch", "setOnItemClickListener="+position);
                // On this path the list row id, not the raw contact id, identifies the contact
                // within the app's search content.
                Uri uri = Uri.withAppendedPath(Search.searchUri, String.valueOf(id));
                
                Intent intent = new Intent(search, ViewContactActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                search.startActivity(intent);
                Z7Logger.finest("ContactSearch", "uri:" + uri);
            }
        }
    }
}
