/*
 * Sets up the push-notification account and reports each outcome through the engine bridge under
 * the push-register callback code. Connector and login failures run the base handling, are logged,
 * and are reported as FAILED with the failure data. A successful createAccount registers the
 * platform and registration id from the intent entry with PingTracker and reports SUCCEEDED.
 * sendRequest converts the code, entry, result and failure into callback arguments and dispatches
 * them to this client as an operation bundle.
 */
package com.pelvitec.Z7.service.push;

import android.os.Bundle;

import com.pelvitec.Z7.service.CommonAdapter;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.PnCallbackCode;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.BaseService;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

import java.util.logging.Level;

public class PushAccountCreator extends BaseService {

    private final static PnCallbackCode registerType = PnCallbackCode.PN_CALLBACK_PUSH_REGISTER;

    public PushAccountCreator(AppContext appContext,
            ClientContext clientContext, FeedEntry intent) {

        super(appContext, clientContext, CommonAdapter.scopes6,
                "Z7PushNotificationsAccountCreator", intent);
    }

    @Override
    protected void configure(Z7Account accountConfig) {
        // Every account this creator configures gets the same fixed id; nothing from the intent
        // entry affects it.
        accountConfig.accountId = 252;
    }

    @Override
    public void onConnectorsFailed(Failure failureData) {

        // The base failure handling runs first; the FAILED report follows it.
        super.onConnectorsFailed(failureData);
        if (Z7Logger.isLoggable(Level.SEVERE))
            Z7Logger.log(Level.SEVERE, "Z7PushNotificationsAccountCreator", "PushNotify Account Get Connectors Failed.");
        sendRequest(registerType, feedEntry, Result.FAILED, failureData);

    }

    @Override
    public void onLoginFailed(Failure failureData) {
        super.onLoginFailed(failureData);
        if (Z7Logger.isLoggable(Level.SEVERE))
            Z7Logger.log(Level.SEVERE, "Z7PushNotificationsAccountCreator", "PushNotify Account Login Failed.");
        sendRequest(registerType, feedEntry, Result.FAILED, failureData);
    }

    @Override
    public void createAccount() {
        super.createAccount();
        // Fields 20 and 15 of the intent entry supply the platform and registration id passed to
        // PingTracker.
        final String platform = feedEntry.getString(20);
        final String regId = feedEntry.getString(15);
        PingTracker.register(appContext.getContext(), platform, regId);
        // SUCCEEDED is sent only after the base creation and the PingTracker registration return;
        // an exception from either skips the report.
        sendRequest(registerType, feedEntry, Result.SUCCEEDED, null);
    }
    
    public void sendRequest(PnCallbackCode code, FeedEntry entry, Result res, Failure fd) {
        // Layout relied on below: elements 0 and 1 are ints for the operation, element 2 is the
        // payload Bundle and element 3 is the log message.
        final Object[] callbackArgs = PushCallbacks.buildCallbackArgs(code, entry, res, fd);
        final String msg = (String) callbackArgs[3];
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "Z7PushNotificationsAccountCreator", msg);
        // The (int) casts unbox Integer values from the Object array; any other type there throws
        // ClassCastException.
        final Bundle bundle = clientContext.getEngineBridge().createOperation((int) callbackArgs[0], (int) callbackArgs[1], 0, null, (Bundle) callbackArgs[2]);
        clientContext.getEngineBridge().dispatch(bundle, clientContext.getClientId());
    }

}
