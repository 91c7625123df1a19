package com.pelvitec.provisioning;

import com.pelvitec.token.Result;

/**
 * All variants return a Result instead of throwing. They differ only in which metadata, callback
 * and transport hints they take. sendSimple carries no content type, callback or correlation
 * object.
 */
public interface PacketSender
{
	Result sendSimple(byte opcode, TransportAddress remoteAddress, Object payload, boolean lightweightSocket, byte priority);

	/**
	 * Takes a reply callback and refCon but no socket, priority or bypass hints.
	 */
	Result sendAsync(byte opcode, TransportAddress remoteAddress, short contentType, short contentDescription, Object payload, ResponseListener callback, Object refCon);

	/**
	 * Send a packet and provide an optional callback.
	 *
	 * @param opcode             - packet opcode
	 * @param remoteAddress      - peer address
	 * @param contentType        - content type metadata
	 * @param contentDescription - content description metadata (2nd level)
	 * @param payload            - packet payload
	 * @param callback           - optional reply callback
	 * @param refCon             - opaque object for correlating the reply
	 * @param lightweightSocket  - hint the transport to use a lightweight socket, if available
	 * @param priority           - hint the transport to send the packet with this priority
	 * @param noPush             - no-push flag
	 */
	Result sendWithCallback(byte opcode, TransportAddress remoteAddress, short contentType, short contentDescription, Object payload, ResponseListener callback, Object refCon, boolean lightweightSocket, byte priority, boolean noPush);
	
	/**
	 * Send a packet and provide an optional callback.
	 *
	 * @param opcode             - packet opcode
	 * @param remoteAddress      - peer address
	 * @param contentType        - content type metadata
	 * @param contentDescription - content description metadata (2nd level)
	 * @param payload            - packet payload
	 * @param callback           - optional reply callback
	 * @param refCon             - opaque object for correlating the reply
	 * @param persistentSocket   - hint to use a persistent transport, if available
	 * @param bypass             - bypass flag
	 * @param priority           - hint the transport to send the packet with this priority
	 * @param encryption         - encryption flag
	 */
	Result sendWithCallbackFlags(byte opcode, TransportAddress remoteAddress, short contentType, short contentDescription, Object payload, ResponseListener callback, Object refCon, boolean persistentSocket, boolean bypass, byte priority, boolean encryption);

	/**
	 * Send a packet without a callback.
	 *
	 * @param opcode             - packet opcode
	 * @param remoteAddress      - peer address
	 * @param contentType        - content type metadata
	 * @param contentDescription - content description metadata (2nd level)
	 * @param payload            - packet payload
	 * @param refCon             - opaque object for correlating the reply
	 * @param lightweightSocket  - hint the transport to use a lightweight socket, if available
	 * @param priority           - hint the transport to send the packet with this priority
	 * @param bypass             - bypass flag
	 */
	Result sendRequestWithFlags(byte opcode, TransportAddress remoteAddress, short contentType, short contentDescription, Object payload, Object refCon, boolean lightweightSocket, byte priority, boolean bypass);

	/**
	 * Same parameters as sendRequestWithFlags, without the bypass flag.
	 */
	Result sendRequestWithOptions(byte opcode, TransportAddress remoteAddress, short contentType, short contentDescription, Object payload, Object refCon, boolean lightweightSocket, byte priority);

	/**
	 * Takes only content metadata and refCon. No callback and no transport hints.
	 */
	Result sendRequest2(byte opcode, TransportAddress remoteAddress, short contentType, short contentDescription, Object payload, Object refCon);

	/**
	 * Answers a received request: the token is the one the request was delivered with.
	 */
	Result sendResponse(byte opcode, TransportAddress remoteAddress, short contentType, short contentDescription, Object payload, Object refCon);
}
