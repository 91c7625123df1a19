/*
 * Creates one SyncAdapter, with auto-initialize off, in onCreate and returns its binder from every
 * bind, whatever the intent. Android runs onCreate before onBind, so the adapter is always set by
 * the time it is bound.
 */
package com.pelvitec.Z7.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class Z7SyncAdapterService extends Service {
	
	private SyncAdapter syncAdapter =  null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new SyncAdapter(getApplicationContext(), false);
		Log.v("Z7SyncAdapterService","***** SyncAdapter Service *****: onCreate");
	}


	@Override
	public IBinder onBind(Intent intent) {
		Log.i("Z7SyncAdapterService","  ACTION_AUTHENTICATOR_INTENT :"+intent);
		return syncAdapter.getSyncAdapterBinder();
	}
}
