package com.pelvitec.Z7.account2;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7EmailStub;
import com.pelvitec.Z7.shared.ServiceUris;

/**
 * Binds the engine service selected by ServiceUris.emailUri and wraps the returned binder as
 * IZ7Email.
 */
public class ApiServiceBinder implements ServiceBinder {

    private final Context context;

    @Override
    public Object createProxy(IBinder binder) {
        return toEngineInterface(binder);
    }

    public ApiServiceBinder(Context context) {
        this.context = context;
    }

    public IZ7Email toEngineInterface(IBinder binder) {
        return Z7EmailStub.asInterface(binder);
    }

    @Override
    public void bind(ServiceConnection connection) {
        Intent email = new Intent("com.valrevio.Z7.service.BIND",
            ServiceUris.emailUri);
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later
        // through the connection, not from this call.
        // The engine is this application's own service: an intent that binds a service must name its package.
        email.setPackage(context.getPackageName());
        context.bindService(email, connection, Context.BIND_AUTO_CREATE);
    }

}
