/*
 * For a reported client id, fetches its engine, waiting or building as getClientContext does. If
 * the engine has any accounts, it runs one upgrade check and asks each account whose status is not
 * 5 for a profile update.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.ResultCallback;
import com.pelvitec.Z7.service.account.Z7Account;

import java.util.Collection;

class ClientResetListener implements ResultCallback
{
    final ServiceManager manager;

    public ClientResetListener(ServiceManager manager)
    {
        this.manager = manager;
    }

    public void onResult(Object result)
    {
        resetClient((Integer) result);
    }

    public void resetClient(Integer account)
    {
        ClientContext engine = manager.getClientContext(account.intValue());
        Collection accounts = engine.getAccountList().getAllAccounts();

        if (accounts.size() != 0)
        {
            engine.checkUpgrade();

            for (java.util.Iterator it = accounts.iterator(); it.hasNext();)
            {
                Z7Account accountDesc = (Z7Account) it.next();

                if (accountDesc.status != 5)
                    accountDesc.requestProfileUpdate();
            }
        }
    }
}
