/*
 * Declares two hooks, onAdded and onRemoved, each receiving a Callback.
 */
package com.pelvitec.Z7.buddy.roster;

import com.pelvitec.Z7.account2.Callback;

public interface RosterCallback {

    void onAdded(Callback callback);

    void onRemoved(Callback callback);

}
