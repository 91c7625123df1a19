package com.pelvitec.Z7.service.upgrade;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.Z7SyncContentHandler;

import java.util.Collection;

public class UpgradeMigrationHelper {
	private final static String TAG = "UpgMigrHlpr";

	/**
	 * from is the version being migrated from. Each case runs its own step and then falls through
	 * to the later ones. Values other than 0 and 1 do nothing.
	 */
	public static void handleVersionChange(ClientContext context, int from) {
		Z7Logger.d(TAG, "Migrating engine from " + from);

		switch (from) {
		case 0:
			// Accounts are refreshed only when the next account id has reached 16.
			if (context.getNextAccountId() >= 16) {
				doRefreshAccounts(context);
			}
			// falls through: older versions also need the later migration steps
			
		case 1:
			doActiveCalendarReenabling(context);
			break;
		}
	}

	private static void doRefreshAccounts(ClientContext context) {
		Collection<Z7Account> accounts = context.getSystemDataCache().getAccounts();

		for (Z7Account a : accounts) {
			a.refresh();
		}
	}
	
	private static void doActiveCalendarReenabling(ClientContext context){
		Collection<Z7Account> accounts = context.getSystemDataCache().getAccounts();

		for (Z7Account account : accounts) {
			
			boolean scheduleSyncPendingChanges = false;
			
			// 257 is the calendar service id
			byte calStatus = account.getServiceState((short) 257);
			
			// State 1 also schedules a send of pending changes and then falls through to mark
			// re-enable pending. States 2 to 4 only mark it. Other states are left unchanged.
			switch(calStatus) {
			
				case 1:
					scheduleSyncPendingChanges = true;
					
				case 2:
				case 3:
				case 4:
					account.setServiceReenablePending((short) 257);
					break;
				
				default:
			}
			
			if(scheduleSyncPendingChanges){
				Z7SyncContentHandler handler = account.getSyncContentHandler((short) 257);
				// The handler can be null, in which case nothing is scheduled.
				if(handler != null)
					handler.getServiceInfo().scheduleSend(true);
			}
		}
	}
}
