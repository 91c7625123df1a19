/*
 * Defines how callback bundles reach clients. buildBundle makes a bundle for a callback type and
 * id, fillBundle adds status, level, result and data to a bundle and returns it, and sendBundle or
 * sendCallback delivers it for a request id. register and unregister tie a callback to a request
 * id. Implementers supply only the six abstract methods, and every default method forwards its
 * arguments unchanged to one of them.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallbackIface;

public interface EngineBridge {

	public void register(Z7ServiceCallbackIface callback, Object syncHandle, int requestId);
	
	public void unregister(Z7ServiceCallbackIface callback, int requestId);
	
	public Bundle buildBundle(int cbType, int cbId);
	
    public Bundle fillBundle(int status, int statusLevel, int result, Object data, Bundle b);
    
    public void sendCallback(Z7ServiceCallback callback, int requestId);

	void sendBundle(Bundle b, int requestId);

	// The same calls under the names that the accounts, tasks and handlers use.

	default void registerCallback(Z7ServiceCallbackIface callback, Object syncHandle, int requestId) { register(callback, syncHandle, requestId); }

	default void unregisterCallback(Z7ServiceCallbackIface callback, int requestId) { unregister(callback, requestId); }

	default Bundle createBundle(int cbType, int cbId) { return buildBundle(cbType, cbId); }

	default Bundle buildCallback(int cbType, int cbId) { return buildBundle(cbType, cbId); }

	default Bundle createCallbackBundle(int status, int statusLevel, int result, Object data, Bundle b) { return fillBundle(status, statusLevel, result, data, b); }

	default Bundle createCallback(int status, int statusLevel, int result, Object data, Bundle b) { return fillBundle(status, statusLevel, result, data, b); }

	default void send(Bundle b, int requestId) { sendBundle(b, requestId); }

	default void send(Z7ServiceCallback callback, int requestId) { sendCallback(callback, requestId); }

	/**
	 * This overload shares its name with the abstract sendCallback, but a Bundle argument selects
	 * it, and it goes to sendBundle.
	 */
	default void sendCallback(Bundle b, int requestId) { sendBundle(b, requestId); }

	default void dispatch(Bundle b, int requestId) { sendBundle(b, requestId); }

	/**
	 * These two-int overloads share names with the five-argument fill methods above, so the
	 * argument count decides whether a call builds or fills.
	 */
	default Bundle createCallbackBundle(int cbType, int cbId) { return buildBundle(cbType, cbId); }

	default Bundle createCallback(int cbType, int cbId) { return buildBundle(cbType, cbId); }

	default Bundle createMessage(int cbType, int cbId) { return buildBundle(cbType, cbId); }

	default Bundle createBundle(int status, int statusLevel, int result, Object data, Bundle b) { return fillBundle(status, statusLevel, result, data, b); }

	default Bundle createOperation(int status, int statusLevel, int result, Object data, Bundle b) { return fillBundle(status, statusLevel, result, data, b); }

	default Bundle obtainMessage(int status, int statusLevel, int result, Object data, Bundle b) { return fillBundle(status, statusLevel, result, data, b); }

	default void sendMessage(Bundle b, int requestId) { sendBundle(b, requestId); }

}
