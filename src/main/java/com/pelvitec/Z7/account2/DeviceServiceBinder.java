package com.pelvitec.Z7.account2;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.ping.PingApi;
import com.pelvitec.Z7.common.ping.PingApiStub;
import com.pelvitec.Z7.shared.ServiceUris;

/**
 * Binds the ping service selected by ServiceUris.pingUri and wraps its binder as PingApi.
 */
public class DeviceServiceBinder implements ServiceBinder {

    private final Context context;

    @Override
    public Object createProxy(IBinder binder) {
        return toDeviceInterface(binder);
    }

    public DeviceServiceBinder(Context context) {
        this.context = context;
    }

    public PingApi toDeviceInterface(IBinder obj) {
        return PingApiStub.asInterface(obj);
    }

    @Override
    public void bind(ServiceConnection connection) {
        Intent ping = new Intent("com.valrevio.Z7.service.BIND",
            ServiceUris.pingUri);
        // BIND_AUTO_CREATE starts the service if needed. The connection receives the binder
        // asynchronously.
        // The engine is this application's own service: an intent that binds a service must name its package.
        ping.setPackage(context.getPackageName());
        context.bindService(ping, connection, Context.BIND_AUTO_CREATE);
    }
}
