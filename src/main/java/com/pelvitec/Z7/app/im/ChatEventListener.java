/*
 * Reacts to service event bundles for an open chat by updating shared ChatView state and
 * scheduling requeries of the message list. The event id is read both as an AccountRef and as a
 * CallbackType. A send error shows a toast, and a connection-state change refreshes
 * networkAvailable even while the view is paused. Every other event is only flagged in
 * requeryPending while paused. When the view is active, contact join or leave, incoming messages
 * and roster or contact changes each lead to a requery, at different delays.
 */
package com.pelvitec.Z7.app.im;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.AccountRef;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class ChatEventListener extends ConnectionListener {
	final ChatView chatView;

	public ChatEventListener(ChatView chatView, Handler handler) {
		super(handler);
		this.chatView = chatView;
	}

	@Override
	public void onBundle(Bundle b) {
		Z7Logger.finest("ChatView", (new StringBuilder()).append("ChatView listener. ").append(b)
				.toString());
		// The same event-id is decoded against both enums; either lookup may yield null, which the
		// checks below guard against.
		AccountRef accountRef = AccountRef.fromId(b.getInt("event-id"));
		CallbackType ct = CallbackType.fromValue(b.getInt("event-id"));
		if (accountRef != null && accountRef == AccountRef.IM_CALLBACK_SEND_MESSAGE_ERROR) {
			Toast.makeText(chatView.context, R.string.im_chat_sending_failed_message, Toast.LENGTH_LONG).show();
		} else if (ct != null && ct == CallbackType.Z7_CALLBACK_CONNECT_STATE_CHANGED) {
			if (b.containsKey("is_connected")) {
				boolean isConctedAfterChange = AppUtility.hasSecondaryStatus(chatView.context,
						chatView.accountId);
				// Only a real change in secondary status triggers a requery; repeated connect
				// events with the same status are ignored.
				if (isConctedAfterChange != chatView.networkAvailable) {
					chatView.networkAvailable = isConctedAfterChange;
					if (!chatView.paused)
						chatView.scheduleRequery(0L, chatView.requeryChatRunnable);
				}
			}
		} else if (chatView.paused) {
			if (Z7Logger.isLoggable(Level.FINE))
				Z7Logger.log(Level.FINE, "ChatView",
						"ChatView is not active, delay to update when it's resume again.");
			// Events arriving while paused are not handled one by one; only this flag is set, and
			// the specific event is not kept.
			chatView.requeryPending = true;
		} else if (accountRef != null) {
			Z7Logger.finest("ChatView", (new StringBuilder()).append("handling ").append(
					accountRef).toString());
			switch (accountRef) {
			case IM_CALLBACK_CONTACT_JOINED: // fall through
			case IM_CALLBACK_CONTACT_LEFT:
				chatView.scheduleRequeryDelayed(0L);
				break;

			case IM_CALLBACK_INCOMING_MESSAGE:
				chatView.scheduleRequery(100L, chatView.requeryChatRunnable);
				int messageId = b.getInt("message_id");
				Z7Logger.fine("ChatView", (new StringBuilder()).append("Incoming messageId:")
						.append(messageId).toString());
				String message = b.getString("message");
				Z7Logger.fine("ChatView", (new StringBuilder()).append("message:").append(message)
						.toString());
				break;

			case IM_CALLBACK_ROSTER_UPDATED: // fall through
			case IM_CALLBACK_CONTACT_CHANGED:
				int accountId = b.getInt("account-id");
				// Roster and contact events for other accounts are ignored.
				if (chatView.accountId == accountId) {
					Z7Logger.finest("ChatView", "Callback roster updated");
					chatView.scheduleRequery(0L, chatView.requeryChatRunnable);
				}
				break;

			}
		}

	}
}
