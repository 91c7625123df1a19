/*
 * Turns a click on a service icon into a contact action. The icon's tag gives the service name and
 * the activity supplies the selected contact. A single action found for both is launched directly,
 * and several are offered in a chooser.
 */
package com.pelvitec.app.ping;

import android.view.View;
import android.widget.AdapterView;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.common.contact.ContactAction;

import java.util.ArrayList;

/**
 * 
 * Launch contact action when event service icon is selected.
 *
 */
class ContactItemClickListener implements AdapterView.OnItemClickListener {
  final private PingHomeScreen activity;
  
  ContactItemClickListener(PingHomeScreen activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // The tag must hold an Integer drawable id: a null tag fails on unboxing, and any other type
    // fails the cast.
    int tag = (Integer) view.getTag();
    String service = PingUiCommons.getIconNameForDrawable(tag);
    long contactId = this.activity.getSelectedContactId();

    ArrayList<ContactAction> actions = PingUiCommons.getServiceEvents(contactId, service,
        activity.getApplicationContext());

    // A null or empty action list does nothing.
    if (actions != null) {
      /**Show available actions...*/
      if (actions.size() == 1 ) {
        final ContactAction action = actions.get(0); //only one available
        activity.launchContactAction(action, service);
      }
      else if (actions.size() > 1) {
        activity.showAddressBookChooser(actions, service);
      }
    }
  }
}
