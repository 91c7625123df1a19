package com.pelvitec.app.ping;

import android.view.View;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.customui.OnItemLongClickListener;
import com.pelvitec.customui.Z7AdapterView;

/**
 * 
 * Opens the contact of a long-pressed item.
 *
 */
class ContactLongPressHandler implements OnItemLongClickListener {
    final private PingHomeScreen activity;
    
    /**
     * Constructor for contact long press handler.
     * 
     * @param activity Activity object.
     */
    ContactLongPressHandler(PingHomeScreen activity){
        this.activity = activity;
    }
    
    @Override
    public boolean onItemLongClick(Z7AdapterView adapterView, final View view,
            final int position, long id) {
        // The item id is mapped to a contact id before opening. The long press is always reported
        // as handled.
        final long contactId = PingUiCommons.lookupContactId(id, activity.getApplicationContext());
        activity.openContact(contactId);
        return true;
    } 
}
