/*
 * Applies the result of a move-items request. On status 3 the item's key mapping is updated to the
 * server id and the item is removed from the account's data store, whose delivery log is then
 * saved. Any other status is only logged, and only when severe logging is enabled.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.model.ResultStatus;
import com.pelvitec.g.session.callback.SyncCallback;

import java.util.logging.Level;

public class MoveItemsResponseHandler implements SyncCallback {
	private static final Integer okStatus = new Integer(3);
	private KeyMapper store;
	private EasAccount account;
	
	public MoveItemsResponseHandler(EasAccount account, KeyMapper store) {
		this.store = store;
		this.account = account;
	}
	
	@Override
	public void onSyncProgress(ResultStatus progress, int bytes) {
		if (okStatus.equals(progress.getStatus())) {
            String strId = progress.getDescription();
            String serverId = progress.getCode();
            store.updateByServerKey(strId, serverId, null);

            EasSyncContentHandler contentHandler = (EasSyncContentHandler)account.getDataStore((short) 256);
            // Locking the data store keeps the removal and the log save together with respect to
            // other code that locks the same object.
            synchronized (contentHandler) {
               contentHandler.removeItem((short) 2, bytes);
               contentHandler.getDeliveryLog().save();
            }
		} else if (Z7Logger.isLoggable(Level.SEVERE)) {
		    Z7Logger.log(Level.SEVERE, "Z7EasMoveItemsResponseHandler", 
		                 "MoveItems failed with status: " + progress.getStatus());
		}		
	}
}
