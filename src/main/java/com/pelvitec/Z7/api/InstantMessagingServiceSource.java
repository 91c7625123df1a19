/*
 * Supplies the instant messaging remote interface: start binds through a fixed action and the IM
 * binder URI, and create converts the returned binder into an IZ7DeviceInstantMessagingAPI proxy.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class InstantMessagingServiceSource implements ServiceSource<IZ7DeviceInstantMessagingAPI> {

    private final Context m_context;
    
    public InstantMessagingServiceSource(Context context, CommonServiceSource commonService) {
        m_context = context;
    }

    @Override
    public IZ7DeviceInstantMessagingAPI create(IBinder binder) {
        return IZ7DeviceInstantMessagingAPI.Stub.asInterface(binder);
    }

    @Override
    public void start(ServiceConnection connection) {
        Intent serviceName = new Intent("com.valrevio.Z7.service.BIND",
                ANSharedConstants.BINDER_URI_IM);
        // The service is created on demand and kept running while the binding lasts; the binder
        // arrives through the given connection, not from this call.
        m_context.bindService(serviceName, connection, Context.BIND_AUTO_CREATE);        
    }

}
