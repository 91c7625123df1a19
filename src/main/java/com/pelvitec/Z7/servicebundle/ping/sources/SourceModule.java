/*
 * Base for modules that react to changes in one data source, running all of their work in order on
 * a private handler thread. The observers passed to the constructor register this module as their
 * listener. onSourceChanged posts message code 1, and the handler sends it to processChange; code
 * 3 goes to refreshAll, code 6 to checkServiceStatus and any other code to internalHandleMessage.
 * Each message is handled while holding a wake lock keyed by the id string and the busy lock, and
 * onDestroy takes the same lock before it unregisters the observers. Subclasses use the helpers to
 * store the last event date, batch writes to the ping provider, test for stored event keys and
 * schedule wake-up alarms that reach onAlarm.
 */
package com.pelvitec.Z7.servicebundle.ping.sources;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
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
import android.os.Message;

import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public abstract class SourceModule implements ISourceChangeListener {

	
	public static final String TAG = "SourceModule";
	
	protected String mIdStr = null;
	protected long mSrcID = 0;
	protected Context mContext;
	protected long mLastEventDate;
	protected ArrayList<ISourceObserver> mSrcObserverList = null;

	protected boolean mDestroyed = false;
	/**
	 * Held for the whole handling of each message and by onDestroy while it unregisters observers,
	 * so teardown waits for a message that is already running.
	 */
	protected ReentrantLock mLockBusy = null;
	protected ArrayList<IModuleBusyListener> mBusyStatusListeners = new ArrayList<IModuleBusyListener>();
	protected Handler mHandler;
	protected AlarmManager mAlarmManager;
	protected PingWakeLockOwner mWakeLockOwner;
	protected String mWakeLockKey;

	/**
	 * -1 means the client id has not been looked up yet; see getClientId.
	 */
	int mClientId=-1;
	
	public SourceModule(long srcID, String idStr, long lastEventDate,
			ArrayList<ISourceObserver> sourceObservers, Context ctx, PingWakeLockOwner pingWakeLockOwner) {
		mLockBusy = new ReentrantLock();
		mContext = ctx;
		mWakeLockOwner = pingWakeLockOwner;
		// The key depends only on idStr, so two modules with the same id string share one wake
		// lock key.
		mWakeLockKey="com.valrevio.Z7.PING::"+idStr;
		mSrcID = srcID;
		mIdStr = idStr;
		mLastEventDate = lastEventDate;
		// The thread name is idStr followed by the source id, and each module gets its own thread,
		// so its messages run one at a time in the order they were sent.
		mHandler = new Handler(PingServiceCommons.getNewHandlerThread(mIdStr+mSrcID).getLooper()){
			 public void handleMessage(Message msg) {
				 // Messages still queued after onDestroy sets the flag are dropped without taking
				 // the wake lock.
				 if(mDestroyed)
					 return;
				 // The wake lock is taken before waiting on the busy lock so the device stays
				 // awake while this message waits; both are released in the finally block.
				 mWakeLockOwner.acquire(mWakeLockKey);
				 mLockBusy.lock();
				 try {
					 switch(msg.what) {
					
						case 1:{
							processChange(msg.getData());
							break;
						}
						case 3:{
							refreshAll(msg);
							break;
						}
	
						case 6: {
							checkServiceStatus((HashMap<String, Boolean>)(msg.obj));
							break;
						}
				
						default:
							internalHandleMessage(msg);
							break;
					 }
				 }catch(Exception e){
					 if(Z7Logger.isLoggable(Level.SEVERE))
						 Z7Logger.log(Level.SEVERE, TAG, mIdStr + " processChange failed ", e);
				 } finally {
						mWakeLockOwner.release(mWakeLockKey);
						mLockBusy.unlock();
				 }
			 }
		};

		mSrcObserverList = sourceObservers;
		if(mSrcObserverList != null){
			for(ISourceObserver observer : mSrcObserverList){
				observer.registerListener(this);
			}
		}
		mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	}
	

	public void onDestroy(){
		mDestroyed  = true;
		// Released here as well, in case a message was holding it when destroy began.
		mWakeLockOwner.release(mWakeLockKey);
		if(Z7Logger.isLoggable(Level.WARNING))
			Z7Logger.log(Level.WARNING, TAG, "destroy "+mIdStr);
		mLockBusy.lock();
		try{
			for(int i=0;i<mSrcObserverList.size();i++){
				mSrcObserverList.get(i).unregisterListener(this);
			}
		}
		finally{
			mLockBusy.unlock();
			try{
				// Throws IllegalArgumentException when registerAlarmReceiver was never called,
				// which is ignored here.
				mContext.unregisterReceiver(mAlarmreceiver);
			}catch(IllegalArgumentException e){
				// receiver was not registered
			}
			// Ends the handler thread; messages still in its queue are never handled.
			mHandler.getLooper().quit();
			if(Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "destroy "+mIdStr+" complete");
		}
	}
	
	public long getSourceID(){
		return mSrcID;
	}
	
	public String getIdStr(){
		return mIdStr;
	}
	
	public abstract void initialize();
	
	public abstract void processChange(Bundle ud);
	
	public abstract void refreshAll(Message msg);
	
	public void internalHandleMessage(Message msg){
	}
	
	@Override
	public void onSourceChanged(Bundle bundle) {
		// Code 1 makes the handler pass this bundle to processChange.
		Message msg = Message.obtain(mHandler, 1);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	public void sendTaskMessage(int msgCode){
		 Message m = Message.obtain(mHandler,msgCode);
		 m.sendToTarget();
	}
	
	/**
	 * For code 6 the object must be a HashMap<String, Boolean>, because the handler casts it to
	 * that type.
	 */
	public void sendTaskMessage(int msgCode, Object obj){
		 Message m = Message.obtain(mHandler,msgCode);
		 m.obj = obj;
		 m.sendToTarget();
	}
	
	protected void updateLastEvent(long lastEventDate){
		try{
			Date dt = new Date(lastEventDate);
			if(Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "updating last event date: " + dt.toLocaleString());
			
			ContentValues vals = new ContentValues();
			vals.put("last_event_date", lastEventDate);		
			// The field changes before the provider write, so it holds the new date even if the
			// update fails.
			mLastEventDate = lastEventDate;
			// Selects the PingSources row for this source; for example, source id 5 gives
			// CONTENT_URI/5.
			Uri uri =  ContentUris.withAppendedId(PingContent.PingSources.CONTENT_URI, mSrcID);
			mContext.getContentResolver().update(uri, vals, null, null);
		}
		catch(Exception e){
			if(Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "exception while updating last event date for souce id: " + mSrcID);
			
		}
	}
	
	private static final ContentProviderResult[] DEFAULT_RESULT = new ContentProviderResult[0];
	/**
	 * Apply a list of new "Add/Delete/Update" Content provider operations
	 */
	public synchronized  ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> opsList){
		// The empty array is returned when the list is null or empty, when no provider client is
		// available, or when the batch throws.
		ContentProviderResult[] results = DEFAULT_RESULT;
		if(opsList != null && opsList.size()>0){
			ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient("com.valrevio.Z7.PingContentProvider");
			if(client != null){
				try {
					results = client.applyBatch(opsList);
				} catch (Exception e) {
					if(Z7Logger.isLoggable(Level.SEVERE))
						Z7Logger.log(Level.SEVERE, TAG, "Error in applyBatch for " + mIdStr, e);
				}finally{
					client.release();
				}
			}
		}
		return results;
	}
	
	protected boolean sourceKeyExists(String sourceKey){
		boolean ret = false;
		
		Cursor pingSourceKeyCursor = null;
		try{
			// Any row for this source id and key is enough; the projection only needs the event
			// id.
			pingSourceKeyCursor=mContext.getContentResolver().query(PingContent.PingEvents.CONTENT_URI , PingServiceConstants.EVENT_ID_PROJECTION, "fk_source_id=?  AND source_key=?",new String[]{mSrcID+"",sourceKey},null);
			if(pingSourceKeyCursor != null && pingSourceKeyCursor.moveToFirst()){
				ret = true;
			}
		}
		catch(Exception e){
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, TAG, "exception while looking for source event key: ",e);
			// On a query error the key is reported as existing, so callers treat the event as
			// already stored.
			return true;
		}
		finally{
			if(pingSourceKeyCursor != null)
				pingSourceKeyCursor.close();
		}
		
		return ret;
	}
	
	protected void onAlarm(Intent alarm){		
	}
	
	protected void checkServiceStatus(HashMap<String, Boolean> serviceStatusMap){		
	}
	
	public void registerAlarmReceiver(IntentFilter filter){
		mContext.registerReceiver(mAlarmreceiver, filter);
	}
	
	/**
	 * Register a wakeup alarm that fires after the given delay.
	 * @param pIntent
	 * @param duration
	 */
	public void registerWakeUpAlarm(PendingIntent pIntent, long duration){
		// An absolute wall-clock time; for example, a duration of 60000 sets the alarm one minute
		// from now, and RTC_WAKEUP wakes the device for it.
		long now = System.currentTimeMillis() + duration;
		if(Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, TAG,"Registering alarm  for "+(new Date(now)));
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, now, pIntent);
	}

	/**
	 * Registered with no handler, so onReceive runs on the main thread and not through mHandler,
	 * without the busy lock or wake lock.
	 */
	final BroadcastReceiver mAlarmreceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	if(Z7Logger.isLoggable(Level.WARNING))
        		Z7Logger.log(Level.WARNING, TAG, "Alarm triggered at "+(new Date())+" by "+intent);
			onAlarm(intent);
        }
    };
	
	public void cancelWakeUpAlarm(PendingIntent pIntent){
		if(Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, TAG,"Cancelling alarm "+pIntent);
		mAlarmManager.cancel(pIntent);
	}
	
	public void registerModuleBusyListener(IModuleBusyListener l){
		// Adding the same listener twice has no effect.
		if(!mBusyStatusListeners.contains(l))
			mBusyStatusListeners.add(l);
	}
	
	public void unregisterModuleBusyListener(IModuleBusyListener l){
		mBusyStatusListeners.remove(l);
	}
	
	public void notifyModuleBusyListeners(boolean busy){
		for(IModuleBusyListener l : mBusyStatusListeners)
			l.onBusyStatusChanged(busy);
	}
	
	protected int getClientId(){
		// The lookup runs once, unless it returns -1, in which case it is repeated on each call.
		if(mClientId != -1)
			return mClientId;
		else{
			mClientId =  ClientConfigurationManager.get(mContext).getClientIdForPackage(mContext.getPackageName());
			return mClientId;
		}
	}
	
	protected Uri withClientId(Uri uri){
		// For example, client id 3 appends client_id=3 to the URI.
		return uri.buildUpon().appendQueryParameter("client_id",getClientId()+"").build();
	}
}
