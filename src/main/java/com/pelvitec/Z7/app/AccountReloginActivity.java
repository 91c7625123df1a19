/*
 * Asks the user to enter the password again for one account, using the provider id and name from
 * the accounts provider to label the screen. With the storing_pwd extra it shows accept and
 * decline buttons, otherwise a single next button. savePassword and saveAndEnableSync pass the
 * field's text to the account's relogin call. The nested receiver opens this activity from a
 * relogin broadcast and keeps that broadcast's extras.
 */
package com.pelvitec.Z7.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;

public class AccountReloginActivity extends Z7AppBaseActivity
{
	private int accountId;
	private String username = "";
	private TextView passwordField;
	private Button nextButton;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The custom title feature is requested before setContentView and the title layout is set
		// after it, as Android requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
		setContentView(R.layout.account_relogin);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.prov_title);

		accountId = getIntent().getIntExtra("account_id", -1);
		username = getIntent().getStringExtra("username");
		// A missing scope defaults to 5, so the contacts logo is used unless the sender says
		// otherwise.
		boolean isContactsAccount = getIntent().getIntExtra("scope", 5) == 5;
		boolean passwordReadOnly = getIntent().getBooleanExtra("storing_pwd", false);
		
		String providerId = "";
		String providerName = "";

		// With no matching row, the labels and title use empty provider values and a warning is
		// logged.
		Cursor c = getContentResolver().query(
				Accounts.accountsUri,
				new String[] {"name_id", "name"}, 
				"account_id=" + accountId, null, null);

		try 
		{
			if (c != null && c.moveToFirst()) 
			{
				providerId = c.getString(0);
				providerName = c.getString(1);
			}
			else
			{
				Z7Logger.warning("AccountReloginActivity", "Failed to get the account data");
			}
		}
		finally
		{
			if(c != null)
			{
				c.close(); 	
			}
		}

		// Labels are looked up by provider id, with the bundled strings as fallback.
		String userNameLabel = stringResources.lookupStringOrDefault("credentials_page.lb.user_name", providerId, R.string.credentials_page_lb_user_name) ;
		String passwordLabel = stringResources.lookupStringOrDefault("credentials_page.lb.password", providerId, R.string.credentials_page_lb_password);

		//Set user name title
		TextView textView = (TextView) findViewById(R.id.user_name_title);
		textView.setText(userNameLabel);

		//Set password title
		textView = (TextView) findViewById(R.id.password_title);
		textView.setText(passwordLabel);

		//Set user name
		TextView userNameView = (TextView) findViewById(R.id.user_name);
		userNameView.setText(username);
		userNameView.setEnabled(false);

		//Set provider name and logo
		int drawable = isContactsAccount ? stringResources.getContactsLogo(providerId) : stringResources.getLogo(providerId);
		AppUtility.setTitleBar(this, providerName, Integer.valueOf(drawable));

		//Set title description
		String desc = passwordReadOnly ? 
				getString(R.string.contacts_config_page_lb_confirm_store_password_yes_no) :
					getString(R.string.relogin_required).replace("{0}", providerName);      

		textView = (TextView) findViewById(R.id.desc);
		textView.setText(desc);

		//Set password field
		passwordField = (TextView) findViewById(R.id.password);
		passwordField.requestFocus();

		//Set next button
		nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new ReloginClickListener(this));
		// The button starts disabled when the password field is empty.
		nextButton.setEnabled(passwordField.getText().length() > 0);

		// validate input and enable/disable button		
		TextInputValidator.attach(nextButton,new TextView[]{passwordField});
		passwordField.setOnEditorActionListener(new ReloginEditorActionListener(this));

		Button acceptButton = (Button) findViewById(R.id.accept_button);
		Button declineButton = (Button) findViewById(R.id.decline_button);

		if(passwordReadOnly)
		{
			// Read-only mode clears the title bar set above.
			AppUtility.setTitleBar(this, null, null);
			nextButton.setVisibility(View.GONE);
			acceptButton.setVisibility(View.VISIBLE);
			declineButton.setVisibility(View.VISIBLE);
		}
		else
		{
			nextButton.setVisibility(View.VISIBLE);
			acceptButton.setVisibility(View.GONE);
			declineButton.setVisibility(View.GONE);
		}

		acceptButton.setOnClickListener(new ReloginSecondClickListener(this));
		acceptButton.setEnabled(passwordField.getText().length() > 0);

		// validate input and enable/disable button     
		TextInputValidator.attach(acceptButton,new TextView[]{passwordField});

		declineButton.setOnClickListener(new ReloginCancelClickListener(this));
	}

	final void savePassword()
	{
		CharSequence text = passwordField.getText();

		// Null or empty text does nothing and leaves the screen open; otherwise the account relogs
		// in and the activity finishes.
		if (text != null)
		{
			if (text.length() != 0)
			{
				accountManager.getAccount(accountId).relogin(text.toString());
				finish();
			}
		}
	}

	final void saveAndEnableSync()
	{
		String password = passwordField.getText().toString();
		accountManager.getAccount(accountId).relogin(password);
		//check contacts sync boolean 
		AccountManager am = AccountManager.get(getApplicationContext());
		Account accounts[] = am.getAccounts();

		// The first Android account whose name equals the username gets automatic sync on the
		// com.android.contacts authority; with no match, only the relogin happens.
		for(int i = 0; i < accounts.length; i++)
		{
			if(accounts[i].name.equals(username))
			{
				ContentResolver.setSyncAutomatically(accounts[i],"com.android.contacts",true);
				break;
			}
		}

		finish();
	}

	public static class StartReloginActivityBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Other actions are ignored. The received intent is reused, so extras such as
			// account_id and username reach the activity; NEW_TASK is needed to start an activity
			// from a receiver context.
			if ("com.valrevio.Z7.action.RELOGIN_ACCOUNT".equals(intent.getAction()))
			{
			    intent.setClass(context, AccountReloginActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    context.startActivity(intent);
			}
		}
	}
}
