package com.pelvitec.Z7.account2;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.im.ImApi;
import com.pelvitec.Z7.common.im.ImApiStub;
import com.pelvitec.Z7.shared.ServiceUris;

/**
 * Binds the instant messaging service selected by ServiceUris.instantMessagingUri and wraps its
 * binder as ImApi.
 */
public class ImServiceBinder implements ServiceBinder {

    private final Context context;

    @Override
    public Object createProxy(IBinder binder) {
        return toImInterface(binder);
    }

    public ImServiceBinder(Context context, CommonServiceBinder commonBinder) {
        this.context = context;
    }

    public ImApi toImInterface(IBinder binder) {
        return ImApiStub.asInterface(binder);
    }

    @Override
    public void bind(ServiceConnection connection) {
        Intent im = new Intent("com.valrevio.Z7.service.BIND",
            ServiceUris.instantMessagingUri);
        // Uses the same action as the other binders, so the URI alone selects which service is
        // bound. The binder arrives asynchronously through the connection.
        // The engine is this application's own service: an intent that binds a service must name its package.
        im.setPackage(context.getPackageName());
        context.bindService(im, connection, Context.BIND_AUTO_CREATE);
    }

}
