/*
 * Implements PIMService for one account by wrapping each operation in a UsingRemote body and
 * handing it to the shared ConnectedService, which supplies the IZ7Email remote. Refresh, sending
 * and the update methods go through runIfConnectionAllowed with the account id and, where given,
 * the caller's listener; the other operations use runConnected. Remote results are forwarded to
 * the caller's callback from inside the body. getItem and getMeetingRequest make no remote call
 * and build handles that share the same service and account.
 */
package com.pelvitec.Z7.api.pim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;
import com.pelvitec.Z7.common.pim.UpdateFoldersResponse;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Map;

public class PIMServiceImpl implements PIMService {
    public static final String TAG = "PIMServiceImpl";
    
    private final ConnectedService<IZ7Email> m_service;
    /**
     * Every account-level remote call and every PIMItemId built here uses this account.
     */
    private final int m_accountId;

    public PIMServiceImpl(int accountId, ConnectedService<IZ7Email> service) {
        m_accountId = accountId;
        m_service = service;
    }

    public void acknowledgeSecurityApplied() {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                email.acknowledgeSecurityApplied(m_accountId);
            }
        });
    }

    public void createMeetingResponse(final PIMItem meetingRequest, final int action, final String subject,
                                      final ServiceCallback<Uri> serviceCallback) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                // The subject parameter is sent as the response text; the callback is optional and
                // is skipped when null.
                Uri uri = email.createMeetingResponse(m_accountId, meetingRequest.getId(),
                        meetingRequest.getFolder(), action, subject);
                if (serviceCallback != null) {
                    serviceCallback.onComplete(uri);
                }
            }
        });
    }

    public void deleteAttachment(final Uri draftUri, final int attachmentId) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                email.deleteAttachment(draftUri, attachmentId);
            }
        });
    }

    @Override
    public void deleteDraft(final Uri uri) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                email.deleteDraft(uri);
            }
        });
    }
    
    public PIMItem getItem(long id, int folder) {
        // Each call builds a new PIMItemImpl, so two handles for the same id and folder keep
        // separate attachment caches and download task ids.
        return new PIMItemImpl(new PIMItemId(id, folder, m_accountId), m_service);
    }

    public MeetingRequest getMeetingRequest(long id, int folder) {
        return new MeetingRequestImpl(new PIMItemId(id, folder, m_accountId), m_service);
    }

    public void getPolicyIntent(final ServiceCallback<Intent> serviceStateCallback, final Bundle extras) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                // The callback has no null check here, so it must be supplied; it gets whatever
                // intent the remote returns, null included.
                serviceStateCallback.onComplete(email.getPolicyIntent(extras));
            }
        });
    }

    public void getServiceStates(final ServiceCallback<PIMServiceState> serviceStateCallback) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                // service ids: 258 contacts, 257 calendar, 256 email
                int contactServiceState = email.getServiceState(
                        m_accountId, 258, true);
                int calendarServiceState = email.getServiceState(
                        m_accountId, 257, true);
                int emailServiceState = email.getServiceState(
                        m_accountId, 256, true);
                // Argument order must match the PIMServiceState constructor: contact, calendar,
                // email. If any of the three reads throws, the rest of the body is skipped and the
                // callback never fires.
                PIMServiceState state = new PIMServiceState(contactServiceState, calendarServiceState, emailServiceState);
                serviceStateCallback.onComplete(state);
            }
        });
    }

    @Override
    public void insertAttachment(final Uri draftUri, final AttachmentInfo attachment) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                email.insertAttachment(draftUri, attachment.toZ7AttachmentInfo());
            }
        });
    }
    
    @Override
    public void insertDraft(final EmailData emailData, final ServiceCallback<Uri> onDraftCreated) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                Uri uri = email.insertDraft(emailData.toZ7EmailData());
                // Unlike sendMessage, there is no null check, so onDraftCreated must be supplied.
                onDraftCreated.onComplete(uri);
            }
        });
    }

    public void refresh() {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                email.refreshData(m_accountId);
            }
        }, m_accountId);
    }

    public void removeAccount() {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                email.removeAccount(m_accountId);
            }
        });
    }

    public void sendMessage(final Uri messageUri, final ServiceCallback<Boolean> isSentCallback) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                int result = email.sendMessage(messageUri);
                if(isSentCallback != null) {
                    // A result of -1 maps to false; any other result, such as 0 or 5, counts as
                    // sent.
                    isSentCallback.onComplete(result != -1);
                }
            }
        }, m_accountId);
    }

    /**
     * Answers synchronously on the caller's thread. It returns false when the service is not
     * connected or the remote call throws, and otherwise returns the remote's answer for the
     * feature under 256.
     */
    public boolean supportsFeature(String feature) {
        if (!m_service.isConnected()) {
            return false;
        }
        
        try {
            return m_service.getService().isExtraFeatureAvailable(m_accountId,
                    256, feature);
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Identical to updateIfConnected.
     */
    public void update(AsyncCallListener<Void> updateStatusAsyncCallListener) {
        updateIfConnected(updateStatusAsyncCallListener);
    }
    
    @Override
    public void updateDraft(final Uri uri, final EmailData emailData) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                email.updateDraft(uri, emailData.toZ7EmailData());
            }
        });
    }

    public void updateFolderSyncModes(final Map newFolderSyncModes, AsyncCallListener<Void> updateStatusAsyncCallListener) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                // The listener is handed only to runIfConnectionAllowed; this body never calls it.
                email.updateFolderSyncModes(m_accountId, newFolderSyncModes);
            }
        }, updateStatusAsyncCallListener, m_accountId);
    }

    public void updateFolders(final AsyncCallListener<Boolean> updateFoldersCallback) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                // The listener goes to runIfConnectionAllowed and is also completed by this stub:
                // false after onError, response.hasChanges() after onFoldersUpdated. A null
                // listener is skipped in both.
                email.updateFolders(m_accountId, new UpdateFoldersCallback.Stub() {
                    @Override
                    public void onError(ErrorResult result) throws RemoteException {
                        // The caller only sees false, so the error code and message are logged
                        // here.
                        Z7Logger.e(TAG, "Error during update folders: code=" + result.getErrorCode() +
                                ", message=" + result.getErrorMessage());
                        if (updateFoldersCallback != null) {
                            updateFoldersCallback.onComplete(false);
                        }
                    }

                    @Override
                    public void onFoldersUpdated(UpdateFoldersResponse response) throws RemoteException {
                        if (updateFoldersCallback != null) {
                            updateFoldersCallback.onComplete(response.hasChanges());
                        }
                    }
                });
            }
        }, updateFoldersCallback, m_accountId);
    }

    public void updateIfConnected(AsyncCallListener<Void> updateStatusAsyncCallListener) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email email) throws RemoteException {
                // Passes 256, the value used for email in getServiceStates, and 1; no result
                // reaches the listener from this body.
                email.checkContentUpdates(m_accountId, 256, 1);
            }
        }, updateStatusAsyncCallListener, m_accountId);
    }

}
