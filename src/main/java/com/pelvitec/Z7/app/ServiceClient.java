/*
 * Keeps a registry from service event ids to the Handlers that want them, and turns incoming
 * bundles into Messages. registerCallback and unregisterCallback edit one id's set, while
 * unregisterHandler removes a handler from every set. ServiceCallbackListener reads and removes
 * sets as events arrive and calls deliverMessage for each handler. Changes to the sets happen
 * while holding the callbacks map's lock.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ServiceClient
{
    
    ServiceClient( ClientApplication application)
    {
        // The listener's Handler runs on the application's UI looper, so bundles are processed
        // there.
        Handler handler = new Handler( application.getUiLooper());
        
        listener = new ServiceCallbackListener( this, handler);       
        application.registerListener( listener);
    }
    
    
    public void registerCallback( int what, Handler callback)
    {   
        Z7Logger.finest( TAG, "registerCallback: what="+describeWhat( what)+", handler="+callback);
        
        // A null handler is ignored, and registering the same handler twice keeps one entry.
        if( callback != null)
        {
            synchronized ( callbacks)
            {                        
                Set set = (Set) callbacks.get(what);
                if( set == null)
                {
                    // Insertion order is kept, which decides the "first" handler for event 93 in
                    // ServiceCallbackListener.
                    set = new LinkedHashSet();
                    callbacks.put( what, set);
                }
    
                set.add( callback);
            }
        }
    }
    
    
    public void unregisterCallback( int what, Handler handler)
    {
        Z7Logger.finest( TAG, "unRegisterCallback: what="+describeWhat( what)+", handler="+handler);
        
        synchronized ( callbacks)
        {        
            Set set = (Set) callbacks.get(what);
            if( set != null)
            {
                set.remove( handler);
                // Empty sets are dropped, so the map holds only ids that have listeners.
                if( set.size() == 0)
                {
                    callbacks.remove( what);
                }        
            }
        }
    }

    
    void deliverMessage( Bundle bundle, Handler handler)
    {        
        // The message targets the given handler; keys absent from the bundle leave what, arg1 or
        // arg2 at 0.
        Message message = Message.obtain(handler);
        if (message != null) 
        {
            message.setData(bundle);
            if (bundle.containsKey("event-id")) 
            {
                message.what = bundle.getInt("event-id");
            }
            if (bundle.containsKey("result")) 
            {
                // The "result" value becomes arg1, which MessageHandler forwards to the device
                // admin and device password runnables.
                message.arg1 = bundle.getInt("result");
            }
            if (bundle.containsKey("arg2")) 
            {
                message.arg2 = bundle.getInt("arg2");
            }
                                                                
            // The handler receives the message later on its own looper, not during this call.
            message.sendToTarget();
            Z7Logger.fine( TAG, "Message "+message+" found and sent to target with data "+bundle);                            
        }
    }


    public void unregisterHandler( Handler handler)
    {
        Z7Logger.finest( TAG, "unregisterHandler: "+handler);
        
        synchronized ( callbacks)
        {
            Iterator iterator = callbacks.keySet().iterator();
            
            while( iterator.hasNext())
            {
                Object key =  iterator.next();
                Set set = (Set) callbacks.get(key);
                if( set == null)
                {
                    break;
                }
                set.remove( handler);
                if( set.isEmpty())
                {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the keys.
                    iterator.remove();
                }
            }
        }
    }    
    
    
    String describeWhat( int what)
    {
        CallbackType type = CallbackType.fromId( what);
        
        // An id with no CallbackType prints with '?' in place of the type name.
        return what+"("+(type == null ? '?' : type)+")";
    }
    
    
    private final ServiceCallbackListener listener;
    /**
     * Keys are autoboxed Integer event or ref ids, and values are Sets of Handlers.
     */
    final Map callbacks = Collections.synchronizedMap( new HashMap());        
    
    static final String TAG = "Z7ServiceClient";
}
