/*
 * Creates and hands out per-client engines. The constructor first registers a pending FutureResult
 * for each client id. A worker thread then asks for the ids again and builds a ClientContextHolder
 * for each nonzero one. getClientContext returns a finished context, or blocks on that future and
 * starts the build itself if nothing is pending. Listing, removal, connection-state and reset
 * calls all work through these two maps.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.f.FutureResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelvitec.Z7.common.ResultCallback;
import com.pelvitec.Z7.common.network.ConnectionType;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one ClientContextHolder per client id. pendingClients holds a FutureResult while a context is
 * being built, and activeClients holds finished ones. Id 0 never gets a context.
 */
public class ServiceManager
{
    final AppContext appContext;
    final ClientConfigManager services;
    final Looper looper;
    /**
     * Written directly by ClientIdAllocatedListener and read and cleared by createClientContext.
     */
    Map pendingClients = new ConcurrentHashMap();
    private Map activeClients = new ConcurrentHashMap();

    public ServiceManager(AppContext appContext, ClientConfigManager services, Looper looper)
    {
        this.appContext = appContext;
        this.services = services;
        this.looper = looper;

        // This must run before contexts are built, because createClientContext does nothing for an
        // id without a pending entry.
        services.forEachClient(new ClientIdAllocatedListener(this));

        // request for client ids in a worker thread
        new Thread(new ClientIdRequestTask(this, looper)).start();
    }

    public ClientContext getClientContext(int clientId)
    {
        ClientContext clientContext = null;

        if (clientId == 0)
            throw new RuntimeException("Engine shouldn't have client context");

        if (activeClients.containsKey(clientId))
        {
            ClientContextHolder holder = (ClientContextHolder) activeClients.get(clientId);
            clientContext = holder.getEngine();
        }
        else
        {
            FutureResult created = new FutureResult();
            // putIfAbsent lets exactly one caller install the future and start the build thread;
            // concurrent callers for the same id get that future and wait on it.
            FutureResult future = (FutureResult) ((ConcurrentHashMap) pendingClients).putIfAbsent(clientId, created);
            if (future == null)
            {
                future = created;
                new Thread(new ClientContextInitTask(this, clientId)).start();
            }

            try
            {
                // Blocks until createClientContext completes the future; if interrupted, the error
                // is logged and null is returned.
                ClientContextHolder holder = (ClientContextHolder) future.get();
                clientContext = holder.getEngine();
            }
            catch (InterruptedException e)
            {
                Z7Logger.severe("ClientContextManager", "Getting client context failed", e);
            }
        }

        return clientContext;
    }

    public List getAllClientContexts()
    {
        ArrayList clientContexts = new ArrayList();

        for (Iterator iterator = activeClients.values().iterator(); iterator.hasNext();)
        {
            ClientContextHolder holder = (ClientContextHolder) iterator.next();
            clientContexts.add(holder.getEngine());
        }

        // Waits for each context still being built. A context can sit in both maps while
        // createClientContext moves it, so the contains check keeps it from being listed twice.
        Collection futures = Collections.unmodifiableCollection(pendingClients.values());
        for (Iterator iterator = futures.iterator(); iterator.hasNext();)
        {
            FutureResult future = (FutureResult) iterator.next();
            try
            {
                ClientContext context = ((ClientContextHolder) future.get()).getEngine();
                if (!clientContexts.contains(context))
                    clientContexts.add(context);
            }
            catch (InterruptedException e)
            {
                Z7Logger.warning("ClientContextManager", "Initializing SyncContext failed");
            }
        }

        return clientContexts;
    }

    // The names the engine service calls these by.
    public List<ClientContext> getAccounts()
    {
        return (List<ClientContext>) getAllClientContexts();
    }

    public List<ClientContext> getClients()
    {
        return getAccounts();
    }

    public List<ClientContext> getClientContexts()
    {
        return getAccounts();
    }

    public void removeAccount(int clientId)
    {
        removeClientContext(clientId);
    }

    public void onNetworkChanged(boolean isConnected, ConnectionType connectionType)
    {
        setConnectionState(isConnected, connectionType);
    }

    /**
     * Sends each client's device profile again (it carries the locale) when the profile may have
     * changed.
     */
    public void update()
    {
        for (ClientContext engine : getAccounts())
            engine.checkUpgrade();
    }

	public void registerListener(ResultCallback listener)
	{
		services.forEachClient(listener);
	}

    public void removeClientContext(int accountId)
    {
        Z7Logger.info("ClientContextManager", "Removing client context, clientId=" + accountId);

        // Going through getClientContext means this waits for a context that is still being built
        // before removing it.
        ClientContext engine = getClientContext(accountId);
        if (engine != null)
        {
            engine.refreshAccounts();
            activeClients.remove(accountId);
            pendingClients.remove(accountId);
        }
    }

    public void setConnectionState(boolean isConnected, ConnectionType connectionType)
    {
        for (Iterator it = getAllClientContexts().iterator(); it.hasNext();)
        {
            ClientContext engine = (ClientContext) it.next();

            // Contexts whose connection manager is not set yet only get a warning logged and do
            // not receive the state change.
            if (engine != null && engine.getConnectionManager() != null)
            {
                Z7Logger.info("ClientContextManager", "setConnected called with isConnected = " + isConnected + ", connectionType = " + connectionType);
                engine.notifyListeners(isConnected, connectionType);
            }
            else
                Z7Logger.warning("ClientContextManager", "connection manager not ready... setConnected not set!");
        }
    }

    /**
     * Each client id reported by the config manager is handed to a ClientResetListener.
     */
    public void resetClients()
    {
        registerListener(new ClientResetListener(this));
    }

    /**
     * Builds the holder only if a pending future exists for the id, so a call made after the entry
     * is removed does nothing. The holder goes into activeClients before the future completes and
     * the pending entry is removed, so a concurrent getClientContext finds it in at least one map.
     * It then refreshes the account list, reports the current network state and queues a
     * system-info log task.
     */
    void createClientContext(Looper looper, Integer accountId)
    {
        FutureResult futureClient = (FutureResult) pendingClients.get(accountId);
        if (futureClient != null)
        {
            ClientContextHolder holder = new ClientContextHolder(accountId, appContext, looper);
            activeClients.put(accountId, holder);
            futureClient.complete(holder);
            pendingClients.remove(accountId);

            ClientContext engine = holder.getEngine();
            engine.getAccountList().refreshAccounts();

            ConnectivityManager conMan = (ConnectivityManager) appContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            Z7Logger.info("ClientContextManager", "--- network info " + netInfo + " ---");

            // A null NetworkInfo, meaning no active network, is reported as disconnected.
            engine.getConnectionManager().scheduleConnectionState(netInfo != null && netInfo.isConnected(), ConnectionType.fromNetworkInfo(netInfo));

            engine.getTaskExecutor().submitLogSystemInfo();
        }
    }
}
