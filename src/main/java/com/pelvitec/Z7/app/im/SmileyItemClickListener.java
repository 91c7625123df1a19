/*
 * Inserts the picked smiley plus a trailing space into the chat input. It then dismisses the
 * managed dialog whose id is the smiley button's view id, the same id SmileyButtonClickListener
 * opens.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;

import com.valrevio.Z7.R;

class SmileyItemClickListener implements AdapterView.OnItemClickListener {
	final ChatView chatView;

	SmileyItemClickListener(ChatView chatView) {
		this.chatView = chatView;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		String smiley = (String) parent.getItemAtPosition(position);
		chatView.insertText((new StringBuilder()).append(smiley).append(" ").toString());
		chatView.activity.dismissDialog(R.id.smiley_button);
	}
}
