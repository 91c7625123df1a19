/*
 * Runs each broadcast that the receiver hands over and dispatches it by action to account,
 * battery, connectivity, auto-sync or screen-unlock handling. Account actions read an "account_id"
 * extra, where -1 means the extra is absent. An added or updated account is paired with the
 * account helper, and a removed one is disabled and then dropped from it. Battery and connectivity
 * events push a low-battery or roaming flag to every account through the application's account
 * manager. Unlocking the screen may open the ping home screen, and any action without its own
 * branch refreshes quiet times.
 */
package com.pelvitec.Z7.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvitec.Z7.account.AccountHelper;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.app.ping.PingHomeScreen;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.common.contact.ContactQueryConstants;
import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.common.network.NetworkUtils;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

/**
 * 
 * Handles various client app related intents
 * 
 */
public class ClientBroadcastHandlerService extends IntentService {

    private static final String TAG = "ClientBroadcastHandlerService";

    public ClientBroadcastHandlerService() {
        super("ClientBroadcastHandlerService");
    }
    
    /**
     * IntentService calls this on its worker thread for one intent at a time, so the handlers
     * below run in arrival order and may block. A null intent, which the platform can pass when
     * the service is restarted, is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Z7Logger.finest(TAG, "onHandleIntent: " + intent);
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valrevio.Z7.UPDATE_ACCOUNT_CONNECTIONS".equals(action)) {
                reconnectAccounts();
            }
            else if ("com.valrevio.Z7.BatteryEvent".equals(action)) {
                onBatteryEvent(intent);
            }
            else if ("android.intent.action.SERVICE_STATE".equals(action)
                    || "android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                handleConnectivityEvent(intent);
            }
            else if("com.valrevio.Z7.ACCOUNT_ADDED".equals(action)){
                onAccountAdded(intent);
            }
            else if("com.valrevio.Z7.ACCOUNT_REMOVED".equals(action)){
                onAccountRemoved(intent);
            }
            else if("com.valrevio.Z7.ACCOUNT_INFO_UPDATED".equals(action)){
                onAccountInfoUpdated(intent);
            }
            else if("android.intent.action.USER_PRESENT".equals(action)){
                onUserPresent(intent);
            }
            else if("com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED".equals(action)) {
                onAutoSyncSettingsChanged(intent);
            }
            else if("com.valrevio.Z7.ACCOUNT_AUTOSYNC_TRIGGERED".equals(action)) {
                triggerAutoSync();
            }
            else {
                handleUnknownAction();
            }
        }
    }

    
    private void triggerAutoSync() {
        ((ClientApplication) getApplication()).getImClient().onAutosyncTrigger();
    }


    /**
     * A missing extra yields -1, and then nothing is rescheduled. Any other id is passed to the IM
     * client as it is.
     */
    private void onAutoSyncSettingsChanged(Intent intent) {
        int accountId = intent.getIntExtra("account_id", -1);
        Z7Logger.finest(TAG, "Received auto sync settings changed broadcast for account: " + accountId);

        if(accountId == -1){
            return;
        }

        ((ClientApplication) getApplication()).getImClient().rescheduleAccount(accountId);
    }
    

   /**
    * Takes the same pairing path as a newly added account, so an update pairs an account only if
    * the helper does not hold it yet.
    */
   private void onAccountInfoUpdated(Intent intent) {
       int account = intent.getIntExtra("account_id", -1);
       pairAccount(account);
    }


    private void onAccountAdded(Intent intent) {
        int account = intent.getIntExtra("account_id", -1);
        pairAccount(account);
    }


    /**
     * Only ids above zero are tried, so the -1 default and 0 do nothing. Both the stored account
     * record and the session's account service must exist, and the account type comes from the
     * record's ISP name id. The helper gets a new entry only when type and email are non-empty and
     * it holds none for that type and id. After a successful add, the service's login is set to
     * the same email and type.
     */
    private void pairAccount(int account) {
        Z7Logger.finest(TAG, "trying to pair account " + account);
        if(account > 0){

            AccountHelper accountHelper = AccountHelper.getInstance(this);
            
            AccountRecord accountRecord = ClientAccountManager.findAccountRecord(account, getApplicationContext());
            AccountService accountService = ClientApplication.from(getApplication()).createImSession(this).getAccount(account);

            if (accountRecord != null && accountService!=null) {
                String type = AccountTypeHelper.getAccountTypeForIsp(accountRecord.getNameId());
                String email = accountRecord.getEmail();
                // The else branch also runs when the helper already holds this account, so the
                // warning can appear for an account that is already paired.
                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(email) && accountHelper.getAccount(type, account) == null) {
 
                    if (accountHelper.addAccount2(email, type, account)) {
                        Z7Logger.fine(TAG, "Added account [ + " + email + "|" + type + "] to account manager");
                        accountService.updateLogin(email, type);                                   
                    }                     
                }
                else {
                    Z7Logger.warning(TAG, "cannot pair account to AM. email=" + email + "; type=" + type);
                }
            }
            else {
                Z7Logger.warning(TAG, "account not found " + account);
            }
        }
    }
    
    
    /**
     * A missing id is ignored. Otherwise the account is disabled in the IM client first, and only
     * then dropped from the account helper.
     */
    private void onAccountRemoved(Intent intent) {
        int account = intent.getIntExtra("account_id", -1);
        if(account == -1){
            return;
        }
        
        clearAccount(account);
        
        removeAccountFromManager(intent, account);
    }
    
    
    private void clearAccount(int account){
        ClientApplication.from(getApplication()).getImClient().disableAccount(account);
    }


    /**
     * The helper entry is removed only when the intent names its type in "am_account_type".
     * Without that extra, the account stays disabled but keeps its helper entry.
     */
    private void removeAccountFromManager(Intent intent, int account) {
        String accountType = intent.getStringExtra("am_account_type");
        if (!TextUtils.isEmpty(accountType)) {
            AccountHelper accountHelper = AccountHelper.getInstance(this);
            accountHelper.removeAccount(accountType, account);            
        }
    }

    private void reconnectAccounts() {
        // Re-evaluates auto sync on every account the query returns.
        for (AccountService account : (List<AccountService>) ClientApplication.from(
                getApplication()).getAccountManager().queryAccounts((String) null, new String[0])) {
            // In case we were not yet completely reconnected due to an SDU connect failure
            account.reevaluateAutoSync(true);
        }
    }

    private void handleUnknownAction() {
        ClientApplication.from(getApplication()).getContactsManager().updateQuietTimes();
    }

    /**
     * The extra defaults to true, so an event without it clears the low-battery flag. For example,
     * battery_ok=false sets the flag on every account.
     */
    private void onBatteryEvent(final Intent intent) {
        boolean batteryOk = intent.getBooleanExtra("battery_ok", true);
        ClientApplication.from(getApplication()).getAccountManager().setBatteryLowForAll(!batteryOk);
    }

    /**
     * Uses the network info from the intent's "networkInfo" extra and falls back to the active
     * network when that extra is absent. Roaming is refreshed for all accounts only while a
     * network is available and connected. When there is no network or it is down, the previous
     * roaming flag stays.
     */
    private void handleConnectivityEvent(Intent intent) {
        Z7Logger.finest(TAG, "handleConnectivityEvent()");

        NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
        if(networkInfo==null) {
            ConnectivityManager mConnectivityManager;
            mConnectivityManager = (ConnectivityManager) 
            getSystemService(Context.CONNECTIVITY_SERVICE);
            
            networkInfo = mConnectivityManager.getActiveNetworkInfo();
        }
        Z7Logger.fine(TAG, "Network: " + networkInfo);

        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            boolean isRoaming = NetworkUtils.isDataRoaming(this);
            Z7Logger.fine(TAG, "Updating roaming state to " + isRoaming);

            ClientApplication.from(getApplication()).getAccountManager().setRoamingForAll(isRoaming);

        }        
    }

    /**
     * Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, which is why the
     * flag is set on the ping intent.
     */
    private void onUserPresent(Intent intent) {
        Z7Logger.finest(TAG, "handleUserPresent()");
        Context context = getApplicationContext();
        if(isPingAllowed(context)){
            Intent pingIntent = new Intent();            
            pingIntent.setClass(context, PingHomeScreen.class);
            pingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pingIntent);
        }
    }
    
    
    /**
     * Returns false whenever a call is ringing or active. While the phone is idle, launch setting
     * 0 allows the ping screen, 2 forbids it, and 1 allows it only when the unread-ping query
     * returns at least one row. Any other value leaves the result false.
     */
    private boolean isPingAllowed(Context context){
        boolean startPing = false;
        
        TelephonyManager telephony = 
            (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        int phoneState = telephony.getCallState();
        boolean isIdle = (phoneState == TelephonyManager.CALL_STATE_IDLE);
        
        // Ping may only be started while the phone is idle, depending on the launch setting
        if (isIdle){
            int launchSetting = PingUiCommons.getLaunchSetting(context);
            if (launchSetting == 0) {
                // always show
                startPing = true;
            }
            else if (launchSetting == 2){
                // never show
                startPing = false;
            }
            else if (launchSetting == 1){
                
                // ping should launch if we have an unread ping
                
                Cursor c = null;
                try {
                    
                    // A null cursor counts as no unread pings, and moveToFirst is true only when
                    // the cursor has a row.
                    c = context.getContentResolver().query(PingEvents.hasUnreadUri, 
                          ContactQueryConstants.idProjection,
                          null, null, null);
                    if (c == null) {
                        startPing = false;
                    }
                    else {
                        boolean hasUnreadPings = c.moveToFirst();
                        startPing = hasUnreadPings;
                    }
                    
                } finally {
                    // Runs in the finally block, so the cursor is closed even when the query or
                    // the row check throws.
                    if (c != null) c.close();
                }
            } 
        }
        
        return startPing;        
    }
    
}
