package com.pelvitec.client;

import android.os.RemoteException;

import com.pelvitec.Z7.service.im.Z7ClientInstantMessagingService;
import com.pelvitec.Z7.service.pushnotifications.Z7ClientPushNotificationsService;

/**
 * Implement this interface to create service instances used internally by the
 * engine.
 * 
 */
public interface Z7ServiceFactory {

	/**
	 * Each service instance is requested for one account id, and remote creation may fail with
	 * RemoteException.
	 */
	public Z7ClientInstantMessagingService getIMService(int accountId) throws RemoteException;

	public Z7ClientPushNotificationsService getPushNotificationService(int accountId) throws RemoteException;

}
