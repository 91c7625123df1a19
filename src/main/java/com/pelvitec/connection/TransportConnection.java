/*
 * Owns the socket, the ActivityTransport that speaks over it and the thread that reads from it,
 * and routes stop and timeout work through a handler on the connection looper. connect opens the
 * socket, hands its streams to the transport, starts the receiver thread and notifies listeners.
 * requestReceiverStop posts the teardown, which closes the socket and notifies disconnect. A 45
 * second check reruns the transport's timeout handling while it reports pending work.
 */
package com.pelvitec.connection;

import com.pelvitec.token.Result;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.LockingHandlerCallback;
import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.provisioning.ActivityTransport;
import com.pelvitec.provisioning.TransportAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Owns the socket connection, its receiver thread and the transport timeout checks */

public class TransportConnection extends ConnectionListenerList implements Handler.Callback{

	private static final String TAG = "TransportConnection";
	private static final int CONNECTION_STOP_RECEIVER = 9;
	private static final int CMD_TRANSPORT_TIMEOUT = 15;
	private static final long TIMEOUT_CHECK_PERIOD = 45000L;
	
	final ActivityTransport connection;
	private final ClientConnection socket;
	private final Handler handler;
	
	//Receiver thread
	Runnable receiverTask = new ReceiverLoop(this);
	/**
	 * Volatile because ReceiverLoop compares it on its own thread while stopReceiver clears it on
	 * the looper.
	 */
	volatile Thread receiverThread;
	
	public TransportConnection(ClientConnection socket, ActivityTransport connection, Looper connectionLooper,WakeLock wakeLock) {
		this.connection = connection;
		this.socket=socket;
		this.handler = new Handler(connectionLooper, new LockingHandlerCallback(wakeLock, this));
	}
	
	public ActivityTransport getConnection() {
		return connection;
	}
	
	public boolean isConnected() {
		return socket.isOpen();
	}
	
	public boolean connect() {
		// Already open returns true without touching the streams or the receiver thread.
		if (socket.isOpen()) {
			return true;
		}

		if (!socket.open()) return false;
		try {
			DataInputStream dis = socket.getInputStream();
			DataOutputStream dos = socket.getOutputStream();
			if (dis != null && dos != null) {
				connection.resetStreams(dos, dis);
			} else {
				// Without both streams the socket is closed again, so a later connect starts from
				// a closed socket.
				socket.close();
				return false;
			}
		} catch (IOException e) {
			Z7Logger.severe(TAG, "setDataStreams!", e);
			socket.close();
			return false;
		}
		
        if (receiverThread == null)
        {
        	Z7Logger.finest(TAG, "Starting Connection Receiver");
        	this.receiverThread = new Thread(receiverTask, "Receiver");
        	this.receiverThread.start();
        }
        else
        {
        	// A receiver still registered is kept; listeners are still notified below.
        	Z7Logger.warning(TAG, "skipping thread creation?!");
        }
        notifyConnected();
        Z7Logger.finest(TAG, "connect - true (connected: " + socket.isOpen() + ")");
		return true;
	}

	public void requestReceiverStop() {
		this.handler.sendEmptyMessage(CONNECTION_STOP_RECEIVER);
	}
	
	private void stopReceiver() {
		// A closed socket is taken as already stopped, so no second disconnect notice is sent.
		if (socket.isOpen()) {
			try {
				Thread highlander = this.receiverThread;
				if (this.receiverThread != null) {
					// Cleared before the close so a receiver whose loop ends after it does not
					// post another stop.
					this.receiverThread = null;
				}
				this.socket.close();
				if (highlander != null) {
					try {
						// Waits at most one second for the reader to exit; an interrupt is ignored
						// and disconnect is still notified.
						highlander.join(1000l);
					} catch (InterruptedException e) {
					}
				}
			} finally {
				this.notifyDisconnected();
			}
		}
	}
	
	public long getLastActivityTime() {
		return this.connection.getLastActivity();
	}
	
	public long getLastWriteTime() {
		return this.connection.getLastResetTime();
	}
	
	public long getKeepAliveTime() {
		return this.connection.getKeepAliveTime();
	}
	
	public boolean isKeepaliveAcked() {
		return this.connection.isKeepaliveAcked();
	}
	
	public Result sendKeepAliveRequest() {
		Z7Logger.info(TAG, "---> Sending Keepalive request");
		// Cleared before sending so the reply timer's callback sees the keepalive as
		// unacknowledged until a reply sets it.
		this.connection.clearKeepaliveAcked();
		return connection.sendHeartbeat();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Z7Logger.finest(TAG, "handleMessage"+msg);
		boolean handled = false;
		switch (msg.what) {
		case CONNECTION_STOP_RECEIVER: 
			stopReceiver();
			handled = true;
			break;
		case CMD_TRANSPORT_TIMEOUT:
			if (socket.isOpen()) {
				Z7Logger.info(TAG, "processing transport timeouts");
				this.connection.checkTimeouts();
				// Rearms only while work remains; this message has just been delivered, so
				// updateTransportTimeoutTimer finds none queued and posts the next one.
				if (this.connection.hasPendingWork())
					updateTransportTimeoutTimer();
			}
			handled = true;
			break;
		}
		return handled;
	}
	

	public void updateTransportTimeoutTimer() {
		Z7Logger.info(TAG, "updateTransportTimeoutTimer()");
		if (this.connection.hasPendingWork()) {
			// Skips when a check is already queued, so repeated calls neither push the deadline
			// back nor stack checks.
			if (!this.handler
					.hasMessages(CMD_TRANSPORT_TIMEOUT)) {
				Z7Logger.info(TAG, "scheduled new transport timeout check");
				this.handler.sendEmptyMessageDelayed(
						CMD_TRANSPORT_TIMEOUT,
						TIMEOUT_CHECK_PERIOD);
			}
		} else {
			Z7Logger.info(TAG, "canceled the transport timeout check");
			this.handler.removeMessages(CMD_TRANSPORT_TIMEOUT);
		}
	}

	public void cancelTransportTimeoutIfIdle() {
		Z7Logger.info(TAG, "cancelTransportTimeoutTimerIfPossible()");
		if (!this.connection.hasPendingWork()) {
			Z7Logger.info(TAG, "canceled the transport timeout check");
			this.handler.removeMessages(CMD_TRANSPORT_TIMEOUT);
		}
	}
	
	public void sendPacket(byte type, TransportAddress address, Object obj) {
		this.connection.sendPacket(type, address, obj);
	}
	
	public void sendString(String msg) {
		this.socket.send(msg);
	}
}
