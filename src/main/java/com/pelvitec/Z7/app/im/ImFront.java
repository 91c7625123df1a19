/*
 * Runs the instant-messaging front screen: a tab strip with fixed home and all-chats tabs, then
 * one tab per account row from the accounts cursor, each opening a contact list for that account.
 * onCreate queries the accounts, builds the tabs and handles the launching intent, while onResume
 * requeries and then checks for an invitation read from the intent. A pending invitation is
 * matched against the chat contacts of the chat account and leads to an accept/decline dialog or
 * an alert. onDialogPositive and onDialogDismissed branch on the same tags that showConfirmDialog
 * hands to its button listeners. pingInvitationId and contactId carry the invitation between these
 * steps, with "" and -1 meaning none is pending.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.AlertDialogHandler;
import com.pelvitec.app.ping.PingHomeScreen;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.app.widget.HeaderViewGalleryTabAdapter;
import com.pelvitec.Z7.app.widget.HeaderViewGalleryTabAdapter.AccountsGalleryAdapter;
import com.pelvitec.Z7.app.widget.TabBuilder;
import com.pelvitec.Z7.app.widget.TabItem;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.PingAccounts;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;

public class ImFront extends AbstractFrontActivity {

    /**
     * Selection for the accounts query in onCreate: it keeps rows of one scope and leaves out one
     * status value.
     */
    public static final String ACCOUNT_FILTER = "scope=" + String.valueOf(5) + " AND status!=5";
    private ConnectionManager chatService;
    private String fromSource;
	/**
	 * Account id taken from a notification intent; createTabIntent compares it to each tab's
	 * account, and the non-gallery path resets it to -1 once handled.
	 */
	private int accountId;
	private AlertDialogHandler dialogHelper;
	private ClientApplication application;
	/**
	 * After readPingInvitation this is never null; an empty string means no invitation is pending.
	 */
	private String pingInvitationId;
	/**
	 * Address-book contact id found for the invitation's phone number, or -1 when there is none or
	 * nothing is pending.
	 */
	private long contactId;
	/**
	 * Kept so checkPendingInvitation does not open a second invitation dialog while this one is
	 * showing.
	 */
	private AlertDialog invitationDialog;

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        dialogHelper  = new AlertDialogHandler(this);
        application = (ClientApplication) getApplication();
        chatService = application.createImSession(this);

        accountsCursor = getContentResolver().query(Accounts.accountsUri, AccountsAdapter.PROJECTION, ACCOUNT_FILTER, null, "name_id != 'msn', name_id != 'hotmail' ");

        // Puts the cursor on the first account row, because createTabIntent and selectTab read
        // columns from whatever row is current; with no accounts this returns false and the strip
        // is hidden below.
        accountsCursor.moveToFirst();
        contactId = -1;
        // Only records the invitation; the check itself runs in onResume, which follows onCreate.
        readPingInvitation(getIntent());

        AccountsGalleryAdapter accountsAdapter = new AccountsGalleryAdapter(this, accountsCursor);
        ArrayList<TabItem> fixedTabs = new ArrayList<TabItem>();
        TabItem homeTab = createHomeTab();
        homeTab.view.setTag("home");
        fixedTabs.add(homeTab);

        ArrayList<TabItem> extraTabs = new ArrayList<TabItem>();
        TabItem chatsTab = createChatsTab();
        chatsTab.view.setTag("chats");
        fixedTabs.add(chatsTab);
        
        HeaderViewGalleryTabAdapter tabAdapter = new HeaderViewGalleryTabAdapter(fixedTabs, extraTabs, accountsAdapter);
        setAdapter(tabAdapter);
        // With no account rows only the fixed tabs would remain, so the strip is hidden; onResume
        // recomputes this after each requery.
        if(accountsCursor.getCount()==0) {
        	setTabsVisible(false);
        }
        handleResultIntent(getIntent());        
    }

	@Override
	protected void onNewIntent (Intent intent){
		// Only stores the invitation id; onResume, which Android calls after onNewIntent when the
		// activity returns to the front, then shows the dialog.
		readPingInvitation(intent);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        	// Both ids build the subscription dialog; the last argument is true only for 39, the
        	// id handleResultIntent picks for ping accounts.
        	case 28:
        	case 39:
        		dialog = AppUtility.subscriptionDialog(this, id, application, dialogHelper,
        				fromSource, accountId, id == 39);
        		break;
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        }
        return dialog;
    }
	

	 @Override
	    protected void onPause() {
	        super.onPause();
	        Z7Logger.fine("ImFront", "onPause()");
	        accountsCursor.deactivate();
	        chatService.getScreenTracker().onScreenPaused(null);	        
	    }

	 @Override
	    protected void onResume() {
	        super.onResume();
	        Z7Logger.fine("ImFront", "onResume()");
	        accountsCursor.requery();
	        chatService.getScreenTracker().onScreenResumed(null);
	        // The account count can change while paused, so visibility is set from the fresh
	        // query.
	        setTabsVisible(accountsCursor.getCount()!=0);
	        checkPendingInvitation();
	    }
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        Z7Logger.fine("ImFront", "onDestroy()");
	        if (accountsCursor != null) {
	            accountsCursor.close();
	            accountsCursor = null;
	        }	        
	    }

	 /**
	  * Header and footer positions reuse their prebuilt TabBuilder; positions in between map to
	  * cursor row i - headerSize. For example, 2 headers, 3 accounts and 0 footers give count 5
	  * and footerStart 5, so i = 2..4 move to rows 0..2 before bindTab reads them.
	  */
	 void rebuildAccountTabs() {
	    	tabController.setCurrentTab(0);
	    	tabController.clearTabs();
	    	int count = adapter.getCount();
	    	int headerSize = adapter.getHeadersCount();
	    	int footerStart = count - adapter.getFootersCount();
	        for(int i=0; i<count; ++i) {	        	
	        	if (i < headerSize || i >= footerStart) {
	        		tabController.addTab((TabBuilder) adapter.getItem(i));
	        	} else {
	        		accountsCursor.moveToPosition(i - headerSize);
	        		bindTab(i);
	        	}        	
	        }
		}
	 
	 private void readPingInvitation(Intent intent) {
		pingInvitationId = intent.getStringExtra("external_ping_invitation_id");
		// Removing the extra means a later read of the same intent finds no invitation and does
		// not raise it again.
		intent.removeExtra("external_ping_invitation_id");
		if (pingInvitationId == null) {
			pingInvitationId = "";
		}
	}
	 
	/**
	 * Passes an empty negative title, so showConfirmDialog adds only the OK button.
	 */
	private void showAlert(String tag, int titleResourceId, int messageResourceId) {
		String title = getString(titleResourceId);
		String message = getString(messageResourceId);
		String buttonTitle = getString(R.string.dlg_button_ok);
		showConfirmDialog(tag, title, message, buttonTitle, "");
	}
	 
	private void showConfirmDialog(String tag, String title, String message, String positiveTitle, String negativeTitle) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		
		if (!TextUtils.isEmpty(positiveTitle)) {
			builder.setPositiveButton(positiveTitle, new ImFrontClickListener (this, tag));
			
		}
		
		if (!TextUtils.isEmpty(negativeTitle)) {
			builder.setNegativeButton(negativeTitle, new ImFrontSecondaryClickListener (this, tag));
		}
		
		AlertDialog alert = builder.create();
		// Only the invitation dialog is remembered, since only it is guarded against showing
		// twice.
		if ("invitationDialog".equals(tag)) {
			invitationDialog = alert;
		}
		alert.setOwnerActivity(this);
		alert.show();		
	}
		 
	private void checkPendingInvitation() {

		// Runs only with an invitation pending and no invitation dialog on screen.
		if (TextUtils.isEmpty(pingInvitationId) == false && (invitationDialog == null || !invitationDialog.isShowing())) {
			
			int accountId = PingUiCommons.getPingChatAccountId(this);

			// check if we can send invitation
		    if (accountId == -1) {
		    	showAlert("provisionPingChatDialog", R.string.dlg_provision_ping_chat_title, R.string.dlg_provision_ping_chat_body);
		    } else { 
				String[] projection = {"_id", "fromSubscriptionStatus", "toSubscriptionStatus"};
				String selection = "username=? AND account=" + accountId;
				// The invitation id gets the chat domain appended so it matches the stored
				// username; it is bound as an argument, while the account id is joined into the
				// selection.
				String[] selectionArgs = {pingInvitationId + "@chat.example"};
		
				int fromSubStatus = 0;
				int toSubStatus = 0;
				boolean hasRosterEntry = false;
				boolean isBuddied = false;
				boolean isBlocked = false;
				
				Cursor cursor = null;
				
				try {				
					cursor = getContentResolver().query(Contacts.contactsWithPresenceUri, projection, selection, selectionArgs, null);
					// No matching row leaves every flag false, which is treated as no roster entry
					// and leads to the invitation dialog.
					if (null != cursor && cursor.moveToFirst()) {
						fromSubStatus = cursor.getInt(1);
						toSubStatus = cursor.getInt(2); 
						// Example: from 0 and to 2 give hasRosterEntry and isBlocked true, so the
						// blocked alert shows; from 1 and to 1 give isBuddied; from 0 and to 0
						// mean no entry.
						hasRosterEntry = !(fromSubStatus == 0 && toSubStatus == 0);
						isBuddied = (toSubStatus == 1 && fromSubStatus == 1);
						isBlocked = (toSubStatus == 2);
					}
				}
				finally
				{
					if (cursor != null) {
						cursor.close();
					}	
				}

				// can't send invitation if we already have a roster entry
				if (!hasRosterEntry) {

					String name = "";

					// lookup contact id by phone number
					contactId = AddressBookUtils.lookupContactIdByPhone(pingInvitationId, this);

					// check if phone number is in our address book
					if (contactId >= 0) {
						// lookup name by contact id
						name = AddressBookUtils.findFirstContact("contact_id=" + contactId, this).getDisplayName();
					}

					boolean hasName = !TextUtils.isEmpty(name);

					String messageFormat = getString(hasName ? R.string.dlg_invitation_received_by_name_body : R.string.dlg_invitation_received_by_name_phone_number);
					// The "__1__" placeholder gets the address-book name when one was found,
					// otherwise the raw invitation id.
					String message = messageFormat.replace("__1__", hasName ? name : pingInvitationId);

					showConfirmDialog("invitationDialog", getString(R.string.dlg_invitation_received_title), message, getString(R.string.dlg_button_accept), getString(R.string.dlg_button_decline));
					// the invitation id is kept until the dialog is answered
					return;
				}
				else if (isBuddied) {
					showAlert("rosterEntryExistsDialog", R.string.dlg_roster_entry_buddied_title, R.string.dlg_roster_entry_buddied_body);
				}
				else if (isBlocked) {
					showAlert("rosterEntryExistsDialog", R.string.dlg_roster_entry_blocked_title, R.string.dlg_roster_entry_blocked_body);
				}
				else {
					showAlert("rosterEntryExistsDialog", R.string.dlg_roster_entry_exists_title, R.string.dlg_roster_entry_exists_body);			
				}
		    }
			
			// Each alert branch lands here and clears the id, so the next onResume does not show
			// the alert again.
			pingInvitationId = "";
		}
	}	 
	 
	/**
	 * Reacts to the positive button for each tag set by showConfirmDialog.
	 */
	protected void onDialogPositive(String tag)
	{
		if (tag.equalsIgnoreCase("provisionPingChatDialog")) {			
    		Context context = getApplicationContext();    		
    		Intent intent = new Intent();
    		intent.setClass(context, PingHomeScreen.class);
    		// The activity is started from the application context, which Android requires to
    		// carry FLAG_ACTIVITY_NEW_TASK.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    		
    		context.startActivity(intent);
		}
		else if (tag.equalsIgnoreCase("rosterEntryExistsDialog")) {
			// DO NOTHING
		}
		else if (tag.equalsIgnoreCase("invitationDialog")) {
	   		// lookup ping account id
    		int chatAccountId = PingAccounts.getPingChatAccountId(getApplicationContext());
    		
    		if (contactId >= 0) {
    		} else {
    		}
    			
    		ConnectionManager cm = ((ClientApplication) getApplication()).createImSession(this);
    		// Accepting adds the invitation id with the chat domain as a buddy to the chat
    		// account's content store, then the pending state is cleared.
    		cm.getContentStore(chatAccountId).buddy(pingInvitationId + "@chat.example").add(null);
    		
    		pingInvitationId = "";
    		contactId = -1;
		}
	}
	         
	protected void onDialogDismissed(String tag)
	{
		if (tag.equalsIgnoreCase("provisionPingChatDialog")) {	
				// DO NOTHING
		}
		else if (tag.equalsIgnoreCase("rosterEntryExistsDialog")) {
			// DO NOTHING
		}
		else if (tag.equalsIgnoreCase("invitationDialog")) {
			// Declining or dismissing clears the pending invitation so onResume does not offer it
			// again.
			pingInvitationId = "";
			contactId = -1;
		}
	}
	
	 /**
	  * Reads account columns 1 to 3 from the current cursor row, so the caller must position it
	  * first, as rebuildAccountTabs does before bindTab; only the account from the notification
	  * gets CLEAR_TOP and the "from" extra.
	  */
	 @Override
	    protected Intent createTabIntent(int tabIndex, int account) {
	        Intent intent = new Intent(this, ContactListActivity.class);
	        if (account == accountId) {
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("from", fromSource);
	        }
	        
	    	
	    	intent.putExtra("account_id", accountsCursor.getInt(1));
    		intent.putExtra("account_name", accountsCursor.getString(2));
    		intent.putExtra("name_id", accountsCursor.getString(3));
	        
	        return intent;
	    }
	 
	    /**
	     * Registers the tab spec with tabController at once and also returns the TabItem so the
	     * adapter can show its accounts_item view.
	     */
	    private TabItem createHomeTab() {
	    	TabItem tab = new TabItem(this);
	    	tab.fixed = true;
	    	tab.spec = tabController.newTab("home")
	    	.withIndicatorIcon(getString(R.string.im_fixed_view_home), 
	   			 getResources().getDrawable(R.drawable.tab_icon_home))
	   			 .withContent(new Intent(this, ImHomeActivity.class));
	    	tab.view = inflater.inflate(R.layout.accounts_item, null);	    	
   	     ((ImageView)tab.view.findViewById(R.id.icon)).setImageResource(R.drawable.tab_icon_home);
   	     tabController.addTab(tab.spec);
   	     return tab;	       
	    }
	    
	    private TabItem createChatsTab() {
	    	TabItem tab = new TabItem(this);
	    	tab.fixed = true;
	    	tab.spec = tabController.newTab("chats")
	    	.withIndicatorIcon(getString(R.string.im_fixed_view_all_chats), 
	   			 getResources().getDrawable(R.drawable.all_chats))
	   			 .withContent(new Intent(this, AllChatsActivity.class));
	    	tab.view = inflater.inflate(R.layout.accounts_item, null);	    	
   	     ((ImageView)tab.view.findViewById(R.id.icon)).setImageResource(R.drawable.all_chats);
   	     tabController.addTab(tab.spec);
   	     return tab;   	    
	       
	    }
	    
	    @Override
	    public void selectTab(String newTabTag, boolean recreate, int position) {
	    	Z7Logger.finest("ImFront", "selectTab "+newTabTag);
	    	// A tab is created lazily the first time its tag is seen, from the account row the
	    	// cursor is on, and its position is recorded in tagToPosition; recreate skips creation
	    	// and only selects it.
	    	if( !recreate && isNewTag(newTabTag)){
	            Intent intent = new Intent(this, ContactListActivity.class);
	    		intent.putExtra("account_id", accountsCursor.getInt(1));
	    		intent.putExtra("account_name", accountsCursor.getString(2));
	    		intent.putExtra("name_id", accountsCursor.getString(3));
	            tabController.addTab(
	                tabController.newTab(newTabTag)
	                .withIndicator("account")
	                .withContent(intent)
	            );
	            tagToPosition.put(newTabTag,position);
			}
	
			tabController.setCurrentTabByTag(newTabTag);			
	    }

	@Override
	public void handleResultIntent(Intent resultIntent) {
		    	
    	// Acts only on intents from the notification bar that were not relaunched from history, so
    	// reopening from recents does not replay the notification.
    	if (resultIntent.getBooleanExtra("from_notification_bar", false)
    			&& (resultIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0){
    		// Removing the flag makes a second pass over the same intent skip this block.
    		resultIntent.removeExtra("from_notification_bar");        		
    		accountId = resultIntent.getIntExtra("accountId", -1);
    		fromSource = resultIntent.getStringExtra("from");
    		
    		if(!galleryMode) {
    			selectById (accountId);
    			if(!TextUtils.isEmpty(fromSource)) {
    				boolean ping = resultIntent.getBooleanExtra("is_ping_account", false);
    				// A subscription dialog is shown only when the notification named a source;
    				// ping accounts get id 39, others 28.
    				showDialog(ping ? 39 : 28);
            	}
    			accountId = -1;
    		}else {
	    		// In gallery mode the tabs are rebuilt before selecting, and accountId is kept, so
	    		// createTabIntent still gives that account CLEAR_TOP.
	    		rebuildAccountTabs();
	    		selectById (accountId);
    		}
        }  
		super.handleResultIntent(resultIntent);
	}
}
