package com.pelvitec.app.ping;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.app.ClientApplication;

/**
 * Ping Example base class.
 */
public class PingAppBaseActivity extends Activity {
	
	protected ConnectionManager pingManager;
	protected ClientApplication clientApp;

	// handler used to deliver callbacks on the activity/ui thread
	public Handler handler = new PingAppHandler(this);
	private PingAppCallback pingObserver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		// The cast requires the manifest's application class to be ClientApplication, or onCreate
		// throws ClassCastException.
		clientApp = (ClientApplication) getApplication();
		
		pingManager = clientApp.createImSession(this);
		
		// Register listener for callbacks
		pingObserver = new PingAppCallback(this, handler);
		clientApp.registerListener(pingObserver);
	}
	
    @Override
    protected void onDestroy() {
    	// Undoes the registration made in onCreate, so this activity's observer stops receiving
    	// callbacks once the activity is destroyed.
    	clientApp.unregisterListener(pingObserver);
    	
    	super.onDestroy();
    }

    /**
     * Initialization hook for subclasses, such as getting user info, services, etc.
     * 
     * @param savedInstanceState state saved by a previous instance of the activity
     */
	protected void onInit(Bundle savedInstanceState) {
	}	
	
}
