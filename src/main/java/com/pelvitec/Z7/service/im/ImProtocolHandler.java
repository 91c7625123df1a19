/*
 * Routes instant-messaging packets to the per-account IM service. processInput handles gateway
 * status (types 1 and 10) and acknowledges through the relay host. processOutput decodes incoming
 * message, roster, presence and owner requests, applies roster and presence writes through a
 * PendingImOperations batch, and replies with a paired response type. processSignal matches
 * replies to the client's own requests against scheduled tasks, using the Integer header as the
 * task id. Each of the three process methods takes the account id from the destination address
 * code. A successful roster or avatar change is announced by submitting a
 * Z7_TASK_IM_NOTIFY_ROSTER_UPDATED task with the changed user ids.
 */
package com.pelvitec.Z7.service.im;

import android.content.Context;
import android.os.RemoteException;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.task.Task;
import com.pelvitec.Z7.service.task.TaskState;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AccountContext;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.connection.TransportConnection;
import com.pelvitec.c.endpoint.Request;
import com.pelvitec.redact.LogFormatter;
import com.pelvitec.Z7.service.im.AvatarResponse;
import com.pelvitec.im.GatewayStatusNotification;
import com.pelvitec.im.ImResponse;
import com.pelvitec.im.ImResponseMessage;
import com.pelvitec.im.OwnerUpdateRequest;
import com.pelvitec.im.OwnerUpdateResponse;
import com.pelvitec.im.PresenceUpdateResponse;
import com.pelvitec.messaging.RosterUpdateRequest;
import com.pelvitec.messaging.RosterUpdateResponse;
import com.pelvitec.messaging.SendMessageRequest;
import com.pelvitec.messaging.SendMessageResponse;
import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.protocol.Z7RosterPresence;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.StreamHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps only final references and no per-packet state; every call resolves the account and IM
 * service afresh from the packet's address.
 */
public class ImProtocolHandler implements StreamHandler, ResponseListener {

    private final ConnectionContext serviceHub;
    private final AccountCache accountManager;
    /**
     * Resolves the IM service by account id for processOutput and processSignal; processInput goes
     * through the account's service map instead.
     */
    private final AccountContext imServiceLocator;
    /**
     * Fetched once at construction; processInput uses it to acknowledge types 1 and 10 by sending
     * the caller's header back to the source address.
     */
    private final TransportConnection responder;
    /**
     * Passed to each PendingImOperations batch that processOutput creates.
     */
    private final Context appContext;

    public ImProtocolHandler(ConnectionContext serviceHub, AccountCache accountManager,
            AccountContext imServiceLocator) {
        this.serviceHub = serviceHub;
        this.accountManager = accountManager;
        this.imServiceLocator = imServiceLocator;
        this.appContext = serviceHub.getContext();
        this.responder = serviceHub.getConnectionManager().getRelayHost();
    }

    @Override
    public Result processInput(Object  header, PacketHeader session, short channelId, short packetType, InputStream data) {

        Z7Logger.fine("Z7ClientInstantMessagingHandler", "dataReceived received " + FilterTransport.getContentName(channelId) + ", commandId: " + packetType
                + " from " + session.getSourceAddress());

        Result result = Result.OK;

        GatewayStatusNotification gatewayStatus;
        InstantMessagingService imService;
        Z7Account account;

        // The account id is one byte from the destination address; the same value indexes the
        // account cache and addresses the acknowledgement.
        byte accountId = session.getDestinationAddress().getCode();

        account = accountManager.getItemById(accountId);

        if (account == null || account.getServices() == null) {
            Z7Logger.severe("Z7ClientInstantMessagingHandler", "The account doesn't exist for this ID! " + accountId
                    + " - returning Z7_E_FAIL");

            // Request type 10 gets its acknowledgement even when the account is unknown; type 1
            // does not.
            if (packetType == 10) {
                responder.sendPacket(accountId, session.getSourceAddress(), header);
            }

            return Result.FAIL;
        }

        Z7Logger.finest("Z7ClientInstantMessagingHandler", "Account " + account.nickname + " got "
                + AbstractZ7TransportMultiplexer.getContentName(channelId));

        // The store registered for this channel id is cast to InstantMessagingService, so only an
        // IM service may be registered on an IM channel.
        imService = (InstantMessagingService) account.getServices().getSyncStore(channelId);

        if (imService == null) {
            Z7Logger.severe("Z7ClientInstantMessagingHandler", "The im service is not initialized. " + accountId
                    + " - returning Z7_E_FAIL");
            return Result.FAIL;
        }

        // send gateway status immediately if requested
        if (packetType == 1) {
            // Type 1 is a status query: the service pushes its current status first, and only then
            // is the request acknowledged.
            imService.notifyClientStatus();
            responder.sendPacket(accountId, session.getSourceAddress(), header);
        } else if (packetType == 10) {

            // cancel the wait for status timeout timer
            imService.cancelOperationModeTimer();

            // if the operation mode is offline, discard the status message
            try {
                // A parse failure returns PARSE_FAILURE before the acknowledgement at the end of
                // this branch, although the operation mode timer has already been cancelled above.
                gatewayStatus = new GatewayStatusNotification((FeedEntry) Serializer.deserialize(data));
            } catch (Exception e) {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "failed requestReceived", e);
                return Result.PARSE_FAILURE;
            }

            if (gatewayStatus != null) {
                // Operation mode 0 counts as offline. A skipped notification is still acknowledged
                // below, so the sender sees the same reply either way.
                if (imService.getOperationMode() == 0) {
                    Z7Logger
                            .info("Z7ClientInstantMessagingHandler",
                                    "Skipping gateway status notification as operation mode is offline.");
                } else {
                    // The raw status number is mapped through ImGatewayStatus.fromValue before the
                    // service acts on it.
                    imService.processGatewayStatus(ImGatewayStatus.fromValue(gatewayStatus.getStatus()));
                }
            } else {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "Failed to deserialize gateway status notification: "
                        + result);
            }

            // Sent whether the status was applied or skipped, but not after a parse failure.
            responder.sendPacket(accountId, session.getSourceAddress(), header);
        }

        // Request types other than 1 and 10 return OK with no reply.
        return result;
    }

    @Override
    public Result processOutput(Object  header, PacketHeader session, short channelId, short packetType, InputStream data) {

        Z7Logger.fine("Z7ClientInstantMessagingHandler", "requestReceived received " + FilterTransport.getContentName(channelId) + ", commandId: "
                + packetType + " from " + session.getSourceAddress());

        byte accountId = session.getDestinationAddress().getCode();

        InstantMessagingService imService;
        try {
            // Unlike processInput, the service comes from the locator, whose call can throw
            // RemoteException; that maps to REMOTE_FAILURE and no reply is sent.
            imService = imServiceLocator.getImService(accountId);
        } catch (RemoteException e) {
            return Result.REMOTE_FAILURE;
        }

        Result result = Result.OK;

        SendMessageRequest messageRequest;
        RosterUpdateRequest rosterRequest;
        OwnerUpdateRequest ownerRequest;
        Z7RosterPresence z7presence;

        // Each handled request type pairs with a reply type one higher: 13 to 14, 15 to 16, 11 to
        // 12, 19 to 20. Any other type leaves response null, so nothing is sent and OK is
        // returned.
        short responseCmdId = 0;
        ImResponse response = null;

        if (packetType == 13) {
            try {
                messageRequest = new SendMessageRequest((FeedEntry) Serializer.deserialize(data));

                Z7Logger.fine("Z7ClientInstantMessagingHandler", "received." + LogFormatter.formatMasked(messageRequest));
            } catch (Exception e) {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "failed requestReceived", e);
                return Result.PARSE_FAILURE;
            }

            // The reply object is created before the request is checked, so a failure can be
            // attached to it and still be sent.
            response = new SendMessageResponse();

            if (messageRequest != null) {
                imService.onInstantMessageReceived(messageRequest);
            } else {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "Failed to deserialize instant message request: " + result);
                response.setFailure(new Failure(ErrorCode.INTERNAL_ERROR));
            }

            responseCmdId = 14;
        } else if (packetType == 15) {
            try {
                rosterRequest = new RosterUpdateRequest((FeedEntry) Serializer.deserialize(data));

                Z7Logger.fine("Z7ClientInstantMessagingHandler", "Z7RosterUpdateRequest:" + rosterRequest);
            } catch (Exception e) {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "failed requestReceived", e);
                return Result.PARSE_FAILURE;
            }

            ArrayList changes = null;
            response = new RosterUpdateResponse();

            if (rosterRequest != null) {
                // All contact writes for this update go into one batch and are committed together
                // by apply(). Buddies removed inside applyRosterUpdate go through removeBuddy,
                // which is not given the batch.
                PendingImOperations batch = new PendingImOperations(appContext, imService.getFolder(),
                        serviceHub.getEngineBridge());
                changes = applyRosterUpdate(batch, imService, rosterRequest);

                // If the commit fails, the reply carries INTERNAL_ERROR and no roster-updated task
                // is submitted.
                if (!batch.apply()) {
                    response.setFailure(new Failure(ErrorCode.INTERNAL_ERROR));
                } else {
                    // submit a task announcing the changed roster entries
                    imService.getTaskScheduler().submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changes);
                }
            } else {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "Failed to deserialize roster update request");
                response.setFailure(new Failure(ErrorCode.INVALID_REQUEST, result));
            }

            responseCmdId = 16;
        } else if (packetType == 11) {
            try {
                z7presence = new Z7RosterPresence((FeedEntry) Serializer.deserialize(data));
            } catch (Exception e) {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "failed requestReceived", e);
                return Result.PARSE_FAILURE;
            }

            response = new PresenceUpdateResponse();
            if (z7presence != null) {
                // A null result is possible with false as the second argument. In that case the
                // presence is dropped and the reply still goes out with no failure set.
                ImRosterEntry entry = imService.findOrCreateContact(z7presence.getUserId(), false);
                if (entry != null) {
                    Z7Logger.finest("Z7ClientInstantMessagingHandler", "CMD_IM_PRESENCE_UPDATE_REQUEST with " + z7presence);
                    PendingImOperations batch = new PendingImOperations(appContext, imService.getFolder(),
                            serviceHub.getEngineBridge());
                    // The presence is merged into the in-memory entry first, so the count check
                    // below sees the state after the merge.
                    entry.addPresence(z7presence);

                    // When getCount() is 3 after the merge, the entry is reset to subscription
                    // status 1 and count 1 and written whole through insertOrUpdateContact.
                    // Example: an entry that reaches count 3 is stored with count 1. Any other
                    // count updates only the presence row.
                    if (entry.getCount() == 3) {
                        entry.setToSubscriptionStatus(1);
                        entry.setCount(1);

                        // The contact is looked up again by user id, so insertOrUpdateContact
                        // receives both the modified entry and the looked-up one.
                        ImRosterEntry existingEntry = imService.findOrCreateContact(entry.getUserId(), false);
                        imService.insertOrUpdateContact(batch, entry, existingEntry);
                    } else {
                        imService.updatePresenceRow(batch, entry);
                    }

                    if (!batch.apply()) {
                        response.setFailure(new Failure(ErrorCode.INTERNAL_ERROR));
                    } else {
                        // submit a task announcing the changed roster entry
                        ArrayList<Object> changes = new ArrayList<Object>();
                        // Only this one user id is announced, whereas the roster branch passes
                        // every id it wrote.
                        changes.add(z7presence.getUserId());
                        imService.getTaskScheduler().submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changes);
                    }

                    // re-request contact avatar if necessary
                    if (z7presence.hasAvatar()) {
                        // The avatar hash is handed to the avatar manager whether or not the batch
                        // commit succeeded.
                        imService.getAvatarManager().onHashReceived(z7presence.getUserId(), z7presence.getAvatarHash());
                    }
                } else {
                    Z7Logger.warning("Z7ClientInstantMessagingHandler", "CMD_IM_PRESENCE_UPDATE_REQUEST: entry is null");
                }
            } else {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "Failed to deserialize presence update request");
                response.setFailure(new Failure(ErrorCode.INVALID_REQUEST, result));
            }

            responseCmdId = 12;
        } else if (packetType == 19) {
            try {
                ownerRequest = new OwnerUpdateRequest((FeedEntry) Serializer.deserialize(data));
            } catch (Exception e) {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "failed requestReceived", e);
                return Result.PARSE_FAILURE;
            }

            response = new OwnerUpdateResponse();
            if (ownerRequest != null) {
                // The request must carry an owner, since getOwner()'s result is dereferenced
                // directly.
                Z7ProtocolBase protocolObj = ownerRequest.getOwner();
                if (protocolObj.hasNickname()) {
                    String nickname = protocolObj.getNickname();
                    // The account is read from the cache again here. When it is absent, only a
                    // warning is logged and the reply still goes out with no failure.
                    Z7Account updatedAccount = accountManager.getItemById(accountId);
                    if (updatedAccount != null) {
                        updatedAccount.setNickname(nickname);
                    } else {
                        Z7Logger.warning("Z7ClientInstantMessagingHandler", "Owner update for unknown account " + accountId);
                    }
                }
            } else {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "Failed to deserialize owner update request");
                response.setFailure(new Failure(ErrorCode.INVALID_REQUEST));
            }

            responseCmdId = 20;
        }

        if (response != null) {
            // The reply goes through the folder's connection info rather than the relay host, with
            // the request's header passed back alongside it.
            result = sendResponse(imService.getFolder(), channelId, responseCmdId, header, response);
        }

        return result;
    }

    /**
     * Serializes the response and sends it on the same channel with the given reply type and
     * header. Any exception, from serialization or from sendData, is reported as PARSE_FAILURE;
     * otherwise the result is OK.
     */
    private Result sendResponse(Z7Account account, short channelId, short packetType, Object header, ImResponse response) {
        try {
            byte[] responseData = Serializer.serialize((Object) response);
            account.getConnectionInfo().sendData(new Request(channelId, packetType, responseData, header));
        } catch (Exception e) {
            Z7Logger.severe("Z7ClientInstantMessagingHandler", "failed requestReceived", e);
            return Result.PARSE_FAILURE;
        }
        return Result.OK;
    }

    /**
     * Turns a roster update into writes queued on batch and returns the user ids written, in order
     * and possibly repeated. A full update treats the request as the whole roster: matched stored
     * entries are taken out of dbEntries, and what remains afterwards is removed. An incremental
     * update touches only the listed entries and removes those flagged deleted. Removed buddies
     * are not added to the returned list.
     */
    private ArrayList applyRosterUpdate(PendingImOperations batch, InstantMessagingService imService,
            RosterUpdateRequest request) {
        ArrayList changes = new ArrayList();

        ImRosterEntry entry;
        ImRosterEntry existingEntry;

        // read the current roster entries
        HashMap dbEntries = imService.loadContacts();

        List entries = request.getEntries();

        // User ids already written during this call; used to skip a repeat of a contact that has
        // no stored entry.
        ArrayList addedEntries = new ArrayList();

        if (request.isFullUpdate()) {
            // check entries from the update if they have a corresponding roster entry
            for (Iterator iterator = entries.iterator(); iterator.hasNext();) {

                entry = new ImRosterEntry((FeedEntry) iterator.next());

                // entry from the update
                // check if we have a roster entry for this one
                existingEntry = (ImRosterEntry) dbEntries.remove(entry.getUserId());

                if (existingEntry == null) {
                    Z7Logger.finest("Z7ClientInstantMessagingHandler", "entry not found." + entry.getUserId());
                } else {
                    // copy the attributes of the update onto the existing entry
                    for (int i = 0; i < entry.getAttributeCount(); i++) {
                        int key = entry.getAttributeId(i);
                        if (key != Z7Base.INVALID_FIELD) {
                            Object value = entry.getAttributeValue(key);
                            if (value == null) {
                                existingEntry.removeAttribute(key);
                            } else {
                                existingEntry.setAttribute(key, value);
                            }
                        }
                    }

                    existingEntry.hasPresenceData();
                }

                // Presence mode 7 is set only when the update carries no mode and there is none
                // worth keeping: no stored entry, or a stored mode of 0.
                if (!entry.hasPresenceMode()
                        && ((existingEntry == null) || (existingEntry.getPresenceMode() == 0))) {
                    entry.setPresenceMode(7);
                }

                // Only entries for which isNotPresent() is true are written and reported; other
                // entries are matched above but never queued.
                if (entry.isNotPresent()) {
                    String userId = entry.getUserId();
                    // Example: ids [a, a] with a stored. The first a takes the stored entry and is
                    // written; the second finds none, because it was already removed, and is in
                    // addedEntries, so it is skipped.
                    if (existingEntry == null) {
                        // Check if we have already added the contact earlier in this update
                        if (addedEntries.contains(userId)) {
                            // If already added, then do not process this contact
                            Z7Logger.warning("Z7ClientInstantMessagingHandler",
                                    "Ignore adding duplicated buddy " + userId);
                            // skip current contact
                            continue;
                        }
                    }

                    // existingEntry may be null here, for a contact with no stored entry.
                    imService.insertOrUpdateContact(batch, entry, existingEntry);

                    // add userId to a list of users whose roster entries have changed
                    changes.add(userId);

                    // remember we have already processed and added an entry with this userId
                    addedEntries.add(userId);
                }
            }

            // remove the remaining roster entries which were not part of the roster update
            Iterator i = dbEntries.values().iterator();
            while (i.hasNext()) {

                entry = (ImRosterEntry) i.next();
                // Each leftover stored contact is removed unless getCount() is 3 and its
                // from-subscription status is 0; those stay in the roster.
                if ((entry.getCount() == 3)
                        && (entry.getFromSubscriptionStatus() == 0)) {
                    // leave this entry in the roster
                } else {
                    // Not queued on the batch and not recorded in changes.
                    imService.removeBuddy(entry);
                }

            }
        } else {
            // check entries from the update if they have a corresponding roster entry
            for (Iterator iterator = entries.iterator(); iterator.hasNext();) {

                entry = new ImRosterEntry((FeedEntry) iterator.next());

                // A deletion needs both isDeleted() and hasDeletedFlag(). Such an entry is removed
                // and skips all the processing below.
                if (entry.isDeleted() && entry.hasDeletedFlag()) {
                    // removed
                    imService.removeBuddy(entry);
                    continue;
                }

                // entry from the update
                // check if we have a roster entry for this one
                existingEntry = (ImRosterEntry) dbEntries.get(entry.getUserId());

                if (!entry.hasPresenceMode()
                        && ((existingEntry == null) || (existingEntry.getPresenceMode() == 0))) {
                    entry.setPresenceMode(7);
                }

                if (entry.isNotPresent()) {
                    String userId = entry.getUserId();
                    if (existingEntry == null) {
                        // Check if we have already added the contact earlier in this update
                        if (addedEntries.contains(userId)) {
                            // If already added, then do not process this contact
                            Z7Logger.warning("Z7ClientInstantMessagingHandler",
                                    "Ignore adding duplicated buddy " + userId);
                            // skip current contact
                            continue;
                        }
                    }

                    imService.insertOrUpdateContact(batch, entry, existingEntry);

                    // add userId to a list of users whose roster entries have changed
                    changes.add(userId);

                    // remember we have already processed and added an entry with this userId
                    addedEntries.add(userId);
                }
            }
        }

        addedEntries.clear();

        // processOutput hands this list to the roster-updated task only when the batch commit
        // succeeds.
        return changes;
    }

    /**
     * Decodes an avatar reply. For a known contact it passes the data and hash to the avatar
     * manager and announces the contact as changed. Every outcome except a decode failure returns
     * OK.
     */
    public Result handleAvatarResponse(InstantMessagingService imService, InputStream data) {
        ImRosterEntry contact;
        AvatarResponse response;

        try {
            response = new AvatarResponse((FeedEntry) Serializer.deserialize(data));
        } catch (Exception e) {
            Z7Logger.severe("Z7ClientInstantMessagingHandler", "failed requestReceived", e);
            return Result.PARSE_FAILURE;
        }

        if (response == null) {
            Z7Logger.warning("Z7ClientInstantMessagingHandler", "Received a null avatar data response");
        } else if (response.isError()) {
            Z7Logger.warning("Z7ClientInstantMessagingHandler",
                    "Received avatar data response with error: " + response.getError().toString());
        } else {
            // The avatar is stored only if the contact is found; a reply for an unknown user id is
            // dropped without a log entry.
            contact = imService.findContact(response.getUserId());
            if (contact != null) {
                Z7Logger.finest("Z7ClientInstantMessagingHandler", "Received successful avatar data response for userId: "
                        + response.getUserId());
                imService.getAvatarManager().onAvatarReceived(response.getUserId(), response.getData(), response.getHash());

                // notify the stack that a contact's avatar has changed
                ArrayList changes = new ArrayList();
                changes.add(contact.getUserId());
                imService.getTaskScheduler().submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changes);
            }
        }
        return Result.OK;
    }

    /**
     * Handles responses to requests this client sent. When present, header is the Integer id of
     * the originating task, and a matching task is completed or failed here. Request type 18 goes
     * to the avatar handler.
     */
    @Override
    public Result processSignal(Object  header, PacketHeader session, short channelId, short packetType, InputStream data) {
        Z7Logger.finest("Z7ClientInstantMessagingHandler", "Received response to IM request");

        byte accountId = session.getDestinationAddress().getCode();

        InstantMessagingService imService;
        try {
            imService = imServiceLocator.getImService(accountId);
        } catch (RemoteException e) {
            return Result.REMOTE_FAILURE;
        }

        Result result;

        ImResponseMessage message;

        // Type 18 carries avatar data rather than an ImResponseMessage, so it bypasses the task
        // matching below.
        if (packetType == 18) {
            result = handleAvatarResponse(imService, data);
        } else {

            result = Result.OK;

            try {
                message = new ImResponseMessage((FeedEntry) Serializer.deserialize(data));
            } catch (Exception e) {
                Z7Logger.severe("Z7ClientInstantMessagingHandler", "failed requestReceived", e);
                return Result.PARSE_FAILURE;
            }

            // A reply counts as failed only if isFailed() is true and a failure object is present.
            // A failed reply without a failure object takes the success path below.
            if ((message != null) && message.isFailed() && (message.getFailure() != null)) {
                boolean failureProcessed = false;

                if (header != null) {
                    // A non-null header must be an Integer because of this cast. If findTask gives
                    // null, the failure is handled as a gateway problem below.
                    Task task = imService.getTaskScheduler().findTask(((Integer) header).intValue());
                    if (task != null) {
                        switch ((ImTask) task.getType()) {
                        // Failures for message send, presence update and roster-entry change are
                        // handed to the task and the task is released. Any other task type leaves
                        // failureProcessed false.
                        case Z7_TASK_IM_SEND_MESSAGE:
                            // Set the result in the task
                            task.setResult(message.getFailure());
                            // Release the task
                            task.release();
                            // Set the flag to true
                            failureProcessed = true;
                            break;
                        case Z7_TASK_IM_SEND_PRESENCE_UPDATE:
                        case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
                            // Send failure result to task and then release it
                            task.setResult(message.getFailure());
                            task.release();
                            failureProcessed = true;
                            break;
                        }
                    }
                }

                // An unmatched failure is taken as a gateway problem. SESSION_TAKEN_OVER maps to
                // Z7_GATEWAY_OVER_TAKEN and any other code to Z7_GATEWAY_ERROR; nothing changes
                // while the operation mode is 0.
                if (!failureProcessed) {
                    Z7Logger.finest("Z7ClientInstantMessagingHandler", "Received an error response to IM request "
                            + message.getFailure().toString());

                    // never change the gateway status while the operation mode is offline
                    if (imService.getOperationMode() != 0) {
                        if (message.getFailure().getCode() == ErrorCode.SESSION_TAKEN_OVER) {
                            imService.processGatewayStatus(ImGatewayStatus.Z7_GATEWAY_OVER_TAKEN);
                        } else {
                            imService.processGatewayStatus(ImGatewayStatus.Z7_GATEWAY_ERROR);
                        }
                    }
                }
            } else {
                if (header != null) {
                    Task task = imService.getTaskScheduler().findTask(((Integer) header).intValue());
                    if (task != null) {
                        switch ((ImTask) task.getType()) {
                        // The cases chain by fall-through. An owner roster change updates the
                        // nickname, then does the roster-entry step, then completes. A
                        // roster-entry change skips the nickname step, and the last three types
                        // only complete. Any other type is left untouched.
                        case Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE:
                            // update the account nickname from the response
                            Z7Account ownerAccount = accountManager.getItemById(accountId);

                            // A missing account breaks out of the switch before setState and
                            // release, leaving the task as it was and returning FAIL.
                            if (ownerAccount == null || ownerAccount.getServices() == null) {
                                Z7Logger.severe("Z7ClientInstantMessagingHandler",
                                        "The account doesn't exist for this ID! " + accountId
                                        + " - returning Z7_E_FAIL");
                                result = Result.FAIL;
                                break;
                            }

                            // task.getResult() must be a Z7ProtocolBase; its nickname is copied
                            // onto the account.
                            ownerAccount.setNickname(((Z7ProtocolBase) task.getResult()).getNickname());
                            // explicit fall-through
                        case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
                            // With the owner flag on the reply, a ping subscription is sent using
                            // the contact id and ping data of the task's result, which must be
                            // String data.
                            if (message.hasFlag(Z7Base.KEY_OWNER_FLAG, false)) {
                                Z7ProtocolBase owner = (Z7ProtocolBase) task.getResult();
                                imService.sendPingSubscription(owner.getContactId(), (String) owner.getPingData());
                            }
                            // explicit fall-through
                        case Z7_TASK_IM_SEND_MESSAGE:
                        case Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE:
                        case Z7_TASK_IM_SEND_PRESENCE_UPDATE:
                            // Success marks the task OK and releases it, whereas a failure is
                            // stored with setResult before release.
                            task.setState(TaskState.Z7_TASK_STATE_OK);
                            task.release();
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The three ResponseListener callbacks only log at severe level; they change no task or
     * gateway state and ignore the reason code.
     */
    @Override
    public void onResponseWithCode(TransportAddress responseObj, Object authRequest, byte reason) {
        Z7Logger.severe("Z7ClientInstantMessagingHandler", "sendFailed");
    }

    @Override
    public void onResponse(TransportAddress responseObj, Object authRequest) {
        Z7Logger.severe("Z7ClientInstantMessagingHandler", "sendSucceeded");
    }

    @Override
    public void onFailure(TransportAddress responseObj, Object authRequest) {
        Z7Logger.severe("Z7ClientInstantMessagingHandler", "sendTimedOut");
    }
}
