/*
 * Wraps one remote mail item, named by a PIMItemId, and turns each item action into a call on the
 * IZ7Email remote through the shared ConnectedService. Each action is an anonymous UsingRemote
 * whose body reads m_id only when it runs, so a completed moveToFolder changes the folder later
 * calls use. A body download keeps the task id from downloadBody until downloadComplete clears it,
 * and isDownloadingBody and cancelDownloadBody depend on that id. Attachment handles are created
 * on first request and cached by position.
 */
package com.pelvitec.Z7.api.pim;

import android.os.RemoteException;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Email;

import java.util.HashMap;
import java.util.Map;

class PIMItemImpl implements PIMItem {
    public static final String TAG = "PIMItemImpl";
    private static final int BODY_CHUNK_SIZE = 32768;

    /**
     * Not final: moveToFolder replaces it after a move, keeping the id and account and changing
     * only the folder.
     */
    private PIMItemId m_id;
    private final ConnectedService<IZ7Email> m_service;
    /**
     * -1 means no body download is tracked; any other value is the task id returned by
     * downloadMailBody.
     */
    private int m_downloadBodyTaskId = -1;
    private Map<Integer, PIMAttachment> attachments = new HashMap<Integer, PIMAttachment>();

    PIMItemImpl(PIMItemId id,
                ConnectedService<IZ7Email> service) {
        m_id = id;
        m_service = service;
    }

    public long getId() {
        return m_id.getId();
    }

    public int getFolder() {
        return m_id.getFolder();
    }

    /**
     * Repeat calls with the same position return the same PIMAttachmentImpl; the first call for a
     * position, e.g. 0, creates and stores it. Position is not range-checked.
     */
    public PIMAttachment getAttachment(int position) {
        PIMAttachment attachment;
        if (attachments.containsKey(position)) {
            attachment = attachments.get(position);
        } else {
            attachment = new PIMAttachmentImpl(m_id, position, m_service);
            attachments.put(position, attachment);
        }
        return attachment;
    }

    public void downloadContentAttachments() {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.downloadMailContentAttachments(m_id.getAccount(), (int) m_id.getId());
            }
        }, m_id.getAccount());
    }

    public boolean isDownloadingBody() {
        return m_downloadBodyTaskId != -1;
    }

    /**
     * Neither downloadBody nor cancelDownloadBody resets the task id, so without this call
     * isDownloadingBody stays true.
     */
    public void downloadComplete() {
        m_downloadBodyTaskId = -1;
    }

    public void downloadBody(final String contentType, AsyncCallListener<Boolean> listener) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                // The id is stored only if the remote call returns; a RemoteException keeps the
                // previous value, and a second downloadBody overwrites the first id.
                m_downloadBodyTaskId =
                        with.downloadMailBody(
                                m_id.getAccount(),
                                m_id.getId(),
                                BODY_CHUNK_SIZE,
                                true,
                                contentType);
            }
        }, listener, m_id.getAccount());
    }

    public void cancelDownloadBody() {
        // No request is sent when no task id is held, e.g. before downloadBody or after
        // downloadComplete.
        if (isDownloadingBody()) {
            m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
                @Override
                public void use(IZ7Email with) throws RemoteException {
                    with.cancelDownloadMailBody(
                            m_id.getAccount(),
                            m_id.getId(),
                            m_downloadBodyTaskId);
                }
            }, m_id.getAccount());
        }
    }
    
    public void moveToFolder(final int targetFolder) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.moveMail(m_id.getAccount(), m_id.getFolder(), (int) m_id.getId(), targetFolder);
                // Runs only after moveMail returns without throwing, so after a failed move m_id
                // keeps the old folder for later calls.
                m_id = new PIMItemId(m_id.getId(), targetFolder, m_id.getAccount());
            }
        }, m_id.getAccount());
    }
    
    public void markAsRead() {
        markRead(true);
    }

    public void markAsUnread() {
        markRead(false);
    }

    private void markRead(final boolean isRead) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.markRead(m_id.getAccount(), m_id.getFolder(), m_id.getId(), isRead);
            }
        });
    }

    public void delete() {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                // 256 is the same value PIMServiceImpl passes for email when reading service
                // states.
                with.delete(m_id.getAccount(),
                        256,
                        m_id.getFolder(),
                        m_id.getId());
            }
        }, m_id.getAccount());
    }

    public void updateAction(final int action) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.updateItemAction(m_id.toZ7EmailId(), action);
            }
        }, m_id.getAccount());
    }

    public void setExtra(final String key, final String value) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.setExtra(m_id.toZ7EmailId(), key, value);
            }
        });
    }
}
