/*
 * Item click listener for the chat list that starts a chat from the clicked row's view. Position
 * and id are not passed on, so the activity gets only the view.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;

/**
 * OnItemClickListener class for chat list at IM landing page
 */
class AllChatsItemClickListener implements AdapterView.OnItemClickListener {
    final AllChatsActivity activity;

    AllChatsItemClickListener(AllChatsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        activity.startChat(view);
    }
}
