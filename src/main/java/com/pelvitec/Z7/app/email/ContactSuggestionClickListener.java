/*
 * When an item in the suggestion dialog is tapped, reads the term at that list position and starts
 * a contact search for it.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ContactSuggestionClickListener implements DialogInterface.OnClickListener {
    final ContactSearch search;
    
    
    ContactSuggestionClickListener(ContactSearch search) {
        this.search = search;
    }
    
    
    public void onClick(DialogInterface dialog, int which) {
        String term = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);
        search.startSearch(term);
    }
}
