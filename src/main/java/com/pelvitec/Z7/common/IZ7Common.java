/*
 * Declares the remote operations of a Binder service: callback and listener registration, state
 * queries, configuration, resource and key updates, requests and event notifications; Z7CommonStub
 * dispatches incoming transactions to these methods, and every one may fail with RemoteException.
 */
package com.pelvitec.Z7.common;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallback;

import java.util.List;
import java.util.Map;

public interface IZ7Common extends IInterface {
	
	public boolean isActive() throws RemoteException;
	
	public void registerCallbackWithFilter(final Z7ServiceCallbackIface callback, final Z7CallbackFilter filter) throws RemoteException;

	public void registerCallback(final Z7ServiceCallbackIface callback) throws RemoteException;

	/**
	 * Removes a callback registered with registerCallbackWithFilter: the engine serves it as
	 * registerCallback (transaction 2).
	 */
	public default void unregisterCallback(final Z7ServiceCallbackIface callback) throws RemoteException {
		registerCallback(callback);
	}
	
	public void reportError(final int errorCode) throws RemoteException;

	public boolean isConnected() throws RemoteException;
	
	public void cancelAccount(final int accountId) throws RemoteException;
	
	public String fetchValue(final String key) throws RemoteException;
	
	/**
	 * Returns an int that the stub passes back to the caller unchanged.
	 */
	public int configure(final boolean emailEnabled, final boolean imEnabled) throws RemoteException;	

	public void registerListener(final String service, final String serviceVersion, final MigrationInfoCallback callback) throws RemoteException;
	
	/**
	 * Receives an int array and a callback from the stub; its int result goes back to the caller
	 * as the reply.
	 */
	public int registerIds(int[] resources, AvailableConnectorsCallback callback) throws RemoteException;

	public int getState() throws RemoteException;
	
	public int getStatus(final String reason) throws RemoteException;
	
	public void clearKey(final String serviceId) throws RemoteException;
	
	public void updateResources(final List resource) throws RemoteException;
	
	/**
	 * The stub writes the Bundle back into the reply after this returns, so changes made to it
	 * here reach the caller.
	 */
	public int sendRequest(final Bundle b) throws RemoteException;
	
	public boolean isReady() throws RemoteException;
	
	public boolean isSynced() throws RemoteException;

	public boolean isPaused() throws RemoteException;
	
	public void notifyEvent(final int evt, final String key, final String value) throws RemoteException;
	
	/**
	 * The stub supplies data as a HashMap read from the parcel.
	 */
	public void notifyEventData(final int evt, final Map data) throws RemoteException;
}
