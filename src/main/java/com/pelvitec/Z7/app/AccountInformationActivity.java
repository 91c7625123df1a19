/*
 * Lets the user rename one account in a dialog that opens when the activity is created and
 * finishes the activity when dismissed. The dialog shows the current name read from the accounts
 * provider, limits its length from a resource and has a save button handled by
 * SaveAccountClickListener. saveNickname picks the rename path by scope and provider type.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.contract.Accounts;

public class AccountInformationActivity extends Z7AppBaseActivity
implements DialogInterface.OnDismissListener
{

	String accountType;
	int scope;
	int accountId = -1;
	NicknameField nicknameEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		accountId = getIntent().getIntExtra("account_id", -1);
		accountType = getIntent().getStringExtra("name_id");
		scope = getIntent().getIntExtra("scope", -1);

		// -1 is the default when the extra is absent, so a missing id throws here.
		if(accountId == -1)
		{
			throw new IllegalArgumentException("AccountInformationActivity must be called with an account_id extra");
		}

		// 18 is the only dialog id this activity builds.
		showDialog(18);
	}


	private String readAccountName()
	{
		// Returns an empty string when the query returns null or no row matches; a non-null cursor
		// is always closed.
		String selection = "account_id=" + accountId;
		Cursor c = getContentResolver().query(Accounts.accountsUri, new String[] {"_id", "name"}, selection, null, null);
		String accountName = "";

		try 
		{
			if (c != null && c.moveToFirst())
			{
				accountName = c.getString(1);
			}
		}
		finally
		{
			if(c != null)
			{
				c.close(); 	
			}
		}

		return accountName;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog ret = null;
		switch (id)
		{
			case 18:
			{
				ret = createInfoDialog();
				break;
			}
		}
		return ret;
	}

	void saveNickname(String nickname)
	{
		// Contacts-scope msn accounts are renamed by setting the name parameter on the content
		// store; every other account goes through renameAccount.
		if(scope == 5 && "msn".equals(accountType))
		{
			Bundle params = new Bundle();
			params.putString("name", nickname);
			params.putInt("account_id", accountId);
			accountManager.getContentStore(accountId).setAccountParameters(params);
		}

		else
		{
			accountManager.getAccount(accountId).renameAccount(nickname);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// removeDialog discards the cached dialog, so a later showDialog would rebuild it instead
		// of reusing this one.
		removeDialog(18);
		finish();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case 18:
			{
				// Runs before each display of dialog 18, so the length filter and the delayed
				// keyboard are applied every time it is shown.
				EditText nickName = (EditText) dialog.findViewById(R.id.nickname);
				nickName.setFilters(nicknameFilters());
				AppUtility.showKeyboardDelayed(nickName, this);

				break;
			}
		}
	}

	private InputFilter[] nicknameFilters()
	{
		return new InputFilter[] { new InputFilter.LengthFilter(getResources().getInteger(R.integer.settings_max_account_name_length)) };
	}

	private Dialog createInfoDialog()
	{
		View accept = LayoutInflater.from(this).inflate(R.layout.account_info, null);
		TextView nickName = (TextView) accept.findViewById(R.id.nickname);

		nicknameEditor = new NicknameField(this, nickName, accountId);

		boolean isMsn = "msn".equals(getIntent().getStringExtra("name_id"));
		nicknameEditor.setNickname(readAccountName(), isMsn);

		Button saveButton = (Button) accept.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new SaveAccountClickListener(this, accept));

		Dialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(getString(R.string.menu_item_account_information))
		.setView(accept).setCancelable(true).create();
		dialog.setOnDismissListener(this);

		return dialog;
	}

	void hideKeyboard(View button)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(button.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		// Disabling the button also blocks further presses.
		button.setEnabled(false);
	}

}
