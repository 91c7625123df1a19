package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;

/**
 * Helper class handling the custom account naming logic - basically the MSN "nickname" logic
 *
 */
public class AccountNameHolder
{
	/**
	 * Activity hosting the view
	 */
	private Activity mActivity;
	
	/**
	 * Text field for the editable part of the account name
	 */
	private TextView mTextField;

	/**
	 * Fixed part of the account name
	 */
	private String mFixedSuffix;
	
	/**
	 * The account being named. It is left out of the duplicate-name check so the name can match
	 * its own current value.
	 */
	private int mAccountId;

	/**
	 * Default constructor.
	 * 
	 * @param activity
	 *            Hosting activity
	 * @param text
	 *            Text field holding the account name
	 * @param accountId
	 *            Id of the account being named
	 */
	public AccountNameHolder(Activity activity, TextView text, int accountId)
	{
		mActivity = activity;
		mTextField = text;
		mAccountId = accountId;
	}

	/**
	 * Sets the account name as a whole, without a fixed suffix.
	 * 
	 * @param personalName
	 *            Personal name of the account
	 */
	public void setText(String personalName)
	{
		setText(personalName, false);
	}

	/**
	 * Sets the account name. For MSN accounts a trailing "(username)" part is kept as a fixed
	 * suffix and only the nickname before it is editable.
	 * 
	 * @param personalName
	 *            Personal name of the account
	 * @param isMSN
	 *            Whether or not this is an MSN account
	 */
	public void setText(String personalName, boolean isMSN)
	{
		String editablePart = personalName;
		String fixedPart = null;
		
		if (isMSN)
		{
			// See if we have a nickname: "nickname (username)". A single space separates the
			// nickname from the username shown in parentheses
			int index = personalName.lastIndexOf('(');
			if (index != -1)
			{
				// "Bob (bob@mail)" splits into the editable "Bob" and the fixed "(bob@mail)". With
				// lastIndexOf, "A (b) (c)" gives "A (b)" and "(c)". Without any '(', the whole
				// name stays editable.
				editablePart = personalName.substring(0, index).trim();
				fixedPart = personalName.substring(index);
			}
		}

		mTextField.setText(editablePart);
		// The suffix is reset on every call, so a later non-MSN call clears a suffix left over
		// from an earlier MSN name.
		mFixedSuffix = fixedPart;
	}

	/**
	 * Rertieves the nickname inputted by the user.
	 * 
	 * @return Account nickname
	 */
	private String getAccountNameInput()
	{
		CharSequence nickname = mTextField.getText();
		// A null field text is treated as an empty nickname.
		return nickname != null ? nickname.toString().trim() : "";
	}

	/**
	 * Returns the complete account name
	 * 
	 * @return The account name that should be used for the personal name
	 */
	public String getCompleteAccountName()
	{
		String nickname = "";
		if (mFixedSuffix != null)
		{
			// The name is rejoined with exactly one space. The trimmed input "Bob" and the suffix
			// "(bob@mail)" give "Bob (bob@mail)".
			nickname = getAccountNameInput() + " " + mFixedSuffix;
		}
		else
		{
			nickname = getAccountNameInput();
		}
		return nickname;
	}

	/**
	 * Verifies the given account name is valid. Displays an error message if it is not.
	 * 
	 * @return TRUE if the given name is valid, FALSE otherwise.
	 */
	public boolean verifyAccountName()
	{
		boolean valid = false;
		String aName = getCompleteAccountName();
		
		// Emptiness is checked on the editable part only, so a fixed suffix alone never passes.
		if (getAccountNameInput().length() == 0)
		{
			showErrorMessage(R.string.error_empty_nickname);
		}
		else
		{
			valid = true;
			// Names are compared exactly, including case. A match counts only for an email-scope
			// account whose status is not 5. The first match shows a single dialog and stops the
			// loop.
			for (ClientAccountAdapter account : ClientAccountManager.getAccountAdapters(mActivity, "account_id!=" + mAccountId))
			{
				if (account.getAccountName().equals(aName) && account.isScopeEmail() && account.getStatus() != 5)
				{
					valid = false;
					showErrorMessage(R.string.error_duplicate_nickname);
					break;
				}
			}
		}

		return valid;
	}
	
	/**
	 * Show error message with OK button
	 * @param resId
	 *            Resource ID of the string to show.
	 */
	private void showErrorMessage(int resId)
	{
		new AlertDialog.Builder(mActivity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.msg_storage_lb_account_nickname)
				.setPositiveButton(R.string.button_ok, null).setMessage(resId).
				create().show();
	}
}
