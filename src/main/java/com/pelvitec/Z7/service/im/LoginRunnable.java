package com.pelvitec.Z7.service.im;

/**
 * Carries the login arguments so that service.login can be run through
 * ClientConfigManager.runAsSelf.
 */
class LoginRunnable implements Runnable 
{
    final DeviceInstanceMessagingAdapter adapter;
    final InstantMessagingService service;
    final AccountPreferences loginParams;
    final boolean resetConnection;
    
    LoginRunnable (DeviceInstanceMessagingAdapter adapter, InstantMessagingService service, AccountPreferences params, boolean reset)
    {
        this.adapter = adapter;
        this.service = service;
        this.loginParams = params;
        this.resetConnection = reset;
    }
    
    @Override
    public void run()
    {
        service.login( loginParams, resetConnection );
    }

}
