package com.pelvitec.Z7.app.im;

/**
 * Callback that closes the chat unless the session is restored from the
 * intent.
 */
class NewChatCallback implements com.pelvitec.Z7.account2.Callback {
    final NewChatActivity activity;

    NewChatCallback(NewChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        // The result is expected to be Void, which is always null.
        onVoidResult((Void)result);
    }

    public void onVoidResult(final Void result) {
        // The chat is closed only when the session cannot be restored from the intent.
        if (!activity.onRestoreSession(activity.getIntent())) {
            activity.accountManager.getContentStore(activity.chatView.getAccountId()).buddy(
                    activity.chatView.getUsername()).close();
        }
    }
}
