/*
 * Forwards push-notification registration and unregistration to the remote IZ7DevicePingAPI held
 * by the ConnectedServiceImpl passed to the constructor. Each public method wraps one remote call
 * in an anonymous UsingRemote and hands it to runConnected, so the call runs only when
 * runConnected invokes use with a service instance.
 */
package com.pelvitec.Z7.api.pushnotifications;

import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedServiceImpl;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.ping.IZ7DevicePingAPI;

public class GlobalPushNotifyServiceImpl implements GlobalPushNotifyService
{
    public static final String TAG = "GlobalPushNotifyServiceImpl";
    
    private final ConnectedServiceImpl<IZ7DevicePingAPI> m_service;
    
    public GlobalPushNotifyServiceImpl(ConnectedServiceImpl<IZ7DevicePingAPI> service)
    {
        m_service = service;
    }
    
    /**
     * The parameters are final so the anonymous UsingRemote can capture them; pingRegister
     * receives them in the same order.
     */
    public void pushNotificationsRegister(final String serviceDescriptor, 
                                          final String serviceKey, 
                                          final String customData,
                                          final String deviceType, 
                                          final String deviceID) 
    {
        UsingRemote<IZ7DevicePingAPI> usingRemote = new UsingRemote<IZ7DevicePingAPI>()
        {
            public void use(IZ7DevicePingAPI service) throws RemoteException
            {
                service.pingRegister(serviceDescriptor, serviceKey, customData, deviceType, deviceID);
            }
        };
        
        m_service.runConnected(usingRemote);
    }
      
    /**
     * Unlike registration, no device type is passed, so only descriptor, key, custom data and
     * device id reach pingUnregister.
     */
    public void pushNotificationsUnregister(final String serviceDescriptor,
                                            final String serviceKey,
                                            final String customData,
                                            final String deviceID) 
    {
        UsingRemote<IZ7DevicePingAPI> usingRemote = new UsingRemote<IZ7DevicePingAPI>()
        {
            public void use(IZ7DevicePingAPI service) throws RemoteException
            {
                service.pingUnregister(serviceDescriptor, serviceKey, customData, deviceID);
            }
        };
        
        m_service.runConnected(usingRemote);
    }   
    
}
