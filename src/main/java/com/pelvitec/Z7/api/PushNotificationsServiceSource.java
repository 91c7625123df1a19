/*
 * Supplies the ping remote interface: start binds through a fixed action and the ping binder URI,
 * and create wraps the binder the connection receives as an IZ7DevicePingAPI proxy.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.ping.IZ7DevicePingAPI;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class PushNotificationsServiceSource implements ServiceSource<IZ7DevicePingAPI> {
    private final Context m_context;
    
    public PushNotificationsServiceSource(Context context) {
        m_context = context;
    }
    
    public IZ7DevicePingAPI create(IBinder binder) {
        return IZ7DevicePingAPI.Stub.asInterface(binder);
    }
    
    public void start(ServiceConnection connection) {
        // Same action string as the other service sources; only the data URI tells this binding
        // apart from them.
        Intent serviceName = new Intent("com.valrevio.Z7.service.BIND",
                ANSharedConstants.BINDER_URI_PING);
        m_context.bindService(serviceName, connection, Context.BIND_AUTO_CREATE);     
    }
}
