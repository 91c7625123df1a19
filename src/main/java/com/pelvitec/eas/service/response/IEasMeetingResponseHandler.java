/*
 * Callback that receives a parsed MeetingResponse result together with the user's answer and the
 * meeting's uid.
 */
package com.pelvitec.eas.service.response;

import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;

public interface IEasMeetingResponseHandler {
	void handleMeetingResponseResponse(EasMeetingResponseResponse response, EasMeetingResponse userResponse, String meetingUid);
}
