/*
 * Turns a stored source id, name and last event date into a concrete SourceModule with the
 * triggers that should wake it. The name alone selects the module class. Each branch builds its
 * triggers through TriggerFactory: type 1 watches a content Uri, type 2 listens for a broadcast
 * filter. The module is constructed with the shared context and wake lock owner. Unknown names
 * return null, and so does the hot button name when its configuration strings are empty.
 */
package com.pelvitec.Z7.servicebundle.ping.modules;

import android.content.Context;
import android.content.res.Resources;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.pelvitec.Z7.servicebundle.ping.PingConstants;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.contacts.CallLogSource;
import com.pelvitec.Z7.servicebundle.ping.contacts.ContactsSourceModule;
import com.pelvitec.Z7.servicebundle.ping.contacts.HotButtonSourceModule;
import com.pelvitec.Z7.servicebundle.ping.contacts.ImEmailSource;
import com.pelvitec.Z7.servicebundle.ping.contacts.RelevanceSourceModule;
import com.pelvitec.Z7.servicebundle.ping.contacts.SmsMmsSourceModule;

import java.util.ArrayList;

public class SourceManager {
	private Context context;
	private PingWakeLockOwner wakeLockOwner;
	private TriggerFactory triggerFactory;

	public SourceManager(ModulesManager manager, Context context, PingWakeLockOwner wakeLockOwner) {
		this.context = context;
		this.wakeLockOwner = wakeLockOwner;
		triggerFactory = new TriggerFactory(this.context);
	}

	public SourceModule createSource(long srcId, String name, long lastEventDate) {
		SourceModule src = null;
		// A fresh list per call, handed to the module, so modules never share triggers.
		ArrayList<BundleSource> triggers = new ArrayList<BundleSource>();

		// trigger type 1 = content observer, 2 = broadcast intent
		if (name.equals(ContactsContract.AUTHORITY)) {
			// Contacts get two triggers: a content observer on the contacts table plus a broadcast
			// filter for contact changes.
			triggers.add(triggerFactory.createTrigger(1, ContactsContract.Contacts.CONTENT_URI, null));
			triggers.add(triggerFactory.createTrigger(2, PingConstants.contactChangeFilter,
					null));
			src = new ContactsSourceModule(srcId, ContactsContract.AUTHORITY, lastEventDate, triggers, context, wakeLockOwner);
		}
		else if (name.equals("com.android.calllog")) {
			triggers.add(triggerFactory.createTrigger(1, CallLog.Calls.CONTENT_URI, null));
			src = new CallLogSource(srcId, "com.android.calllog", lastEventDate, triggers, context, wakeLockOwner);
		}
		else if (name.equals("com.android.mms")) {
			triggers.add(triggerFactory.createTrigger(1, SmsMmsSourceModule.CONVERSATIONS_URI, null));
			src = new SmsMmsSourceModule(srcId, "com.android.mms", lastEventDate, triggers, context, wakeLockOwner);

		}
		else if (name.equals("com.valrevio.Z7")) {
			triggers.add(triggerFactory.createTrigger(2,
					PingConstants.emailAndImFilter, null));
			src = new ImEmailSource(srcId, "com.valrevio.Z7", lastEventDate, triggers, context, wakeLockOwner);
		}
		else if (name.equals("com.valrevio.Z7.service.servicebundle.ping.relevance")) {
			triggers.add(triggerFactory.createTrigger(2,
					PingConstants.calculateRelevanceFilter, null));
			src = new RelevanceSourceModule(srcId, "com.valrevio.Z7.service.servicebundle.ping.relevance", lastEventDate, triggers, context, wakeLockOwner);

		} 
		else if (name.equals("com.pelvitec.hotbutton")) {
			Resources resources = context.getResources();
			// Both strings are looked up by resource name at run time; if either name is absent,
			// getIdentifier returns 0 and getString throws Resources.NotFoundException.
			String applications = resources.getString(resources.getIdentifier("client_android_push_applications", "string",
					context.getPackageName()));

			String ids = resources.getString(resources.getIdentifier("client_android_push_applications_ids", "string",
					context.getPackageName()));

			// The hot button module is built only when both strings are non-empty; otherwise src
			// stays null.
			if( applications != null && applications.length() > 0 && ids != null && ids.length() > 0 ) {	
					// The only trigger here that passes a permission string as data2.
					triggers.add(triggerFactory.createTrigger(2,
							PingConstants.hotButtonFilter, "com.valrevio.Z7.permission.ACCESS_EVENTS"));

				src = new HotButtonSourceModule(srcId, "com.pelvitec.hotbutton", lastEventDate, triggers, context, wakeLockOwner);

			}
		}

		return src;
	}
}
