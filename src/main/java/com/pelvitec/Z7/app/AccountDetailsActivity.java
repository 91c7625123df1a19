/*
 * Shows one account's name, logo, connection state and per-service status from the extras the home
 * screen's context menu puts. onCreate reads the extras and builds the layout. onResume asks the
 * account's engine to load counts, with results delivered through AccountDetailsCallback on
 * messageHandler's looper. updateStatus fills in the lines from the FolderFlags it is given, and
 * statusFlags links markStatusFlag to statusText.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.Z7.mail.service.FolderFlags;
import com.pelvitec.Z7.shared.Z7Logger;

public class AccountDetailsActivity extends Z7AppBaseActivity
{
	private String accountName;
	private int    accountId;
	/**
	 * Read with getByteExtra, so the sender must put a byte; the values 6 and 4 select the expired
	 * and relogin texts in updateStatus.
	 */
	private byte accountStatus;
	private boolean autoHide;
	private int statusIconRes;
	private int scope = 0;
	/**
	 * Bits for services that reported a percentage: 0x01 email, 0x02 contacts, 0x04 calendar.
	 */
	private int statusFlags = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		accountId = getIntent().getIntExtra("account_id", 0);
		accountName = getIntent().getStringExtra("name");
		autoHide = getIntent().getBooleanExtra("autohide", false);
		accountStatus = getIntent().getByteExtra("account_status", (byte) 0);
		
		scope = getIntent().getIntExtra("scope",0);
		
		// Scope 5 uses the provider's contacts logo; any other scope uses the regular logo.
		if(scope == 5)
		{
			statusIconRes = stringResources.getContactsLogo(getIntent().getStringExtra("name_id"));
		}
		else
		{
			statusIconRes = stringResources.getLogo(getIntent().getStringExtra("name_id"));
		}
		
		// Checked after the logo lookup; a missing or zero id throws before any layout is set.
		if(accountId == 0)
		{
			throw new IllegalArgumentException("AccountDetailsActivity must be called with an account_id extra");
		}			
		
		// Android requires requestWindowFeature to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.account_status_details);

		((android.widget.ImageView)findViewById(R.id.acc_icon)).setImageResource(statusIconRes);
		((android.widget.TextView)findViewById(R.id.acc_nickname)).setText(accountName);
		
		TextView emailTextView = (TextView)findViewById(R.id.text_email);
		TextView contactsTextView = (TextView)findViewById(R.id.text_contacts);
		TextView calendarTextView = (TextView)findViewById(R.id.text_calendar);

		emailTextView.setText(R.string.menu_item_email);
		contactsTextView.setText(R.string.menu_item_contacts);
		calendarTextView.setText(R.string.menu_item_calendar);
	
		Button hide = (Button)findViewById(R.id.button_hide);
		hide.setOnClickListener(new FinishClickListener(this));
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the counts refresh whenever the user returns.
		accountManager.getEngine(accountId).loadCounts(new HandlerCallback(messageHandler.getLooper(), new AccountDetailsCallback(this)));
	}

	public boolean updateStatus(FolderFlags flags)
	{
		// The renew button appears only when the status is 6 and SubscriptionStatus also reports
		// expiry.
		if(accountStatus == 6)
		{
			if (SubscriptionStatus.isExpired(this))
			{
				Z7Logger.fine("AccountDetailsActivity", "Subscription expired");				
				Button renewButton = (Button)findViewById(R.id.button_renew_subscription);
				renewButton.setVisibility(View.VISIBLE);
				renewButton.setOnClickListener(new RenewalClickListener(this));
			}
		}

		ImageView statusIcon = (ImageView) findViewById(R.id.icon_acc_status);
		ConnectionStatus status = AppUtility.getConnectionState(this, accountManager, accountId);
		statusIcon.setImageResource(ResourceHelper.getConnectionStatusIcon(status));

		View accountEmailTable = findViewById(R.id.line_email);
		View accountContactsTable = findViewById(R.id.line_contacts);
		View accountCalendarTable = findViewById(R.id.line_calendar);
		// All three lines start hidden, so only the services whose flag is set reappear below.
		accountContactsTable.setVisibility(View.GONE);
		accountCalendarTable.setVisibility(View.GONE);
		accountEmailTable.setVisibility(View.GONE);

		if (accountStatus == 6)
		{
			TextView expiry = (TextView) findViewById(R.id.account_expired);
			expiry.setText(getString(R.string.settings_status_details_subscription_expired));
			expiry.setVisibility(View.VISIBLE);
		}

		else if (accountStatus == 4)
		{
			TextView expiry = (TextView) findViewById(R.id.account_expired);        

			String format = getString(R.string.relogin_required);        	         
			// The account name replaces the {0} placeholder; an account named Work puts Work in
			// that slot of the relogin text.
			String relogin = format.replace("{0}",accountName);      

			expiry.setText(relogin);
			expiry.setVisibility(View.VISIBLE);       
		}

		else
		{
			// Every percentage starts at -1, so statusText falls back to the flag check for each
			// line.
			byte[] percents = {-1,-1,-1};

			if (flags.isSyncSet())
			{
				accountEmailTable.setVisibility(View.VISIBLE);
				setStatusLine(R.id.account_email_status_type, R.string.menu_item_email,
						percents[0], 0x01, flags.isSyncOn(), flags.isSyncPending());
			}
			
			if (flags.isReadSet())
			{
				accountContactsTable.setVisibility(View.VISIBLE);
				setStatusLine(R.id.account_contacts_status_type, R.string.menu_item_contacts,
						percents[1], 0x02, flags.isReadOn(), flags.isReadPending());
			}
			
			if (flags.isFolderSet())
			{
				accountCalendarTable.setVisibility(View.VISIBLE);
				setStatusLine(R.id.account_calendar_status_type, R.string.menu_item_calendar,
						percents[2], 0x04, flags.isFolderOn(), flags.isFolderPending());
			}
		}
		return false;
	}

	/**
	 * markStatusFlag runs before statusText so a non-negative percentage is already recorded in
	 * statusFlags when the text is built.
	 */
	private void setStatusLine(int labelId, int labelStringId, int percents, int flags, boolean enabled, boolean pending) 
	{
		markStatusFlag(flags, percents);
		String text = serviceStatusText(enabled, pending);
		String status = statusText(percents, flags);
		setStatusTextView(labelId, labelStringId, text, status);
	}

	private String statusText(int percentage, int flag) 
	{
		// For example, 42 gives "42%"; -1 gives "100%" if the flag bit was set earlier, otherwise
		// an empty string.
		return percentage >= 0 ? percentage + "%" : (this.statusFlags & flag) != 0 ? "100%" : "";
	}

	private void markStatusFlag(int statusFlags, int percents) 
	{
		if (percents >= 0)
		{
			this.statusFlags |= statusFlags;
		}
	}

	private void setStatusTextView(int labelId, int labelStringId,
			String serviceStatusText, String statusText) 
	{
		TextView labelView = (TextView) findViewById(labelId);
		String statusLine = serviceStatusText + " " + statusText;
		labelView.setText(statusLine);
	}

	public String serviceStatusText(boolean enabled, boolean pending) 
	{
		// Pending takes precedence: a pending service shows the general error text whatever its
		// enabled state.
		return pending ? (String) getText(R.string.general_error_text) :
			(enabled ? (String) getText(R.string.settings_service_status_enabled)
					: (String) getText(R.string.settings_service_status_disabled));
	}
}
