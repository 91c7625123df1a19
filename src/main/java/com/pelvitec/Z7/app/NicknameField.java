/*
 * Binds an account nickname to a text view, hiding a trailing parenthesized suffix while the name
 * is edited and restoring it when the name is read. setNickname splits the stored name, and
 * getNickname rejoins the trimmed text with the kept suffix. validate checks that rejoined value
 * against other accounts' names before the caller saves it.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.account.proxy.AccountRecord;

import java.util.List;

/**
 * A widget to handle Nickname text field, and appending/stripping of parenthesized suffix.
 */
public class NicknameField {
        
    public NicknameField(Activity owner, TextView text, int accountID) {
        activity = owner;
        nicknameView = text;
        this.accountId = accountID;
    }
        
    /**
     * Set Nickname, optionally extracting any parenthesized name.
     * @param nickname full nickname, possibly with parenthesized name at end
     * @param stripSuffix true if we should extract suffix and display nickname w/o it 
     */
    public void setNickname(String nickname, boolean stripSuffix)
    {
        String name;
        String suffix = null;
        int parenIndex = -1;
        
        // The last '(' is the split point, so "Work (IMAP)" shows "Work" and keeps "(IMAP)".
        // Without a '(', or with stripSuffix false, the whole string is shown.
        if (stripSuffix && (parenIndex = nickname.lastIndexOf('(')) != -1)
        {
            name = nickname.substring(0, parenIndex).trim();
            suffix = nickname.substring(parenIndex);
        }
        else
        {
            name = nickname;
        }
                    
        nicknameView.setText( name);
        // Always overwritten, so a call without a suffix clears one kept from an earlier call.
        nicknameSuffix = suffix;
    }

    private String getNicknameText()
    {
        final CharSequence text = nicknameView.getText();
        return (text != null) ? text.toString().trim(): "";
    }
    
    public String getNickname( )
    {
        // Rejoins with one space, so "Work" and "(IMAP)" give "Work (IMAP)".
        return nicknameSuffix != null ? getNicknameText() + " " + nicknameSuffix : getNicknameText();
    }

    public boolean validate() 
    {  
        // Checks the trimmed visible text, so a name made only of spaces counts as empty.
        if (getNicknameText().length() == 0)
        {
            showError( R.string.error_empty_nickname);
            return false;
        }
        
        String nickname = getNickname();
        // The query excludes this account's own id, so keeping an unchanged name is not a clash.
        List<AccountRecord> list = ClientAccountManager.queryRecords( activity, "account_id!=" + this.accountId);
        
        for ( AccountRecord record : list) 
        {    
            // The comparison is exact and case-sensitive on the full rejoined name. A match blocks
            // saving only for privileged records whose status is not 5.
            if (record.getName().equals( nickname))
            {
                if (record.isPrivileged() &&
                 		(record.getStatus() != 5))
                {
                	showError( R.string.error_duplicate_nickname);
                	return false;
                }
            }
        }

        return true;
    }

    private void showError( int id)
    {
        new AlertDialog.Builder( activity)
            .setIcon( android.R.drawable.ic_dialog_alert)
            .setTitle( R.string.msg_storage_lb_account_nickname)
            .setPositiveButton( R.string.button_ok, null)
            .setMessage( id)
            .create()
            .show();
    }
    
    /** The text view prompting the user for an account's nickname. */
    private TextView nicknameView;
    
    private String nicknameSuffix;
    
    private Activity activity;
    
    private int accountId;
}
