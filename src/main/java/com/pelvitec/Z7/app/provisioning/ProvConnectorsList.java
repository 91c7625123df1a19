/*
 * Fetches the provider connector list, then either picks a connector automatically from intent
 * extras or shows a list for the user to choose from. It launches the chosen login or setup screen
 * with request 102. Before listing, it checks the subscription through ProvWebDisclaimer (request
 * 202) and may detour through MSISDN validation (207) or subscription renewal (204); each detour
 * returns to onActivityResult, which reloads or finishes. The list is shown in two stages
 * controlled by firstLaunch and expandIndex. listShown and firstLaunch are saved so a recreated
 * screen can reuse the cached connectors instead of fetching them again.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ProviderRegistry;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.account.proxy.ServiceApi;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.token.Result;

import java.util.Iterator;
import java.util.List;

public class ProvConnectorsList extends ProvActivity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

    /**
     * True while the first stage of the list, which ends at the expand entry, is shown; false
     * after the user expands to the remaining connectors. It is saved as is_first.
     */
    private boolean firstLaunch = true;

    /**
     * Prevents MsisdnValidationActivity from being started twice. It is cleared when the request
     * 207 result arrives.
     */
    private boolean validationShown;

    /**
     * Position of the entry that expands the list. The first stage shows connectors 0 to
     * expandIndex, and the second stage shows the ones after it.
     */
    int expandIndex;

    /**
     * The kind of list, email or IM, this screen last showed. onCreate reuses cached connectors
     * only when this matches the current state's kind.
     */
    int listShown = LIST_SHOWN_NONE;

    boolean pendingSelection = false;

    private ListView connectorsListView;

    private ProvEventHandler stateListener;

    void showUpgradeDialog(Bundle data) {
        int upgradeType = data.getInt( "upgrade_type" );

        // -1: no upgrade, 0: forced upgrade, otherwise optional
        if (upgradeType != -1) {
            int iconResource;
            int messageResource;
            if (upgradeType == 0) {
                iconResource = android.R.drawable.ic_dialog_alert;
                messageResource = R.string.user_messages_forced_upgrade;
            }
            else {
                iconResource = android.R.drawable.ic_dialog_info;
                messageResource = R.string.user_messages_optional_upgrade;
            }
            
            // The yes and no buttons and the cancel path each receive the upgrade type.
            new AlertDialog.Builder( getWindow().getContext() ).setIcon( iconResource ).setTitle( R.string.general_product_name ).setMessage(
                    messageResource ).setPositiveButton( R.string.button_yes, new UpgradeClickListener(this, upgradeType) ).setNegativeButton(
                    R.string.button_no, new ClickFinishListener(this, upgradeType) ).setOnCancelListener( new CancelFinishListener(this, upgradeType) ).create().show();
        }
    }

    /**
     * helper method that handles subscription errors.
     *
     * @return true if expired subscription was dealt with
     */
    boolean handleSubscriptionError(int errorCode) {
        boolean result = false;
        // For entitled users, a local dialog is shown only for an expired or a required
        // subscription, found by comparing errorCode with the hashCode of those ErrorCode values;
        // any other code returns false. For users who are not entitled,
        // SubscriptionStatus.handleError decides and its answer is returned.
        boolean isEntitled = SubscriptionStatus.isEntitled( this );
        Z7Logger.fine("ProvConnectorsList","Subscription error (" + errorCode + "):" + isEntitled);
        if (isEntitled) {
            if (errorCode == ErrorCode.SUBSCRIPTION_EXPIRED.hashCode()) {
                showSubscriptionDialog( R.string.subscription_expired_title, R.string.subscription_expired_warning_text,
                        R.string.button_renew_now, true/*can remind later*/);
                result = true;
            } else if (errorCode == ErrorCode.SUBSCRIPTION_REQUIRED.hashCode()) {
                showSubscriptionDialog( R.string.subscription_required_title, R.string.subscription_required_text,
                        R.string.button_subscribe_now, false/*do not offer deferred dialog*/);
                result = true;
            }
        }
        else {
            result = SubscriptionStatus.handleError( errorCode, this, true );
        }
        return result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This listener is set only on subscription dialogs, so however such a dialog goes away,
        // including through its cancel button, this screen ends.
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This listener is also set only on subscription dialogs. The positive button starts
        // ProvSubscriptionRenewal with request 204, whose result reloads connectors. The negative
        // button reaches this method only when the dialog offered remind later, because otherwise
        // its listener is null.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                //renew or subscribe
                Intent intent = new Intent( getApplicationContext(), ProvSubscriptionRenewal.class );
                startActivityForResult( intent, 204 );
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
                //remind later
                SubscriptionStatus.remindLater( this );
                break;
        }
    }

    private void showSubscriptionDialog(int titleResId, int messageResId, int buttonResId, boolean canRemindLater) {
        // No dialog is built once the activity is finishing.
        if (isFinishing())
            return;
    
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(titleResId)
            .setMessage(messageResId)
            .setPositiveButton(buttonResId, this);
    
        // An expired subscription can be deferred. A required one only offers cancel, which closes
        // the dialog and, through onDismiss, the screen.
        if (canRemindLater) {
            builder.setNegativeButton(R.string.button_remind_later, this);
        }
        else {
            builder.setNegativeButton(R.string.button_cancel, null);
        }
    
        AlertDialog dialog = builder.create();
    
        dialog.setOnDismissListener(this);
    
        dialog.show();
    }
    
    private static final int LIST_SHOWN_NONE = 0;

    private static final int LIST_SHOWN_EMAIL = 1;

    private static final int LIST_SHOWN_IM = 2;

    /**
     * Listens for the MSISDN validation state broadcast, but only while callbacks are registered.
     */
    private BroadcastReceiver msisdnStateReceiver = new MsisdnValidationReceiver(this);

    @Override
    public void onCreate(Bundle state) {
        super.onCreate( state );
        // The event handler receives this activity's handler. It is registered with clientApp only
        // between registerCallbacks and unregisterCallbacks.
        stateListener = new ProvEventHandler( this, handler );

        // Restores the shown list kind and the list stage after recreation. Both default to a
        // fresh start.
        if (state != null) {
            listShown = state.getInt( "show_list", LIST_SHOWN_NONE );
            firstLaunch = state.getBoolean( "is_first", true );
        }

        Z7Logger.info("ProvConnectorsList", "mConnectorsListShown=" + listShown + " mIsIm=" + provisioningState.isIm() + " mIsFirst=" + firstLaunch);
        // Cached connectors are reused only when the saved list kind matches this state. For
        // example, LIST_SHOWN_EMAIL with a non-IM state gives true, and LIST_SHOWN_IM with a
        // non-IM state gives false.
        boolean useList = (provisioningState.isIm() && listShown == LIST_SHOWN_IM) || (!provisioningState.isIm() && listShown == LIST_SHOWN_EMAIL);

        // A fresh start, marked by isFirst or by an accountType extra, clears staged invitations,
        // unless a saved list is being restored.
        boolean isFirst = getIntent().getBooleanExtra("isFirst", false) || getIntent().hasExtra("accountType");

        if (!useList && isFirst) {
            //clear provider selection
            provisioningState.clearInvitations();
        }

        // Without a reusable list, or without cached connectors, the list is fetched again;
        // otherwise the cached list is shown at once.
        if (!useList || provisioningState.connectors == null) {
            loadConnectors();
        }
        else {
            showConnectors();
        }

        if (provisioningState.isIm()) {
            updateTitleBar(getString(R.string.connector_list_get_IM_from), null, 3);
        }
        else {
            updateTitleBar(getString(R.string.connector_list_get_email_from), null, 3);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        outState.putInt( "show_list", listShown );
        outState.putBoolean( "is_first", firstLaunch );
    }

    /**
     * Select a connector whose name or mServerName matches what is
     * given. Start the correct activity if found and return true.
     * 
     * @param id The name
     * @param connectors the connectors to search
     */
    private boolean selectMatchingConnector(String id, final List connectors) {
        // Counts each connector's position, so the provider extra gets the same index that
        // selectConnector would use for that entry.
        int i = 0;

        Iterator it = connectors.iterator();
        while (it.hasNext()) {
            Connector info = (Connector) it.next();

            String name = info.getName();
            String serverName = info.getServer();
            // Match rules, first match wins: the name or the server equals id, ignoring case; id
            // is work and the server is owa; or id is work, the server is null and isSupported is
            // true. configureLaunchIntent maps that last case to serverType work as well.
            boolean legacy = info.isSupported();
            
            if (id.equalsIgnoreCase( name )
                    || id.equalsIgnoreCase( serverName )
                    || ("work".equals(id) && "owa".equals(serverName))
                    || (serverName == null && legacy && "work".equals(id)))
            {
                Intent intent = new Intent();
                // All of this screen's extras are carried forward before the connector's own
                // settings are added.
                intent.putExtras(getIntent());
                configureLaunchIntent( intent, info );
                intent.putExtra("provider", i);
                startActivityForResult( intent, 102 );
                return true;
            }

            i += 1;
        }
        return false;
    }

    /**
     * A chance for activities to override the message handling behavior
     *
     * @param msg message to handle
     */
    protected void handleProvisioningMessage(Message msg) {
        // Message 1002 reloads the list and message 50 shows the general error, but only while the
        // activity is not finishing. Every other message, and every message while finishing, goes
        // to the base method.
        if (!isFinishing()) {
            if (msg.what == 1002) {
                loadConnectors();
                return;
            }
            else if (msg.what == 50) {
                showError( 0, stringResources.getErrorText( ErrorCode.GENERAL_ERROR.hashCode() ) );
                return;
            }
        }
    
        super.handleProvisioningMessage(msg);
    }
    
    protected void loadConnectors() {
        //if there is no network connection -> show error message on the screen
        try {
            // The network is checked first. With no network, the connection failure error is shown
            // and no fetch is made. An exception from the check is reported as the service not
            // being bound.
            if (!clientApp.isNetworkAvailable()) {
                showError( Result.NO_CONNECTION.getCode(), getResources().getString( R.string.connection_failure ) );
                return;
            }
        }
        catch (Exception e) {
            Z7Logger.severe("ProvConnectorsList",  "getNetworkStatus", e );
            showError(0, getResources().getString(R.string.error_service_not_bound));
            return;
        }
        
        final ServiceApi service = accountManager.getSyncer();
        // The result arrives through SubmitCallback on the looper of handler, not on the calling
        // thread.
        service.fetchName(new HandlerCallback(handler.getLooper(), new SubmitCallback(this, service))); 
    }
    
    final void showMsisdnValidation() {
        Z7Logger.fine("ProvConnectorsList", "showMsisdnValidationUi, already shown: " + validationShown);
        if (!validationShown) {
            validationShown = true;
            Intent intent = new Intent();
            intent.setClass(this, MsisdnValidationActivity.class);
            // SINGLE_TOP stops a validation screen that is already on top from being stacked
            // again.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 207);
        }
    }

    /**
     * sets up and shows the list of supplied accounts to the user.
     */
    protected void showConnectors() {
        //check the status of subscription for connectors related actions
        if (!SubscriptionStatus.isSubscriptionValid( this )) {
            // An invalid subscription sends the user to the disclaimer first. Its result (request
            // 202) calls showConnectors again if the subscription has become valid, and finishes
            // otherwise.
            Intent intent = new Intent( this, ProvWebDisclaimer.class );
            // pass all previous parameters to the new intent.
            intent.putExtras(getIntent());
            startActivityForResult( intent, 202 );
            return;
        }

        List connectors = provisioningState.connectors;
        if (connectors == null) {
            Z7Logger.severe("ProvConnectorsList", "error. connectors list null");
            return;
        }

        //: remember which list is shown for restoring the state
        listShown = provisioningState.isIm() ? LIST_SHOWN_IM : LIST_SHOWN_EMAIL;

        String accountType = getIntent().getStringExtra("accountType");
        // When no accountType was passed, the exclusive_eas_connector resource equals true and a
        // legacy connector exists, the EAS provider class is used as if it had been passed.
        if (accountType == null && "true".equals(getString(R.string.exclusive_eas_connector)) 
                    && findEasConnectorIndex(connectors) >= 0) {
            accountType = ProviderRegistry.getProviderClass("eas");
        }
        
        Z7Logger.finest("ProvConnectorsList", "showConnectors. AccountType:" + accountType);

        String name = null;
        // The name to match comes from the provider_name extra, or from the provider registry when
        // an account class is known.
        if (accountType == null) {
            name = getIntent().getStringExtra( "provider_name" );
        } else {
            name = ProviderRegistry.findProviderByClass(accountType);
            Z7Logger.warning("ProvConnectorsList","accountType:" + accountType + " manually mapped to " + name);
        }
        // A null name or a failed match falls back to the visible list. A successful match has
        // already launched the next screen with request 102.
        if (name == null || !selectMatchingConnector(name, connectors)) {
            showConnectorList(connectors);
        }
        else {
            Z7Logger.warning("ProvConnectorsList", "found match to " + accountType + " -> " + name);
        }
    }

    protected void showConnectorList(List connectors) {
        setContentView( R.layout.prov_list );

        connectorsListView = (ListView) findViewById( android.R.id.list );
        connectorsListView.setOnItemClickListener( this );

        int count = connectors.size();
        // Example with 10 connectors and expandIndex 3: the first stage takes sublist 0 to 4,
        // which is entries 0 to 3 with the expand entry last. The second stage takes 4 to 10,
        // which is entries 4 to 9, and the adapter gets 4 as the offset of its first item.
        // Math.min keeps the first stage within count when the list has fewer than expandIndex + 1
        // entries.
        int from = firstLaunch ? 0 : expandIndex + 1;
        int to = firstLaunch ? Math.min( count, expandIndex + 1 ) : count;

        List subList = connectors.subList( from, to );
        ConnectorsAdapter adapter = new ConnectorsAdapter(this, this, subList, firstLaunch ? 0 : expandIndex + 1);
        connectorsListView.setAdapter( adapter );

        connectorsListView.focusableViewAvailable( connectorsListView );

        TextView tv = (TextView) findViewById( R.id.body );

        if (provisioningState.isIm()) {
            tv.setText( R.string.connector_list_get_im_from );
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Z7Logger.fine("ProvConnectorsList", "onListItemclick " + parent + " ," + view + " ," + position + "," + id);

        List connectors = provisioningState.connectors;
        if (connectors == null) {
            Z7Logger.severe("ProvConnectorsList", "onItemClick error. connectors list null");
            return;
        }

        // Tapping the entry at expandIndex switches to the second stage. Every other id is turned
        // into a connector index, and ids at or past expandIndex are shifted up by one; for
        // example, expandIndex 3 and id 3 give connector 4.
        if (id == expandIndex && position == expandIndex) {
            firstLaunch = false;
            showConnectors();
        }
        else {
            selectConnector(id >= expandIndex ? id + 1 : id);
        }
    }

    protected void selectConnector(long id) {
        Intent launchIntent = new Intent();
        launchIntent.putExtras(getIntent());
        // id is narrowed to int and used directly as the connectors index, and the same value goes
        // into the provider extra.
        Connector connector = provisioningState.connectors.get( (int) id );

        configureLaunchIntent( launchIntent, connector );
        launchIntent.putExtra( "provider", (int) id );
        startActivityForResult( launchIntent, 102 );
    }

    private int findEasConnectorIndex(final List connectors) {
        // Returns the position of the first connector whose isLegacy is true, or -1. index
        // advances in the loop update, so it stays aligned with the iterator.
        int index = 0;
        for (Iterator iter = connectors.iterator(); iter.hasNext(); index += 1) {
            Connector info = (Connector)iter.next();
            
            if (info.isLegacy()) {
                return index;
            }
        }
        
        return -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the second stage, back returns to the first stage instead of leaving the screen. In
        // the first stage, back behaves normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && !firstLaunch) {
            firstLaunch = true;
            showConnectors();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Put all connector information to provisioning state, passed to account creating activity
     *
     * @param launcher the intent with provider state
     * @param connectorInfo the service provider that were selected
     */
    protected void configureLaunchIntent(Intent launcher, Connector connectorInfo) {
        
        Z7Logger.finest("ProvConnectorsList", "selected. " + connectorInfo);

        int connectorType = connectorInfo.getType();
        
        // serverType falls back to work for a supported connector with no server, which matches
        // the work rule in selectMatchingConnector.
        provisioningState.serverType = connectorInfo.getServer();
        if(provisioningState.serverType == null && connectorInfo.isSupported()) {
            provisioningState.serverType = "work";
        }
        // When microsoft_customization is 1, the title comes from email_client_name, or from a
        // fixed name if that resource is empty. Otherwise the connector's name is used.
        if ( getResources().getInteger(R.integer.microsoft_customization) == 1 ) {
            String clientName = getResources().getString(R.string.email_client_name) ;
            if ( clientName != null && clientName.length() > 0 ) {
                provisioningState.titleName = clientName;
            } 
            else {
                provisioningState.titleName = "Hotmail";
            }
        }
        else {
            provisioningState.titleName = connectorInfo.getName();
        }
        provisioningState.serverName = connectorInfo.getServer();

        boolean specialConnector = false;
        Class next = null;

        // Choice of the next screen: a pending invitation goes to ProvStaged, a supported
        // connector goes to chooseNextActivity with its special flag, and anything else goes to
        // ProvLogin.
        if (provisioningState.hasInvitation(connectorInfo)) {
            next = ProvStaged.class;
            launcher.setClass( this, next );
        }
        else if(connectorInfo.isSupported()) {
            boolean hostniapp = connectorInfo.isSpecial();
            // A special connector sets owa_only itself. Otherwise only the first host is checked,
            // and a special first host replaces the title and server name with its own.
            if (hostniapp) {
                specialConnector = true;
                launcher.putExtra( "owa_only", true );
            }
            else {
                //check whether the first host is a special connector
                List hosts = connectorInfo.getHosts();
                Connector host = null;
                if(hosts.size() > 0) {
                    host = (Connector)hosts.get(0);
                    if(host != null && host.isSpecial()) {
                        specialConnector = true;
                        provisioningState.titleName = host.getName();
                        provisioningState.serverName = host.getServer();
                    }
                }
                //setup flag for next activity to build a connector based account
                if(!specialConnector) {
                    launcher.putExtra( "connector", true );
                }
            }
    
            if(specialConnector) {
                // The eas extra is added only for a special connector whose isLegacy is true.
                if(connectorInfo.isLegacy()) {
                    launcher.putExtra( "eas", true );
                }
            }
    
            next = chooseNextActivity( specialConnector );
            launcher.setClass( this, next );
        }
        else {
            next = ProvLogin.class;
            launcher.setClass( this, next );
        }
    
        //make hack for IM
        if ("msn".equalsIgnoreCase(provisioningState.serverType)) {
            // This is decided from serverType, so it applies whichever next screen was chosen.
            launcher.putExtra( "msn", true );
        }
        
        // connector types 2 (pop), 3 (imap) and 6 are "other" accounts
        if ( connectorType == 2
                || connectorType == 3
                || connectorType == 6 ) {
    
            launcher.putExtra( "other", true );
    
            if(connectorType == 2
                    || connectorType == 3)
            {
                // Types 2 and 3 also pass the string resource for their label. Type 6 gets only
                // the other flag.
                launcher.putExtra( "other_id", connectorType == 2 ? R.string.opi_page_lb_textpop : R.string.opi_page_lb_textimap );
            }
        }
    
        // The title is sent as _connector. ProvActivity.onCreate on the next screen uses it when
        // the shared state has no title.
        launcher.putExtra( "_connector", provisioningState.titleName );    }

    /**
     * Protected, so subclasses can route connectors elsewhere. true picks ProvWE and false picks
     * ProvLogin.
     */
    protected Class chooseNextActivity(boolean hasBrowser) {
        return hasBrowser ? ProvWE.class : ProvLogin.class;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Z7Logger.info(getClass().getSimpleName(), "onActivityResult req=" + requestCode + " res=" + resultCode);
        // Request 206 retries the fetch, whatever the result code.
        if(requestCode == 206) {
            //retry loading connectors
            loadConnectors();
        }
        else if(requestCode == 202) {
            // The result code is not read here; the subscription is checked again instead.
            if(SubscriptionStatus.isSubscriptionValid(this)) {
                showConnectors();
            }
            else {
                finish();
            }
        }
        else if(requestCode == 207) {
            Z7Logger.info("ProvConnectorsList", "Received validation result: " + resultCode);
            // The flag is cleared first, so a later request can start validation again. Success
            // reloads connectors, and any other result finishes.
            validationShown = false;
            if(resultCode == RESULT_OK) {
                loadConnectors();
            }
            else {
                finish();
            }
        }
        else if (requestCode == 204) {
            Z7Logger.fine("ProvConnectorsList", "Subscription renewal activity result code: " + resultCode);
            // Renewal reloads connectors for any result code.
            loadConnectors();
        }
        else if (requestCode == 102 && resultCode != RESULT_OK && listShown == LIST_SHOWN_NONE) {
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void registerCallbacks() {
        super.registerCallbacks();
        // Each registration here is undone in unregisterCallbacks. The receiver must be registered
        // before it is unregistered, because Android throws for a receiver it does not know.
        clientApp.registerListener(stateListener);
        callbackRegistry.registerCallback(49, handler);
        registerReceiver(msisdnStateReceiver, new IntentFilter("com.valrevio.Z7.MSISDN_VALIDATION_STATE"));
    }

    @Override
    protected void unregisterCallbacks() {
        super.unregisterCallbacks();
        clientApp.unregisterListener(stateListener);
        callbackRegistry.unregisterCallback(49, handler);
        unregisterReceiver(msisdnStateReceiver);
    }

}
