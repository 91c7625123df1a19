/*
 * Supplies the email remote interface in two steps: start asks Android to bind the service named
 * by a fixed action and the email binder URI, and create wraps the binder later given to the
 * connection as an IZ7Email proxy.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class EmailServiceSource implements ServiceSource<IZ7Email> {
    
    private final Context m_context;
    
    public EmailServiceSource (Context context){
        m_context = context;
    }
    
    public IZ7Email create(IBinder binder){
        return IZ7Email.Stub.asInterface(binder);
    }
    
    public void start(ServiceConnection connection){
        Intent serviceName = new Intent("com.valrevio.Z7.service.BIND",
                ANSharedConstants.BINDER_URI_EMAIL);
        
        m_context.bindService(serviceName, connection, Context.BIND_AUTO_CREATE);
    }
    
}
