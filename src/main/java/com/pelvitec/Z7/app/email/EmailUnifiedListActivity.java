/*
 * Email list spanning all accounts. It turns on the base list's unified mode, hides the account
 * and folder name views, queries through EmailQueries.searchEmails and removes per-account menu
 * items. Because rows come from many accounts, a click first looks up that row's account and
 * folder names, so the base handler has them.
 */
package com.pelvitec.Z7.app.email;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.pim.EmailQueries;
import com.pelvitec.Z7.shared.Z7Logger;

public class EmailUnifiedListActivity extends EmailListActivity {

    public EmailUnifiedListActivity() {
        // Set in the constructor so that the flag is in place before the base onCreate runs.
        unifiedList = true;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountNameView.setVisibility(View.GONE);
        folderNameView.setVisibility(View.GONE);
        
        Z7Logger.finest("EmailUnifiedListActivity", "onCreate done.");
    }

    @Override
    protected Cursor queryEmails(String sort, String group) {
        return EmailQueries.searchEmails(this, sort, group);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        menu.removeItem(R.id.settings);
        menu.removeItem(R.id.check_email);
        menu.removeItem(R.id.change_folder);
        menu.removeItem(R.id.account_menu_pause);
        menu.removeItem(R.id.account_menu_resume);
        
        return true;
    }
    
    @Override
    protected void updateTitles() {
        accountNameView.setText(getString(R.string.all_emails));
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The adapter cursor is moved to the clicked row, and its columns 6 and 12 are read as the
        // account and folder ids.
        Cursor peekCursor = adapter.getCursor();
        peekCursor.moveToPosition(position);
        accountId = peekCursor.getInt(6);
        folderId = peekCursor.getInt(12);

        // The account name is column 2 of AccountsAdapter.PROJECTION. It is left unchanged if no
        // row matches, and the folder name below follows the same rule.
        Cursor accountQueryCursor = getContentResolver().query(Accounts.accountsUri, 
                AccountsAdapter.PROJECTION, "account_id=" + accountId, null, null);
        if (accountQueryCursor != null) {
            try {
                if (accountQueryCursor.moveToFirst()) {
                    accountName = accountQueryCursor.getString(2);
                }
            } finally {
                accountQueryCursor.close();
            }
        }
        
        String[] folderProjection = new String[] {"name"};
        Cursor folderQueryCursor = getContentResolver().query(Folders.foldersUri, 
                folderProjection, "_id=" + folderId, null, null);
        if (folderQueryCursor != null) {
            try {
                if (folderQueryCursor.moveToFirst()) {
                    folderName = folderQueryCursor.getString(0);
                }
            } finally {
                folderQueryCursor.close();
            }
        }
        // Called last, so the base handler sees the ids and names set above.
        super.onItemClick(parent, v, position, id);
    }
}
