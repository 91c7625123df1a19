package com.pelvitec.Z7.account2;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.Z7CommonStub;
import com.pelvitec.Z7.shared.ServiceUris;

public class CommonServiceBinder implements ServiceBinder {
    private final Context context;

    public CommonServiceBinder(Context context) {
        this.context = context;
    }

    public IZ7Common toInterface(IBinder binder) {
        return Z7CommonStub.asInterface(binder);
    }

    @Override
    public void bind(ServiceConnection connection) {
        // Binds by action plus data URI rather than an explicit component.
        Intent intent = new Intent("com.valrevio.Z7.service.BIND", ServiceUris.commonUri);
        // BIND_AUTO_CREATE starts the service if it is not running.
        // The engine is this application's own service: an intent that binds a service must name its package.
        intent.setPackage(context.getPackageName());
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public Object createProxy(IBinder binder) {
        return toInterface(binder);
    }
}
