/*
 * Posted by MessageHandler. When run, it asks the handler's activity for a device password,
 * passing the message's arg1 held in value.
 */
package com.pelvitec.Z7.app;

// --------------------------------------------------
class EnterDevicePasswordRunnable 
    extends IntRunnable 
{

    EnterDevicePasswordRunnable( MessageHandler _handler, int what)
    {
        super( what);
        
        handler = _handler;
    }
    
    
    public void run()
    {        
        handler.activity.requestDevicePassword( value);
    }
    
    
    final MessageHandler handler;
}
