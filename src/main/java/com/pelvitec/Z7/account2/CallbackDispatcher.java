/*
 * Turns roster add and remove notices into an active flag of true or false. It runs a DispatchTask
 * with that flag through the given account session, and the task later reports to the callback.
 */
package com.pelvitec.Z7.account2;

import com.pelvitec.Z7.buddy.roster.RosterCallback;

class CallbackDispatcher implements RosterCallback {

    private final AccountServiceImpl delegate;

    CallbackDispatcher(AccountServiceImpl promise) {
        delegate = promise;
    }

    @Override
    public void onAdded(Callback callback) {
        dispatch(true, callback);
    }

    @Override
    public void onRemoved(Callback callback) {
        dispatch(false, callback);
    }

    private void dispatch(boolean active, Callback callback) {
        delegate.start(new DispatchTask(this, active, callback));
    }
}
