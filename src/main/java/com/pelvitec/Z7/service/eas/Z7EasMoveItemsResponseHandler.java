/*
 * Applies a MoveItems result. On success, the key mapping follows the item from its source id to
 * its destination id, and the item's entry is dropped from the email handler's change log, which
 * is then committed. Any other status is only logged.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;
import com.pelvitec.eas.service.response.IEasMoveItemsResponseHandler;

import java.util.logging.Level;

public class Z7EasMoveItemsResponseHandler implements IEasMoveItemsResponseHandler {
    private static final String TAG = "Z7EasMoveItemsResponseHandler";
    /**
     * Status value this handler treats as success; because equals() is called on this constant, a
     * null status counts as failure.
     */
    private static final Integer STATUS_SUCCESS = Integer.valueOf(3);
    private KeyMapper mKeyMapper;
    private EASAccount mEasAccount;

    public Z7EasMoveItemsResponseHandler(EASAccount account, KeyMapper keyMapper) {
        super();
        mKeyMapper = keyMapper;
        mEasAccount = account;
    }

    @Override
    public void handleEasReponse(final MoveItemResponse easResponse, final int nativeId) {
        if (STATUS_SUCCESS.equals(easResponse.getStatus())) {
            mKeyMapper.updateByServerKey(easResponse.getSrcMsgId(), easResponse.getDstMsgId(), null);
            final EasEmailSyncContentHandler emailSyncHandler =
                (EasEmailSyncContentHandler) mEasAccount
                    .getSyncContentHandler((short) 256);
            // Deleting and committing while holding the handler's monitor stops other code that
            // synchronizes on the same handler from seeing the change log between the two steps.
            synchronized (emailSyncHandler) {
               emailSyncHandler.deleteFromChangeLog((short) 2, nativeId);
               emailSyncHandler.getTxLog().commit();
            }
        } else {
        	if( Z7Logger.isLoggable(Level.SEVERE)){
        		 Z7Logger.log(Level.SEVERE, TAG, "MoveItems failed with status: " + easResponse.getStatus());
        	}
        }
    }
}
