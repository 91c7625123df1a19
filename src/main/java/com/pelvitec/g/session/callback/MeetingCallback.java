/*
 * Receives a meeting response's reply with the details and request id sent.
 */
package com.pelvitec.g.session.callback;

import com.pelvitec.eas.model.MeetingResponseDetails;
import com.pelvitec.eas.model.MeetingResponseReply;

public interface MeetingCallback {
    void onMeetingResponse(MeetingResponseReply reply, MeetingResponseDetails details, String requestId);
}
