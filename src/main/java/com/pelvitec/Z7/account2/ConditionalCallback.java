/*
 * Final step of checkWithFallback: on false it only calls onStop, and on true it calls onStart and
 * then requests the remote service for the callback; a null lifecycle callback is skipped.
 */
package com.pelvitec.Z7.account2;

class ConditionalCallback implements Callback {
    final AccountServiceImpl owner;
    final LifecycleCallback onSuccess;
    final RemoteCallback callback;

    ConditionalCallback(AccountServiceImpl owner, LifecycleCallback onSuccess, RemoteCallback callback) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.callback = callback;
    }

    public void onResult(Boolean proceed) {
        if (!proceed) {
            if (onSuccess != null) onSuccess.onStop();
        } else {
            if (onSuccess != null) onSuccess.onStart();
            owner.sync.request(owner.handler, callback);
        }
    }

    @Override
    public void onResult(Object result) {
        onResult((Boolean) result);
    }
}
