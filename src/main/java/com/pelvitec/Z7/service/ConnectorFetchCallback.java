/*
 * Receives the outcome of the 100 ms delay task and decides how a connector request goes on,
 * working in the session named by the stored client id. It first schedules a disconnect when the
 * relay connection is up and has recorded activity. A session with no accounts and no SIM, whose
 * server config requires one, gets ErrorResult -100 on the caller's callback. Every other case
 * submits the real fetch through CommonAdapter.submitConnectorFetch.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.token.Result;

import java.util.List;

/**
 * Runs when the delay task completes and either submits the connector fetch or reports a missing SIM card.
 */
class ConnectorFetchCallback implements SearchListener {
    final CommonAdapter owner;
    final int accountId;
    final AvailableConnectorsCallback connectorsCallback;
    /**
     * The scope list produced by mapScopes.
     */
    final List connectors;
    
    ConnectorFetchCallback(CommonAdapter owner, int accountId, AvailableConnectorsCallback connectorsCallback, List connectors) {
        this.owner = owner;
        this.accountId = accountId;
        this.connectorsCallback = connectorsCallback;
        this.connectors = connectors;
    }

    @Override
    public void onSearchResult(SDTask task, Result result) {
        // Any exception, including one from a missing connection manager, is only logged, and the
        // caller then gets neither a result nor an error.
        try {
            ClientContext ctx = owner.serviceManager.getClientContext(accountId);
            // check if we need to disconnect.
            ClientConnectionManager cmgr = ctx.getConnectionManager();
            if (cmgr.isConnected() && cmgr.getRelayHost().getLastActivityTime() != 0L)
                cmgr.scheduleDisconnect(true);
                
            // if no account and no sim, report NO_SIM
            if (ctx.getAccountList().getAccountCount() == 0
                    && !ctx.getDeviceInfo().hasSim()// no sim
                    && ctx.getServerConfig().isSimCardRequired())// no imsi
            {
                Z7Logger.info("Z7CommonAdapter", "No sim card inserted, notifying UI");
                ErrorResult err = new ErrorResult(-100, "", "");
                connectorsCallback.onError(err);
            } else {
                owner.submitConnectorFetch(ctx, connectors, connectorsCallback);
			}
        } catch (Exception ex) {
        	Z7Logger.severe("Z7CommonAdapter", "fetchConnectorsAfterDelay", ex);
        }
    }

};
