/*
 * Exposes log, callback and connection-setting operations of the remote IZ7Common service, plus a
 * read of connection settings from local shared preferences. Every remote operation is wrapped in
 * a UsingRemote and passed to the ServiceHolder's runConnected together with m_handler, so nothing
 * reaches the service until runConnected supplies it. setConnectionSettings turns a
 * ConnectionSettings into a key/value map and sends it through updateSettings, while
 * getConnectionSettings reads the same keys back through Z7DBSharedPreferenceCache rather than the
 * remote service.
 */
package com.pelvitec.Z7.api.system;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.ServiceHolder;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;

public class SystemManagerImpl implements SystemManager
{
	private static final String TAG = "SystemManagerImpl";

	private final ServiceHolder<IZ7Common> m_service;
	
	private final Handler m_handler;

	private Context m_context;
	public SystemManagerImpl(Handler handler, ServiceHolder<IZ7Common> service, Context context)
	{
		m_service = service;
		m_handler = handler;
		m_context = context;
	}

	/**
	 * The zipped file's path comes back from the remote call and goes to logs; with a null
	 * callback the zipping still happens but the path is dropped.
	 */
	public void zipLogs(final String path, final ServiceCallback<String> logs)
	{
		m_service.runConnected(m_handler, new UsingRemote<IZ7Common>()
		{
			public void use(IZ7Common service) throws RemoteException
			{
				String logsFullPath = service.zipLogs(path);
				if (logs != null)
					logs.onComplete(logsFullPath);
			}
		});
	}

	public void setLogLevel(final int level)
	{
		m_service.runConnected(m_handler, new UsingRemote<IZ7Common>()
		{
			public void use(IZ7Common service) throws RemoteException
			{
				service.setLogLevel(level);
			}
		});
	}

	/**
	 * The service passed to use is ignored; the wrapper only delays runnable until runConnected
	 * invokes use.
	 */
	public void runBound(final Runnable runnable)
	{
		m_service.runConnected(m_handler, new UsingRemote<IZ7Common>()
		{
			public void use(IZ7Common service) throws RemoteException
			{
				runnable.run();
			}
		});
	}

	/**
	 * onCallbackRegistered fires only after the remote registerCallback returns without throwing.
	 */
	public void registerCallback(final Z7ConnectionListener listener)
	{
		m_service.runConnected(m_handler, new UsingRemote<IZ7Common>()
		{
			public void use(IZ7Common service) throws RemoteException
			{
				service.registerCallback(listener, null);
				listener.onCallbackRegistered();

				Z7Logger.v(TAG, "registerCallback " + listener);
			}
		});
	}

	public void unregisterCallback(final Z7ConnectionListener listener)
	{
		m_service.runConnected(m_handler, new UsingRemote<IZ7Common>()
		{
			public void use(IZ7Common service) throws RemoteException
			{
				service.unregisterCallback(listener);
				Z7Logger.v(TAG, "unregisterCallback " + listener);
			}
		});
	}

	public void updateSettings(final HashMap<String, Object> changedSettings)
	{
		m_service.runConnected(m_handler, new UsingRemote<IZ7Common>()
		{
			public void use(IZ7Common service) throws RemoteException
			{
				service.updateSettings(0, changedSettings);
			}
		});
	}

	/**
	 * Empty brand or relay address is left out of the map, and only a port of -1 is skipped, so 0
	 * is sent as "0"; a port of 443 is stored as the string "443". If discovery is enabled but the
	 * address is empty, the flag is overwritten with false and gsd_address is sent as "", e.g.
	 * (brand "b", host null, port -1, enabled, address "") sends brand_id "b",
	 * service_discovery_enabled false, gsd_address "".
	 */
	public void setConnectionSettings(ConnectionSettings connectionSettings)
	{
		HashMap<String, Object> settings = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(connectionSettings.getBrandId()))
		{
			settings.put("brand_id", connectionSettings.getBrandId());
		}
		if (!TextUtils.isEmpty(connectionSettings.getRelayAddress()))
		{
			settings.put("relay_address", connectionSettings.getRelayAddress());
		}
		if (connectionSettings.getRelayPort()!= -1)
			settings.put("relay_port", ""+connectionSettings.getRelayPort());
		
		settings.put("service_discovery_enabled", connectionSettings.isServiceDiscoveryEnabled());
		
		if (!TextUtils.isEmpty(connectionSettings.getGsdAddress())) {
			settings.put("gsd_address", connectionSettings.getGsdAddress());
		} else if (connectionSettings.isServiceDiscoveryEnabled()){
			Z7Logger.w(TAG, "GSD is enabled, but GSD address is not set. Force to disable GSD");
			settings.put("service_discovery_enabled", false);
			settings.put("gsd_address", "");
		}
		updateSettings(settings);
	}
	/**
	 * Missing keys fall back to null, 0 and false; with all defaults the result's isSet() is false
	 * because the port is 0.
	 */
	public ConnectionSettings getConnectionSettings(){
        	Z7DBSharedPreferences shp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(m_context);
        	
        	String brand_id = shp.getString("brand_id", null);
        	String relay_address = shp.getString("relay_address", null);
        	int relayPort = shp.getInt("relay_port", 0);
        	String gsdAddress = shp.getString("gsd_address", null);
        	boolean isGsdEnabled = shp.getBoolean("service_discovery_enabled", false);
        	return new ConnectionSettings(brand_id, relay_address, relayPort, gsdAddress, isGsdEnabled);
	}
}
