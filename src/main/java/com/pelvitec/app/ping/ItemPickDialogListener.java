/*
 * Handles a click in a list of contact actions: the clicked index selects the ContactAction from
 * the adapter, and the activity launches it for the service given at construction.
 */
package com.pelvitec.app.ping;

import android.content.DialogInterface;

import com.pelvitec.Z7.app.ping.adapters.ABDataAdapter;
import com.pelvitec.Z7.common.contact.ContactAction;

/**
 * 
 * Starts appropriate Activity for selected contact action.
 *
 */
class ItemPickDialogListener implements DialogInterface.OnClickListener {
    private final PingHomeScreen activity;
    private final ABDataAdapter adapter;
    private final String service;
      
      ItemPickDialogListener(PingHomeScreen activity, ABDataAdapter adapter, String service) {
        this.activity = activity;
        this.adapter = adapter;
        this.service = service;
      }

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // which is used directly as an adapter position, so the dialog's items must come from this
        // adapter in the same order.
        ContactAction ca = (ContactAction) this.adapter.getItem(which);
        activity.launchContactAction(ca, service);
      }
}
