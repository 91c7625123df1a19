/*
 * Declares the per-account PIM operations: item and meeting handles, drafts and attachments,
 * sending, policy and service-state queries, and sync updates. Results come back through
 * ServiceCallback or AsyncCallListener arguments, except from getItem, getMeetingRequest and
 * supportsFeature, which return values.
 */
package com.pelvitec.Z7.api.pim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ServiceCallback;

import java.util.Map;

public interface PIMService {

    void acknowledgeSecurityApplied();

    void createMeetingResponse(PIMItem meetingRequest, int action,
                               String responseMessage, ServiceCallback<Uri> serviceCallback);
    
    void deleteDraft(Uri uri);

    void deleteAttachment(Uri draftUri, int attachmentId);

    /**
     * In PIMServiceImpl this only builds a handle; no remote call is made until an action runs on
     * it.
     */
    PIMItem getItem(long id, int folder);

    MeetingRequest getMeetingRequest(long id, int folder);

    void getPolicyIntent(ServiceCallback<Intent> serviceStateCallback, Bundle extras);

    void getServiceStates(ServiceCallback<PIMServiceState> serviceStateCallback);

    void insertAttachment(Uri draftUri, AttachmentInfo attachment);
    
    void insertDraft(EmailData emailData, ServiceCallback<Uri> onDraftCreated);
    
    void refresh();

    void removeAccount();

    void sendMessage(Uri messageUri, ServiceCallback<Boolean> isSentCallback);

    boolean supportsFeature(String feature);

    /**
     * PIMServiceImpl makes update delegate straight to updateIfConnected with the same listener.
     */
    void update(AsyncCallListener<Void> updateStatusAsyncCallListener);
    
    void updateDraft(Uri uri, EmailData emailData);

    void updateFolderSyncModes(Map modes, AsyncCallListener<Void> updateStatusAsyncCallListener);

    void updateFolders(AsyncCallListener<Boolean> updateFoldersCallback);

    void updateIfConnected(AsyncCallListener<Void> updateStatusAsyncCallListener);

}
