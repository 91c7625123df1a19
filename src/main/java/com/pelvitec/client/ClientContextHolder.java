/*
 * Builds and wires one client's runtime in its constructor. It creates the data cache, telephony
 * and server settings and the connection context, then the client context, and links that context
 * back into the connection and the transport. Each cached account is then initialised, its
 * time-zone setting is synced, and its calendar store is prepared when enabled. Finally it
 * schedules a data-prune task, a log roll and, when an upgrade interval is configured, an
 * upgrade-check alarm that onDestroy releases; the prune and upgrade delays come from timestamps
 * kept in per-client preferences.
 */
package com.pelvitec.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.DebugConfigurationCreator;
import com.pelvitec.Z7.service.eas.policies.AccountPolicyHelper;
import com.pelvitec.Z7.service.persistence.AccountFactory;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.settings.ClientTransportSettings;
import com.pelvitec.Z7.service.settings.SystemServerSettings;
import com.pelvitec.Z7.service.settings.TelephonyInformation;
import com.pelvitec.Z7.service.settings.TelephonyInformationImpl;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.QueuingTaskProcessor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7IDLCallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.setting.Z7ServiceSettingsStorageHandler;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.transport.Z7ClientTransportManager;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.util.Z7TimeZone;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class ClientContextHolder 
{
	public static final String TAG = "Z7ClientCore";
	
	/**
	 * Implementation of this interface can be used for on-client notifications.
	 */
	
	public static interface Z7ClientObserver {
		public void handleClientNotification(Z7IDLCallbackType NotificationId, Object Param);
	}
	
	/**
	 * Built once in the constructor and handed out by getServiceContext; accounts are initialised
	 * against it.
	 */
	private ClientContext m_clientContext;	
	private SystemDataCache m_cache;
	/**
	 * Kept so scheduleUpgradeCheck can open this client's own preference store after construction.
	 */
	private final int clientId;
	
	// Default upgrade check interval in ms (25 hours)
	public static final long UPGRADE_CHECK_INTERVAL = 1000 * 60 * 60 * 25; 

	/**
	 * Assigned only when scheduleUpgradeCheck runs, so it stays null when no positive upgrade
	 * interval is configured; onDestroy checks for that.
	 */
	private UpgradeCheckManager mUpgradeCheckManager;

	
	/**
	 * The order of construction matters: the cache, settings and connection context must exist
	 * before the client context, which is passed back into the connection and transport before any
	 * account is initialised.
	 */
	public ClientContextHolder(int clientId, SystemContext systemContext,
		Looper workerLooper) 
	{
		this.clientId = clientId;
		QueuingTaskProcessor taskProcessor = new QueuingTaskProcessor();
		AccountFactory accountFactory = new AccountFactory(this);

		// TODO: identify if cache creation should be delegated elsewhere
		m_cache = new SystemDataCache(clientId, systemContext.getContext(), systemContext.getEventBroadcaster(), systemContext.getCallbackHandler(), accountFactory);
		
		SystemServerSettings sss;

		// allow preference based URL override
		Configuration configuration = DebugConfigurationCreator.create(
			ClientConfigurationManager.get(systemContext.getContext())
				.getClientConfiguration(clientId).getDebugUri());
		
		// Built from the debug configuration, so a preference-based URL override also reaches
		// telephony-derived settings.
		TelephonyInformation tinfo = 
			new TelephonyInformationImpl((TelephonyManager) 
				systemContext.getContext().getSystemService(Context.TELEPHONY_SERVICE), configuration);
		        
		sss = new SystemServerSettings(systemContext.getConfigurationManager().getClientConfiguration(clientId), configuration);
		
		
		ClientTransportSettings clientTransportSettings = 
			new ClientTransportSettings(clientId, systemContext, sss, tinfo, m_cache, ConnectionContext.g_NOCId);
				

		ConnectionContext service = new ConnectionContext(clientId,			
				systemContext,
				sss, 
				clientTransportSettings, 
				m_cache, 
				taskProcessor,
				workerLooper,			
				tinfo);

		// The client context needs the finished connection context, so it can only be passed back
		// afterwards through a setter rather than the constructor.
		m_clientContext = new ClientContext(clientId, service, m_cache, taskProcessor);
		
		// Now we installed client context, set it as a ClientResetHandler
		service.setClientResetHandler(m_clientContext);

		
		// initialize observer for processing network related information
		Z7TransportMultiplexer transport = service.getTransport();
		SystemDataCache cache = m_clientContext.getSystemDataCache();

		// The observer receives the connection, the cache and the provisioning handler, so
		// transport traffic can be turned into client-side handling.
		transport.setTrafficObserver(new Z7ClientTransportManager(service, cache,m_clientContext.getProvisioningContentHandler()));

		// The raw offset in milliseconds becomes minutes; for UTC+2, 7,200,000 / 60000 = 120. The
		// raw offset leaves daylight saving out.
		Z7TimeZone z7t = new Z7TimeZone((short) (Utils.getDeviceTimeZone().getRawOffset() / 60000));

		// prepare accounts
		for (Z7Account account: cache.getAccounts())
		{
			//TODO: we should move this out of init()
			account.init(m_clientContext);
			
			account.getCache();
			
			account.initCoreServices();
			
			initClientSettings(account, z7t);
			
			if (account.isCalendarEnabled())
			{
				// Data store 257 is created here first, because the two casts below fetch it from
				// the account cache and rely on it already existing.
				account.initDataStoreAndSyncHandler((short) 257);				
				((Z7ClientCalendarSyncDataStore)account.getCache()
						.getDataStore((short) 257))
									.scheduleImmediateCalendarChangeProcessing();
				((Z7ClientCalendarSyncDataStore)account.getCache()
						.getDataStore((short) 257))
									.scheduleImmediateEventChangeProcessing();
			}

			// An account whose status is 5 is still fully initialised before it is logged out.
			if (account.m_accountStatus == 5)
			{
				account.logout();
			}
		
		}

		// Runs after the loop so the policy reduction sees every account in its initialised state.
		AccountPolicyHelper.reducePoliciesIfRequired(
				cache.getAccounts(), 
				m_clientContext);

        Z7DBSharedPreferences preferences = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(systemContext.getContext(), clientId);

        // A value of 0 means no prune has been recorded for this client yet.
        long timestamp = preferences.getLong("prune_last_timestamp", 0);

        SDTask pruneTask = new SDTask(SDTask.Type.PRUNE_DATA, null);
        pruneTask.setConnectionMode(1);

        Date now = new Date();       
        if (timestamp == 0) {
        	// No pruning recorded yet: set the last timestamp to a random
        	// point within the past day, so the first pruning runs within a day
        	Random rand = new Random();
        	// nextInt(86400) yields 0 to 86,399 seconds; times 1000 this is at most 86,399,000 ms,
        	// which fits in an int, so the virtual last prune falls within the past day.
        	Date lastPruneTime = new Date(now.getTime() 
        			- rand.nextInt(86400) * 1000); // from now - 24 hours to now 
        	timestamp = lastPruneTime.getTime();
        	Z7Logger.v(TAG, "Setting first virtual prune task time to "+lastPruneTime);
        	// Persisted so later starts reuse the same virtual time instead of drawing a new
        	// random one.
        	preferences.edit().putLong("prune_last_timestamp", timestamp).commit();
        }
        
    	final long cControlDataRecheckDelay = 24*60*60*1000; //ms

        // The delay is the time left in the day after the last prune: if it ran 10 hours ago, the
        // delay is 14 hours; if 30 hours ago, the delay is 0 and the task runs at once.
        long delay = now.getTime() - timestamp;
        if (delay > cControlDataRecheckDelay)
        	delay = 0;
        else
        	delay = cControlDataRecheckDelay - delay;
        
        // Run pruning once a day has passed since the last one
        service.getTaskManager().submitTaskDelayed(pruneTask, delay);
        // Submitted on every construction, with no timestamp check.
        service.getTaskExecutor().submitRollLogsTask(systemContext.getContext());

		// The schedule is skipped entirely when the configured interval is zero or negative.
		if (shouldScheduleUpgradeCheck())
			scheduleUpgradeCheck();

		// log basic system info
		Z7Logger.i(TAG, service.generateBasicSystemInfoDescription());
	}

	private boolean shouldScheduleUpgradeCheck() {
		return m_clientContext.getUpgradeConfiguration().getUpgradeCheckInterval() > 0;
	}

	/**
	 * Reads the stored time-zone setting (ids 0 and 17) from storage 0. If it differs from the
	 * device zone, it writes the device zone and submits a sync task for that mediator. When
	 * storage 0 is absent, nothing happens.
	 */
	protected void initClientSettings(Z7Account acconut, Z7TimeZone z7t) {
		Z7ClientSettingsMediator mediator = acconut.getLocalMediator();
		Z7ServiceSettingsStorageHandler storage = mediator.getStorage((short) 0);
		if (storage != null)
		{			
			Object[] value = new Object[1];
			short[] valueType = new short[1];
			storage.getValue(new Z7Setting((short) 0, 
										   0, 
										   17), value, valueType);
			
			if (!z7t.isEqual((Z7TimeZone)value[0]))
			{
				acconut.getSettingsMediator((short) 0).
					setValue(0, 17, z7t, false);
				Vector dirtyMediators = new Vector();
				dirtyMediators.addElement(acconut.getSettingsMediator((short) 0));
				acconut.getServiceContext().getTaskExecutor().submitSettingSyncTask(dirtyMediators);
			
			}
			
		}
	}

	/**
	 * Writes the default only when the key is absent, so a value already stored is never
	 * overwritten.
	 */
	private void setDefaultBoolean(SharedPreferences sp, String key,
			boolean defaultValue) {
    	
    	if(!sp.contains(key))
    		sp.edit().putBoolean(key, defaultValue).commit();
	}

	/**
	 * Same rule as setDefaultBoolean: an existing string value is kept.
	 */
	private void setDefaultString(SharedPreferences sp, String key,
			String defaultValue) {
    	
    	if(!sp.contains(key))
    		sp.edit().putString(key, defaultValue).commit();
	}


	private void scheduleUpgradeCheck() {
		Z7DBSharedPreferences preferences = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(
				m_clientContext.getContext(), clientId);
		long lastUpgradeCheck = preferences.getLong(
				"upgrade_last_check", 0);
		long currentTime = System.currentTimeMillis();
		// On the first run, now is stored as the last check, so the first alarm waits a full
		// interval rather than firing at once.
		if (lastUpgradeCheck == 0){
			lastUpgradeCheck = currentTime;
			preferences.edit().putLong(
					"upgrade_last_check", lastUpgradeCheck).commit();
		}
		
		long upgradeCheckInterval = m_clientContext.getUpgradeConfiguration()
				.getUpgradeCheckInterval();
		// A configured interval is in minutes and is converted to milliseconds, so 60 becomes
		// 3,600,000 ms; 0 falls back to the 25-hour default.
		if (upgradeCheckInterval == 0)
			upgradeCheckInterval = UPGRADE_CHECK_INTERVAL; // default value
		else
			upgradeCheckInterval = upgradeCheckInterval * 1000 * 60;

		Z7Logger.i(TAG, "Upgrade check interval is " + ((upgradeCheckInterval / 60) / 1000) + " minutes");

		// With a 25-hour interval and a last check 5 hours ago, the delay is 20 hours; if 30 hours
		// have passed, the delay is 0 and the alarm fires immediately.
		long delay = currentTime - lastUpgradeCheck;
		// next alarm fires IMMEDIATELY (we skip a number of ticks)
		if (delay >= upgradeCheckInterval)
			delay = 0;
		else
			delay = upgradeCheckInterval - delay;
		
		// The manager gets the full interval for its repeats, while the initial delay is set
		// separately to cover only the remaining part.
		mUpgradeCheckManager = new UpgradeCheckManager(m_clientContext, upgradeCheckInterval);
		mUpgradeCheckManager.setInitialAlarmDelay(delay);
	}

	public ClientContext getServiceContext() 
	{
		return m_clientContext;
	}
	

	/**
	 * Only the upgrade-check manager is released here; it is null when no upgrade check was
	 * scheduled.
	 */
	public void onDestroy() {
		if (mUpgradeCheckManager != null)
			mUpgradeCheckManager.onDestroy();
		
	}

}
