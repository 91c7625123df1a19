/*
 * Reports a sent ping email invite by broadcasting an intent through the session broadcaster,
 * tagged with the folder's source id. The intent carries the native contact id given at
 * construction.
 */
package com.pelvitec.Z7.service.im;

import android.content.Intent;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.token.Result;

class PingInviteListener implements SearchListener {

    final InstantMessagingService service;
    final long contactId;

    PingInviteListener(InstantMessagingService service, long contactId) {
        this.service = service;
        this.contactId = contactId;
    }

    @Override
    public void onSearchResult(SDTask task, Result result) {
        // Only a finished PING_SEND_EMAIL_INVITE task with a non-null, successful result triggers
        // the broadcast; the null check comes before Result.isSuccess.
        if ((task.getType() == SdTaskType.PING_SEND_EMAIL_INVITE) && (result != null) && Result.isSuccess(result)) {
            final Intent intent = new Intent("com.valrevio.Z7.PING_INVITE_SENT");

            intent.putExtra("native_contact_id", contactId);

            service.getFolder().getSession().getBroadcaster().send(intent, service.getFolder().getSourceId());
        }
    }
}
