/*
 * Handles the server's answer to a meeting response. It logs the status, and on status 1 it remaps
 * the calendar item key from the request id to the server id unless the user declined. Statuses 2
 * to 4 are logged as errors, while 5, 6 and any other value are passed over. Whatever the status,
 * including null, the stored meeting request for the UID is deleted afterwards.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.service.response.IEasMeetingResponseHandler;

/**
 * Sync protocol layer handler for EAS MeetingResponse Command.
 */
public class Z7EasMeetingResponseHandler implements IEasMeetingResponseHandler {
    private static final String TAG = "Z7EasMeetingResponseHandler";
    private KeyMapper mKeyMapper;
    private AccountStore mMeetingRequestDao;

    public Z7EasMeetingResponseHandler(KeyMapper keyMapper, AccountStore meetingRequestDao) {
        super();
        mKeyMapper = keyMapper;
        mMeetingRequestDao = meetingRequestDao;
    }
    @Override
    public void handleMeetingResponseResponse(EasMeetingResponseResponse easResponse, EasMeetingResponse request, String meetingRequestUid) {
        final Integer status = easResponse.getStatus();
        logStatus(status, meetingRequestUid);
        // A null status skips the switch but still reaches the delete below.
        if (status != null) {
            switch (status) {
            case 1:
                final String calendarItemId = easResponse.getRequestId();
                String calendarItemServerId = easResponse.getServerId();
                if (request.getUserResponse() != EasMeetingResponse.UserResponse.DECLINED) {
                    // The mapping is looked up by the request id with a "T" prefix; a declined
                    // meeting is left unmapped.
                    mKeyMapper.updateByServerKey("T" + calendarItemId, calendarItemServerId, meetingRequestUid);
                }
                break;
            case 2: case 3: case 4:
                LoggerRegistry.getDefaultLogger().e(TAG, "Unrecoverable error -> deleting mapped meeting request");
                break;
            case 5: case 6: default:
            }
        }
        // Runs for every status, so the stored request is removed whether or not the response
        // succeeded.
        mMeetingRequestDao.delete(meetingRequestUid);
    }
    /**
     * Logs at info level before the status is acted on, writing NULL for a missing status.
     */
    private static void logStatus(Integer status, String meetingRequestUid) {
        StringBuilder sB = new StringBuilder();
        sB.append("Received server status ");
        sB.append(status == null ? "NULL" : status.toString());
        sB.append(" for meeting response to request (UID: ");
        sB.append(meetingRequestUid).append(")");
        LoggerRegistry.getDefaultLogger().i(TAG, sB.toString());
    }
}
