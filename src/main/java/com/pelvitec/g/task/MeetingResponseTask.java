/*
 * Runs a meeting response as a scheduled task. It delegates to the session, passing itself as
 * listener so the HTTP request becomes its aborter, then forwards the reply, details and request
 * id to the callback.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.MeetingResponseDetails;
import com.pelvitec.eas.model.MeetingResponseReply;
import com.pelvitec.g.session.ExchangeSession;
import com.pelvitec.g.session.callback.MeetingCallback;

import java.io.IOException;

public class MeetingResponseTask extends EasTask {

    private ExchangeSession session;
	private MeetingCallback callback;
	private String requestId;
	private MeetingResponseDetails meetingRequest;
	
	public MeetingResponseTask(ExchangeSession session, 
	                           MeetingCallback callback,
							   String requestId,
							   MeetingResponseDetails meetingRequest) {
		super();
		this.session = session;
		this.callback = callback;
		this.meetingRequest = meetingRequest;
		this.requestId = requestId;
	}

	@Override
	public Object execute() throws ActiveSyncException {
		getLogger().debug("EasMeetingResponseTask", "executing EasMeetingResponseTask");

		try {
		    // An IOException from the session is rewrapped below, while an ActiveSyncException
		    // passes through unchanged and the callback is skipped.
		    MeetingResponseReply meetingReply = session.sendMeetingResponse(meetingRequest, this);
		    callback.onMeetingResponse(meetingReply, meetingRequest, requestId);
		    // Returns null, so the task listener's onSuccess gets null and the reply reaches
		    // callers only through the callback.
		    return null;
		} catch (IOException e) {
			throw new ActiveSyncException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, "Failed to parse MeetingResponse response", e);
		}
	}

	@Override
	public String getTaskName() {
		return "EasMeetingResponseTask";
	}
}
