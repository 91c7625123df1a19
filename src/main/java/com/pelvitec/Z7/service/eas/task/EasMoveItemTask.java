package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.eas.model.MoveItemsRequest;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.ResultStatus;
import com.pelvitec.g.session.ExchangeSession;

import java.io.IOException;
import java.util.logging.Level;

/**
 * The Class EasMoveItemTask.
 * 
 * @see com.pelvitec.activesync.task.EasTask
 */
public class EasMoveItemTask extends com.pelvitec.g.task.EasTask {
    
    /** The session. */
    private ExchangeSession session = null;
    
    /** The request. */
    private MoveItemsRequest     request = null;
    
    /** The callback. */
    private com.pelvitec.g.session.callback.SyncCallback    callback;
    
    /** The progress type. */
    private int             progressType;
    
    /**
     * Instantiates a new EAS move item task.
     * 
     * @param session
     *            the session
     * @param callback
     *            the callback
     * @param request
     *            the request
     * @param progressType
     *            the progress type
     */
    public EasMoveItemTask(ExchangeSession session, com.pelvitec.g.session.callback.SyncCallback callback, MoveItemsRequest request, int progressType) {
        this.session = session;
        this.request = request;
        this.callback = callback;
        this.progressType = progressType;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.pelvitec.activesync.task.EasTask#execute()
     */
    @Override
    public Object execute() throws ActiveSyncException {
        // Runs the move and hands its status to the callback with the progress type given at
        // construction.
        getLogger().fine("EasMoveItemTask", "executing EasMoveItemTask");
        try {
            // The task passes itself to the session along with the request.
            ResultStatus status = session.moveItems(request, this);
            callback.onSyncProgress(status, progressType);
        }
        catch (IOException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "EasMoveItemTask", "Task execution failed: " + e);
            }
            throw new ActiveSyncException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
        }
        return null;
        
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.pelvitec.activesync.task.EasTask#getTaskName()
     */
    @Override
    public String getTaskName() {
        return "EasMoveItemTask";
    }
    
}
