/*
 * Maps hardware key-down presses in the chat input to send, newline and delete behaviour.
 */
package com.pelvitec.Z7.app.im;

import android.view.KeyEvent;
import android.view.View;

class ChatKeyListener implements View.OnKeyListener {
	final ChatView chatView;

	ChatKeyListener(ChatView chatView) {
		this.chatView = chatView;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return false;
		switch (keyCode) {
		case 23:
			chatView.sendMessage();
			return true;
		case 66:
			// Enter inserts a newline only with Alt or in multi-line mode; returning false leaves
			// the key to default handling.
			if ((event.isAltPressed() || chatView.isMultiLineMode())) {
				chatView.insertText("\n");
			} else {
				return false;
			}
			return true;
		case 67:
			int lineCount = chatView.inputField.getLineCount();
			int selectionStart = chatView.inputField.getSelectionStart();
			// In multi-line mode, Delete on a single line with the caret past position 1 clears
			// the whole field.
			if (chatView.isMultiLineMode() && lineCount == 1 && selectionStart > 1) {
				chatView.inputField.setText("");
			}
		}
		return false;
	}
}
