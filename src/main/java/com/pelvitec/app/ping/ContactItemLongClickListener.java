/*
 * On a long press of a service icon, builds an events query for the selected contact and that
 * service, runs it through the activity and hands the cursor to the activity's events adapter.
 * Always returns true, so the long press counts as consumed.
 */
package com.pelvitec.app.ping;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * 
 * Shows the events of the selected service for the selected contact.
 *
 */
class ContactItemLongClickListener implements AdapterView.OnItemLongClickListener {
  final private PingHomeScreen activity;

  ContactItemLongClickListener(PingHomeScreen activity) {
    this.activity = activity;
  }

  @Override
  public boolean onItemLongClick(AdapterView av, View view, int position, long id) {

    int tag = (Integer) view.getTag();
    String stype = PingUiCommons.getIconNameForDrawable(tag);
    long ctId = this.activity.getSelectedContactId();
    
    String where = null; String[] eventArgs = null;
    // For "im" the filter matches on service_type only and excludes the facebook service, so it
    // takes two arguments. Other types match either service or service_type, so the tag name is
    // bound twice.
    if("im".equals(stype)) {
        //query all IM services except Facebook
        where = "fk_contact_id = ? AND (service <> 'facebook' AND service_type=? )";
        eventArgs = new String[]{""+ctId, stype};
    } else {
        where = "fk_contact_id = ? AND (service =? OR service_type=? )";
        eventArgs = new String[]{""+ctId, stype, stype};
    }
    Cursor events = this.activity.queryEvents(where, eventArgs);
    
    // Without an adapter the queried cursor is not passed on, and only a SEVERE log records it.
    if(this.activity.eventsAdapter!=null) {
        this.activity.eventsAdapter.update(ctId, where, events);
    } else {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE,"PingHomeScreen"," EventsAdapter is NULL");
        }
    }
    
    return true;
  }
}
