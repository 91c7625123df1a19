/*
 * Wraps a task posted by DedupHandler and removes the task's key from the pending set after the
 * task runs.
 */
package com.pelvitec.Z7.app;

// ----------------------------
class TaggedRunnable
    implements Runnable 
{
    
    TaggedRunnable( DedupHandler _owner, Runnable _task, String _key)
    {
        owner = _owner;
        task = _task; 
        key = _key;
    }

    
    // Runnable
    public void run()
    {
        try
        {
            task.run();
        }
        finally
        {
            // Done in finally, so a task that throws still frees its key for later posts.
            owner.pendingKeys.remove( key);
        }
    }
    
    
    final DedupHandler owner;
    final Runnable task;
    final String key;
}
