/*
 * Shows the soft keyboard on the chat input and re-sets the field's text to itself. It then
 * restores the saved caret position, which setText resets, and scrolls the chat to the bottom.
 */
package com.pelvitec.Z7.app.im;

import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {
	final ChatView chatView;
	final InputMethodManager inputMethod;

	ShowKeyboardRunnable(ChatView chatView, InputMethodManager inputMethod) {
		this.chatView = chatView;
		this.inputMethod = inputMethod;
	}

	@Override
	public void run() {
		inputMethod.showSoftInput(chatView.inputField, 0);
		int selectionStart = chatView.inputField.getSelectionStart();
		chatView.inputField.setText(chatView.inputField.getText());
		chatView.inputField.setSelection(selectionStart);
		chatView.scrollToBottom();
	}
}
