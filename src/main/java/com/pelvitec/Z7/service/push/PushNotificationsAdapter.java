/*
 * Exposes the ping API to client apps: sendPingWithExtra registers a push service and sendPing
 * unregisters one, each identified by a service id and key. Every request is built by
 * PushCallbacks and validated. It is then handed to the PushPingService of the account returned by
 * getRegisteredCount. When that value is not positive, registration is deferred to a
 * PushAccountCreator held in pendingRegistration. Rejections are reported to the calling client
 * through sendCallback.
 */
package com.pelvitec.Z7.service.push;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.common.Z7Helper;
import com.pelvitec.Z7.common.ping.PingApiStub;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.shared.PnCallbackCode;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.util.logging.Level;

public class PushNotificationsAdapter extends PingApiStub {

    private final AppContext            appContext;
    private final ClientConfigManager      clientConfigManager;
    private final ServiceManager         serviceManager;
    private final Z7Service service;

    /**
     * Holds the one account creation in flight; a new register request that arrives while it is
     * unfinished replaces its parameters instead of starting another.
     */
    private PushAccountCreator pendingRegistration;
    
    
    public PushNotificationsAdapter(AppContext appContext,
                                    ServiceManager serviceManager,
                                    Z7Service service,
                                    ClientConfigManager clientConfigManager) {
        this.appContext = appContext;
        this.serviceManager = serviceManager;
        this.service = service;
        this.clientConfigManager = clientConfigManager;
    }

    /**
     * Every path that needs the caller's session, including sendCallback, goes through here, so
     * requireClientId always runs before the calling client id is read.
     */
    private ClientContext getSession() {
        clientConfigManager.requireClientId();
        return serviceManager.getClientContext(clientConfigManager.getCallingClientId());
    }
    
    /**
     * Resolves the session, checks that the caller owns the account, then returns that account's
     * push service; the ownership check may throw RemoteException.
     */
    private PushPingService 
    getDeviceForAccount(int accountId) throws RemoteException {
        ClientContext client = getSession();
        clientConfigManager.checkAccountOwnership(accountId);
        return client.getPushService(accountId);
    }

    
    /**
     * Returns the account id from Z7Helper.getScopeSixAccountId. Callers treat any value above 0
     * as an existing account to route requests to.
     */
    private int getRegisteredCount() {
        Context context = appContext.getContext();
        return Z7Helper.getScopeSixAccountId(context);
    }
    
    
    @Override
    public void sendPingWithExtra(String serviceId, String serviceKey, 
                                  String callbackParam, String payload, String version) 
                                       throws RemoteException {
        
        FeedEntry msg = PushCallbacks.buildMessage(serviceId, serviceKey, 
                                         callbackParam, payload, version);
        
        // When validation fails, validateRequest has already sent the failure callback, so nothing
        // more happens here.
        if(validateRequest(PnCallbackCode.PN_CALLBACK_PUSH_REGISTER, msg)) {
            int accountId = getRegisteredCount();
            if(accountId > 0) {
                PushPingService service = getDeviceForAccount(accountId);
                service.registerPush(msg);
                return; 
            }
            // With no account, a new PushAccountCreator starts when none exists or the previous
            // one has finished; otherwise the pending creator receives the newer message.
            if (pendingRegistration == null || pendingRegistration.isFinished()) {
                pendingRegistration = new PushAccountCreator(appContext, getSession(), msg);
            } else if (!pendingRegistration.isFinished()) {
                pendingRegistration.setParams(msg);
            } else {
                sendCallback(PnCallbackCode.PN_CALLBACK_PUSH_REGISTER, msg, 
                             Result.FAILURE, PushCallbacks.registerResult);
            }
        }

    }

    
    @Override
    public void sendPing(String serviceId, String serviceKey, 
                         String callbackParam, String version) throws RemoteException {

        FeedEntry msg = PushCallbacks.buildMessage(serviceId, serviceKey, 
                                  callbackParam, version);

        // Unregistering needs an existing account. When there is none, a request that passed
        // validation is dropped without any callback.
        if(validateRequest(PnCallbackCode.PN_CALLBACK_PUSH_UNREGISTER, msg) &&
           getRegisteredCount() > 0) {
            int accountId = getRegisteredCount();
            PushPingService service = getDeviceForAccount(accountId);
            service.unregisterPush(msg);
        }
    }
    
    /**
     * The id is checked before the key, so a request missing both reports only the id failure.
     * Each rejection sends its own failure callback before returning false.
     */
    private boolean validateRequest(PnCallbackCode callbackCode, FeedEntry entry) {
        String serviceId  = entry.getString(20);
        String serviceKey = entry.getString(15);

        if (null == serviceId || serviceId.length() == 0) {
            sendCallback(callbackCode, entry, Result.FAILURE, PushCallbacks.registerFailure);
            return false;
        } else if (null == serviceKey ||
                   serviceKey.length() == 0) {
            sendCallback(callbackCode, entry, Result.FAILURE, PushCallbacks.unregisterFailure);
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Unpacks buildCallbackArgs by index (0 code, 1 log type, 2 bundle, 3 log text) and sends the
     * bundle to the calling client through the app context's callback sender.
     */
    public void sendCallback(PnCallbackCode callbackCode, FeedEntry entry, 
                             Result result, Failure failure) {
        
        Object[] retValues = PushCallbacks.buildCallbackArgs(callbackCode, 
                                                             entry, result, 
                                                             failure);

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7DevicePushNotificationsAdapter", 
                         (String)retValues[3]);
        }

        final Bundle bundle = appContext.getCallbackSender().createBundle(
                                   ((Integer)retValues[0]).intValue(),
                                   ((Integer)retValues[1]).intValue(), 0, null, 
                                   (Bundle)retValues[2]);
        appContext.getCallbackSender().send(bundle, getSession().getClientId());
    }


}
