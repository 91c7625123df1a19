/*
 * Routes each sync request either to HtmlEmailSync or to the generic loop in ContentSync. When the
 * request has a content handler, each round's response goes to that handler.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.task.ExchangeSyncTask;

public class ContentSyncTarget<T extends SyncCollection> extends ContentSync<T> implements ISyncTarget<T> { 

	public final static String TAG = "CONTENT_SYNC_TARGET"; 

	public ContentSyncTarget(ExchangeSyncTask task) {
    	super(task);
    }

	@Override
    public EasSyncResponse<T> performSync(EasSyncRequest<T> request) throws EasException {
    	SyncProperties optionsToUse = request.getSyncProperties();
    	mTask.log().d(TAG, "sending sync request " + optionsToUse);
    	// The HTML email path is taken only when all four hold: a protocol newer than 2003, an
    	// email folder, a positive truncation size and ItemOperations support.
    	return !isVersion2003() 
    			&& request.getSyncFolder().isEmailFolder() 
    			&& optionsToUse.getTruncationSize() > 0
    			&& mTask.getSyncService().getConnectionInfo().isItemOperationsSupported()
    		? new HtmlEmailSync(mTask, optionsToUse).sync(request)
    		: sync(request);
    }
    
    @Override
    protected boolean contentReceived(EasSyncRequest request, EasSyncResponse syncResponse) {
    	boolean stop = false;
		IEasContentHandler contentHandler = request.getContentHandler();
    	if (contentHandler != null) {
			contentHandler.handleSyncResponse(request.getSyncFolder(), syncResponse);
			stop = true;
		}
		return stop;
    }
}
