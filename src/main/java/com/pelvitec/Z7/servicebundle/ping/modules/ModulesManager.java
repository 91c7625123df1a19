/*
 * Creates, refreshes and tears down the ping source modules, all built through SourceManager. load
 * runs in two phases: a call while contactsModule is null builds the relevance and contacts
 * modules, and a later call reads the sources table, seeds default rows if it is empty, and builds
 * one module per row. The contacts module and the row modules report busy state through setBusy;
 * when the count falls to zero, the relevance module is asked to check relevance. A content
 * observer on the services table triggers checkServiceStatus, which pushes service status to the
 * row modules.
 */
package com.pelvitec.Z7.servicebundle.ping.modules;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.pelvitec.Z7.common.contact.ContactQueryConstants;
import com.pelvitec.Z7.common.contact.PingAccounts;
import com.pelvitec.Z7.common.contact.PingServices;
import com.pelvitec.Z7.common.contact.PingSources;
import com.pelvitec.Z7.servicebundle.ping.PingValues;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.contacts.ContactsSourceModule;
import com.pelvitec.Z7.servicebundle.ping.contacts.RelevanceSourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Ping Source Modules Manager - the class that initializes and destroys
 * Ping Source Modules.
 */
public class ModulesManager implements BusyListener {

	/**
	 * Counts outstanding busy signals; it changes only inside synchronized setBusy and is never
	 * left below zero.
	 */
	private int busyCount = 0;
	private Context context = null;
	private RelevanceSourceModule relevanceModule = null;
	private ContactsSourceModule contactsModule = null;
	private PingWakeLockOwner wakeLockOwner = null;
	private String tag;
	/**
	 * Holds only the modules built from sources rows, so refreshSources and checkServiceStatus
	 * never reach the relevance or contacts module.
	 */
	private ArrayList sources;
	private SourceManager sourceManager;
	ContentObserver observer;
	
	public ModulesManager(Context context, PingWakeLockOwner wakeLockOwner) {
		this.context = context;
		this.wakeLockOwner = wakeLockOwner;
		this.tag = "com.valrevio.Z7.PING::ModulesManager";
		sources = new ArrayList();
    	this.sourceManager = new SourceManager(this, this.context, wakeLockOwner);
    	// new Handler() binds to the constructing thread's looper, so that thread needs one, and
    	// change callbacks arrive on it.
    	observer = new ServiceStatusObserver(this, new Handler());
		this.context.getContentResolver().registerContentObserver(PingServices.servicesUri, true, observer);
	}
	
	public void load() {
		if(Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ModulesManager","ModulesManager load");

		// Phase 1 runs whenever contactsModule is null, so a call that left it unassigned repeats
		// phase 1.
		if (contactsModule == null) {
			/**
			 * First phase of loading source modules. 
			 * Initialize the relevance and contacts source modules.
			 */
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "ModulesManager","phase 1: initialize contacts and relevance managers");
			
	    	try {
				if (relevanceModule != null) {
					relevanceModule.destroy();
					relevanceModule = null;
				}
				// Both fixed modules are created with id 0 and last event date 0 rather than with
				// values from a sources row.
				relevanceModule = (RelevanceSourceModule)sourceManager.createSource(0, "com.valrevio.Z7.service.servicebundle.ping.relevance", 0);
				relevanceModule.initialize();
			} catch (Exception e1) {
				if (Z7Logger.isLoggable(Level.SEVERE)){
					Z7Logger.log(
						Level.SEVERE,
						"ModulesManager",
						"exception while initializing relevance source module: ",
						e1);
					}
			}
	    	// Each module has its own try block, so a relevance failure still lets the contacts
	    	// module load.
	    	try {
				contactsModule = (ContactsSourceModule)sourceManager.createSource(0, "com.android.contacts", 0);
				contactsModule.initialize();
				// Only the contacts module, not the relevance one, reports busy state here.
				contactsModule.addBusyListener(this);
	    	} catch (Exception e1) {
				if (Z7Logger.isLoggable(Level.SEVERE)){
					Z7Logger.log(
						Level.SEVERE,
						"ModulesManager",
						"exception while initializing contacts source module: ",
						e1);
					}	    		    		
	    	}
		} else {
			/**
			 * Second phase of loading source modules.
			 * Creates and initializes a source module for every row
			 * of the sources table.
			 */
			Cursor modules =  null;
			
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "ModulesManager","phase 2: initialize source modules");

			try {
				//load the sources only once, otherwise the modules
				//would be duplicated
				if (this.sources.size() == 0) {
					modules = context.getContentResolver().query(PingSources.sourcesUri,
						null, null, null, null);
																				
					// An empty sources table is seeded with default sources and services, and the
					// sources are then read again to get those rows.
					if (modules == null || modules.getCount() == 0) {
						//insert the sources into the db and query again.
						insertDefaultRows();
					}
					// An existing cursor is refreshed to see the rows just inserted; a null one is
					// replaced by a new query.
					if (modules != null) {
						modules.requery();
					} else {
						modules = context.getContentResolver().query(PingSources.sourcesUri,
							null, null, null, null);
					}
					
					// If the table is still empty or the query fails, no modules are created and
					// sources stays empty.
					if (modules != null && modules.getCount() > 0) {

						modules.moveToFirst();
						long id;
						String idStr;
						long lastEventDate; 
						while (modules.isAfterLast() == false) {
							id = modules.getLong(modules
									.getColumnIndex("_id"));
							idStr = modules
									.getString(modules
											.getColumnIndex("source_idstr"));							
							lastEventDate = modules.getLong(modules.
									getColumnIndex("last_event_date"));
							
							Date date = new Date(lastEventDate);
							
							if(Z7Logger.isLoggable(Level.INFO))
								Z7Logger.log(Level.INFO, "ModulesManager", "creating source module: id: " + id + ", idStr: " + idStr + ", lastEventDate: "
									+ date.toLocaleString());
							SourceModule sourceModule = this.sourceManager.createSource(id, idStr, lastEventDate);
							// Rows for which createSource returns null are skipped; the busy
							// listener is attached before initialize, so busy signals sent during
							// it are counted.
							if (sourceModule != null) {
								sourceModule.addBusyListener(this);
								sourceModule.initialize();
								this.addSource(sourceModule);
							}
							modules.moveToNext();
						}
					}
				}
				else
				{
					if(Z7Logger.isLoggable(Level.WARNING))
					{
						Z7Logger.log(Level.WARNING, "ModulesManager", "!initialize phase 2 called more then once.");
					}
				}
			} catch (Exception e) {
				if(Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, "ModulesManager","Exceptions in LoadAllModules ", e);
			} finally {
				if (modules != null) {
					modules.close();
				}
			}
		}
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ModulesManager","ModulesManager load... done");
	}
	
	/**
	 * Seeds four sources rows and five services rows in one batch passed to
	 * PingAccounts.applyBatch; load calls it only for an empty sources table.
	 */
	public void insertDefaultRows()
	{
		ArrayList array = new ArrayList();
		array.add(ContentProviderOperation.newInsert(
				PingSources.sourcesUri).withValues(
				PingValues.createCallLogSourceValues()).build());
		array.add(ContentProviderOperation.newInsert(
				PingSources.sourcesUri).withValues(
				PingValues.createMmsSourceValues()).build());
		array.add(ContentProviderOperation.newInsert(
				PingSources.sourcesUri).withValues(
				PingValues.createHotmailSourceValues()).build());
		array.add(ContentProviderOperation.newInsert(
				PingSources.sourcesUri).withValues(
				PingValues.createHotButtonSourceValues()).build());
		
		//default services
		array.add(ContentProviderOperation.newInsert(
				PingServices.servicesUri).withValues(PingValues.createServiceValues("email")).build());
		
		array.add(ContentProviderOperation.newInsert(
				PingServices.servicesUri).withValues(PingValues.createServiceValues("im")).build());
		
		array.add(ContentProviderOperation.newInsert(
				PingServices.servicesUri).withValues(
						PingValues.createServiceValues("call")).build());
		
		array.add(ContentProviderOperation.newInsert(
				PingServices.servicesUri).withValues(PingValues.createServiceValues("sms")).build());
		
		array.add(ContentProviderOperation.newInsert(
				PingServices.servicesUri).withValues(PingValues.createServiceValues("facebook")).build());
		
		PingAccounts.applyBatch(array, context);
	}


	/**
	 * Ignores a module already in the list, compared with equals.
	 */
	public void addSource(SourceModule source) {
		if(!sources.contains(source))
			sources.add(source);
	}
	
	/**
	 * Sends a refresh message to every source module.
	 */
	public void refreshSources() {
		// Each refresh is only queued; the module's handler thread runs it later through
		// handleMessage.
		Iterator it = sources.iterator();
		while(it.hasNext()) {
			((SourceModule)it.next()).sendWhat(SourceModule.MESSAGE_REFRESH);
		}
	}

	/**
	 * Afterwards contactsModule is null, so a later load starts again at phase 1.
	 */
	public void destroy() {
		if (this.relevanceModule != null) {
			this.relevanceModule.destroy();
			this.relevanceModule = null;
		}
		
		if (this.contactsModule != null) {
			this.contactsModule.destroy();
			this.contactsModule = null;
		}
		
		Iterator it = sources.iterator();
		while (it.hasNext()) {
			SourceModule sourceModule = (SourceModule) it.next();
			sourceModule.destroy();
		}
		
		try {
			// Unregister failures are ignored, so teardown still clears the module list.
			this.context.getContentResolver().unregisterContentObserver(observer);
			observer = null;
		} catch(Exception e) {
			
		}
		
		// An empty list lets phase 2 of a later load rebuild the row modules.
		sources.removeAll(sources);
		return;
	}
	
	/**
	 * Synchronized so that concurrent calls from different modules keep the count consistent. For
	 * example, two modules send true (count 2), then each sends false (1, then 0), and reaching 0
	 * queues MESSAGE_CHECK_RELEVANCE. An unmatched false at 0 gives -1, which is logged, reset to
	 * 0, and also queues the check.
	 */
	public synchronized void setBusy(boolean busy) {
		if (busy) 
			busyCount++;
		else
			busyCount--;
		if (busyCount < 0) {
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "ModulesManager","source busy count < 0");
			busyCount = 0;
		}
			
		if(Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ModulesManager","module busy count: " + busyCount);
		
		if (busyCount == 0) {
			if(this.relevanceModule != null) {
				try {
					relevanceModule.sendWhat(SourceModule.MESSAGE_CHECK_RELEVANCE);
				}
				catch (Exception ex) {
					if(Z7Logger.isLoggable(Level.WARNING))
						Z7Logger.log(Level.WARNING, "ModulesManager","Check Relevance not invoked.", ex);
				}
			}
		}
	}
	
	/**
	 * Sends all services and their status to all modules.
	 * Used as a notification when service status changes.
	 */
	protected void checkServiceStatus() {
		Cursor serviceCursor = null;
		try {
			serviceCursor = context.getContentResolver().query(PingServices.servicesUri,
					ContactQueryConstants.serviceProjection, null, null, null);
			// An empty services table sends nothing, because moveToFirst fails.
			if(serviceCursor != null && serviceCursor.moveToFirst()) {
				HashMap serviceStatus = new HashMap();
				
				do {
					String service = serviceCursor.getString(serviceCursor.
							getColumnIndex("svc_id"));
					int status = serviceCursor.getInt(serviceCursor.
							getColumnIndex("svc_status"));
					// Each svc_id maps to true only when svc_status is 1, so a status of 0 or 2
					// gives false; a repeated svc_id keeps the value from its last row.
					serviceStatus.put(service, status == 1);
				} while (serviceCursor.moveToNext());
				
				if (!serviceStatus.isEmpty()) {
					//send the service status information to all modules
					Iterator it = sources.iterator();
					while (it.hasNext()){
						((SourceModule)it.next()).sendMessage(
							SourceModule.MESSAGE_STATUS_CHANGED, serviceStatus);
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged without the exception, and the status push is skipped.
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "ModulesManager", "Erorr in checkServiceStatus");
		} finally {
			if (serviceCursor != null) {
				serviceCursor.close();
			}
		}
	}
}
