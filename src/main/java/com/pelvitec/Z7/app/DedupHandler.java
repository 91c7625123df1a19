/*
 * Posts runnables to a looper but refuses to queue a second task under a key that is still
 * pending. Each task is wrapped in a TaggedRunnable, which clears its key once the task has run.
 */
package com.pelvitec.Z7.app;

import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

//------------------------------------------
public class DedupHandler extends Handler
{
    Vector pendingKeys = new Vector();

    // ======================================
    public DedupHandler( Looper looper)
    {
        super( looper);
    }

    // ====================================================
    public synchronized boolean postUnique(Runnable task, String key)
    {           
        boolean posted = true;
        
        // A key that is already pending skips posting yet still returns true.
        if( !pendingKeys.contains( key))
        {
            pendingKeys.add( key);
            posted = super.post( new TaggedRunnable( this, task, key));
            if( !posted)
            {
                // Failed to post, don't leave key
                pendingKeys.remove( key);
            }
        }        
    
        return posted;
    }
}
