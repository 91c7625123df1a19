/*
 * Decides whether to push pending sync changes for one account's content type, and how.
 * scheduleSend and scheduleResend first check the account fetched from the system data cache, and
 * skip the work when its status is 4 or the service is paused. Otherwise they reach doSend, which
 * tracks the submitted sync task in activeToken and cancels any earlier task before submitting a
 * new one. syncDone clears that token, so the next doSend submits again.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.endpoint.EndpointInactivityCallback;
import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.Z7Result;

public class SDSyncServiceInfo extends Z7SyncServiceInfo {
    private static final String TAG = "SDSyncServiceInfo";

    private boolean m_force = false;
    private int m_retry = 0;

    /**
     * Token of the submitted sync task. Null means no task is outstanding, and that is what
     * isTaskActive reports.
     */
    private Integer activeToken = null;

    private final SystemDataCache m_systemDataCache;
    private final Z7Account m_account;
    private short m_handlerType;


    public SDSyncServiceInfo(SystemDataCache systemDataCache, Z7Transport transport, Z7TransportAddress address, Z7Account account, short contentIdToSend, Z7TransportDeliveryObserver observer,
                             Z7SyncDataStore dataStore, Z7SyncMapDataStore mapStore, short handlerType) {
        // The narrowing cast keeps only the low 8 bits of the account id, so ids above 127 become
        // negative; for example, 200 becomes -56.
        super(transport, address, (byte) account.m_id, new SDSyncServiceContentInfo(contentIdToSend), observer, dataStore, mapStore);
        m_systemDataCache = systemDataCache;
        m_account = account;
        m_handlerType = handlerType;
    }

    @Override
    public Z7SyncMap createSyncMap() {
        return new Z7SyncMap(m_handlerType, this, true, true);
    }

    @Override
    public Z7Result scheduleSend(boolean bForce) {
        // Stored before the status check, so isForceSend reflects the latest request even when the
        // send is skipped.
        m_force = bForce;

        Z7Logger.i(TAG, "Z7ClientMailSyncServiceInfo.scheduleSend(), force = " + bForce);

        // The status and pause checks use this cache lookup, while doSend works on the m_account
        // given to the constructor.
        Z7Account account = m_systemDataCache.getAccountById(m_localInstanceId);

        // status 4: relogin pending
        if (account.m_accountStatus != 4 && !account.isServicePaused(getServiceContentInfo().getContentId())) {
            doSend();
        } else {
            Z7Logger.i(TAG, "Not sending data, relogin pending or service is paused");
        }

        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result scheduleResend(Z7Result reasonCode) {
        Z7Logger.i(TAG, "Z7ClientMailSyncServiceInfo.scheduleResend(), reasonCode = " + reasonCode.getValue());

        Z7Account account = m_systemDataCache.getAccountById(m_localInstanceId);

        // status 4: relogin pending
        if (account.m_accountStatus != 4 && !account.isServicePaused(getServiceContentInfo().getContentId())) {

            // True only when every bit of the NACK code-space value is also set in reasonCode. Any
            // other reason falls through to an immediate doSend.
            if ((reasonCode.getValue() & Z7Result.Z7_E_TRANSPORT_NACK_CODE_SPACE.getValue()) == Z7Result.Z7_E_TRANSPORT_NACK_CODE_SPACE.getValue()) {

                Z7ClientSyncDataStore dStore = m_account.getCache().getDataStore((short) getServiceContentInfo().getContentId());
                // The retry count comes from the content type's data store, not from this object.
                m_retry = dStore.getRetries();

                if (m_retry >= 0) {

                    Z7Logger.d(TAG, "DO RESEND!!!!!!! After NACK retry:" + m_retry);

                    // The delay grows with the square of the retry count: retry 0 gives 10000, and
                    // retry 2 gives (1 + 4) * 10000 = 50000.
                    long mDelay = ((long) (1 + m_retry * m_retry)) * 10000;

                    Z7Logger.d(TAG, "Waiting " + mDelay + " seconds to retry");

                    Z7Logger.w(TAG, "TODO scheduleResend Z7_TASK_NET_TIMEOUT_CHECK");
                }
            } else {
                doSend();
            }

        } else {
            Z7Logger.i(TAG, "Not sending data, relogin pending or service is paused");
        }

        return Z7Result.Z7_OK;
    }

    public void doSend() {
        boolean highPriorityChanges = false;
        // The handler may be absent; then the changes are treated as normal priority.
        SDSyncContentHandlerImpl handler = (SDSyncContentHandlerImpl) m_account.getSyncContentHandler(m_serviceContentInfo.getContentId());
        if (handler != null) {
            highPriorityChanges = handler.hasPendingHighPriorityChanges();
        }

        // When a task is already submitted and nothing is urgent, only activity is reported and no
        // further task is started.
        if (isTaskActive() && !highPriorityChanges) {
            EndpointInactivityCallback callback = EndpointInactivityCallback.getInstance();
            if (callback != null) {
                callback.onActivityObserved();
            }
        } else {
            // For high-priority changes or when no task is active, any earlier task is cancelled
            // so that only the new token is tracked.
            if (activeToken != null) {
                m_account.getServiceContext().getTaskManager().cancel(activeToken);
            }
            activeToken = m_account.getServiceContext().getTaskExecutor().submitSyncPendingChanges(m_account, this, highPriorityChanges);
        }
    }

    public boolean isTaskActive() {
        return activeToken != null;
    }

    public void syncDone() {
        // The account is notified before the token and retry count are reset, which makes the next
        // doSend submit a fresh task.
        m_account.syncDone(m_serviceContentInfo.getContentId());
        activeToken = null;
        m_retry = 0;
    }

    public boolean isForceSend() {
        return m_force;
    }

    @Override
    public void setDestinationAddress(Z7TransportAddress address) {
        m_address = address;
    }
}
