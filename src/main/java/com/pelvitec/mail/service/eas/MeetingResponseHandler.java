/*
 * Handles the server's reply to a meeting response. The status is logged first. On status 1 the
 * reply item is mapped to the client id in the key store, statuses 2 to 4 are logged as errors,
 * and the queued request for that client id is removed afterwards whatever the status was.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.eas.model.MeetingResponseDetails;
import com.pelvitec.eas.model.MeetingResponseReply;
import com.pelvitec.eas.model.MeetingUserResponse;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.g.session.callback.MeetingCallback;

public class MeetingResponseHandler implements MeetingCallback {
	private KeyMapper meetingStore;
	private AccountStore requestQueue;
	
	public MeetingResponseHandler(KeyMapper meetingStore, AccountStore queue) {
		this.meetingStore = meetingStore;
		this.requestQueue = queue;
	}
	
	@Override
	public void onMeetingResponse(MeetingResponseReply reply,
			MeetingResponseDetails details, String origClientId) {
		Integer status = reply.getStatus();
		logStatus(status, origClientId);
		// A null status skips the switch, but the request is still deleted from the queue below.
		if (status != null) {
			switch (status) {
			case 1:

				String serverId = reply.getRequestId();
				// Declined responses leave the key store unchanged.
				if (details.getUserResponse() != MeetingUserResponse.DECLINED) {
					meetingStore.updateByServerKey("T" + serverId, reply.getItemId(), origClientId);
				}
				break;
			case 2:
			case 3:
			case 4:
				LoggerRegistry.getDefaultLogger().error("Z7EasMeetingResponseHandler",
						"Unrecoverable error -> deleting mapped meeting request");
				break;
			default:
				break;
			}
		}

		// Finally, remove the request from the queue
		requestQueue.delete(origClientId);		
	}

	/**
	 * Builds a line such as "Received server status 1 for meeting response to request (UID: abc)",
	 * and a null status prints as NULL.
	 */
	private static void logStatus(Integer status, String origClientId) {
		StringBuilder sb = new StringBuilder();
		sb.append("Received server status ").append((status == null) ? "NULL" : status.toString());
		sb.append(" for meeting response to request (UID: ").append(origClientId).append(")");
		
		LoggerRegistry.getDefaultLogger().info("Z7EasMeetingResponseHandler", sb.toString());
	}
}
