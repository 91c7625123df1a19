/*
 * Handles instant-messaging packets that the transport layer delivers for an account and routes
 * each one by command id to that account's IM service. The account is always the instance id of
 * the packet's destination address. Data packets with command 1 or 10 are acknowledged on the
 * transport. Requests with command 13, 15, 11 or 19 are decoded, applied to the service (roster
 * and presence changes go through a Z7PendingImOperations batch), and answered through
 * sendResponse with the paired command 14, 16, 12 or 20. Responses carry a token that is matched
 * to a pending client task, which is then completed, given an error, or turned into a gateway
 * status change.
 */
package com.pelvitec.Z7.service.im;

import android.content.Context;
import android.os.RemoteException;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.service.im.Z7ClientInstantMessagingService.Z7ClientIMTaskType;
import com.pelvitec.Z7.service.im.Z7ClientInstantMessagingService.Z7GatewayStatus;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.Z7ClientTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.Z7ServiceFactory;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.TransportConnection;
import com.pelvitec.client.endpoint.Packet;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.im.Z7AvatarDataResponse;
import com.pelvitec.im.Z7GatewayStatusNotification;
import com.pelvitec.im.Z7IMOperationModeChangeResponse;
import com.pelvitec.im.Z7IMResponse;
import com.pelvitec.im.Z7InstantMessageRequest;
import com.pelvitec.im.Z7InstantMessageResponse;
import com.pelvitec.im.Z7PersonalInfoUpdateRequest;
import com.pelvitec.im.Z7PersonalInfoUpdateResponse;
import com.pelvitec.im.Z7PresenceUpdateRequest;
import com.pelvitec.im.Z7PresenceUpdateResponse;
import com.pelvitec.im.Z7RosterEntry;
import com.pelvitec.im.Z7RosterUpdateRequest;
import com.pelvitec.im.Z7RosterUpdateResponse;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Z7ClientInstantMessagingHandler implements 
    Z7TransportContentHandler,
    Z7TransportDeliveryObserver 
{

    public static final String TAG = "Z7ClientInstantMessagingHandler";
    /**
     * Source of the Android context and the transport; also supplies the callback handler that
     * each roster or presence batch is built with.
     */
    private final ConnectionContext                     m_context;
    /**
     * Taken from the connection manager once, in the constructor, and used only to acknowledge
     * data packets in dataReceived.
     */
    private final TransportConnection                   m_transport;
    /**
     * Account lookup by id, used by dataReceived and for nickname changes in requestReceived and
     * responseReceived.
     */
    private final SystemDataCache                       m_cache;
    /**
     * Gives the IM service for an account in requestReceived and responseReceived; this lookup can
     * throw RemoteException, unlike the account cache lookup in dataReceived.
     */
    private final Z7ServiceFactory                      m_factory;
    private final Context                               m_androidContext;
    
    /**
     * Both derived fields are read from the connection context here, so the handler keeps the
     * transport that existed when it was built.
     */
    public Z7ClientInstantMessagingHandler(ConnectionContext context, SystemDataCache cache, Z7ServiceFactory factory) 
    {
        m_context = context;
        m_cache = cache;
        m_factory = factory;
        m_androidContext = context.getContext();
        m_transport = context.getConnectionManager().getTransport();
    }

    /**
     * Handles unsolicited data packets. It finds the account from the destination instance id,
     * gets the IM service from the account's cache by content id, and acts only on command 1 and
     * command 10; any other command id is neither acted on nor acknowledged and returns Z7_OK.
     */
    @Override
    public Z7Result dataReceived(Object token, Z7TransportPacketHeader header, 
            short contentId, short commandId, InputStream contentStream) 
    {
        Z7Logger.d(TAG, "dataReceived received " 
                + Z7TransportMultiplexer.contentIdToString(contentId) 
                + ", commandId: " 
                + commandId 
                + " from " 
                + header.getSourceAddress());
        
        Z7Result result = Z7Result.Z7_OK; 
            
        // The destination instance id is the account id; requestReceived and responseReceived
        // derive it the same way.
        byte accountId = header.getDestinationAddress().getInstanceId();
        Z7Account account = m_cache.getAccountById(accountId);
        if (account == null || account.getCache() == null){
            Z7Logger.e(TAG, "The account doesn't exist for this ID! " + accountId + " - returning Z7_E_FAIL");
            // gateway status notifications are acknowledged even without an account
            if (commandId == 10) {
                m_transport.acknowledge(accountId, header.getSourceAddress(), token);
            }
            // A missing account fails the packet for every command, even command 10, which has
            // already been acknowledged above.
            return Z7Result.Z7_E_FAIL;
        }
        
        Z7Logger.v(TAG, "Account " + account.m_name + " got " + AbstractZ7TransportMultiplexer.contentIdToString(contentId));
        Z7ClientInstantMessagingService imService =
            (Z7ClientInstantMessagingService)account.getCache().getClientService(contentId);
        // When the service is missing, nothing is acknowledged, not even command 1 or 10, and
        // Z7_E_FAIL is returned.
        if (imService == null) {
            Z7Logger.e(TAG, "The im service is not initialized. " + accountId  + " - returning Z7_E_FAIL");
            result = Z7Result.Z7_E_FAIL;
        } else {
            if (commandId == 1) {
                // Command 1 postpones the service's gateway recovery attempt and is acknowledged
                // straight away, without reading the content stream.
                imService.delayAttemptGatewayRecovery();
                m_transport.acknowledge(accountId, header.getSourceAddress(), token);
            } else if (commandId == 10) { // gateway status notification
                // The operation mode timer is cancelled before decoding, so it stays cancelled
                // even when the notification turns out to be undecodable.
                imService.cancelOperationModeTimer();
                Z7GatewayStatusNotification gatewayStatusNotification;
                try {
                    gatewayStatusNotification = 
                            new Z7GatewayStatusNotification((IntArrayMap)Marshaller.decode(contentStream));
                }
                catch (Exception e) {
                    Z7Logger.e(TAG, "failed requestReceived", e);
                    // On a decode exception the method returns before the acknowledge below, so a
                    // malformed notification is not acknowledged.
                    return Z7Result.Z7_E_INVALID_DATA;
                }

                if (gatewayStatusNotification != null)
                {
                    // operation mode 0 is offline
                    if (imService.getOperationMode() == 0) {
                        Z7Logger.i(TAG, "Skipping gateway status notification as operation mode is offline.");
                    } else {
                        // The raw gateway status value is mapped to the Z7GatewayStatus enum
                        // before the service processes it.
                        imService.processGatewayStatus(
                            Z7GatewayStatus.fromImConstantsValue(
                                gatewayStatusNotification.getGatewayStatus()));
                    }
                }
                else
                {
                    Z7Logger.e(TAG, "Failed to deserialize gateway status notification: " + result);
                }
                // Reached whether or not the status was applied, so a notification skipped in
                // offline mode is still acknowledged.
                m_transport.acknowledge(accountId, header.getSourceAddress(), token);
            }
        }  
        
        return result;
        
    }

    /**
     * Handles requests pushed by the server. Each known command decodes its body, updates local
     * state through the IM service, builds the matching response object, and sets responseCmd.
     * That response is sent at the end. A decode exception returns Z7_E_INVALID_DATA with no
     * response at all.
     */
    @Override
    public Z7Result requestReceived(Object token, Z7TransportPacketHeader header, 
            short contentId, short commandId, InputStream contentStream) 
    {
        Z7Logger.d(TAG, "requestReceived received " 
                + Z7TransportMultiplexer.contentIdToString(contentId) 
                + ", commandId: " 
                + commandId 
                + " from " 
                + header.getSourceAddress());
        
        byte accountId = header.getDestinationAddress().getInstanceId();
        
        Z7ClientInstantMessagingService imService;
        try {
            // A RemoteException while getting the service returns Z7_E_NOT_READY before the stream
            // is read, so no response is sent.
            imService = m_factory.getIMService(accountId);
        } catch (RemoteException e) {
            return Z7Result.Z7_E_NOT_READY;
        }
        Z7Result result = Z7Result.Z7_OK;
        // Stays 0 for any unrecognised command id, and then the method returns Z7_OK without
        // replying.
        short responseCmd = 0;
        Z7IMResponse imResponseObject = null;
        
        if (commandId == 13) { // instant message request
            
            Z7InstantMessageRequest message;
            try{
                message = new Z7InstantMessageRequest((IntArrayMap)Marshaller.decode(contentStream));
                
                // Log the received instant message with sensitive data masked
                Z7Logger.d(TAG, "received."+ SensitiveDataPrinter.getMaskedImData(message));
                
            }
            catch (Exception e) {
                Z7Logger.e(TAG, "failed requestReceived", e);
                return Z7Result.Z7_E_INVALID_DATA;
            }

            
            imResponseObject = new Z7InstantMessageResponse();
            if (message != null)
            {
                // The decoded message is handed to the service as is; the response to command 13
                // carries no data beyond an optional error.
                imService.insertMessage(message);
            }
            else
            {
                Z7Logger.e(TAG, "Failed to deserialize instant message request: " + result);
                imResponseObject.setError(new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));
            }
            responseCmd = 14;
        } 
        else 
            if (commandId == 15) // roster update request
            {
                Z7RosterUpdateRequest rosterUpdateRequest;
                try{
                    rosterUpdateRequest = new Z7RosterUpdateRequest((IntArrayMap)Marshaller.decode(contentStream));
                    Z7Logger.d(TAG, "Z7RosterUpdateRequest:" + rosterUpdateRequest);
                }
                catch(Exception e) 
                {
                    Z7Logger.e(TAG, "failed requestReceived", e);
                    return Z7Result.Z7_E_INVALID_DATA;
                }

                imResponseObject = new Z7RosterUpdateResponse();
                if (rosterUpdateRequest != null)
                {
                   // The batch gathers the contact writes queued by processImRosterUpdateReqeust
                   // so that they are all submitted together by applyBatch below.
                   Z7PendingImOperations batch = new Z7PendingImOperations(m_androidContext, 
                            imService.getAccount(), m_context.getCallbackHandler());

                    // Returns the user ids that were inserted or updated; deletions made inside
                    // that method do not go through the batch and are not in the list.
                    ArrayList<String> changedRoster = processImRosterUpdateReqeust(batch, imService, rosterUpdateRequest);
                    
                    // When the batch fails, the response carries an internal error and no
                    // roster-updated task is queued, so listeners are not told about writes that
                    // did not land.
                    if (!batch.applyBatch()) {
                        imResponseObject.setError(new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));
                    } else {
                        // Notify that the roster changed
                        imService.getTaskProcessor().addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
                    }
                }
                else
                {
                    Z7Logger.e(TAG, "Failed to deserialize roster update request");
                    imResponseObject.setError(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, Z7Result.Z7_OK));
                }
                responseCmd = 16;    
            }
            else if (commandId == 11) { // presence update request
                
                Z7PresenceUpdateRequest presenceUpdateRequest;
                try{
                    presenceUpdateRequest = new Z7PresenceUpdateRequest((IntArrayMap)Marshaller.decode(contentStream));
                }
                catch (Exception e) {
                    Z7Logger.e(TAG, "failed requestReceived", e);
                    return Z7Result.Z7_E_INVALID_DATA;
                }
                
                imResponseObject = new Z7PresenceUpdateResponse();
                if (presenceUpdateRequest != null)
                {
                    // Presence is applied only to users already in the local roster; an unknown
                    // user is only logged, and the server still gets a response with no error.
                    Z7ClientRosterEntry entry = imService.getRosterEntry(presenceUpdateRequest.getUserId(), false);
                    if (entry != null) {
                        Z7Logger.v(TAG, "CMD_IM_PRESENCE_UPDATE_REQUEST with " + presenceUpdateRequest);
                        Z7PendingImOperations batch = new Z7PendingImOperations(m_androidContext, 
                                imService.getAccount(), m_context.getCallbackHandler());
                        
                        // The entry is updated in memory first, so whichever write is chosen below
                        // stores the new presence.
                        entry.updatePresence(presenceUpdateRequest);

                        // An entry whose local-to subscription status is 3 has both to-statuses
                        // set to 1 and gets a full contact insert-or-update. Every other entry
                        // gets a presence-only write.
                        if (entry.getLocalToSubscriptionStatus() == 3) {
                            entry.setToSubscriptionStatus(1);
                            entry.setLocalToSubscriptionStatus(1);
                            // The entry is read again by user id so that insertOrUpdateContactOp
                            // gets the existing record to compare with.
                            Z7ClientRosterEntry oldEntry = imService.getRosterEntry(entry.getUserId(), false);
                            imService.insertOrUpdateContactOp(batch, entry, oldEntry);
                        } else {
                            imService.updatePresenceOp(batch, entry);
                        }
                        
                        if (!batch.applyBatch()) {
                            imResponseObject.setError(new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));
                        } else {
                            // Notify that the roster changed
                            ArrayList<String> changedRoster = new ArrayList<String>();
                            // Only the one user named in the request is reported as changed.
                            changedRoster.add(presenceUpdateRequest.getUserId());
                            imService.getTaskProcessor().addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
                        }
                        
                        // Check for the avatar
                        if (presenceUpdateRequest.hasAvatarHash()) {
                            imService.getAvatarManager().avatarHashReceived(
                                presenceUpdateRequest.getUserId(),
                                presenceUpdateRequest.getAvatarHash());
                        }
                    } else {
                        Z7Logger.w(TAG, "CMD_IM_PRESENCE_UPDATE_REQUEST: entry is null");
                    }
                }
                else
                {
                    Z7Logger.e(TAG, "Failed to deserialize presence update request");
                    imResponseObject.setError(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, Z7Result.Z7_OK));
                }
                responseCmd = 12;
            }
            else if (commandId == 19) { // personal info update request
                Z7PersonalInfoUpdateRequest request;
                try {
                    request = new Z7PersonalInfoUpdateRequest((IntArrayMap)Marshaller.decode(contentStream));
                } catch (Exception e) {
                    Z7Logger.e(TAG, "failed requestReceived", e);
                    return Z7Result.Z7_E_INVALID_DATA;
                }
                
                imResponseObject = new Z7PersonalInfoUpdateResponse();
                if (request != null) {
                    // Only the nickname of the owner roster entry is applied; other fields of the
                    // entry are ignored, and the response reports no error either way.
                    Z7RosterEntry ownerRosterEntry = request.getRoster();
                    // We currently just support setting the roster nick name
                    if (ownerRosterEntry.hasNickname()) {
                        String newNickName = ownerRosterEntry.getNickname();
                        // The nickname goes on the account from the system cache, not on the IM
                        // service's account object.
                        Z7Account account = m_cache.getAccountById(accountId);
                        account.setNickname(newNickName);
                    }
                } else {
                    Z7Logger.e(TAG, "Failed to deserialize owner update request");
                    imResponseObject.setError(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
                }
                responseCmd = 20;
            }
        
        // The response goes out over the service's account connection, using the request's content
        // id and token so that the peer can pair it with its request.
        if (responseCmd != 0) {
            result = sendResponse(imService.getAccount(), contentId, responseCmd, token, imResponseObject);
        }
        return result;
        
    }
    
    /**
     * Marshals the response object to bytes and sends it as a Packet with the original content id,
     * the response command and the request token. Any exception during encoding, the byte-array
     * cast or the send is logged and reported as Z7_E_INVALID_DATA.
     */
    private Z7Result sendResponse(Z7Account account, short contentId, short command, Object token, Z7IMResponse imResponseObject)
    {
        Z7Result result;
        Object marshallObject;
        try {
            marshallObject = Marshaller.encode(imResponseObject);
            account.getConnection().response(new Packet(contentId, command,
                (byte[])marshallObject, 
                token));
            result = Z7Result.Z7_OK;
        }
        catch(Exception e) {
            Z7Logger.e(TAG, "failed requestReceived", e);
            return Z7Result.Z7_E_INVALID_DATA;
        }
        return result;
    }
    
    /**
     * Queues contact writes on the batch for each valid entry in a roster update and returns the
     * user ids written. A complete update is treated as the whole server roster: matched local
     * entries are merged, and unmatched local entries are deleted. A partial update changes only
     * the entries it lists and can carry explicit delete requests.
     */
    private ArrayList<String> processImRosterUpdateReqeust(Z7PendingImOperations batch, Z7ClientInstantMessagingService imService, Z7RosterUpdateRequest message)
    {
        ArrayList<String> changedRoster = new ArrayList<String>();
        // Each entry matched in a complete update is removed from this map, so after the loop the
        // map holds exactly the local contacts that the server did not list.
        HashMap<String, Z7ClientRosterEntry> oldRosterLookup = imService.getRoster();
        
        List<IntArrayMap> roster = message.getRoster();
        IntArrayMap clientRosterEntry;
        
        // Tracks user ids queued in this request. An id with no local entry that is already here
        // is skipped, so the same new user is never inserted twice from one request.
        ArrayList<String> pendingAddRoster = new ArrayList<String>();
        
        if (message.isComplete()) {
            Iterator<IntArrayMap> iterator = roster.iterator();
            while (iterator.hasNext()) {
                clientRosterEntry = iterator.next();
                Z7ClientRosterEntry entry = new Z7ClientRosterEntry(clientRosterEntry);
                // Because the match removes the entry, a user listed twice in a complete update
                // finds no old entry the second time. Example: local roster {a}, server list [a,
                // a]: the first a updates the local entry and goes into pendingAddRoster, and the
                // second a finds null and is skipped as a duplicate.
                Z7ClientRosterEntry oldEntry = oldRosterLookup.remove(entry.getUserId());

                if (oldEntry == null) {
                    // Server has this user, but it is not in the local roster
                    Z7Logger.v(TAG, "entry not found." + entry.getUserId());
                } else {
                    
                    // Update with new data
                    for (int i = 0; i < entry.size(); i++) {
                        int key = entry.getKeyAt(i);
                        if (key != Z7ExtConstants.Z7Constants.Z7_KEY_IM_USER_ID) {
                            Object value = entry.get(key);
                            if (value == null) {
                                oldEntry.remove(key);
                            } else {
                                oldEntry.put(key, value);
                            }
                        }
                    }
                    
                    // Presence is cleared after the merge, so presence held locally before does
                    // not survive a complete roster update.
                    oldEntry.clearPresence();
                }
                // An entry with no presence type gets type 7 only when there is no local entry or
                // the local entry's presence type is 0.
                if (!entry.hasPresenceType()) {     // Force offline presence if none exist.
                    if (oldEntry == null || (oldEntry.getPresenceType() == 0)) {
                        entry.setPresenceType(7);
                    }
                }
                if (!entry.isSubscriptionStatusesCorrect()) {
                    // entries with bad subscription statuses can not be updated
                    continue;
                }
				
                String userId = entry.getUserId();
                if (oldEntry == null && pendingAddRoster.contains(userId)) { 
                    Z7Logger.w(TAG, "Ignore adding duplicated buddy " + userId);
                    continue;
                }
                // entry is valid, insert
                imService.insertOrUpdateContactOp(batch, entry, oldEntry);
                changedRoster.add(userId);
				pendingAddRoster.add(userId);
            }
            
            // delete roster which could not be found on server
            for (Z7ClientRosterEntry deleteEntry: oldRosterLookup.values()) {
                if (deleteEntry.getLocalToSubscriptionStatus() == 3
                        && deleteEntry.getFromSubscriptionStatus() == 0) {
                    // Users with pending invited requests are not defined in the contact list, but they should not be deleted.
                    continue;
                }
                // deleteContact takes no batch, so these deletions do not wait for applyBatch and
                // are not in the returned list.
                imService.deleteContact(deleteEntry);
            }
            
        } else {
            // not complete, just process the roster
            for(IntArrayMap e : roster) {
                Z7ClientRosterEntry entry = new Z7ClientRosterEntry(e);
                
                // An entry flagged for deletion is removed immediately and skips every check
                // below, including the subscription status check.
                if (entry.hasDeleteRequest()) {
                    if (entry.isDeleteRequest()) {
                        // delete roster entry immediately if we are requested
                        imService.deleteContact(entry);
                        continue;
                    }
                }
                
                // Unlike the complete branch, get is used and not remove, so an existing user
                // listed twice is queued for update twice; only duplicates with no local entry are
                // skipped.
                Z7ClientRosterEntry oldEntry = oldRosterLookup.get(entry.getUserId());
                if (!entry.hasPresenceType()) {     // Force offline presence if none exist.
                    if (oldEntry == null || (oldEntry.getPresenceType() == 0)) {
                        entry.setPresenceType(7);
                    }
                }
                // Entries whose subscription statuses fail the check are dropped silently and are
                // not reported as changed.
                if (!entry.isSubscriptionStatusesCorrect()) {
                    // entries with bad subscription statuses can not be updated.
                    continue;
                }

				String userId = entry.getUserId();
                if (oldEntry == null && pendingAddRoster.contains(userId)) { 
                    Z7Logger.w(TAG, "Ignore adding duplicated buddy " + userId);
                    continue;
                }
                // entry is valid, insert
                imService.insertOrUpdateContactOp(batch, entry, oldEntry);
                changedRoster.add(userId);
				pendingAddRoster.add(userId);
            }
        }
		pendingAddRoster.clear();
        return changedRoster;
    }
    
    /**
     * Called by responseReceived for command 18. It decodes an avatar data response, stores the
     * image through the avatar manager only for users in the local roster, and queues a
     * roster-updated notification for that user. A null or error response is only logged, and both
     * still return Z7_OK.
     */
    public Z7Result handleAvatarCommand(
            Z7ClientInstantMessagingService imService,
            InputStream contentStream)
    {
        Z7AvatarDataResponse response;
        try {
            response = new Z7AvatarDataResponse((IntArrayMap)Marshaller.decode(contentStream));
        }
        catch (Exception e) {
            Z7Logger.e(TAG, "failed requestReceived", e);
            // Only a decode exception gives a result other than Z7_OK.
            return Z7Result.Z7_E_INVALID_DATA;
        }
        
        if (response == null) {
            // Failed to deserialize
            Z7Logger.w(TAG, "Received a null avatar data response");
        } else if (response.hasError()) {
            // The avatar data response had an error
            Z7Logger.w(TAG, "Received avatar data response with error: " 
                + response.getError().toString());
        } else {
            // This uses the one-argument getRosterEntry, unlike the two-argument call in
            // requestReceived.
            Z7ClientRosterEntry entry = imService.getRosterEntry(response.getUserId());
            if (entry != null) {
                Z7Logger.v(TAG, "Received successful avatar data response for userId: "
                    + response.getUserId());

                imService.getAvatarManager().avatarReceived(
                    response.getUserId(),
                    response.getImageData(),
                    response.getImageType());
                ArrayList<String> changedRoster = new ArrayList<String>();
                changedRoster.add(entry.getUserId());
                imService.getTaskProcessor().addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
            } else {
                // roster entry doesn't exist, ignore the response
            }
        }
        return Z7Result.Z7_OK;
    }
    

    /**
     * Handles responses to requests the client sent. Command 18 is avatar data; every other
     * response is decoded as a Z7IMOperationModeChangeResponse and read only for its error and
     * invite flag. The token is the id of the client task that sent the request and is used to
     * complete that task or report its error.
     */
    @Override
    public Z7Result responseReceived(Object token, Z7TransportPacketHeader header,
            short contentId, short commandId, InputStream contentStream) 
    {
        Z7Logger.v(TAG, "Received response to IM request");
        
        byte accountId = header.getDestinationAddress().getInstanceId();
        Z7ClientInstantMessagingService imService;
        Z7Result result;
        try {
            imService = m_factory.getIMService(accountId);
        } catch (RemoteException e) {
            return Z7Result.Z7_E_NOT_READY;
        }
        if (commandId == 18) {
            // The avatar data response
            result = handleAvatarCommand(imService, contentStream);
        } else {
            result = Z7Result.Z7_OK;
            Z7IMOperationModeChangeResponse response;
            try {
                response = new Z7IMOperationModeChangeResponse((IntArrayMap)Marshaller.decode(contentStream));
            }
            catch (Exception e) {
                Z7Logger.e(TAG, "failed requestReceived", e);
                return Z7Result.Z7_E_INVALID_DATA;
            }
    
            // A response counts as successful when it is null, has no error flag, or has a null
            // error.
            if (response == null || !response.hasError() || response.getError() == null) {
                // No error returned
                if (token != null) {
                    // The token is cast to int, so it must hold the task id as an Integer.
                    Z7ClientTask pTask = imService.getTaskProcessor().getTask((int)token);
                    if (pTask != null)
                    {
                        // Only the task types listed with cases are completed here. For example,
                        // Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE with the out-of-band invite flag set
                        // stores the new nickname, sends the SMS invite, falls through to break,
                        // and is then marked OK with its callback scheduled.
                        switch((Z7ClientIMTaskType)pTask.getTaskType()) {
                        case Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE:
                            // Special case for changing the roster of the owner
                            // itself
                            Z7Account account = m_cache.getAccountById(accountId);
                            
                            if (account == null || account.getCache() == null){
                                Z7Logger.e(TAG, "The account doesn't exist for this ID! " + accountId + " - returning Z7_E_FAIL");
                                // When the account is missing, the method returns before the task
                                // is marked OK, so the owner roster change task is left
                                // uncompleted.
                                return Z7Result.Z7_E_FAIL;
                            }
                            
                            // The task's request data is the roster entry that was sent, so the
                            // stored nickname is the one the client asked for.
                            String newName = ((Z7RosterEntry)pTask.getTaskRequestData()).getNickname();
                            account.setNickname(newName);
                            // fall through
                        case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
                            // Send an out-of-band invite if the server asks for it
                            if (response.getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_IM_INVITE_OUT_BAND, false)) {
                                Z7RosterEntry rosterEntry = (Z7RosterEntry)pTask.getTaskRequestData();
                                imService.sendSMSInvite(rosterEntry.getUserId(),
                                        rosterEntry.getExternalInviteEntry().getInviteMessage());
                            }
                        // Z7_TASK_IM_MODIFY_ROSTER_ENTRY falls through to here whether or not an
                        // invite was sent, so it is completed like the other listed types.
                        case Z7_TASK_IM_SEND_PRESENCE_UPDATE:
                        case Z7_TASK_IM_SEND_MESSAGE:
                        case Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE:
                            break;
                        default:
                            // other tasks are not completed here
                            return result;
                        }
                        // Reached only through the break; each listed task is set to OK before its
                        // callback is scheduled, so the callback sees the final state.
                        pTask.updateTaskState(Z7ClientTask.Z7ClientTaskState.Z7_TASK_STATE_OK);
                        pTask.scheduleCallback();
                    }
                }
            } else { 
                // Error returned: unless the task handles it, treat it as a gateway error;
                // a not logged in error means the gateway was taken over
                {
                    boolean bHandled = false;
                    if (token != null) {
                        Z7ClientTask pTask = imService.getTaskProcessor().getTask((int)token);
                        if (pTask != null)
                        {
                            // Only these three task types take the error themselves. An error for
                            // any other type, including an owner roster change or an operation
                            // mode change, or with no matching task, goes to the gateway status
                            // handling below.
                            switch((Z7ClientIMTaskType)pTask.getTaskType()) {
                            case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
                            case Z7_TASK_IM_SEND_PRESENCE_UPDATE:
                            case Z7_TASK_IM_SEND_MESSAGE:
                                pTask.setError(response.getError());
                                pTask.scheduleCallback();
                                bHandled = true;
                                break;
                            }
                        }
                    }
                    if (!bHandled)
                    {
                        Z7Logger.v(TAG, "Received an error response to IM request " + response.getError().toString());
                        // no work should be done, if we are offline (operation mode 0)
                        if (imService.getOperationMode() != 0) {
                            if (response.getError().getErrorCode() == Z7ErrorCode.Z7_ERR_NOT_LOGGED_IN)
                            {  
                                imService.processGatewayStatus(Z7GatewayStatus.Z7_GATEWAY_OVER_TAKEN);
                            } 
                            else
                            {
                                imService.processGatewayStatus(Z7GatewayStatus.Z7_GATEWAY_ERROR);
                            }
                        }
                    }
                }
            }
        }
        
        return result;
        
    }

    /**
     * Delivery outcomes are only logged; the token and reason code are not used to update any
     * task.
     */
    @Override
    public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
        Z7Logger.e(TAG, "sendFailed");
    }

    @Override
    public void sendSucceeded(Z7TransportAddress source, Object token) {
        Z7Logger.e(TAG, "sendSucceeded");
        
    }

    @Override
    public void sendTimedOut(Z7TransportAddress source, Object token) {
        Z7Logger.e(TAG, "sendTimedOut");
    }
    
}
