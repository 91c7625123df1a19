/*
 * Opens the smiley picker as an activity-managed dialog, using the button's view id as the dialog
 * id.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

import com.valrevio.Z7.R;

class SmileyButtonClickListener implements View.OnClickListener {
	final ChatView chatView;

	SmileyButtonClickListener(ChatView chatView) {
		this.chatView = chatView;
	}

	@Override
	public void onClick(View v) {
		chatView.activity.showDialog(R.id.smiley_button);
	}
}
