package com.pelvitec.Z7.servicebundle.ping.modules;

import android.database.ContentObserver;
import android.os.Handler;

class ServiceStatusObserver extends ContentObserver {
	
	final ModulesManager manager;
	
	ServiceStatusObserver(ModulesManager manager, Handler handler) {
		super(handler);
		this.manager = manager;
	}
	
    @Override
    public void onChange(boolean selfChange) {
    	// Changes flagged as self-made are ignored. Others rebuild the status map on the handler's
    	// thread.
    	if (!selfChange) {
    		//query all services and send the map to all modules
    		manager.checkServiceStatus();		
    	}
	}
}
