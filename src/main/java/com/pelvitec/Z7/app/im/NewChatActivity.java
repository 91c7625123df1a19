/*
 * Hosts one conversation and the chat switcher. onCreate inflates the ChatView, builds the
 * ChatSwitcher and checks the subscription. Each onResume re-reads the current intent through
 * resolveIntent, registers a dispatcher callback, clears the chat's new-chat notification and
 * suppresses further ones. onPause reverses this: it removes the callback, leaves the chat and
 * re-enables notifications, unless the account was removed. resolveIntent chooses between the chat
 * list, a subscription view or a chat by id. onNewIntent and onRestoreSession feed it new intents.
 * The options menu reads the contact state from ChatView's cursor.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.Z7.app.AlertDialogHandler;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.notification.ClientNotificationManager;
import com.pelvitec.Z7.app.notification.NotificationType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

/**
 * Chat window for a conversation with a contact.
 */
public class NewChatActivity extends Z7AppBaseActivity {
	/**
	 * This dialog handler is passed to the ChatSwitcher.
	 */
	private AlertDialogHandler chatSession;
	/**
	 * isYahoo and isFacebook are set by resolveIntent and read by onPrepareOptionsMenu to hide the
	 * block options.
	 */
	private boolean isYahoo = false;
	private boolean isFacebook = false;
	/**
	 * This flag is set by onAccountRemoved so that onPause skips leaving a chat and touching
	 * notifications for an account that no longer exists.
	 */
	private boolean accountRemoved = false;

	private ChatSwitcher chatSwitcher;
	private LayoutInflater inflater;

	ChatView chatView;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_chat_view);
		
		chatView = (ChatView) findViewById(R.id.chatView);
		chatSession = new AlertDialogHandler(this);

		inflater = LayoutInflater.from(this);
		chatSwitcher = new ChatSwitcher(this, chatSession, clientApp, inflater, null);
		
		// Dialog id 16 is built by onCreateDialog as the subscription-expired dialog.
		if (SubscriptionStatus.isSubscriptionBased(this, ImFront.ACCOUNT_FILTER)) {
			boolean expired = SubscriptionStatus.isExpired(this);
			Z7Logger.fine("NewChatActivity", "Subscription expired: " + expired);
			if (expired) {
				//show error dialog
				showDialog(16);
			} else {
				//clear notification
				SubscriptionStatus.clearNotification(ErrorCode.SUBSCRIPTION_EXPIRED.hashCode(), this, true);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		chatView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		chatView.resume();

		Z7Logger.finest("NewChatActivity", "onResume()");
		// The intent is resolved before the notification calls, which read the account and chat
		// ids from chatView.
		resolveIntent(getIntent());
		
		// A new listener is added on each resume; onPause removes the listener.
		// The answer comes on the UI's action thread; the screen restores the session on its own.
		accountManager.getDispatcher().onAdded(new HandlerCallback(getMainLooper(), new NewChatCallback(this)));
		recordChatOpened();
		// Passing false suppresses new-chat notifications for this chat while it is on screen;
		// onPause passes true to restore them.
		updateChatActive(false);
	}
	
	private void recordChatOpened() {
		ClientNotificationManager.getInstance(getApplicationContext())
				.removeNotification(chatView.getAccountId(), NotificationType.NEW_CHAT, (int) chatView.getChatId());
	}
	
	private void updateChatActive(boolean active) {
		ClientNotificationManager mngr = ClientNotificationManager.getInstance(getApplicationContext());
		if (active) {
			mngr.enableNotifications(chatView.getAccountId(), NotificationType.NEW_CHAT, (int) chatView.getChatId());
		} else {
			mngr.disableNotifications(chatView.getAccountId(), NotificationType.NEW_CHAT, (int) chatView.getChatId());
		}
	}
	
	@Override
	protected void onAccountRemoved(int accountId) {
		// Removal of other accounts is ignored; only the account shown in this chat closes the
		// screen.
		if(accountId == chatView.getAccountId()) {
			Z7Logger.info("NewChatActivity", "Account " + accountId + " was removed.");
			accountRemoved = true;
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		chatView.pause();
		super.onPause();

		Z7Logger.finest("NewChatActivity", "onPause(), m_accountRemove = " + accountRemoved);
		
		if(!accountRemoved) {
			accountManager.getDispatcher().onRemoved(null);
			// The chat list (show_multiple) shows no chat, so it has none to leave.
			if (chatView.getAccountId() != 0) {
				accountManager.getContentStore(chatView.getAccountId()).buddy(chatView.getUsername()).leaveChat();
			}
			// Notifications for this chat are re-enabled once the screen is no longer in front.
			updateChatActive(true);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Save the new intent so that getIntent() will return it
		setIntent(intent);
		resolveIntent(intent);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog ret;
		switch (id) {
		case 16:
			ret = createSubscriptionExpiredDialog();
			break;
		// The smiley picker is keyed by the id of the smiley button view.
		case R.id.smiley_button:
			ret = chatView.getSmileyDialog();
			break;
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		
		return ret;
	}
    
    private Dialog createSubscriptionExpiredDialog() {
    	return new AlertDialog.Builder(NewChatActivity.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.subscription_expired_title)
        .setMessage(R.string.subscription_expired_function_unavailable_text)
        .setPositiveButton(R.string.button_renew_now, new NewChatRenewalListener(this))
        .setNegativeButton(R.string.button_cancel, new NewChatFinishListener(this))
        .create();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Z7Logger.fine("NewChatActivity", "Received activity result req:" + requestCode + " res:" + resultCode + " data:" + data);
		switch (requestCode) {
		// Request code 2 closes this screen whatever its result code.
		case 2:
			finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
    }

	/**
	 * Shows again what the intent names; false when it names no chat, subscription or chat list.
	 */
	boolean onRestoreSession(Intent intent) {
		// The method returns false when the intent carries none of show_multiple, subscription or
		// chatId, and nothing is shown.
		if (!hasMultipleChats(intent) && !intent.hasExtra("subscription") && !intent.hasExtra("chatId")) {
			return false;
		}
		resolveIntent(intent);
		return true;
	}

	/**
	 * Process an intent to determine what is to be displayed on screen.
	 * 
	 * @param intent
	 *            Intent with the chat to show
	 */
	void resolveIntent(Intent intent) {
		Z7Logger.finest("NewChatActivity", "resolveIntent " + intent);
		
		int accountId = intent.getIntExtra("accountId", 0);
		
		// The checks run in order: show_multiple wins over subscription, which wins over chatId.
		// An intent with both show_multiple and chatId therefore opens the chat list.
		if (hasMultipleChats(intent)) {
			if (accountId == 0) {
				// No account ID provided in multiple-chat mode, so nothing for
				// us to do.
				finish();
			} else {
				// Account ID is provided, but no chat ID: Switch to the
				// conversation list in that account
				chatSwitcher.show();
			}
		} else if (intent.hasExtra("subscription")) {
			String from = intent.getStringExtra("from");
			if (accountId == 0 || from == null) {
				finish();
			} else {
				chatView.showSubscription(accountId, from);
			}
		} else {
			if (intent.hasExtra("chatId")) {
				long chatId = intent.getLongExtra("chatId", 0);
				chatView.loadChat(chatId);
			} else {
				Z7Logger.warning("NewChatActivity", "No chat ID to bind to!");
			}
			// Both flags compare the chat's account address, case-insensitively, against the
			// provider names.
			isYahoo = "yahoo".equalsIgnoreCase(chatView.accountAddress);
			isFacebook = "facebook".equalsIgnoreCase(chatView.accountAddress);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.im_chat_screen_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Cursor cursor = chatView.cursor;
		// The cursor must exist, be positioned and be non-empty, because columns are read below.
		// Returning false keeps the menu from being shown.
		if (cursor == null || cursor.getPosition() < 0 || cursor.getCount() == 0) {
			Z7Logger.info("NewChatActivity", "Cursor not ready, so preventing display of options menu");
			return false;
		}

		super.onPrepareOptionsMenu(menu);
		MenuItem block = menu.findItem(R.id.menu_block_contact);
		MenuItem unblock = menu.findItem(R.id.menu_unblock_contact);

		// Column 6 holds the contact status, where 2 means blocked; column 9 holds the message
		// count checked for the Yahoo rule.
		int status = cursor.getInt(6);
		int numTxMsgs = cursor.getInt(9);

		boolean blocked = (status == 2);
		block.setVisible(!blocked);
		unblock.setVisible(blocked);

		// Yahoo contacts lose both block items once the count is non-zero, and Facebook contacts
		// never show them.
		if ((isYahoo && numTxMsgs != 0) || isFacebook) {
			block.setVisible(false);
			unblock.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch (item.getItemId()) {
		case R.id.menu_end_conversation:
			chatView.endConversation();
			ret = true;
			break;
		case R.id.menu_block_contact:
			// Prompt user to confirm block
			chatView.createBlockDialog().show();
			ret = true;
			break;
		case R.id.menu_unblock_contact:
			// Directly unblock contact
			accountManager.getContentStore(chatView.getAccountId()).buddy(chatView.getUsername()).unblock(null);
			ret = true;
			break;
		case R.id.menu_view_profile: {
			// Open profile in new dialog
			Cursor cursor = chatView.cursor;
			// Column 0 of the current cursor row identifies the contact whose profile is shown.
			PresenceHelper.createPresenceDialog(this, cursor.getInt(0)).show();
			ret = true;
			break;
		}
		case R.id.menu_switch_chats:
			if (chatSwitcher.isShowing()) {
				chatSwitcher.hide();
			} else {
				chatSwitcher.show();
			}
			ret = true;
			break;
		case R.id.menu_prev_chat:
			navigateChat(-1);
			ret = true;
			break;
		case R.id.menu_next_chat:
			navigateChat(1);
			ret = true;
			break;
		case R.id.menu_quick_switch_0:
		case R.id.menu_quick_switch_1:
		case R.id.menu_quick_switch_2:
		case R.id.menu_quick_switch_3:
		case R.id.menu_quick_switch_4:
		case R.id.menu_quick_switch_5:
		case R.id.menu_quick_switch_6:
		case R.id.menu_quick_switch_7:
		case R.id.menu_quick_switch_8:
		case R.id.menu_quick_switch_9:
			// The item's alphabetic shortcut character tells the switcher which chat slot to open.
			chatSwitcher.quickSwitch(item.getAlphabeticShortcut());
			ret = true;
			break;
		case R.id.menu_toggle_selection:{
			chatView.toggleDeleteMode();
			ret = true;
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	/**
	 * A missing show_multiple extra defaults to false, which means single-chat mode.
	 */
	private boolean hasMultipleChats(Intent intent) {
			return intent.getBooleanExtra("show_multiple", false);
	}
	
	private void navigateChat(int dir) {
		int accountId = chatView.getAccountId();
		String name = chatView.getUsername();
		// dir is -1 for the previous chat and 1 for the next. The switcher moves relative to the
		// current username and account.
		chatSwitcher.switchChat(dir, name, accountId);
	}
}
