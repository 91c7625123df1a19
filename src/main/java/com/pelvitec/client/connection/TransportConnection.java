/*
 * Joins a ClientConnection and a multiplexing transport into one link that can be opened, watched
 * and closed. connect opens the socket, hands its streams to the transport, starts one receiver
 * thread that loops on processInput, and notifies listeners. Closing only happens in the handler
 * on the given looper: disconnect posts a message, and the receiver posts the same when its loop
 * ends. The same handler runs a delayed 45-second check that processes transport timeouts while
 * data is pending.
 */
package com.pelvitec.client.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.WakelockHandlerCallback;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportMultiplexerLastSocketActivity;
import com.pelvitec.transport.Z7TransportSettings;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TransportConnection extends ConnectionListenable implements Handler.Callback {

	private static final String TAG = "TransportConnection";

	/**
	 * Message codes for this class's own handler.
	 */
	private static final int WHAT_TRANSPORT_TIMEOUT_CHECK = 15;
	private static final int WHAT_DISCONNECT = 9;

	private final ClientConnection connection;
	private final Z7TransportMultiplexerLastSocketActivity transport;
	
	private final Handler handler;

	/**
	 * Create an instance.
	 * @param connection the custom connection implementation.
	 */
	public TransportConnection(
			ClientConnection connection,
			Z7TransportMultiplexerLastSocketActivity transport,
			Looper looper,
			Z7Service.WakelockOwner wakelockOwner) {
		this.transport = transport;
		this.connection = connection;

		handler = new Handler(looper, new WakelockHandlerCallback(wakelockOwner, this));
	}

	public Z7TransportMultiplexerLastSocketActivity getTransport() {
		return transport;
	}

	public boolean isConnected() {
		return connection.isConnected();
	}

	public boolean connect() {
		// An open link returns true at once, without starting a second receiver or notifying
		// again.
		if (connection.isConnected())
			return true;

		if (!connection.open())
			return false;

		// We have a live connection
		try {
			DataInputStream is = connection.getInputStream();
			DataOutputStream os = connection.getOutputStream();
			// If either stream is missing, the socket is closed and false returned; listeners are
			// never told of a connection.
			if (is != null && os != null)
				transport.setDataStreams(os, is);
			else {
				connection.close();
				return false;
			}
		} catch (IOException ex) {
			Z7Logger.e(TAG, "setDataStreams!", ex);
			connection.close();
			return false;
		}

		// At most one receiver is started; if a previous thread is still recorded, no new one is
		// created.
		if (mSingletonReceiver == null) {
			Z7Logger.v(TAG, "Starting Connection Receiver");
			mSingletonReceiver = new Thread(listenerRunnable, "Receiver");
			mSingletonReceiver.start();
		} else {
			Z7Logger.w(TAG, "skipping thread creation?!");
		}

		notifyConnected();
		Z7Logger.v(TAG, "connect - true (connected: " + connection.isConnected() + ")");
		return true;
	}

	public void disconnect() {
		// Asynchronous: returns before the socket is actually closed.
		handler.sendEmptyMessage(WHAT_DISCONNECT);
	}

	private void close() {

		// Closing twice is a no-op, so listeners hear of each disconnect once.
		if (connection.isClosed())
			return;

		Thread tmp = null;
		try {
			// The field is cleared before closing, so when the receiver's read fails it sees it is
			// no longer current and does not post another disconnect.
			tmp = mSingletonReceiver;
			if (mSingletonReceiver != null)
				mSingletonReceiver = null;
			connection.close();
			if (tmp != null) {
				try {
					// Waits at most one second; the receiver may still be running after this
					// returns.
					tmp.join(1000);
				} catch (InterruptedException ex) {
					// stop waiting for the receiver thread
				}
			}
		} finally {
			// Listeners are notified even if closing or joining throws.
			notifyDisconnected();
		}
	}

	public long getLastSocketActivityTime() {
		return transport.getLastSocketActivityTime();
	}

	public long getLastTransportActivityTime() {
		return transport.getLastTransportActivityTime();
	}

	public long getLastSentKeepaliveTick() {
		return transport.getLastSentKeepaliveTick();
	}

	public boolean isMissedKeepaliveResponse() {
		return transport.isMissedKeepaliveResponse();
	}

	public Z7Result sendLinkKeepalive() {
		Z7Logger.i(TAG, "---> Sending Keepalive request");
		// The missed-response flag is cleared before sending, so the wait for this ping's response
		// starts clean.
		transport.resetMissedKeepaliveResponse();
		return transport.sendLinkKeepalive();
	}

	@Override
	public boolean handleMessage(Message message) {
		Z7Logger.v(TAG, "handleMessage"+ message);
		switch (message.what) {
		case WHAT_DISCONNECT:
			close();
			return true;

		case WHAT_TRANSPORT_TIMEOUT_CHECK:
			if (connection.isConnected()) {
				Z7Logger.i(TAG, "processing transport timeouts");
				transport.processTimeouts();
				// While data remains pending the check is re-armed, so it repeats every 45 seconds
				// until nothing is pending.
				if(transport.hasPendingData())
					updateTransportTimeoutTimer();					// try again!
			}
			return true;
		}
		return false;
	}
	
	/**
	 * if not previously scheduled, ensure that we will check for a timeout in the future
	 */
	public void updateTransportTimeoutTimer() {
		Z7Logger.i(TAG, "updateTransportTimeoutTimer()");
		if (transport.hasPendingData()) {
			// A check already queued is kept, so repeated calls do not push the deadline later.
			if (!handler.hasMessages(WHAT_TRANSPORT_TIMEOUT_CHECK)) {
				Z7Logger.i(TAG, "scheduled new transport timeout check");
				handler.sendEmptyMessageDelayed(WHAT_TRANSPORT_TIMEOUT_CHECK, 45000L);
			}
		} else {
			Z7Logger.i(TAG, "canceled the transport timeout check");
			handler.removeMessages(WHAT_TRANSPORT_TIMEOUT_CHECK);
		}

	}
	/**
	 * if we can, cancel any previously scheduled transport timeout check
	 */
	public void cancelTransportTimeoutTimerIfPossible() {
		Z7Logger.i(TAG, "cancelTransportTimeoutTimerIfPossible()");
		// The check stays scheduled while data is still pending.
		if (!transport.hasPendingData()) {
			Z7Logger.i(TAG, "canceled the transport timeout check");
			handler.removeMessages(WHAT_TRANSPORT_TIMEOUT_CHECK);
		}

	}

	public Z7TransportSettings getSettings() {
		return transport.getSettings();
	}

	public void acknowledge(byte localAddress, Z7TransportAddress remoteAddress, Object token) {
		transport.acknowledge(localAddress, remoteAddress, token);
	}

	// #################################################################################################
	// ######## Receiver thread stuff  #########################################
	// #########################################################################################################

	private volatile Thread mSingletonReceiver;

	Runnable listenerRunnable = new Runnable() {
		public void run() {

			Z7Logger.v(TAG, "Receiver STARTED " + Thread.currentThread().getId() );
			Z7Result res;
			res = Z7Result.Z7_OK;
			try {
				// Loops until processInput returns anything other than Z7_OK; an exception is
				// mapped to a receive failure.
				while (res.equals(Z7Result.Z7_OK)) {
					res = transport.processInput();
					Z7Logger.v(TAG, "Receiver loop with result "+res);
				}
			} catch (Exception e) {
				res = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
				Z7Logger.e(TAG, "Socket failed. ", e);
			}
			// Only the current receiver triggers a disconnect; a thread dropped by close exits
			// quietly.
			if (mSingletonReceiver == Thread.currentThread()) {
				mSingletonReceiver = null;
				disconnect();
			}
			Z7Logger.v(TAG, "Receiver STOPPED " + Thread.currentThread().getId() );

		}
	};

	public void setAddress(String addr) {
		connection.setAddress(addr);
	}
}
