/*
 * Binds one engine service and wraps its binder in a typed proxy.
 */
package com.pelvitec.Z7.account2;

import android.content.ServiceConnection;
import android.os.IBinder;

public interface ServiceBinder {

    Object createProxy(IBinder binder);

    void bind(ServiceConnection connection);
}
