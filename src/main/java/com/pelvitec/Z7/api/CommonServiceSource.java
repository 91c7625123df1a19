/*
 * Supplies the common remote interface: start binds to the service through a fixed action and the
 * common binder URI, and create turns the binder handed to the connection into an IZ7Common proxy.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class CommonServiceSource implements ServiceSource<IZ7Common>{
        
        private final Context m_context;
        
        public CommonServiceSource (Context context){
            m_context = context;
        }
        
        public IZ7Common create(IBinder binder){
            return IZ7Common.Stub.asInterface(binder);
        }
        
        public void start(ServiceConnection connection){
            Intent serviceName = new Intent("com.valrevio.Z7.service.BIND",
                    ANSharedConstants.BINDER_URI_COMMON);
            
            // BIND_AUTO_CREATE starts the service if needed and keeps it alive while this binding
            // lasts.
            m_context.bindService(serviceName, connection, Context.BIND_AUTO_CREATE);
        }
    }
