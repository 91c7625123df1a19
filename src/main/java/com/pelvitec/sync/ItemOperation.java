/*
 * Transaction log bound to one item's sync log held by an AccountDataCache. save runs the
 * inherited save and then, only when that succeeded and updates are enabled, has the service store
 * the log. clearAll clears the stored log before the inherited state.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.account.AccountDataCache;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.token.Result;

public class ItemOperation extends TransactionLog
{
    private AccountDataCache service;
    private short itemIndex;

    public ItemOperation(AccountDataCache service, ChangeMerger merger, short itemIndex)
    {
        super(service.getSyncLog( itemIndex ), merger);
        this.service = service;
        this.itemIndex = itemIndex;
    }

    @Override
    public Result save()
    {
        Result result = super.save();
        if (Result.isSuccess(result) && SyncDataStore.updatesEnabled )
        {
            try 
            {
                service.saveSyncLog(itemIndex);
            } catch (Exception e) 
            {
                // Any exception while storing becomes STORAGE_FAILED, even though the inherited
                // save already succeeded.
                result = Result.STORAGE_FAILED;
            }
        }
        return result;
    }

    @Override
    public Result clearAll()
    {
        try 
        {
            // If clearing the stored log throws, STORAGE_FAILED is returned and the inherited
            // clearAll is skipped.
            service.clearSyncLog(itemIndex);
        }
        catch (Exception ex) 
        {
            return Result.STORAGE_FAILED;
        }
        return super.clearAll();
    }

}
