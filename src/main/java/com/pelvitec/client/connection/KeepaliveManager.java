/*
 * Drives link-level keepalive pings for one TransportConnection, using two inactivity callbacks
 * whose delays come from the current KeepAliveStrategy: one says when the next ping is due, the
 * other how long a sent ping may wait for its answer. All work runs on a Handler on the given
 * looper: scheduleCheckKeepalive posts a message, and its handler either re-arms the send timer or
 * sends a ping and arms the timeout timer. A response disarms the timeout and starts the cycle
 * again. A failed send, or a timeout with no socket activity since the ping, resets the strategy
 * and disconnects.
 */
package com.pelvitec.client.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.WakelockHandlerCallback;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.configuration.ReconfigurationListener;
import com.pelvitec.client.task.inactivity.InactivityCallback;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.transport.Z7TransportMultiplexerLastSocketActivity;
import com.pelvitec.util.Z7Result;

/**
 * Manages the link level keepalive by sending pings to the server
 * in case there has been no other data being sent by the client for a defined time period.
 * Adjusts the interval times dynamically.
 *
 * @see KeepAliveStrategyImpl for details about the calculation algorithm used
 */
public class KeepaliveManager implements Z7TransportMultiplexerLastSocketActivity.KeepAliveListener, ConnectionListener,
Handler.Callback, ReconfigurationListener {

	private static final String TAG = "KeepaliveManager";

	/**
	 * Message codes handled in handleMessage; they only need to be distinct on this handler.
	 */
	private static final int WHAT_SEND_OR_RESCHEDULE_KEEPALIVE = 2;
	private static final int WHAT_KEEPALIVE_SEND_FAILED = 8;

	/**
	 * Connection will be closed if it hasn't been used for the keep-alive interval plus this amount of time.
	 */
	private static final long CLOSE_SOCKET_IF_KEEP_ALIVE_INTERVAL_ADDED_MS = 30 * 1000;


	private final SystemContext m_context;
	private final TransportConnection mConnection;
	private final Handler mHandler;
	private final Z7Service.WakelockOwner mWakelockOwner;
	private final InactivityCallback mKeepAliveSendCallback;
	private final InactivityCallback mKeepAliveTimeoutCallback;

	private KeepAliveStrategy mKeepAliveStrategy;
	private KeepaliveConfiguration mKeepaliveConfiguration;

	/**
	 * True while this class holds a wakelock from mWakelockOwner, so the helpers below never
	 * acquire twice or release one they did not take.
	 */
	private boolean hasKeepaliveWakelock;

	public KeepaliveManager(
			SystemContext systemContext,
			TransportConnection transportConnection,
			InactivityHandler callbackManager,
			Looper looper,
			KeepaliveConfiguration keepaliveConfiguration,
			Z7Service.WakelockOwner wakelockOwner) {
		this.m_context = systemContext;
		this.mConnection = transportConnection;
		this.mKeepaliveConfiguration = keepaliveConfiguration;
		this.mWakelockOwner = wakelockOwner;
		// Messages are dispatched through WakelockHandlerCallback with this object as the inner
		// callback, so all keepalive work runs on the given looper's thread.
		this.mHandler = new Handler(looper, new WakelockHandlerCallback(mWakelockOwner, this));

		// Registering as a listener lets onConnect and onDisconnect start and stop the keepalive
		// cycle with the link.
		mConnection.addListener(this);

		mKeepAliveStrategy = new KeepAliveStrategyImpl(mKeepaliveConfiguration);

		// The interval source reads the current socket activity time and last keepalive tick, so
		// the delay reflects recent traffic; on expiry it queues a fresh check instead of sending
		// directly, so the send decision is made again on the handler thread.
		mKeepAliveSendCallback = callbackManager.createInactivityCallback("keepaliveSend",
				new Source<Long>() {
					@Override
					public Long get() {
						return mKeepAliveStrategy.getNextKeepAliveSendInterval(
								mConnection.getLastSocketActivityTime(),
								mConnection.getLastSentKeepaliveTick());
					}
				},
				new Runnable() {
					@Override
					public void run() {
						scheduleCheckKeepalive();
					}
				});

		// The timeout interval also depends on whether a keepalive response was missed; expiry is
		// handled as a timeout (didFail false), which is ignored if traffic arrived after the last
		// ping.
		mKeepAliveTimeoutCallback = callbackManager.createInactivityCallback("keepaliveTimeout",
				new Source<Long>() {
					@Override
					public Long get() {
						return mKeepAliveStrategy.getNextKeepAliveTimeoutInterval(
								mConnection.getLastSocketActivityTime(),
								mConnection.getLastSentKeepaliveTick(),
								mConnection.isMissedKeepaliveResponse());
					}
				},
				new Runnable() {
					@Override
					public void run() {
						keepAliveSendFailedOrTimedOut(false);
					}
				});
	}

	@Override
	public void onConnect() {
		Z7Logger.v(TAG, "onConnect");
		scheduleCheckKeepalive();
	}

	@Override
	public void onDisconnect() {
		Z7Logger.v(TAG, "onDisconnect");
		// Both timers are disarmed so neither a ping nor a timeout fires against a closed link.
		mKeepAliveTimeoutCallback.disable();
		mKeepAliveSendCallback.disable();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Z7Logger.v(TAG, "handleMessage"+ msg);
		// Returns true only for this class's two codes, letting other messages fall through to the
		// wrapping callback.
		switch (msg.what) {
			case WHAT_SEND_OR_RESCHEDULE_KEEPALIVE:{
				// The returned delay is only logged here; re-arming already happened inside the
				// call.
				long nextCheck = sendOrRescheduleKeepAlive();
				Z7Logger.d(TAG, "Keepalive nextCheck = " + nextCheck);
				return true;
			}
			case WHAT_KEEPALIVE_SEND_FAILED:{
				keepAliveSendFailedOrTimedOut(true);
				return true;
			}
			default:
				return false;
		}
	}

	private void scheduleCheckKeepalive() {
		Z7Logger.v(TAG, "Checking keepalive sending");
			// Removing before posting collapses repeated requests into a single pending check.
			mHandler.removeMessages(WHAT_SEND_OR_RESCHEDULE_KEEPALIVE);
			mHandler.sendEmptyMessage(WHAT_SEND_OR_RESCHEDULE_KEEPALIVE);
	}


	@Override
	public void onConfigurationFailed() {
	}

	@Override
	public void onConfigurationSucceeded(boolean configChanged) {
		// A new strategy replaces the old one only when the configuration changed, so state the
		// old strategy kept is not carried over.
		if (configChanged) {
			mKeepAliveStrategy = new KeepAliveStrategyImpl(mKeepaliveConfiguration);
		}
	}

	@Override
	public void onKeepAliveResponseReceived() {
		// This wakelock is released in the finally of the sendOrRescheduleKeepAlive run queued
		// below.
		getKeepaliveWakeLock();
		mKeepAliveTimeoutCallback.disable();

		// true records a successful round trip; the error path passes false.
		mKeepAliveStrategy.updateKeepAliveSendTime(true);

		scheduleCheckKeepalive();
		
		//important to make sure we do other keepalive shenanigans before sending up the notification
		Message.obtain( m_context.getServiceHandler(), 43	).sendToTarget();
		
	}

	
	private long sendOrRescheduleKeepAlive() {
		Z7Logger.v(TAG, "sendOrRescheduleKeepAlive");
		long nextCheck;
		try {
			nextCheck = mKeepAliveStrategy.getNextKeepAliveSendInterval(
					mConnection.getLastSocketActivityTime(),
					mConnection.getLastSentKeepaliveTick());

			// Above zero means not yet due, so the send timer is re-armed; zero means send now.
			// Any other value takes no action besides releasing the wakelock.
			if (nextCheck > 0) {
				// Reschedule checking for keepalive
				mKeepAliveSendCallback.onActivityObserved();
			} else if (nextCheck == 0){
				if (Z7Result.Z7_SUCCEEDED(mConnection.sendLinkKeepalive())) {
					// Send was successful. Start timer for response
					mKeepAliveStrategy.updateSendSuccessful();
					mKeepAliveTimeoutCallback.onActivityObserved();
					Z7Logger.v(TAG, "Keepalive sent. Waiting for response");
				} else {
					// Send failed. Try to re-establish connection
					Z7Logger.v(TAG, "Sending keepalive failed. Re-establishing connection ");
					// The failure is handled as its own message, so the disconnect runs after this
					// call has released its wakelock and returned.
					mHandler.sendEmptyMessage(WHAT_KEEPALIVE_SEND_FAILED);
				}
			}
		} finally {
			// Runs even if the strategy or the send throws, so a wakelock taken on response
			// receipt is not left held.
			releaseKeepaliveWakeLock();
		}

		return nextCheck;
	}

	private void keepAliveSendFailedOrTimedOut(boolean didFail) {
		Z7Logger.v(TAG, "keepAliveSendFailedOrTimedOut");

		getKeepaliveWakeLock();
		try {
			// A timeout is ignored when the socket saw activity after the ping: with last activity
			// 5000 and last tick 4000, data arrived after the ping, so the link is alive. An
			// explicit send failure always proceeds.
			if (!didFail && this.mConnection.getLastSocketActivityTime() > this.mConnection.getLastSentKeepaliveTick()) {
				return;
			}
			Z7Logger.d(TAG, "Keepalive sending " + (didFail ? "failed" : "timed out"));

			resetKeepaliveIntervalDueToConnectionError();

			// Only posts a close to the connection's handler; the resulting onDisconnect then
			// disables both timers.
			mConnection.disconnect();
		} finally {
			releaseKeepaliveWakeLock();
		}
	}

	public void resetKeepaliveIntervalDueToConnectionError() {
		mKeepAliveStrategy.updateKeepAliveSendTime(false);
	}

	public void onTransportDataSentOrReceived() {
		// Only an enabled send timer is re-armed, so traffic seen after onDisconnect does not
		// restart it.
		if (mKeepAliveSendCallback != null && mKeepAliveSendCallback.isEnabled()) {
			mKeepAliveSendCallback.onActivityObserved();
		}
	}

	private void getKeepaliveWakeLock(){
		Z7Logger.v(TAG,"Getting keepalive lock");
		if (null != this.mWakelockOwner){
			if(!hasKeepaliveWakelock){
				this.mWakelockOwner.acquireWakelock();
				hasKeepaliveWakelock = true;
			}
		}
	}

	private void releaseKeepaliveWakeLock(){
		Z7Logger.v(TAG,"Releasing keepalive lock"); 
		if (null != this.mWakelockOwner){
			if(hasKeepaliveWakelock){
				this.mWakelockOwner.releaseWakelock();
				hasKeepaliveWakelock = false;
			}
		}
	}
}
