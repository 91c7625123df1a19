/*
 * Reacts to connection bundles for the contact list activity. The single "event-id" integer is
 * decoded twice: once as an AccountRef for roster changes and once as a CallbackType for login
 * events. Each non-null result is handled in its own switch. Roster events for the activity's
 * account requery the adapter's groups, ping group and online group. Login callbacks for that
 * account update the activity's relogin state.
 */
package com.pelvitec.Z7.app.im;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.AccountRef;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Listens for transport events and handles them accordingly.
 *
 * @see ContactListActivity
 */
public class ContactListEventHandler extends ConnectionListener {
    final ContactListActivity activity;
    public ContactListEventHandler(ContactListActivity ctx, Handler h) {
        super(h);
        activity = ctx;
    }

    @Override
    public void onBundle(Bundle bundle) {
        Z7Logger.finest("ContactListActivity", bundle.toString());

        // Both lookups use the same id. Either may return null, and each switch below runs only
        // when its value is non-null.
        CallbackType event = CallbackType.fromId(bundle.getInt("event-id"));
        AccountRef ref = AccountRef.fromId(bundle.getInt("event-id"));

        if(ref != null) {
            Z7Logger.finest("ContactListActivity", "Handling " + ref);
            switch(ref) {
                case IM_CALLBACK_CONTACT_REMOVED:
                case IM_CALLBACK_ROSTER_UPDATED:
                    int accountId = bundle.getInt("account-id");
                    if(activity.accountId == accountId) {
                        // Only while the list view is not shown does this collapse and re-expand
                        // every group that is currently expanded; collapsed groups are left as
                        // they are.
                        if(!activity.listView.isShown()) {
                            if(activity.listView.adapter != null) {
                                // Collapse and re-expand the expanded groups
                                for(int group : activity.listView.adapter.getGroupPositions()) {
                                    if(activity.listView.contactsList.isGroupExpanded(group)) {
                                        activity.listView.contactsList.collapseGroup(group);
                                        activity.listView.contactsList.expandGroup(group);
                                    }
                                }
                            }
                        }
                    }
                    // fall through to the refresh below
                case IM_CALLBACK_CONTACT_ADDED:
                case IM_CALLBACK_CONTACT_CHANGED:
                    // Assigned again because jumping straight to these labels skips the earlier
                    // assignment. The switch is one scope, so the variable is declared there but
                    // unset.
                    accountId = bundle.getInt("account-id");
                    if(activity.accountId == accountId) {
                        if(activity.listView.adapter != null) {
                            // All four roster events reach this point, so a removal or roster
                            // update for the matching account also requeries all three group sets.
                            activity.listView.adapter.requeryGroups();
                            activity.listView.adapter.requeryPingGroup();
                            activity.listView.adapter.requeryOnlineGroup();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if(event != null) {
            Z7Logger.finest("ContactListActivity", "Handling " + event);
            switch(event) {
                case Z7_CALLBACK_RELOGIN_REQUIRED:
                    // For this callback the account id comes in the "result" key, not
                    // "account-id".
                    if(bundle.getInt("result") == activity.accountId) {
                        activity.reloginState = ReloginState.RELOGIN_IN_PROGRESS;
                    }
                    break;
                case Z7_CALLBACK_LOGIN_RESULT:
                    if(bundle.getInt("result") == activity.accountId) {
                        // A missing "obj" flag counts as failure, so the state becomes
                        // RELOGIN_FAILED.
                        boolean success = bundle.getBoolean("obj", false);

                        activity.reloginState = success ?
                            ReloginState.RELOGIN_SUCCESSFUL : ReloginState.RELOGIN_FAILED;

                    }
                    break;
                default:
                    break;
            }
        }

    }
}
