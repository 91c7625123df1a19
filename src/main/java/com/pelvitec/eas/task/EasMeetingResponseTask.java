/*
 * Sends the user's answer to a meeting request through an IActiveSyncService and passes the parsed
 * result to a handler along with the answer and the meeting uid.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasMeetingResponseHandler;

import java.io.IOException;

public class EasMeetingResponseTask extends EASTask {
	private static final String TAG = "EasMeetingResponseTask";

	private IActiveSyncService mService;
	private IEasMeetingResponseHandler mResponseHandler;
	private EasMeetingResponse mUserResponse;
	private String mMeetingUid;
	
	public EasMeetingResponseTask(IActiveSyncService service, IEasMeetingResponseHandler responseHandler, String meetingUid, EasMeetingResponse userResponse) {
		super();
		this.mService = service;
		this.mResponseHandler = responseHandler;
		this.mUserResponse = userResponse;
		this.mMeetingUid = meetingUid;
	}

	@Override
	public Object execute() throws EasException {
		log().d(TAG, "executing EasMeetingResponseTask");
		try {
			// Passes itself as the abortable holder, so cancelling this task aborts the HTTP
			// request the service builds.
			EasMeetingResponseResponse meetingResponseResponse = mService.sendMeetingResponse(mUserResponse, this);
			// Called only when sending and parsing succeed; execute then returns null as the task
			// result.
			mResponseHandler.handleMeetingResponseResponse(meetingResponseResponse, mUserResponse, mMeetingUid);
			return null;
		} catch (IOException e) {
			// Any IOException from the service, whether raised while sending or parsing, gets this
			// parse error code.
			throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, "Failed to parse MeetingResponse response", e);
		}
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
