/*
 * Applies a response to one meeting-request item by sending a status code to the remote mail
 * interface. Each public action passes its fixed code to setMeetingStatus. That method runs the
 * remote call through runIfConnectionAllowed, keyed by the item's own account.
 */
package com.pelvitec.Z7.api.pim;

import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Email;

public class MeetingRequestImpl implements MeetingRequest {

    /**
     * These are the action codes passed to handleMeetingRequestAction.
     */
    private static final int Z7_APPT_MEETING_STATUS_ACCEPTED    = 3;
    private static final int Z7_APPT_MEETING_STATUS_DECLINED    = 4;
    private static final int Z7_APPT_MEETING_STATUS_TENTATIVE   = 5;
    private static final int Z7_APPT_MEETING_STATUS_CANCELLED   = 6;
    
    private final ConnectedService<IZ7Email> m_service;
    private final PIMItemId m_id;

    MeetingRequestImpl(PIMItemId id, ConnectedService<IZ7Email> service) {
        m_id = id;
        m_service = service;
    }

    private void setMeetingStatus(final int action) {
        // Account, folder and id are all read from the item id. The account also decides whether
        // the call may run.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email service) throws RemoteException {
                service.handleMeetingRequestAction(m_id.getAccount(), m_id.getFolder(), m_id.getId(), action);
            }

        }, m_id.getAccount());
    }

    @Override
    public void accept() {
        setMeetingStatus(Z7_APPT_MEETING_STATUS_ACCEPTED);
    }

    @Override
    public void cancel() {
        setMeetingStatus(Z7_APPT_MEETING_STATUS_CANCELLED);
    }

    @Override
    public void decline() {
        setMeetingStatus(Z7_APPT_MEETING_STATUS_DECLINED);
    }

    @Override
    public void tentative() {
        setMeetingStatus(Z7_APPT_MEETING_STATUS_TENTATIVE);
    }
}
