/*
 * Reads the transport until processInput returns anything but CONTINUE or throws, then hands the
 * stop to the owner's handler.
 */
package com.pelvitec.connection;

import com.pelvitec.token.Result;
import com.pelvitec.Z7.shared.Z7Logger;

class ReceiverLoop implements Runnable {
	final TransportConnection owner;

	ReceiverLoop(TransportConnection owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Z7Logger.finest("TransportConnection", "Receiver STARTED "
				+ Thread.currentThread().getId());
		Result result = Result.CONTINUE;
		try {
			while (result.equals(Result.CONTINUE)) {
				result = this.owner.connection.processInput();
				Z7Logger.finest("TransportConnection", "Receiver loop with result "
					+ result);
			}
		} catch (Exception e) {
			// Unexpected failure of the receiver loop, report it
			result = Result.FAILED;
			Z7Logger.severe("TransportConnection",
					"Socket failed. ", e);
		}

		// stopReceiver clears receiverThread before closing the socket, so a loop ended after that
		// close skips a second stop request; only a loop that ended by itself asks for one.
		if (this.owner.receiverThread == Thread.currentThread()) {
			this.owner.receiverThread = null;
			this.owner.requestReceiverStop();
		}

		Z7Logger.finest("TransportConnection", "Receiver STOPPED "
				+ Thread.currentThread().getId());
	}
}
