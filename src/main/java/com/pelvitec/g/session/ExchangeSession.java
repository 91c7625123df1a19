/*
 * Declares the blocking calls of an ActiveSync session: moving an item, answering a meeting
 * request and sending device settings. Each call hands its built HTTP request to a RequestListener
 * so the caller can abort it while the call waits. The session also exposes the connection behind
 * it.
 */
package com.pelvitec.g.session;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.MeetingResponseDetails;
import com.pelvitec.eas.model.MeetingResponseReply;
import com.pelvitec.eas.model.MoveItemsRequest;
import com.pelvitec.eas.model.ResultStatus;
import com.pelvitec.eas.contacts.ContactGroup;
import com.pelvitec.eas.contacts.ContactRecord;
import com.pelvitec.activesync.http.SyncContext;

import java.io.IOException;

public interface ExchangeSession {
    public ResultStatus moveItems(MoveItemsRequest moveRequest, RequestListener listener) 
            throws ActiveSyncException, IOException;
    
    /**
     * The listener is given the request before it runs, so a task can cancel a pending meeting
     * response.
     */
    public MeetingResponseReply sendMeetingResponse(MeetingResponseDetails meetingResponse, 
                                                    RequestListener listener) 
            throws ActiveSyncException, IOException;
    
    public ContactGroup sendSettings(ContactRecord device, RequestListener listener) 
            throws ActiveSyncException, IOException;
    
    public SyncContext getConnection();
}
