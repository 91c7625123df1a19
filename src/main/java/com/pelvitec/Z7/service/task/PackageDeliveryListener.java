/*
 * Acts as a one-shot sync listener: once a package has been processed, whatever its result, it
 * tells the engine that the sync adapter's sync is done for the account and then unregisters
 * itself from the content handler. Received packages are ignored.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.token.Result;
import com.pelvitec.sync.SyncContentHandler;
import com.pelvitec.sync.SyncListener;
import com.pelvitec.sync.SyncPackage;

class PackageDeliveryListener implements SyncListener
{
    final LegacyTaskExecutor outer;
    final ClientContext clientContext;
    final Z7Account account;
    final SyncContentHandler syncRegistry;

    PackageDeliveryListener(LegacyTaskExecutor taskExecutor, ClientContext clientContext, Z7Account account, SyncContentHandler syncContentHandler)
    {
        outer = taskExecutor;
        this.clientContext = clientContext;
        this.account = account;
        syncRegistry = syncContentHandler;
    }

    @Override
    public void packageProcessed(SyncPackage syncpackage, Result result)
    {
        Z7Logger.fine("LegacyTaskExecutor", (new StringBuilder()).append("syncPackageDeliveryNotification ").append(result).toString());
        EngineBridge engineTaskProcessor = clientContext.getEngineBridge();
        // The message carries the account id and is addressed to the account's source id.
        engineTaskProcessor.sendMessage(engineTaskProcessor.createMessage(CallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE.getValue(), account.accountId), account.getSourceId());
        // Unregistering after the first processed package means this listener sends the done
        // message only once.
        syncRegistry.removeListener(this);
    }

    @Override
    public void packageReceived(SyncPackage syncpackage)
    {
    }
}
