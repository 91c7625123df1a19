/*
 * Base for source modules: each instance owns a handler thread with a MessageHandler, and callers
 * on any thread hand it work by queuing messages through onBundle, sendWhat or sendMessage. On
 * that thread, under the module's wake lock and lock, messages reach processBundle, handleMessage,
 * onStatusChanged or onOtherMessage. Subclasses supply initialize, handleMessage and
 * processBundle, and they use the helpers here for the last event date, provider batches, event
 * keys, alarms delivered to onAlarm, and busy signals. destroy stops delivery, detaches from
 * bundle sources and quits the looper.
 */
package com.pelvitec.Z7.servicebundle.ping.modules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.common.contact.PingSources;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.servicebundle.ping.PingConstants;
import com.pelvitec.Z7.servicebundle.ping.PingUtils;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public abstract class SourceModule implements BundleListener {

	/**
	 * Matches case 1 in MessageHandler, which routes it to processBundle; MESSAGE_CHECK_RELEVANCE
	 * has no case there and goes to onOtherMessage.
	 */
	public static final int MESSAGE_HEADER_RECEIVED 	= 1;
	public static final int MESSAGE_CHECK_RELEVANCE 	= 2;
	public static final int MESSAGE_REFRESH 			= 3;
	public static final int MESSAGE_STATUS_CHANGED		= 6;
	
	private static final ContentProviderResult[] EMPTY_RESULTS 
									= new ContentProviderResult[0];
	
	protected long lastEventDate;
	protected long sourceId;
	protected String sourceIdStr;	
	protected ArrayList sourceListeners = null;
	protected Handler handler;
	protected Context context;
	/**
	 * Set by destroy; MessageHandler drops any message that arrives once it is true.
	 */
	protected boolean destroyed = false;
	/**
	 * Key in the owner's lock map; modules with the same sourceIdStr and owner share one entry.
	 */
	protected String wakeLockName;
	protected PingWakeLockOwner wakeLockOwner;
	/**
	 * Held by MessageHandler for every message and by destroy while it detaches listeners.
	 */
	protected ReentrantLock lock = null;
	protected ArrayList busyListeners = new ArrayList();
	int clientId = -1;
	protected AlarmManager alarmManager;
	
	final BroadcastReceiver alarmReceiver = new AlarmReceiver(this);
	private boolean receiverRegistered = false;
	
	
	public SourceModule(long sourceId, String sourceIdStr, 
		long lastEventDate, ArrayList sourceListeners, 
		Context context, PingWakeLockOwner sourceWakeLockOwner)
	{
		lock = new ReentrantLock();
		this.context = context;
		this.wakeLockOwner = sourceWakeLockOwner; 
		this.wakeLockName = "com.valrevio.Z7.PING::" + sourceIdStr;

		this.sourceId = sourceId;
		this.sourceIdStr = sourceIdStr;
		this.lastEventDate = lastEventDate;
		// The thread name joins the id string and the numeric id, e.g. "sms" and 5 give "sms5".
		HandlerThread ht = PingUtils.startHandlerThread(this.sourceIdStr + this.sourceId);
		// create a handler that runs in another thread
		this.handler = new MessageHandler(this, ht.getLooper());
		this.sourceListeners = sourceListeners;
		
		// Each entry must be a BundleSource; the module registers itself so that their bundles
		// arrive through onBundle.
		if (sourceListeners != null)
		{
			for (Object listener : sourceListeners) {
				((BundleSource) listener).addListener(this);
			}
		}
		alarmManager =  (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);		
	}
	
	public abstract void initialize();

	public void destroy() {
		// Flagged first so that messages still queued are dropped by MessageHandler.
		destroyed = true;
		wakeLockOwner.releaseWakeLock(wakeLockName);
		if(Z7Logger.isLoggable(Level.WARNING))
			Z7Logger.log(Level.WARNING, "SourceModule","destroy " + sourceIdStr);
		
		// Taking the lock waits for any message being handled to finish before listeners are
		// detached.
		lock.lock();
		try {
			if (sourceListeners != null)
			{
				for (int i=0; i<sourceListeners.size(); i++)
					((BundleSource) sourceListeners.get(i)).removeListener(this);
			}
		} finally {
			lock.unlock();
			if (receiverRegistered) {
				context.unregisterReceiver(alarmReceiver);
				receiverRegistered = false;
			}
			// Quitting the looper ends the handler thread, and messages sent afterwards are not
			// delivered.
			handler.getLooper().quit();
			if(Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "SourceModule","destroy " + sourceIdStr + " complete");
		}
	}
	
	public abstract void handleMessage(Message msg);
	public void onOtherMessage(Message msg) {};
	
	public abstract void processBundle(Bundle bedata);

	public void onBundle(Bundle bedata) {
		// Runs on the caller's thread and only queues the bundle; processBundle sees it later on
		// the handler thread.
		Message msg = Message.obtain(handler, MESSAGE_HEADER_RECEIVED);
		msg.setData(bedata);
		msg.sendToTarget();
	}
	
	public void sendWhat(int what) {
		Message.obtain(handler, what).sendToTarget();
	}

	public void sendMessage(int what, Object obj) {
		Message msg = Message.obtain(handler, what);
		msg.obj = obj;
		msg.sendToTarget();
	}
	

	protected void updateLastEventDate(long serverDelivery) {
		try 
		{
			Date date = new Date(serverDelivery);
			if(Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "SourceModule","updating last event date: " + date.toLocaleString());

			ContentValues values = new ContentValues();
			values.put("last_event_date", serverDelivery);
			// The field is set before the provider write, so it keeps the new value even if the
			// write fails.
			this.lastEventDate = serverDelivery;
			Uri uri = ContentUris.withAppendedId(
					PingSources.sourcesUri, sourceId);
			this.context.getContentResolver().update(uri, values, null, null);
		} 
		catch (Exception e) {
			if(Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "SourceModule",
					"exception while updating last event date for souce id: " + sourceId);
		}
	}
	
    /**
     * Applies the operations as one batch on the Ping content provider.
     */
    public synchronized ContentProviderResult[] applyOperations(ArrayList operationList)
    {
        // A null or empty list returns the shared empty array. A missing provider or a batch that
        // throws also returns it, after logging the failure; a batch that the provider rolls back
        // returns null.
        if (operationList == null || operationList.size() <= 0)
        {
            return EMPTY_RESULTS;
        }
        ContentProviderResult[] results = EMPTY_RESULTS;
        // Calls on one module run one at a time because the method is synchronized; the client is
        // released in the finally block on every path.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("com.valrevio.Z7.PingContentProvider");
        if (client != null)
		{
			try
			{
				results = client.applyBatch(operationList);
			}
			catch (Exception error)
			{
				if (Z7Logger.isLoggable(Level.SEVERE))
				{
					Z7Logger.log(Level.SEVERE, "SourceModule", "Error in applyBatch for " + sourceIdStr, error);
				}
			}
			finally
			{
				client.release();
				client = null;
			}
        }
        return results;
    }
	
	
	protected boolean hasEventKey(String eventKey) {
		Cursor cursor = null;
		try {
			cursor = this.context.getContentResolver().query(PingEvents.eventsUri,
					PingConstants.idOnlyProjection, "fk_source_id=? "
					+ " AND source_key=?", new String[] {""+sourceId, eventKey}, null); 
			// True when at least one event row has this source id and key.
			if (cursor != null && cursor.moveToFirst())
				return true;
			else
				return false;
		} catch (Exception e) {
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "SourceModule","exception while looking for source event key: ", e);
			// A failed lookup counts as a present key, so callers treat the event as already
			// recorded.
			return true;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
		
	protected void onStatusChanged(HashMap serviceStatus){};
	
	protected void onAlarm(Intent intent) {}
	
	public void registerReceiver(IntentFilter intentFilter) {
		context.registerReceiver(alarmReceiver, intentFilter); 
		// Remembered so that destroy unregisters the receiver only if it was registered.
		receiverRegistered = true;
	};
	
	public void scheduleAlarm(PendingIntent alarmIntent, long afterMs) {
		// now holds the trigger time, which is wall-clock time plus afterMs; for example, afterMs
		// 60000 fires about one minute later and wakes the device.
		long now = System.currentTimeMillis() + afterMs;		
		if(Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, "SourceModule", "Registering alarm  for " + (new Date(now)));
		alarmManager.set(AlarmManager.RTC_WAKEUP, now, alarmIntent);		
	};
	
	public void cancelAlarm(PendingIntent alarmIntent) {	
		if(Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, "SourceModule", "Cancelling alarm " + alarmIntent);
		alarmManager.cancel(alarmIntent);
	};
	
	public void addBusyListener(BusyListener l) {
		if (!busyListeners.contains(l))
			busyListeners.add(l);
	}
	
	public void setBusy(boolean busy) {
		// Each listener gets the flag; ModulesManager counts the calls, so every true needs a
		// matching false.
		for (int i=0; i<busyListeners.size(); i++)
		((BusyListener) busyListeners.get(i)).setBusy(busy);
	}
	/**
	 * Gets the client id.
	 * 
	 * @return the client id
	 */
	protected int getClientId()
	{
		// The cached value is reused, but a lookup that returned -1 is repeated on the next call.
		if (this.clientId != -1)
		{
			return this.clientId;
		}
		this.clientId = ClientConfigManager.getInstance(this.context).getClientIdForPackage(this.context.getPackageName());
		return this.clientId;
	}
	/**
	 * Append client id.
	 * 
	 * @param uri
	 *            the uri
	 * 
	 * @return the uri
	 */
	protected Uri appendClientId(Uri uri)
	{
		// Appends client_id with the value from getClientId; for example, 3 gives ?client_id=3 on
		// a URI without a query.
		return uri.buildUpon().appendQueryParameter("client_id", "" + getClientId()).build();
	}
	
}
