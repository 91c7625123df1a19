/*
 * Serves a remote client's instant-messaging requests through the IZ7DeviceInstantMessagingAPI
 * binder stub, routing each one to the IM service of the account it names. Most methods first
 * resolve the calling client from the binder and check that it owns the account. They then either
 * read state from that account's Z7ClientInstantMessagingService or wrap the request in an object
 * queued on the service's task processor as a local async task. When the IM service is not up, the
 * method logs and returns a fallback value or returns without acting, so the remote side gets no
 * error. A few methods work directly on content providers through m_service's content resolver:
 * endChat deletes a chat and its messages, setLoginInfo can read a saved password, and setAvatar
 * inserts avatar data.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextManager;
import com.pelvitec.client.SystemContext;
import com.pelvitec.im.Z7IMConstants;
import com.pelvitec.im.Z7IMOperationModeChangeRequest;

import java.util.ArrayList;

/**
 * Each public method is an IPC entry point, so all of them begin with an IPC log line before any
 * checks run.
 */
public class Z7DeviceInstanceMessagingAdapter extends IZ7DeviceInstantMessagingAPI.Stub {
    public static final String TAG = "Z7DeviceInstanceMessagingAdapter";

    /**
     * Supplies the content resolver for endChat, getSavedPassword and setAvatar.
     */
    private final Z7Service m_service;

    /**
     * Performs the caller checks: it validates the binder's client id and asserts that the caller
     * owns an account id.
     */
    private final ClientConfigurationManager mClientConfigurationManager;
    /**
     * Maps a calling client id to its ClientContext, which holds the IM services, the system data
     * cache and the event broadcaster.
     */
    private final ClientContextManager m_clientContextManager;

    private final SystemContext m_context;

    public Z7DeviceInstanceMessagingAdapter(final SystemContext systemContext,
            final ClientContextManager clientContextManager, final Z7Service service,
            final ClientConfigurationManager clientConfigurationManager) {
        // Runs the Stub constructor before the collaborators are stored.
        super();
        m_context = systemContext;
        m_clientContextManager = clientContextManager;
        m_service = service;
        mClientConfigurationManager = clientConfigurationManager;
    }

    /**
     * The client id is validated before it is read from the binder, so the lookup below only runs
     * after that check. Each call re-reads the binder, which is why later methods can call this
     * more than once.
     */
    private ClientContext getClientContext() {
        mClientConfigurationManager.assertHasValidClientId();
        final int callingClientId = mClientConfigurationManager.getClientIdFromBinder();
        return m_clientContextManager.getClientContext(callingClientId);
    }

    /**
     * Both checks, a valid client id and ownership of serviceId, run before the IM service is
     * fetched. The result is null when the account's IM service is not up, and every caller tests
     * for that.
     */
    private Z7ClientInstantMessagingService getService(final int serviceId)
            throws RemoteException {
        final ClientContext clientContext = getClientContext();
        mClientConfigurationManager.assertCallerOwnsAccount(serviceId);

        return clientContext.getIMService(serviceId);
    }

    /**
     * The mode change is not applied here: it is queued as Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE
     * and takes effect when the task processor runs it. If the service is missing, the request is
     * dropped with only a log line.
     */
    @Override
    public void setIMOperationMode(final int serviceId, final int mode) throws RemoteException {

        Utils.logIpc(TAG,
                "setIMOperationMode accountId=" + serviceId + " mode="
                + Z7IMConstants.getModeText(mode));

        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
        } else {
            final Z7IMOperationModeChangeRequest omRequest = new Z7IMOperationModeChangeRequest();
            omRequest.setOperationMode(mode);

            service.getTaskProcessor().addLocalAsyncTask(
                    Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, omRequest);
        }
    }

    /**
     * Returns whatever addLocalAsyncTask returns for the queued presence task, or 0 when no
     * service exists.
     */
    @Override
    public int sendIMPresenceUpdate(final int serviceId, final int status,
            final String customText, final boolean updateService) throws RemoteException {
        Utils.logIpc(TAG, "sendIMPresenceUpdateAfterLogin for account " + serviceId + " status:"
                + customText + " presence:" + status + " isLogin:" + updateService);

        // The same status and customText are passed for both status/text pairs of the presence,
        // followed by the updateService flag.
        final Z7ImPresence presence = new Z7ImPresence(status, customText, status, customText,
                updateService);

        // Null means the account's IM service is not up; nothing is queued and 0 is returned.
        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
            return 0;
        }
        return service.getTaskProcessor().addLocalAsyncTask(
                Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_UPDATE_PRESENCE, presence);
    }

    /**
     * Fire and forget: the message is built before the service lookup and is queued as
     * Z7_TASK_IM_SEND_MESSAGE, so failures surface only in the task processor's handling.
     */
    @Override
    public void sendInstantMessage(final int serviceId, final String contact_address,
            final String rawMessage) throws RemoteException {
        Utils.logIpc(TAG, "sendInstantMessage for account " + serviceId);

        final Z7InstantMessage m = new Z7InstantMessage();
        m.setBody(rawMessage);
        m.setToUserId(contact_address);

        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
            return;
        }
        service.getTaskProcessor().addLocalAsyncTask(
                Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_SEND_MESSAGE, m);
    }

    /**
     * The second argument is handed to resetUnreadMessageCount directly and synchronously on the
     * binder thread; nothing is queued.
     */
    @Override
    public void resetIMUnreadMessageCount(final int serviceId, final String accountId)
            throws RemoteException {
        Utils.logIpc(TAG, "resetIMUnreadMessageCount, accountId=" + serviceId + ", userId="
                + accountId);
        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
            return;
        }
        service.resetUnreadMessageCount(accountId);
    }

    @Override
    public int getIMOperationMode(final int serviceId) throws RemoteException {
        Utils.logIpc(TAG, "getIMOperationMode for account " + serviceId);

        // With no IM service up, -1 is returned: no operation mode has been set.
        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
            return -1;
        }
        return service.getOperationMode();
    }

    /**
     * The service's gateway status enum crosses IPC as the int from getImContantsValue.
     */
    @Override
    public int getGatewayStatus(final int serviceId) throws RemoteException {
        Utils.logIpc(TAG, "getGatewayStatus for account " + serviceId);

        // With no IM service up there is no gateway connection, so offline is returned.
        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
            return Z7ClientInstantMessagingService.Z7GatewayStatus.Z7_GATEWAY_OFFLINE.getImContantsValue();
        }
        return service.getGatewayStatus().getImContantsValue();
    }

    /**
     * Returns null on any of four failures: no system data cache, no account with this id, no IM
     * service, or a service holding no presence. The account lookup runs before getService, so an
     * unknown id never reaches the ownership assertion.
     */
    @Override
    public Z7ImPresence getUserPresence(final int accountId)
        throws RemoteException {
        Utils.logIpc(TAG, "getUserPresence for account " + accountId);

        Z7ImPresence ret = null;
        final ClientContext clientContext = getClientContext();
        if (clientContext.getSystemDataCache() == null) {
            Z7Logger.w(TAG, "SystemDataCache is not initialized, please wait.");
        } else {
            final Z7Account account = clientContext.getSystemDataCache().getAccountById(accountId);
            if (account == null) {
                Z7Logger.e(TAG, "Account not yet initialized.");
            } else {
                final Z7ClientInstantMessagingService serv = getService(accountId);
                if (serv == null) {
                    Z7Logger.e(TAG, "Service not yet initialized.");
                } else {
                    ret = serv.getPresence();
                    if (ret != null) {
                        Z7Logger.i(TAG, " return " + ret.getStatus());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A missing service yields false, which the caller cannot tell apart from a stored false flag.
     */
    @Override
    public boolean getSaveThreadFlag(final int serviceId, final String accountId)
            throws RemoteException {
        Utils.logIpc(TAG, "getSaveThreadFlag accountId:" + serviceId + " userId:" + accountId);

        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
            return false;
        }
        return service.getSaveThreadFlag(accountId);
    }

    @Override
    public void setSaveThreadFlag(final int serviceId, final String accountId, final boolean flag)
            throws RemoteException {
        Utils.logIpc(TAG, "setSaveThreadFlag accountId:" + serviceId + " userId:" + accountId
                + " flag:" + flag);

        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
            return;
        }
        service.setSaveThreadFlag(accountId, flag);
    }

    /**
     * The action string must match an ImRosterModifyAction constant name exactly. Enum.valueOf
     * throws on an unknown or null name, and this happens before any client or ownership check.
     */
    @Override
    public void modifyRosterEntry(final int serviceId, final String accountId, final String action)
            throws RemoteException {
        ImServiceConstants.ImRosterModifyAction act = null;
        act = ImServiceConstants.ImRosterModifyAction.valueOf(action);
        Utils.logIpc(TAG, "modifyRosterEntry " + act + ", " + accountId);
        final Z7ClientInstantMessagingService service = getService(serviceId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + serviceId);
            return;
        }
        // When the service has no entry for this user, a new one carrying only the user id is
        // created so the chosen action can still be queued.
        Z7ClientRosterEntry rosterEntry = service.getRosterEntry(accountId, false);
        if (rosterEntry == null) {
            rosterEntry = new Z7ClientRosterEntry();
            rosterEntry.setUserId(accountId);
        }
        switch (act) {
            // Approving sets the from-status to 1 and moves the to-status to 3 unless it is
            // already 1. For example, an entry with to=0 ends as from=1, to=3, while one with to=1
            // keeps to=1.
            case IM_ROSTER_APPROVE_SUBSCRIPTION:
                rosterEntry.setFromSubscriptionStatus(1);
                if (rosterEntry.getToSubscriptionStatus() != 1) {
                    rosterEntry.setToSubscriptionStatus(3);
                }
                break;
            case IM_ROSTER_DECLINE_SUBSCRIPTION:
                rosterEntry.setFromSubscriptionStatus(0);
                break;
            case IM_ROSTER_REQUEST_SUBSCRIPTION:
                rosterEntry.clearFromSubscriptionStatus();
                rosterEntry.setToSubscriptionStatus(3);
                break;
            // The current from-status is saved as the pre-status before being overwritten with 2,
            // and UNBLOCK restores it. For example, from=1 becomes pre=1, from=2 after a block,
            // and from=1 again after unblocking.
            case IM_ROSTER_BLOCK:
                rosterEntry.setPreFromSubscriptionStatus(rosterEntry.getFromSubscriptionStatus());
                rosterEntry.setFromSubscriptionStatus(2);
                rosterEntry.clearToSubscriptionStatus();
                break;
            // Unblocking copies back whatever pre-status the entry holds, so it relies on an
            // earlier BLOCK having saved one.
            case IM_ROSTER_UNBLOCK:
                rosterEntry.setFromSubscriptionStatus(rosterEntry
                        .getPreFromSubscriptionStatus());
                break;
            case IM_ROSTER_REMOVE_CONTACT:
                rosterEntry.clearFromSubscriptionStatus();
                rosterEntry.setDeleteRequest(true);
                break;
        }
        // The updated entry and the action travel together to the task processor; the switch only
        // prepares local status values.
        final Z7IMModifyRosterEntryOperation operation = new Z7IMModifyRosterEntryOperation(act,
                rosterEntry);

        service.getTaskProcessor().addLocalAsyncTask(
                Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_MODIFY_ROSTER_ENTRY, operation);
    }

    /**
     * Only a valid client id can be checked up front, because the account is known only once the
     * chat contact row is found. Ownership is asserted afterwards against that row's account.
     */
    @Override
    public void endChat(final String address) throws RemoteException {
        Utils.logIpc(TAG, "endChat userId:" + address);
        mClientConfigurationManager.assertHasValidClientId();

        final Cursor c = m_service.getContentResolver().query(
                Z7ImContent.Contacts.CONTENT_URI_CHAT_CONTACTS,
                new String[] { "_id", "account" },
                "username=?", new String[] { address }, null);

        try {
            // Only the first contact row matching the username is used; if none matches, nothing
            // is deleted or broadcast.
            if ((c != null) && c.moveToFirst()) {
                // Remove the chat's messages
                final int accountId = c.getInt(1);

                mClientConfigurationManager.assertCallerOwnsAccount(accountId);
                Z7Logger.d(TAG, "deleting messages of user " + address + " account " + accountId);
                final int msgs = m_service.getContentResolver().delete(
                        Z7ImContent.Messages.getContentUriByContact(accountId, address), null, null);
                Z7Logger.v(TAG, "endChat removed messages:" + msgs);

                // Remove the Chat
                final int chats = m_service.getContentResolver().delete(
                        ContentUris.withAppendedId(Z7ImContent.Chats.CONTENT_URI, c.getLong(0)),
                        null, null);

                // Broadcast CHAT_REMOVED Event
                if (chats > 0) {
                    // The broadcast runs only when the chat row itself was deleted, and it carries
                    // the account id and the address as extras.
                    final Intent eventIntent = new Intent(
                            "com.valrevio.Z7.CHAT_REMOVED");
                    eventIntent.putExtra("account_id", accountId);
                    eventIntent.putExtra("email", address);
                    // getClientContext is called twice here, and each call re-validates the client
                    // id and re-reads it from the binder.
                    getClientContext().getEventBroadcaster()
                            .broadcastEvent(eventIntent, getClientContext().getClientId());
                }
            }
        } finally {
            // The finally block closes the cursor on every path, including when the ownership
            // assertion or a delete fails.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Builds login info from the flags and one of two password sources, then hands it to the
     * service together with a connection-reset flag.
     */
    @Override
    public void setLoginInfo(final int accountId, final boolean autoLogin,
            final boolean savePassword, String tempPassword, final boolean usedsavedPassword,
            final boolean isInvisibleSingin) throws RemoteException {
        Utils.logIpc(TAG, "setLoginInfo accountId:" + accountId + " autoLogin:" + autoLogin
                + " savePwd:" + savePassword);

        final Z7ClientInstantMessagingService service = getService(accountId);
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + accountId);
            return;
        }
        final Z7Account account = service.getAccount();

        boolean isResetConnection=false;
        // The reset is requested only when a new password is typed for an account whose logo id
        // starts with "msn" or "hotmail". For example, an "msn" account with
        // usedsavedPassword=false gets true, while the same account reusing its saved password
        // gets false.
        if(!usedsavedPassword&&(account.m_logoId.startsWith("msn")||account.m_logoId.startsWith("hotmail"))) {
            isResetConnection = true;
        }
        if(isResetConnection){
            Z7Logger.d(TAG, "set isResetConnection to true to make server disconnect the old connection");
        }

        final Z7IMLoginInfo info = new Z7IMLoginInfo();
        info.setSavePasswordFlag(savePassword);
        info.setAutoLoginFlag(autoLogin);
        info.setInvisibleSingin(isInvisibleSingin);

        // A saved password is read encrypted from the accounts provider and decrypted by the
        // account's service context; otherwise the temporary password is used as given.
        if (usedsavedPassword) {
            String encPassword = getSavedPassword(accountId);
            info.setPassword(account.getServiceContext().decryptPassword(encPassword));
        } else {
            info.setPassword(tempPassword);
        }

        // The anonymous Runnable can only capture effectively final locals, so the flag is copied
        // into a final variable.
        final boolean tempIsResetConnection = isResetConnection;
        // The login update runs inside ClientConfigurationManager.runAsSelf rather than directly
        // on the binder call.
        ClientConfigurationManager.runAsSelf(new Runnable() {
            @Override
            public void run() {
                service.setLoginInfo(info, tempIsResetConnection);
            }
        });
    }

    /**
     * Reads the stored encrypted password for the account from the row with scope=5. Returns the
     * empty initial value when the query returns no cursor or no row.
     */
    private String getSavedPassword(final int accountId) {
        String encPassword = "";
        // The int account id is concatenated into the selection, so no selection arguments are
        // needed.
        final Cursor c = m_service.getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                new String[] { "password" },
                "account_id=" + accountId + " AND scope=5", null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    encPassword = c.getString(0);
                } else {
                    Z7Logger.w(TAG, "Failed to get the account data");
                }
            } finally {
                c.close();
            }
        }
        return encPassword;
    }

    /**
     * Both caller checks run before anything is written, because this method does not go through
     * getService.
     */
    @Override
    public void setAvatar(final int serviceId, final String accountId, final byte[] data)
            throws RemoteException {
        Utils.logIpc(TAG, "setAvatar serviceId=" + serviceId + " userId=" + accountId);
        mClientConfigurationManager.assertHasValidClientId();
        mClientConfigurationManager.assertCallerOwnsAccount(serviceId);

        final ContentValues values = new ContentValues();

        values.put("account_id", serviceId);
        values.put("contact", accountId);
        values.put("data", data);

        // The avatar row holds the account id, the contact and the raw bytes. The returned uri is
        // only logged, and no IM service is notified here.
        final Uri uri = m_service.getContentResolver().insert(
                Z7ImContent.Avatars.CONTENT_URI, values);

        Z7Logger.v(TAG, "Avatar inserted. " + serviceId + "," + accountId + " " + uri);

        final ArrayList<String> changedRoster = new ArrayList<String>();
        changedRoster.add(accountId);
    }

    /**
     * Applies the UI state to the IM service of every IM-scope account in the system data cache.
     * It does not use getService, so no per-account ownership assertion is made.
     */
    @Override
    public void setUIStateActive(final boolean active) throws RemoteException {
        Utils.logIpc(TAG, "setUIStateActive " + active);

        final ClientContext clientContext = getClientContext();

        final SystemDataCache sysDataCache = clientContext.getSystemDataCache();
        if (sysDataCache == null) {
            Z7Logger.w(TAG, "SystemDataCache is not initialized, please wait.");
        } else {
            final ArrayList<Z7Account> accts = sysDataCache.getAccounts();
            // A missing cache or service for one account is logged and skipped, so the remaining
            // accounts are still updated.
            for (final Z7Account account : accts) {
                if (account.isIMScope()) {
                    final AccountDataCache cache = account.getCache();
                    if (cache != null) {
                        // The IM service is fetched from the account cache with the short key 283
                        // and cast to the IM service type.
                        final Z7ClientInstantMessagingService serv = (Z7ClientInstantMessagingService) cache
                                .getClientService((short) 283);
                        if (serv != null) {
                            serv.setUIStateActive(active);
                        } else {
                            Z7Logger.e(TAG, "IM service for account not yet initialized. "
                                    + account);
                        }
                    } else {
                        Z7Logger.e(TAG, "Account not yet initialized. " + account);
                    }
                }
            }
        }
    }

    @Override
    public void setActiveChat(final int serviceId, final String rosterEntry, final boolean active)
            throws RemoteException {
        Utils.logIpc(TAG, "setActiveChat accountId=" + serviceId + " contactAddress=" + rosterEntry
                + " active=" + active);

        // getService runs before the cache check, so its ownership assertion applies even when the
        // system data cache is not ready.
        final ClientContext clientContext = getClientContext();
        final Z7ClientInstantMessagingService serv = getService(serviceId);
        final SystemDataCache sysDataCache = clientContext.getSystemDataCache();
        if (sysDataCache == null) {
            Z7Logger.w(TAG, "SystemDataCache is not initialized, please wait.");
        } else {
            final Z7Account account = sysDataCache.getAccountById(serviceId);
            if (account == null) {
                Z7Logger.w(TAG, "Account not yet initialized, or is removed.");
            } else if (serv == null) {
                Z7Logger.e(TAG, "Service not yet initialized.");
            } else {
                serv.setActiveChatUser(rosterEntry, active);
            }
        }
    }

    /**
     * The invite is forwarded only for an account that exists in the system data cache and reports
     * isPingChatAccount. The service check comes last.
     */
    @Override
    public void pingInviteBuddy(final int accountId, final int method,
            final String pwChange, final String transaction_id, final String email_id,
            final long contact_id, final String nickname, final String recipients,
            final String myEmailId, final String inviteString) throws RemoteException {
        Utils.logIpc(TAG, "pingInviteBuddy (" + accountId + " ," + method + "," + pwChange + ","
                + transaction_id + " , " + email_id + ", " + nickname + " )");
        final ClientContext clientContext = getClientContext();

        final SystemDataCache sysDataCache = clientContext.getSystemDataCache();
        if (sysDataCache == null) {
            Z7Logger.w(TAG, "SystemDataCache is not initialized, please wait.");
        } else {
            final Z7Account account = sysDataCache.getAccountById(accountId);
            if (account == null) {
                Z7Logger.w(TAG, "Account not yet initialized, or is removed.");
            } else if (!account.isPingChatAccount()) {
                Z7Logger.w(TAG, "Operation Unsupported for this account.");
            } else {
                final Z7ClientInstantMessagingService service = getService(accountId);

                if (service == null) {
                    Z7Logger.e(TAG, "Service not yet initialized.");
                } else {
                    // recipients and myEmailId are split into lists with ';' as the separator, and
                    // the account's m_username is added as the final argument.
                    service.pingInviteBuddy(method, pwChange, transaction_id, email_id, contact_id,
                            nickname, Utils.getStringAsList(recipients, ";"), Utils
                                    .getStringAsList(myEmailId, ";"), inviteString, account.m_username);
                }
            }
        }
    }

    /**
     * Only the "name" key is acted on. The account id comes from "account_id", and Bundle.getInt
     * returns 0 when that key is absent.
     */
    @Override
    public void setAccountParameters(final Bundle paramsBundle) throws RemoteException {
        Utils.logIpc(TAG, "setAccountParameters:" + paramsBundle);

        if (paramsBundle.containsKey("name")) {
            final int accountId = paramsBundle
                    .getInt("account_id");
            final String name = paramsBundle.getString("name");
            // A missing service means the nickname change is silently ignored, with no log line.
            final Z7ClientInstantMessagingService s = getService(accountId);
            if (s != null) {
                s.setAccountNickName(accountId, name);
            }
        }
    }

}
