package com.pelvitec.Z7.app.im;

import android.view.View;

/** Approves the chat peer's request to see this user's presence. */
class ApproveClickListener implements View.OnClickListener {
    final ChatView chatView;

    ApproveClickListener(ChatView chatView) {
        this.chatView = chatView;
    }

    @Override
    public void onClick(View v) {
        chatView.approveSubscription();
    }
}
