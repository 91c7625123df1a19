/*
 * Reply callbacks for a sent packet, each carrying the peer address and the caller's refCon.
 */
package com.pelvitec.provisioning;

public interface ResponseListener
{
	void onResponse(TransportAddress address, Object refCon);
	void onResponseWithCode(TransportAddress address, Object refCon, byte status);
	void onFailure(TransportAddress address, Object refCon);
}
