package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Z7AppBaseListActivity;
import com.pelvitec.Z7.app.provisioning.MsisdnValidationActivity;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.buddy.roster.PresenceInfo;
import com.pelvitec.Z7.buddy.roster.PresenceValue;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;
import com.valrevio.Z7.R;

import java.util.ArrayList;

/**
 * Home tab of the IM screen (ImFront): the IM accounts with their own presence, which can be
 * changed from here, and signing out of accounts.
 */
public class ImHomeActivity extends Z7AppBaseListActivity {

    static final String TAG = "ImHomeActivity";

    /** Account to select in the parent tab host once this tab has handed over. */
    int pendingAccountId = -1;

    private final ArrayList accounts = new ArrayList();
    /** Each account's presence, as the engine reports it or as last chosen here; 1 until known. */
    private final SparseIntArray presences = new SparseIntArray();
    private AccountsImHomeAdapter adapter;
    private boolean msisdnValidationShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new AccountsImHomeAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAccounts();
    }

    /** Reads the IM accounts (scope 5) that are not being removed (status 5). */
    private void loadAccounts() {
        accounts.clear();
        Cursor cursor = getContentResolver().query(Accounts.accountsUri,
                new String[] { "account_id", "name", "name_id" }, "scope=? AND status!=?",
                new String[] { "5", "5" }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AccountItem item = new AccountItem();
                    item.setAccountId(cursor.getInt(0));
                    item.setDisplayName(cursor.getString(1));
                    item.setProviderId(cursor.getString(2));
                    accounts.add(item);
                    accountManager.getContentStore(item.getAccountId()).getPresence(new PresenceResult(item.getAccountId()));
                }
            } finally {
                cursor.close();
            }
        }
        Z7Logger.finest(TAG, "IM accounts: " + accounts.size());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        isComposeCapable(position);
    }

    /**
     * Opens the account's contact list tab when the account can chat; the tab host selects it
     * after this tab's click has been handled.
     */
    void isComposeCapable(int position) {
        if (position < 0 || position >= accounts.size()) {
            return;
        }
        pendingAccountId = ((AccountItem) accounts.get(position)).getAccountId();
        if (getParent() != null) {
            getListView().post(new ImHomeParentRunnable(this));
        }
    }

    /** Asks which accounts to sign out of. */
    void signOutActionStart() {
        if (accounts.isEmpty()) {
            return;
        }
        ArrayList rows = new ArrayList(accounts);
        if (rows.size() > 1) {
            AccountItem all = new AccountItem();
            all.setAccountId(-1);
            all.setDisplayName(getString(R.string.pause_all_accounts_dilog_item));
            rows.add(0, all);
        }
        View view = LayoutInflater.from(this).inflate(R.layout.im_sign_out_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.menu_item_sign_out)
                .setView(view)
                .setPositiveButton(R.string.button_ok, new SignOutConfirmListener(this, rows))
                .setNegativeButton(R.string.button_cancel, new DismissDialogListener(this)).create();
        ListView list = (ListView) view.findViewById(R.id.im_sign_out_accouunt_list);
        list.setAdapter(new SignOutAccountListAdapter(this, rows, dialog));
        dialog.show();
    }

    /** Signs out of one account, leaving the given text as the last status. */
    void openSignOutActionAlert(int accountId, String statusText) {
        InstantMessagingService im = accountManager.getContentStore(accountId);
        if (im != null) {
            im.signOut(statusText);
        }
    }

    /** Shows the phone-number validation screen once. */
    void showMsisdnValidation() {
        if (!msisdnValidationShown) {
            msisdnValidationShown = true;
            Intent intent = new Intent(this, MsisdnValidationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 9);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9) {
            msisdnValidationShown = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Keeps the presence the engine reports for an account and redraws the rows on the UI thread. */
    class PresenceResult implements Callback, Runnable {
        private final int accountId;
        private PresenceInfo presence;

        PresenceResult(int accountId) {
            this.accountId = accountId;
        }

        @Override
        public void onResult(Object result) {
            presence = (PresenceInfo) result;
            runOnUiThread(this);
        }

        @Override
        public void run() {
            presences.put(accountId, presence.getMode());
            adapter.notifyDataSetChanged();
        }
    }

    /** The account rows, each with its presence button. */
    class AccountsImHomeAdapter extends BaseAdapter {
        private final Context context;
        private final ResourceHelper icons;

        AccountsImHomeAdapter(Context context) {
            this.context = context;
            this.icons = new ResourceHelper(context.getResources());
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return ((AccountItem) accounts.get(position)).getAccountId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.im_home_account_item, parent, false);
            AccountItem item = (AccountItem) accounts.get(position);
            SpinnerController account = new SpinnerController(context);
            account.leftIcon = (ImageView) view.findViewById(R.id.im_home_account_icon);
            account.primaryText = (TextView) view.findViewById(R.id.im_home_account_name);
            account.secondaryText = (TextView) view.findViewById(R.id.im_home_account_status);
            account.spinnerIcon = (ImageView) view.findViewById(R.id.im_home_presence);
            account.presenceType = presences.get(item.getAccountId(), 1);
            account.leftIcon.setImageResource(icons.getProviderIcon(item.getProviderId()));
            account.primaryText.setText(item.getDisplayName());
            account.secondaryText.setText(PresenceHelper.getPresenceString(account.presenceType));
            account.spinnerIcon.setImageResource(PresenceHelper.getPresenceIcon(account.presenceType));
            account.spinnerIcon.setTag(Integer.valueOf(item.getAccountId()));
            account.spinnerIcon.setOnClickListener(new AccountClickListener(this, account));
            return view;
        }

        /** Lists the presences of the account's network; the pick is sent to the engine. */
        void showPresenceMenu(SpinnerController account) {
            int accountId = ((Integer) account.spinnerIcon.getTag()).intValue();
            String protocol = null;
            for (Object o : accounts) {
                if (((AccountItem) o).getAccountId() == accountId) {
                    protocol = ((AccountItem) o).getProviderId();
                }
            }
            ArrayList items = PresenceHelper.buildAccountItems(context, protocol);
            Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.presence_dialog_title)
                    .setAdapter(PresenceHelper.createPresenceAdapter(context, items),
                            new AccountSelectListener(this, items, account))
                    .create();
            dialog.show();
        }

        /** Sends the new presence; the button spins until the engine answers. */
        void sendPresenceUpdate(SpinnerController account, int presence, String status) {
            int accountId = ((Integer) account.spinnerIcon.getTag()).intValue();
            InstantMessagingService im = accountManager.getContentStore(accountId);
            if (im == null) {
                return;
            }
            account.presenceType = presence;
            presences.put(accountId, presence);
            account.presenceText = status;
            account.startSpinning();
            im.setPresence(new PresenceValue(presence, status, presence != 6),
                    new AccountStatusCallback(this, account));
        }
    }
}
