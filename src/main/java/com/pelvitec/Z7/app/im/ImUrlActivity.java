/*
 * Routes send-to and chat links to the instant-messaging screens. For a send-to action,
 * resolveIntent reads a provider name and a recipient from the intent into the providerName and
 * recipient fields, and openChat then acts on them. openChat calls buildChatIntent, which looks up
 * a scope-5 account with that name and a contact with that username. The result is one of three
 * things: the chat screen is started, provisioning is started, or an invite dialog is shown. The
 * two fields are shared state, so resolveIntent must run before openChat or buildChatIntent. The
 * activity finishes with a result, except while the invite dialog is open.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.provider.ImProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Iterator;
import java.util.Set;

public class ImUrlActivity extends Activity {
	ConnectionManager clientApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		clientApp = ((ClientApplication) getApplication()).createImSession(this);
		Intent intent = getIntent();
		if(Intent.ACTION_SENDTO.equals(intent.getAction()) || 
				"com.valrevio.Z7.SENDTO_Z7".equals(intent.getAction())) {
			// resolveIntent can return true and still leave recipient null, for example when the
			// path has no slash, so the empty check is still needed.
			if (resolveIntent(intent) && !TextUtils.isEmpty(recipient)) {
				openChat();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if("com.valrevio.Z7.CHAT".equals(intent.getAction())) {
			// This branch only logs the host and does not finish, so the activity stays open.
			resolveChatIntent(intent);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}

	}
	
	private void resolveChatIntent(Intent intent) {
		Z7Logger.finest("ImUrlActivity", "resolveChatIntent: host=" + intent.getData().getHost());
	}
	
	/**
	 * For the ping chat account, the dialog shows the recipient's address-book display name; for
	 * other accounts it shows the raw address. The Yes listener receives the account id.
	 */
	private AlertDialog createInviteDialog(final int accountId, String recipient) {
		String message = null;
        if (accountId == PingUiCommons.getPingChatAccountId(getApplicationContext())) {
        	message = AddressBookUtils.resolveDisplayName(recipient, getApplicationContext());
        } else {
        	message = recipient;
        }
		return new AlertDialog.Builder(ImUrlActivity.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getResources().getString(R.string.im_contacts_invite_contact))
        .setMessage(getResources().getString(R.string.im_contacts_invite_contact_confirm, message))
        .setPositiveButton(R.string.button_yes, new ImUrlOkListener(this, accountId))
        .setNegativeButton(R.string.button_no, new ImUrlCancelListener(this)).create();
	}
	
	void openChat() {
		int accountId = 0;
		boolean inviteBuddyNeeded = false;
		
		Intent startChat = null;
		//test for account and contact existence
		startChat = buildChatIntent(providerName, recipient);
		
		//if it failed to get intent, it means we should do other actions
		if(startChat == null) {
			// buildChatIntent returns null only when the account exists but no contact matches.
			// The account is therefore queried again here, using the adapter projection, to decide
			// whether to offer an invite.
			Cursor accountsCursor = getContentResolver().query(
                    Accounts.accountsUri, AccountsAdapter.PROJECTION,
                    "scope=? AND name_id=?",
                    new String[] { String.valueOf(5), providerName }, null);
            if(accountsCursor != null) {
	            try {
	            	// Column 1 of AccountsAdapter.PROJECTION is used as the account id. A null
	            	// there falls through to the cancelled result below.
	            	if(accountsCursor.moveToFirst() && !accountsCursor.isNull(1)) {
	                    inviteBuddyNeeded = true;
	                    AlertDialog inviteDialog = createInviteDialog(accountsCursor.getInt(1), recipient);
                		inviteDialog.setOwnerActivity(this);
                		inviteDialog.show();
						// the invite dialog takes over, so nothing else is started here
	                    return;
	            	} 
		        } finally {
		        	// The finally block closes the cursor even on the early return after the
		        	// dialog is shown.
		        	accountsCursor.close();
		        } 
            }
		}

        if (startChat != null) {
        	// A provisioning intent carries no accountId extra, so in that case accountId stays 0.
        	accountId = startChat.getIntExtra("accountId", 0);
        }

		// Reaching here with startChat null means no account row, or a null id column, so the
		// result is cancelled.
		if(!inviteBuddyNeeded) {
			//no need for invite, start intent or attach account
			if (startChat == null) {
				setResult(RESULT_CANCELED);
			} else if (accountId != 0) {
				startActivity(startChat);
				setResult(RESULT_OK);
			} else {
				startActivity(startChat);
				setResult(RESULT_OK);
			}
			finish();
		}
	}
	
	/**
	 * providerName and recipient are filled by resolveIntent; buildChatIntent and openChat read
	 * them afterwards.
	 */
	String providerName;
	String recipient;
	Intent buildChatIntent(String providerName, String to) {
		Intent ret = null;
		Cursor accountsCursor = null;
		try {
			// The query returns only account_id for the scope-5 account whose name_id equals the
			// provider name; the first row wins.
			accountsCursor = getContentResolver().query(Accounts.accountsUri,  new String[] {
					"account_id" }, "scope=5 AND name_id=?",
					new String[] { providerName }, null);
			
			if(accountsCursor != null && accountsCursor.moveToFirst()) {
				int accountId = accountsCursor.getInt(0);
				Cursor contactsCursor = null;
				try {
					//find if there is a single contact with the 'from' ID
					contactsCursor = getContentResolver().query(Contacts.contactsUri,
							new String[] { BaseColumns._ID },
							"account=" + accountId + " AND username=?",
							new String[] { to }, null);
					
					Z7Logger.fine("ImUrlActivity", (contactsCursor != null ? contactsCursor.getCount() : 0) + " accounts with matching contact");
					
					if (contactsCursor != null && contactsCursor.moveToFirst()) {
						// yes, build a ChatActivity intent
						long chatId = contactsCursor.getLong(0);
						ret = new Intent(this, NewChatActivity.class);
						ret.putExtra("from", recipient);
						ret.putExtra("chatId", chatId);
						ret.putExtra("accountId", accountId);
					}
				} finally {
					if(contactsCursor != null) 
						contactsCursor.close();
				}
			}  else {
				// no such account - create a new one
				ret = new Intent(getApplicationContext(), Provisioning.class);
				ret.putExtra("filter", 2);	
				ret.putExtra("isFirst", true);	
				ret.putExtra("provider_name", this.providerName);	
			}
		} finally {
			if(accountsCursor != null)
				accountsCursor.close();
		}
		
		return ret;
	}

	private boolean resolveIntent(Intent intent) {
		Uri uri = intent.getData();
		// Opaque URIs have no host; TextUtils.isEmpty treats the resulting null as empty.
		String schemeName = uri.getHost();

		Z7Logger.finest("ImUrlActivity", "resolveIntent: host=" + schemeName);
		
		// Without a host, the provider comes from the first intent category, and the recipient is
		// the scheme-specific part. If there are no categories, providerName keeps its previous
		// value and the method still returns true.
		if(TextUtils.isEmpty(schemeName)) {
			Set<String> categories = intent.getCategories();
			if (categories != null) {
				Iterator<String> iter = categories.iterator();
				if (iter.hasNext()) {
					String scheme = iter.next();
					ImProvider provider = ImProvider.fromCategory(scheme);
					if (provider != null) {
						providerName = provider.name.toLowerCase();
					} else {
						Z7Logger.warning("ImUrlActivity", "resolveIntent: IM provider " + scheme + " not supported");
						return false;
					}
				}
			}

			this.recipient = uri.getSchemeSpecificPart();
		} else {
			ImProvider provider = ImProvider.fromUri(uri);
			if(provider != null) {
				providerName = provider.name.toLowerCase();
				String path = uri.getPath();
				Z7Logger.finest("ImUrlActivity", "resolveIntent: path=" + path);
				if(!TextUtils.isEmpty(path)) {
					// The recipient is everything after the first slash: path "/alice" gives
					// "alice", and "/a/b" gives "a/b". A path without a slash leaves recipient
					// unchanged.
					int slashIdx = path.indexOf('/');
					if(slashIdx != -1) {
						recipient = path.substring(slashIdx + 1);
					}
				}
			} else {
				Z7Logger.warning("Z7", "resolveIntent: IM provider " + schemeName + " not supported");
				return false;
			}
		}
		Z7Logger.finest("ImUrlActivity", "resolveIntent: provider=" + providerName + ", to=" + recipient);
		
		return true;
	}
}
