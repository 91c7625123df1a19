/*
 * Builds the SourceModule subclass for a source id string, creating the observers it needs first
 * and handing them to the module constructor, which registers the module with them. Observers are
 * made by one SourceObserverFactory, with kind 1 taking a content URI and kind 2 taking a filter
 * constant. Unknown id strings give null, and the hot-button source also gives null when its
 * application name or id string resource is empty.
 */
package com.pelvitec.Z7.servicebundle.ping.sources;

import android.content.Context;
import android.content.res.Resources;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.CallLogSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.ContactsSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.HotButtonSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.RelevanceSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.SMSSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.Z7SourceModule;

import java.util.ArrayList;

public class SourceModuleFactory {

	/**
	 * Each constant is compared exactly, with equals, against the idStr given to
	 * createSourceModule.
	 */
	public static final String SOURCE_CONTACTS 			 = "com.android.contacts";
	public static final String SOURCE_SMS 				 = "com.android.mms";
	public static final String SOURCE_CALL_LOG 			 = "com.android.calllog";
	public static final String SOURCE_Z7 	             = "com.valrevio.Z7";
	public static final String SOURCE_HOT_BUTTON         = "com.pelvitec.hotbutton";
	

	public static final String INTERNAL_SOURCE_RELEVANCE = "com.valrevio.Z7.service.servicebundle.ping.relevance";
	
	private SourceObserverFactory mObserverFactory;
	private Context mContext;
	private PingWakeLockOwner mWakeLockOwner;
	
	public SourceModuleFactory(ModulesManager mm,Context ctx, PingWakeLockOwner pingWakeLockOwner){
		mContext = ctx;
		mWakeLockOwner = pingWakeLockOwner;
		// One observer factory serves every module this factory creates.
		mObserverFactory = new SourceObserverFactory(mContext);
	}

	/**
	 * _id and lastEventDate are passed through unchanged; idStr must not be null, since equals is
	 * called on it.
	 */
	public SourceModule createSourceModule(long _id, String idStr, long lastEventDate){
		SourceModule module = null;
		// A new list on each call, so each module gets its own observers.
		ArrayList<ISourceObserver> sourceObservers = new ArrayList<ISourceObserver>();
		if(idStr.equals(SOURCE_CONTACTS)){
			 // The contacts source gets two observers: kind 1 on the contacts URI and kind 2 on
			 // the review events filter.
			 ISourceObserver o =mObserverFactory.createSourceObserver(1, ContactsContract.Contacts.CONTENT_URI, null);
			 sourceObservers.add(o);
			 
			 o = mObserverFactory.createSourceObserver(2, PingServiceConstants.SourceReviewEventsFilter, null);
			 sourceObservers.add(o);
			 // The constant is passed instead of idStr; both are the same string once equals has
			 // matched.
			 module = new ContactsSourceModule(_id, SOURCE_CONTACTS, lastEventDate, sourceObservers,mContext, mWakeLockOwner);
		}
		else if(idStr.equals(SOURCE_CALL_LOG)){
			 ISourceObserver o = mObserverFactory.createSourceObserver(1, CallLog.Calls.CONTENT_URI, null);
			 sourceObservers.add(o);
			 module = new CallLogSourceModule(_id, SOURCE_CALL_LOG, lastEventDate, sourceObservers,mContext, mWakeLockOwner);
		}
		else if(idStr.equals(SOURCE_SMS)){
			 ISourceObserver o = mObserverFactory.createSourceObserver(1, SMSSourceModule.CONTENT_URI, null);
			 sourceObservers.add(o);
			 module = new SMSSourceModule(_id, SOURCE_SMS, lastEventDate, sourceObservers, mContext, mWakeLockOwner);
		}
		else if(idStr.equals(SOURCE_Z7)){
			 ISourceObserver o = mObserverFactory.createSourceObserver(2, PingServiceConstants.Z7EventsFilter, null);
			 sourceObservers.add(o);
			 module = new Z7SourceModule(_id, SOURCE_Z7, lastEventDate, sourceObservers, mContext, mWakeLockOwner);
		}
		else if(idStr.equals(INTERNAL_SOURCE_RELEVANCE)){
			 ISourceObserver o = mObserverFactory.createSourceObserver(2, PingServiceConstants.RelevanceEventsFilter, null);
			 sourceObservers.add(o);
			 module = new RelevanceSourceModule(_id, INTERNAL_SOURCE_RELEVANCE, lastEventDate, sourceObservers, mContext, mWakeLockOwner);
		}	
		else if(idStr.equals(SOURCE_HOT_BUTTON)){
			Resources res = mContext.getResources();
			// Resources are found by name at run time; if the name is missing getIdentifier
			// returns 0 and getString then throws Resources.NotFoundException.
			int id = res.getIdentifier("client_android_push_applications", "string", mContext.getPackageName());
			String appNames = res.getString(id);
			id = res.getIdentifier("client_android_push_applications_ids", "string", mContext.getPackageName());
			String appIds = res.getString(id);
			// Both strings must be non-empty; otherwise no observer is made and the method returns
			// null.
			if(appNames != null && appNames.length()>0 && appIds!=null && appIds.length()>0){
				// Only this observer gets a permission string; every other branch passes null.
				ISourceObserver o = mObserverFactory.createSourceObserver(2, PingServiceConstants.PushNotificationFilter, "com.valrevio.Z7.permission.ACCESS_EVENTS");
				sourceObservers.add(o);
				module = new HotButtonSourceModule(_id, SOURCE_HOT_BUTTON, lastEventDate, sourceObservers, mContext, mWakeLockOwner);
			}
		}
		// Null when no branch matched or the hot-button resources were empty.
		return module;
	}
}
