package com.pelvitec.client.endpoint;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Aggregates the callbacks found in the {@link #mEndpointStates} and
 * stops them in minimum required instances.
 */
public class EndpointInactivityCallback {
    public static final String TAG = "EndpointInactivityCallback";
    
    /**
     * Aggregated {@link EndpointState}s to handle.
     */
    private List<EndpointState> mEndpointStates = 
    		Collections.synchronizedList(new ArrayList<EndpointState>());

    /** A timer that calls the {@link EndpointState}s connected to this callback. */
    private InactivityCallback mCallback;

    /** True when this callback is observing for activity. */
	private boolean mEnabled;

	/** An {@link EndpointInactivityCallback} singleton. */
	private static volatile EndpointInactivityCallback mInstance;
	
	/** A mutex object. */
	private static final Object mutex = new Object();
    
	/**
	 * Returns the {@link EndpointInactivityCallback} singleton, creating it
	 * if it does not exist yet and the timeout is positive.
	 * 
     * @param inactivityHandle
     * @param lowPriorityTimeout
     *		The inactivity time of {@link EndpointState} with low
     *              priority traffic.
     * @return the instance.
     */
	public static EndpointInactivityCallback getInstance(
			  InactivityHandler inactivityHandle
			, Source<Long> lowPriorityTimeout) {
		// Returns null if no instance exists yet and the timeout is not positive. Once created,
		// later calls ignore their handler and timeout arguments, so the first caller's values
		// win.
		if (null == mInstance && 0 < lowPriorityTimeout.get()) {
			synchronized(mutex) {
				if (null == mInstance) {
					mInstance = new EndpointInactivityCallback(inactivityHandle
																, lowPriorityTimeout);
				}
			}
		}
		
		return mInstance;
	}
	
    /**
     * Creates an instance of {@link EndpointInactivityCallback}.
     * 
     * @param inactivityHandle
     *      The handler the {@link EndpointState} will use to create
     *      {@link InactivityCallback} instances.
     * @param lowPriorityTimeout
     *      The inactivity time of {@link EndpointState} with low
     *      priority traffic.
     */
    private EndpointInactivityCallback(
                  InactivityHandler inactivityHandle
                , Source<Long> lowPriorityTimeout) {
        Z7Logger.d(TAG, "lowPriorityTimeout=" 
                + lowPriorityTimeout.get());
        
        final Runnable sender = new Runnable() {
            public void run() {
                notifyEndpointStates();
            }
        };
        
        // mEnabled is still false here, so the callback is created disabled until
        // onActivityObserved runs.
        mCallback = inactivityHandle.createInactivityCallback(
                "lowPriorityEventInactivity"
                , lowPriorityTimeout
                , sender
                , mEnabled);
    }
    /**
     * Returns a {@link EndpointInactivityCallback} singleton.
     * 
     * @return {@link EndpointInactivityCallback}
     */
    public static EndpointInactivityCallback getInstance() {
        // Returns null until the two-argument getInstance has created the instance.
        return mInstance;
    }
    
    /**
     * Disables observing for activity on EndpointStates connected to this 
     * class and sends messages for all EndpointStates.
     */
    public void notifyEndpointStates() {        
        Z7Logger.d(TAG, "notifyEndpointStates enabled=" + mEnabled);
        
        // Unlocked fast path. The flag is checked again under the lock, so only one caller
        // disables the timer and flushes the queues.
        if (!mEnabled) {
            return;
        }
        
        // Locking the synchronized list's own monitor guards the iteration below. It also blocks
        // add/remove while the endpoints are flushed.
        synchronized (mEndpointStates) {
            // Check to avoid double attempt
            if (!mEnabled) {
                return;
            }
            
            mEnabled = false;
            mCallback.disable();
            
            for (EndpointState endpointState : mEndpointStates) {
                endpointState.dequeueMessagesRequiringConnection();
            }
        }
    }

    /**
     * A method to add an {@link EndpointState} into
     * an array list.
     * 
     * @param endpointState to be added.
     */
    public void addEndpointState(EndpointState endpointState) {
        mEndpointStates.add(endpointState);
    }

    /**
     * Removes the given {@link EndpointState} from
     * the array list.
     * 
     * @param endpointState to remove.
     */
    public void removeEndpointState(EndpointState endpointState) {
        mEndpointStates.remove(endpointState);
    }

    /**
     * Notifies {@link InactivityCallback} that some activity
     * has been seen on this endpoint.
     */
    public void onActivityObserved() {
        synchronized (mEndpointStates) {
            // Re-arms the flush, so the next inactivity timeout sends the queued low-priority
            // messages of every registered endpoint.
            mEnabled = true;
            mCallback.onActivityObserved();
        }
    }
}
