/*
 * Receives event bundles from the service and hands each one to the Handlers that ServiceClient
 * has registered for its event id. Most registrations are one-shot: the handler set is removed
 * from the shared callbacks map as it is delivered. Event 82 keeps its set, and event 93 reaches
 * only the first registered handler. When no set exists under the event id, a "ref_id" in the
 * bundle names a second key to look up.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Iterator;
import java.util.Set;

final class ServiceCallbackListener extends ConnectionListener
{       
    
    public ServiceCallbackListener( ServiceClient _owner, Handler _handler)
    {
        super( _handler);
        
        owner = _owner; 
    }
    

    // ConnectionListener
    @SuppressWarnings("unchecked")
    public void onBundle( Bundle bundle ) 
    {                        
        // By default, callbacks are removed once delivered
        boolean keep = false;
        
        // Parse data
        final int what = bundle.getInt("event-id");
        final int result = bundle.getInt("result");
        final int arg2 = bundle.getInt("arg2");
        
        Z7Logger.fine( ServiceClient.TAG, "onCallback: what="+owner.describeWhat( what)+", result="+result+", arg2="+arg2);
        Z7Logger.finest( ServiceClient.TAG, "registered callbacks: "+owner.callbacks.keySet().toString());
        
        // Some events keep their callbacks registered
        switch(what) 
        {
            case 93:
            
                // The set stays registered; because it is a LinkedHashSet, the first handler is
                // the earliest one registered.
                Set set = (Set) owner.callbacks.get( 93);
                if( set != null)
                {
                    synchronized ( owner.callbacks)
                    {
                        if( set.isEmpty())
                        {                        
                            Z7Logger.fine( ServiceClient.TAG, "No REPORT_DIALOG listeners");
                        }
                        else 
                        {
                            Z7Logger.warning( ServiceClient.TAG, "More than one REPORT_DIALOG handler - only first notified");
                            Z7Logger.info( ServiceClient.TAG, "REPORT_DIALOG: "+bundle.getString("message"));
                            Iterator iterator = set.iterator();
                            while(iterator.hasNext()) 
                            {
                                Object value = iterator.next();
                                owner.deliverMessage( bundle, (Handler) value);
                                // Stops after one delivery, so later handlers for this event are
                                // not called.
                                break;
                            }
                        }
                    }
                }
                
                // Returning here skips the removal below, so these handlers remain for later
                // reports.
                return;

            case 82:
               
                keep = true;
                break;
        }
        
        // get leaves the set in place, while remove takes it out so its handlers are called only
        // once.
        Set callbacks = keep ? (Set)owner.callbacks.get(what) :
                               (Set)owner.callbacks.remove(what);
        // Example: a reply whose event id has no set, but whose "ref_id" matches a registration,
        // is delivered to that set, and the set is removed.
        if (callbacks == null && bundle.containsKey("ref_id")) 
        {
            int ref = bundle.getInt("ref_id");
            callbacks = (Set)owner.callbacks.remove(ref);
        }
        boolean handlersNotNull = false;
        if (callbacks != null) 
        {
            // Iteration holds the map's lock because ServiceClient changes these sets under the
            // same lock.
            synchronized ( owner.callbacks)
            {
                Set<Handler> handlers = callbacks;

                if( handlers != null)
                {            
                    handlersNotNull = true;
    
                    for( Handler h : handlers)
                    {
                        owner.deliverMessage( bundle, h);
                    }
                }
            }
        }
        if (!handlersNotNull) 
        {
            // Missing handlers are reported only for ids below 100.
            if (what < 100) 
            {
                Z7Logger.warning( ServiceClient.TAG, "message callback not found for " + what + " [" + bundle + "]");
            }
        }
    }
    
    final ServiceClient owner;
}
