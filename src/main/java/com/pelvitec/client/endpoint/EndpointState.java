package com.pelvitec.client.endpoint;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.c.endpoint.ActivityCallback;
import com.pelvitec.c.endpoint.EndpointConnection;
import com.pelvitec.c.endpoint.ResultCallback;
import com.pelvitec.eas.network.EasTrafficObserver;
import com.pelvitec.inactivity.InactivityHandler;
import android.os.Message;

import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of an endpoint and the connection for the endpoint.
 * {@link #m_connection} actually creates and handles the data transfer connection
 * associated with the endpoint.
 */
public class EndpointState implements ActivityCallback, EasTrafficObserver {
    public enum State {
        ONLINE,
        OFFLINE
    }

    public final static String TAG = "EndpointState";
    
	/**
	 * {@link ConnectionListener} to be notified of connection state changes.
	 */
	private ConnectionListener mUnderlyingConnectionListener;

	private EndpointConnection m_connection;

	/**
	 * Every endpoint starts offline. connect() must be called before messages are sent directly.
	 */
	private State m_state = State.OFFLINE;

	// This is needed if we are in the middle of disconnection, but already we send some
	// data (e.g. mssp messages, which should interrupt the disconnection)
	// this var says, that such sequence does not change the fact that we should move to offline at some point.
	private boolean isOnlineUntilNextDisconnect = false;
	private boolean m_isAlwaysOn;

	private boolean m_onlineStatusSent = false;
	
	// Messages that wait for value of isOnlineUntilNextDisconnect.
	private List<Message> messageQueue = new ArrayList<Message>();
	
	/**
	 * {@link EndpointInactivityCallback} to be notified when the status of the connection changes.
	 */
	private EndpointInactivityCallback mLowPriorityInactivity = null;
	
    private ResultCallback statusLogWriterListener = new ResultCallback() {
        @Override
        public void onDataEvent(Result result, Object token, byte messageType) {
            Z7Logger.i(TAG, "On SendStatus result: " + result);
        }
    };

	private final ConnectionListener m_endpointConnectionListener;
    
	/**
	 * Creates an {@link EndpointState}.
	 *
	 * @param connection the connection underlying the endpoint.
	 * @param endpointConnectionListener a {@link ConnectionListener}.
	 */
	public EndpointState(final EndpointConnection connection
			, ConnectionListener endpointConnectionListener
			, Source<Long> lowPriorityTimeout
			, InactivityHandler inactivityHandle) {
		m_connection = connection;
		m_endpointConnectionListener = endpointConnectionListener;
		m_connection.setEndpointConnectionListener(this);
		
		// Registers with the shared inactivity callback only for a positive timeout. Otherwise
		// mLowPriorityInactivity stays null and runWhenOnline sends low-priority messages straight
		// away while online.
		if (0 < lowPriorityTimeout.get()) {
            mLowPriorityInactivity = EndpointInactivityCallback.getInstance(
										  inactivityHandle
										, lowPriorityTimeout);
            mLowPriorityInactivity.addEndpointState(this);
        }
	}

	public void setAlwaysOnline(boolean isAlwaysOn) {
		m_isAlwaysOn = isAlwaysOn;
	}
	
	public EndpointConnection getConnection() {
	    return m_connection;
	}

	public ConnectionListener getUnderlyingConnectionListener() {
		return mUnderlyingConnectionListener;
	}

	/**
	 * Sets connection listener of this endpoint state.
	 * @param mUnderlyingConnectionListener
	 */
	public void setUnderlyingConnectionListener(
			ConnectionListener mUnderlyingConnectionListener) {
		this.mUnderlyingConnectionListener = mUnderlyingConnectionListener;
	}

	/**
	 * Moves this endpoint to online state, if it is not yet.
	 * Asks {@link #m_connection} to set up this endpoint state object.
	 * */
	public void connect() {
		Z7Logger.v(TAG, "connect. prevState: " + m_state);
		// connect() is idempotent and does nothing if the endpoint is already online.
		if (isOnline()) {
			return;
		}
		m_state = State.ONLINE;
		// Clears any grace period left over from an earlier non-immediate disconnect.
		isOnlineUntilNextDisconnect = false;
		m_onlineStatusSent = false;

		endpointStateChanged(false);
		
		if (!m_onlineStatusSent) {
			sendOnlineStatus();
		}
	}

	public boolean isOffline() {
		return (m_state == State.OFFLINE);
	}

	/**
	 * Moves endpoint into offline state.
	 */
	public void disconnect(final boolean immediately) {
		Z7Logger.v(TAG, "disconnect. prevState: " + m_state);
		if (isOffline()) {
			return;
		}
		m_state = State.OFFLINE;
		// A non-immediate disconnect keeps isConnected() true until onDisconnect clears the flag.
		isOnlineUntilNextDisconnect = !immediately;
		if (m_isAlwaysOn){
			// For an always-on connection, the state change waits until the offline status package
			// reports back, whatever its result.
			m_connection.sendOnlineStatusPackage(false, new ResultCallback() {
				@Override
				public void onDataEvent(Result result, Object token, byte messageType) {
					endpointStateChanged(immediately);
				}
			});
		} else {
			endpointStateChanged(immediately);
		}
	}

	public boolean isOnline() {
		return (m_state == State.ONLINE);
	}

	public boolean isConnected() {
		// True while online and also during the grace period of a scheduled disconnect.
		return isOnlineUntilNextDisconnect || isOnline();
	}

	/**
	 * Notifies {@link #m_endpointConnectionListener} and asks
	 * m_connection to set up or close this endpoint state object.
	 *
	 * @param disconnectImmediately
	 */
	private void endpointStateChanged(boolean disconnectImmediately) {
		switch (m_state) {
		case ONLINE:
			// Order matters here: the connection is opened and listeners are notified before the
			// queued messages are flushed.
			m_connection.connect(m_isAlwaysOn);
			m_endpointConnectionListener.onConnect();
			dequeueMessagesRequiringConnection();
			break;

		case OFFLINE:
			if(disconnectImmediately) {
				m_connection.disconnect();
			} else {
				m_connection.scheduleDisconnect();
			}
			m_endpointConnectionListener.onDisconnect();
			break;

		default:
			break;

		}
	}

	public void runWhenOnline(Message message, boolean highPriority) {
		Z7Logger.d(TAG, "runWhenOnline::highPriority = " + highPriority);
		// The queue is flushed before this message, so earlier messages go out first. The notify
		// then flushes every other registered endpoint's queue too.
		if (isOnline() && (highPriority || mLowPriorityInactivity == null )) {
			Z7Logger.d(TAG, "runWhenOnline::highPriorityMessage");
			dequeueMessagesRequiringConnection();
			message.sendToTarget();
			if (mLowPriorityInactivity != null) {
                mLowPriorityInactivity.notifyEndpointStates();
            }

		} else {
			// added to queue
		    synchronized (messageQueue) {
		        // Low-priority or offline messages wait here. Reporting activity arms the timer,
		        // which flushes them after the inactivity timeout.
		        messageQueue.add(message);
		    }
		    // Armed outside the queue lock: the timer's flush takes the endpoint list lock first
		    // and then this queue's lock.
		    if (null != mLowPriorityInactivity) {
		        mLowPriorityInactivity.onActivityObserved();
		    }
			// A high-priority message is never held back. Even when offline, the whole queue,
			// including this message, is sent at once and isConnected() becomes true.
			if (highPriority) {
				isOnlineUntilNextDisconnect = true;
				dequeueMessagesRequiringConnection();
			}
		}

	}

	@Override
	public void onConnect() {
		Z7Logger.v(TAG, "onConnect: online:" + isOnline());
		sendOnlineStatus();
		dequeueMessagesRequiringConnection();
	}

    private void sendOnlineStatus() {
        m_onlineStatusSent = true;
        // The online status package is sent only for always-on, online endpoints with a live
        // connection. The underlying listener is notified in every case.
        if (isOnline() && m_connection.isConnected()) {
            if (m_isAlwaysOn) {
                m_connection.sendOnlineStatusPackage(true, statusLogWriterListener);
            }
        }

		if (mUnderlyingConnectionListener != null) {
			mUnderlyingConnectionListener.onConnect();
        }
	}

	@Override
	public void onDisconnect() {
		Z7Logger.v(TAG, "onDisconnect");
		// A real disconnect ends the grace period started by a non-immediate disconnect or a
		// high-priority send.
		isOnlineUntilNextDisconnect = false;

		if (mUnderlyingConnectionListener != null) {
			mUnderlyingConnectionListener.onDisconnect();
        }
	}
	
	/**
	 * Messages that have been received while the endpoint was offline, may now be sent,
	 * as the connection has been established.
	 */
	public void dequeueMessagesRequiringConnection() {
	    // Every queued message's obj must be a TaskQueue.Task. Each one is marked high priority
	    // before it is sent.
	    if (!messageQueue.isEmpty()){
	        synchronized (messageQueue) {
                for (Message message : messageQueue) {
                    ((TaskQueue.Task)message.obj).highPriority = true;
                    message.sendToTarget();
                }

                messageQueue.clear();
            }
	    }
	}

    /**
     * Notifies {@link EndpointInactivityCallback} that some low 
     * priority traffic has been seen on this endpoint.
     */
    @Override
    public void onDataReceived() {
        Z7Logger.v(TAG, "onDataReceived");
        if (mLowPriorityInactivity != null) {
            mLowPriorityInactivity.notifyEndpointStates();
        }
    }
    

	@Override
	public void requestSend() {
		
	}

	@Override
	public void responseReceived() {
		// A received response counts as data, so it also flushes the low-priority queues.
		onDataReceived();
	}

}
