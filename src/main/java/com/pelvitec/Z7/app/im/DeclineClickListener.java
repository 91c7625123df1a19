package com.pelvitec.Z7.app.im;

import android.view.View;

/** Declines the chat peer's request to see this user's presence. */
class DeclineClickListener implements View.OnClickListener {
    final ChatView chatView;

    DeclineClickListener(ChatView chatView) {
        this.chatView = chatView;
    }

    @Override
    public void onClick(View v) {
        chatView.declineSubscription();
    }
}
