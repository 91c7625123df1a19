package com.pelvitec.Z7.service;

import android.os.Bundle;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallbackIface;

/**
 * Lets responders and tasks build status bundles and deliver them to the callback registered under
 * a requestId.
 */
public interface EngineBridge {

	public void register(Z7ServiceCallbackIface callback, Object syncHandle, int requestId);
	
	public void unregister(Z7ServiceCallbackIface callback, int requestId);
	
	public Bundle buildBundle(int cbType, int cbId);
	
    public Bundle fillBundle(int status, int statusLevel, int result, Object data, Bundle b);
    
    public void sendCallback(Z7ServiceCallback callback, int requestId);

	void sendBundle(Bundle b, int requestId);

}
