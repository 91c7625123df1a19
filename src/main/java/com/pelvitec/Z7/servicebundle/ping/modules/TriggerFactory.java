/*
 * Builds one trigger from a numeric type and untyped arguments: type 1 casts data1 to a Uri for a
 * ContentSource, type 2 casts data1 to an IntentFilter and data2 to a permission string for a
 * BroadcastSource. Any other type yields null, and wrong argument types throw ClassCastException.
 */
package com.pelvitec.Z7.servicebundle.ping.modules;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import com.pelvitec.Z7.servicebundle.ping.event.BroadcastSource;
import com.pelvitec.Z7.servicebundle.ping.event.ContentSource;

public class TriggerFactory {
	Context context;
	
	public TriggerFactory(Context context) {
		this.context = context;
	}
	
	public BundleSource createTrigger(int type, Object data1, Object data2) {
		BundleSource trigger = null;
		
		switch( type ) {
		case 1: // content observer on a Uri
			trigger = new ContentSource( (Uri) data1, context);
			break;
		case 2: // broadcast intent, with an optional permission
			trigger = new BroadcastSource( (IntentFilter) data1, context, (String) data2);
			break;
		default:
			break;
		}

		return trigger;
	}
}
