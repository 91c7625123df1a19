/*
 * Listener that logs one debug line for each completed TLS handshake, tagged with its factory's id
 * and a running count.
 */
package com.pelvitec.eas.http;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

class HandshakeLogger implements HandshakeCompletedListener
{
	final HandshakeLoggingSocketFactory owner;
	
	HandshakeLogger(HandshakeLoggingSocketFactory owner)
	{
		this.owner = owner;
	}
	
	public void handshakeCompleted(HandshakeCompletedEvent event)
	{
        // Post-increment, so the first handshake logs cnt=1.
        owner.log.debug("LayeredSocketFactoryWrapper", "Handshake completed id="+owner.instanceId+" cnt="+(owner.handshakeCount++)+" : "+event+"");
	}
}
