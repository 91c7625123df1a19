/*
 * Routes provisioning traffic from a FilterTransport and builds the outgoing provisioning
 * messages, including Diffie-Hellman key agreement with a relay and with device endpoints.
 * processInput, processOutput and processSignal each deserialize a FeedEntry, release the stream
 * and switch on feed and command to a private handler. The handlers derive session keys from an
 * identity shared secret and an ephemeral shared secret, then persist a TransportProfile in the
 * PropertyStore. Results reach subclasses through the abstract hooks, either directly or through
 * dispatchCallback from HandlerCallback. Renewal state lives in maps keyed by the device address
 * with code 0, so a response must come from the device the request was sent to.
 */
package com.pelvitec.provisioning;

import com.pelvitec.crypto.CryptoUtils;
import com.pelvitec.token.Result;
import com.pelvitec.util.ByteUtils;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import app.logging.TagLogger;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * ProvisioningHandler dispatches all incoming data for requests and responses to
 * the appropriate handler that will process the data to sent them via callbacks.
 *
 */
public abstract class ProvisioningHandler implements StreamHandler {

    private static final TagLogger log = TagLogger.forName("com.pelvitec.transport.Z7ProvisioningContentHandler");

    protected FilterTransport transport = null;
    protected PropertyStore store = null;

    /**
     * Starts at -1 and is incremented before use, so the first RegisterDiffieHellman request
     * carries id 0.
     */
    protected int requestCounter = -1;
    /**
     * Maps a device address (code 0) to the Integer id of the latest RegisterDiffieHellman request
     * sent to it. Each new request overwrites the entry, so only the newest id is accepted in the
     * response.
     */
    protected HashMap requestIds = new HashMap(); 

    /**
     * Generated ephemeral private key used during handshake.
     */
    protected byte[] ephemeralPrivateKey = null;
    /**
     * Ephemeral private keys of renewals in flight, keyed like requestIds.
     * sendRegisterDiffieHellman puts them and handleRegisterDiffieHellmanResponse removes them, so
     * a second response for the same device finds no key.
     */
    protected HashMap pendingPrivateKeys = new HashMap();
    /**
     * Renewal requests sent per device since the last successful renewal. The parity of this count
     * chooses the send flag, and a successful response clears the entry.
     */
    protected HashMap sendCounts = new HashMap();

    /**
     * Used as the type of localEndpoint and sent as field 16 in NACK detail requests.
     */
    protected int clientType;
    protected TransportAddress localEndpoint;

    public ProvisioningHandler(FilterTransport transport, PropertyStore store, int clientType) {
        this.transport = transport;
        this.store = store;
        this.clientType = clientType;
        // Target for sends that have no explicit device: relay registration, challenge replies,
        // NACK detail requests and profile updates sent with a null device.
        this.localEndpoint = new TransportAddress(clientType, 1, (byte)0);
        
        // The transport delivers ids 1 to 4 to this object, which then routes them through
        // processInput, processOutput or processSignal.
        this.transport.registerHandler((byte)0, (short)1, this);
        this.transport.registerHandler((byte)0, (short)2, this);
        this.transport.registerHandler((byte)0, (short)3, this);
        this.transport.registerHandler((byte)0, (short)4, this);

        this.transport.registerCommand((short)1, -1);

        this.transport.registerCommand((short)3, 1);
        this.transport.registerCommand((short)3, 2);
        this.transport.registerCommand((short)3, 9);
        this.transport.registerCommand((short)3, 10);
        this.transport.registerCommand((short)3, 11);
        this.transport.registerCommand((short)3, 12);
    }

    /**
     * Send an updated device profile.
     */
    public Result sendUpdateProfile(byte messageId, ResponseListener callback, Object context, TransportAddress device, DeviceInfoMessage profile)
    {
        log.info("-->Provision.UpdateProfile");
        
        FeedEntry request = new FeedEntry();
        // Field 19 is the profile field used by every profile-bearing message here; encodeProfile
        // serializes it and encrypts it with the default key, and a null profile gives a null
        // value.
        request.put(19, encodeProfile(profile));
        
        // A null device means the update goes to this client's own endpoint.
        if (device == null)
            device = localEndpoint;

        // Feed 3, command 3 is the pair that processInput routes to handleUpdateProfile on the
        // receiving side.
        return transport.sendRequest(messageId, device, (short)3, (short)3, request, callback, context);
    }

    /**
     * Sends this client's public key, and an ephemeral public key, to the given device.
     *
     * @param messageId Message identifier.
     * @param context     Context object.
     * @param device      Target device address.
     */
    public Result sendRegisterDiffieHellman(byte messageId, Object context, TransportAddress device)
    {
        // The persistent identity public key. Its private half, from getRawBytes, is used in every
        // identity agreement in this class.
        byte[] pubKey = store.getBytes();        

        FeedEntry request = new FeedEntry();
        request.put(19, encodeProfile(store.getStore()));

        log.info("-->Provision.RegisterDiffieHellman");
        request.put(6, pubKey);
        // Index 0 of the generated pair is kept as the private half and index 1 is sent as the
        // public half, as everywhere else in this class.
        Object[] keyPair = CryptoUtils.generateKeyPair();
        request.put(7, keyPair[1]);
        // Normalizing to code 0 makes the key match the one handleRegisterDiffieHellmanResponse
        // builds from the response source, whatever code the caller passed.
        TransportAddress ttDevice = new TransportAddress(device, (byte)0);

        // A newer request to the same device replaces the pending key, so only the latest request
        // can complete the agreement.
        pendingPrivateKeys.put(ttDevice, (byte[]) keyPair[0]);

        // Add request counter to map
        requestCounter++;

        requestIds.put(ttDevice, new Integer(requestCounter));

        // Count the requests sent to this device
        Integer count = (Integer) sendCounts.get(ttDevice);
        // Worked count: the first send stores 1, so the flag below is false; the second stores 2,
        // so the flag is true. The pattern alternates until a successful response removes the
        // entry.
        int dispcount = (count == null) ? 0 : count.intValue();
        dispcount++;
        sendCounts.put(ttDevice, new Integer(dispcount));

        // Field 73 carries the request id; processRenewalRequest echoes it back so the response
        // can be matched.
        request.put(73, new Integer(requestCounter));

        // Feed 3, command 1 is routed by processOutput to processRenewalRequest. Callback id 2
        // makes transport failures reach onRequestError with this context.
        return transport.sendRequestWithFlag(messageId, device, (short)3,
                (short)1, request, new HandlerCallback(this, (short)2), context, (dispcount & 0x01) == 0);
    }

    /**
     * Ask the remote client for details regarding the source of delivery failure.
     */
    public Result sendNackCode(byte messageId, Object context, TransportAddress device, byte nackCode)
    {
        log.fine("Sending get NACK code details to: "+device+", nackCode: "+nackCode);
        FeedEntry request = new FeedEntry();
        // The request names the failed delivery by our client type, the target's device id and
        // code, and the NACK code, in fields 16, 17, 30 and 79.
        request.put(16, new Integer(this.clientType));
        request.put(17, new Integer(device.getDeviceId()));
        request.put(30, new Short((short)device.getCode()));
        request.put(79, new Short((short)nackCode));

        // This goes to the local endpoint rather than the device. Callback id 3 routes send
        // failures to onErrorWithCode with a NACK code of 0, while a feed 2, command 30 signal
        // reaches onErrorWithCode through notifyResult.
        return transport.sendControlRequest(messageId,
                localEndpoint,
                (short)2,
                (short)29,
                request, new HandlerCallback(this, (short)3), context);
    }

    @Override
    public Result processInput(Object context, PacketHeader header, short feed, short command, InputStream data)
    {
        if( log.isFineEnabled() )
        {
            log.fine("ProvisioningContentHandler received data [contentId: " + feed + ", commandId: " + command +
                    "] from " + header.getSourceAddress() );
        }

        FeedEntry args = null;

        try
        {
            // Any exception, including a ClassCastException when the payload is not a FeedEntry,
            // is answered with a NACK of code -1 instead of an ACK.
            args = (FeedEntry) Serializer.read( data );
        }
        catch ( Exception ex )
        {
            log.warning( "error parsing provisioning rpc", ex );
            
            return transport.sendNack(header.getDestinationAddress().getCode(), header.getSourceAddress(), context, false, 
                    (byte)-1);
        }
        finally
        {
            // Runs on both the success path and the early return from the catch, so the stream is
            // always handed back to its IoTask.
            if( data instanceof IoTask )
            {
                try
                {
                    ((IoTask)data).perform();
                }
                catch ( IOException ioex )
                {
                    log.severe( "Unable to clean up the inputstream", ioex );
                }
            }
        }

        // The ACK follows a successful parse and comes before routing, so a message that is later
        // rejected or unknown has still been acknowledged.
        transport.sendAck( header.getDestinationAddress().getCode(), header.getSourceAddress(), context );
        
        boolean handled = true;
        Result result = Result.OK;

        switch( feed )
        {
            case 1:
            {
                // unauthenticated data is only accepted from the directory service
                if (header.getSourceAddress().getDeviceId() != 1)
                {
                    log.severe("Unauthenticated data received from source other than directory service - not processing.");
                    return Result.REJECTED;
                }

                switch ( command )
                {
                    case 1:
                    {
                        // Passing false means an existing relay key leads to a normal challenge
                        // response.
                        result = processChallenge(args, false);
                        break;
                    }

                    case 8:
                    {
                        // Field 1 carries the Failure that the relay reports.
                        Failure failure = args.getFailure( 1 );
                        log.warning("got registration invalid message from relay: "+failure);
                        onRegistrationInvalid(failure);
                        break;
                    }

                    case 10:
                    {
                        Failure failure = args.getFailure( 1 );
                        log.warning("got challenge invalid message from relay: "+failure);
                        onChallengeInvalid(failure);
                        break;
                    }

                    default:
                    {
                        handled = false;
                        break;
                    }
                }

                break;
            }
            
            case 3:
            {            
                switch ( command )
                {
                    case 3:
                    {
                        handleUpdateProfile(header, args);
                        break;
                    }

                    case 4:
                    {
                        onRegisterRequest(header, args);
                        break;
                    }

                    case 8:
                    {
                        onRelayInvalid(header, args);
                        break;
                    }

                    default:
                    {
                        handled = false;
                        break;
                    }
                }

                break;
            }
            
            default:
            {
                handled = false;
                break;
            }
        }

        // Unrecognized feed and command pairs fall through to onUnknownData, which by default
        // sends a NACK with code 28.
        if( !handled )
        {
            result = onUnknownData(context, header, feed, command, args);
        }

        return result;
    }

    /**
     * Handles a request received from the transport.
     */
    @Override
    public Result processOutput(Object context, PacketHeader header, short feed, short command, InputStream data)
    {        
        if( log.isFineEnabled() )
        {
            log.fine("ProvisioningContentHandler received request [contentId: " + feed + ", commandId: " + command +
                    "] from " + header.getSourceAddress() );
        }

        FeedEntry args = null;

        try
        {                        
            // As in processInput, a parse failure is answered with a NACK of code -1 and the
            // stream is still released.
            args = (FeedEntry) Serializer.read( data );
        }
        catch ( Exception ex )
        {
            log.warning( "error parsing provisioning rpc", ex );
            
            return transport.sendNack(header.getDestinationAddress().getCode(), header.getSourceAddress(), context, false, 
                    (byte)-1);
        }
        finally
        {
            if( data instanceof IoTask )
            {
                try
                {
                    ((IoTask)data).perform();
                }
                catch ( IOException ioex )
                {
                    log.severe( "Unable to clean up the inputstream", ioex );
                }
            }
        }

        // The ACK is sent before the renewal is handled, and processRenewalRequest then sends its
        // own response message.
        transport.sendAck( header.getDestinationAddress().getCode(), header.getSourceAddress(), context );

        boolean handled = true;
        Result result = Result.OK;
        
        switch( feed )
        {
            case 3:
            {
                switch ( command )
                {
                    case 1:
                    {                        
                        // Only feed 3, command 1 is served here, which is the pair
                        // sendRegisterDiffieHellman uses.
                        result = processRenewalRequest( header, context, args);
                        break;
                    }

                    default:
                    {
                        handled = false;
                        break;
                    }
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }
        
        if( !handled )
        {
            // The default onUnknownRequest only logs and returns OK.
            result = onUnknownRequest(context, header, feed, command, args);
        }

        return result;
    }

    @Override
    public Result processSignal(Object context, PacketHeader header, short contentId, short commandId,
                              InputStream data )
    {
        if( log.isFineEnabled() )
        {
            log.fine("ProvisioningContentHandler received response [contentId: " + contentId +
                    ", commandId: " + commandId + "] from " + header.getSourceAddress() );
        }

        FeedEntry args = null;
        
        try
        {
            // Response signals are never acknowledged, and a parse failure is only logged and
            // reported as OK.
            args = (FeedEntry) Serializer.read( data );
        }
        catch ( Exception e )
        {
            log.warning("error parsing provisioning rpc", e);

            return Result.OK;
        }
        finally
        {
            if( data instanceof IoTask )
            {
                try
                {
                    ((IoTask)data).perform();
                }
                catch ( IOException ioex )
                {
                    log.severe( "Unable to clean up the inputstream", ioex );
                }
            }
        }

        boolean handled = true;
        Result result = Result.OK;

        switch( contentId )
        {
            case 1:
            {
                switch ( commandId )
                {
                    case 5:
                    {
                        // Feed 1, command 5 completes the unauthenticated relay registration that
                        // sendUnauthRegistration starts.
                        handleRegistrationResult(header, args);
                        break;
                    }

                    case 7:
                    {
                        handleProfileResponse(header, args);
                        break;
                    }

                    default:
                    {
                        handled = false;
                        break;
                    }
                }

                break;
            }

            case 2:
            {
                switch ( commandId )
                {
                    case 30:
                    {
                        // Feed 2, command 30 carries a failure and a NACK code for
                        // onErrorWithCode.
                        notifyResult(header, context, args);
                        break;
                    }

                    default:
                    {
                        handled = false;
                        break;
                    }
                }

                break;
            }

            case 3:
            {
                switch ( commandId )
                {
                    case 2:
                    {
                        // Feed 3, command 2 is the reply that processRenewalRequest sends to a
                        // renewal request.
                        handleRegisterDiffieHellmanResponse(header, context, args);
                        break;
                    }

                    default:
                    {
                        handled = false;
                        break;
                    }
                }

                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if( !handled )
        {
            result = onUnknownResponse(context, header, contentId, commandId, args);
        }

        return result;
    }

    protected Result onUnknownData(Object context, PacketHeader header, short contentId, short commandId,
            FeedEntry data )
    {
        log.severe("dataReceived: Unknown response commandId " + commandId + " for contentId " + contentId );
        
        // The NACK is sent from the address the data was sent to, back to its source, so the
        // sender learns the pair was not handled.
        return transport.sendNack(header.getDestinationAddress().getCode(), header.getSourceAddress(), context, false, (byte)28);
    }

    protected Result onUnknownRequest(Object context, PacketHeader header, short contentId, short commandId,
            FeedEntry data )
    {
        log.severe("requestReceived: Unknown response commandId " + commandId + " for contentId " + contentId );
        
        return Result.OK;
    }

    protected Result onUnknownResponse(Object context, PacketHeader header, short contentId, short commandId, 
            FeedEntry data )
    {
        log.severe("responseReceived: Unknown response commandId " + commandId + " for contentId " + contentId );
        
        return Result.OK;
    }
    

    /**
     * On challenge received, handle response.
     * @param entry challenge arguments
     * @param challengeInvalidOccurred whether the relay key has just been invalidated
     */
    private Result processChallenge(FeedEntry entry, boolean challengeInvalidOccurred)
    {
        Result result = Result.OK;

        // Field 2 holds the challenge bytes; without them the failure goes to onError and the
        // method still returns OK.
        byte[] data = entry.getByteArray(2);

        if (data == null)
        {
            log.warning("missing arguments for challenge");
            
            onError(new Failure( ErrorCode.REGISTRATION_FAILED, "missing challenge"));

            return result;
        }

        Result[] perr = new Result[1];

        // The profile stored for code 0 with no address holds the relay key, if any.
        TransportProfile tp = this.store.readArray((byte)0, null, perr);
        byte[] relayKey = (tp == null) ? null : tp.getKeyData();

        // Protocol version 4 always takes the predefined-key path, even when a relay key is
        // stored. Otherwise a missing relay key starts an unauthenticated registration, and a
        // present one gets a challenge response.
        if (relayKey == null || this.store.getStore().getProtocolVersion() == 4)
        {
            if (this.store.getStore().getProtocolVersion() == 4)
            {
                byte[] predefinedKey = this.store.getRawBytes();

                if (predefinedKey != null)
                {
                    // The challenge is answered with an HMAC keyed by the predefined key, and the
                    // registration callback later reports the outcome through onError.
                    byte[] mac = CryptoUtils.hmac(predefinedKey, data);
                    
                    if (log.isFineEnabled())
                    {
                        log.fine("registering predefined service with relay");
                    }
                    
                    return sendPredefinedRegistration(mac);
                }
                else
                {                    
                    log.severe("relay key was null for pre-defined service");
                    
                    onError( new Failure( ErrorCode.REGISTRATION_FAILED, "relay key was null for pre-defined service"));

                    return result;
                }
            }
            else
            {
                // With no key shared yet, the challenge is encrypted with the default key and sent
                // along with the identity public key.
                byte[] challengeEncrypted = CryptoUtils.encrypt(CryptoUtils.defaultKey, data);
                
                if (log.isFineEnabled())
                {
                    log.fine("not yet registered with relay, initiating registration");
                }
    
                return sendUnauthRegistration(this.store.getBytes(), challengeEncrypted);
            }
        }
        else
        {
            //we are already registered with the relay, try to respond to the challange
            //and see what happens
            if (challengeInvalidOccurred) {
                log.severe("relay key was not null after it was invalidated");
                
                onError(new Failure( ErrorCode.REGISTRATION_FAILED, "relay key was not null after it was invalidated"));

                return result;
            }

            if (log.isFineEnabled())
            {
                log.fine("already registered with relay, issuing challenge response");
            }
            
            // The HMAC of the challenge under the relay key proves this client still holds the key
            // from an earlier registration.
            byte[] mac = CryptoUtils.hmac(relayKey, data);
            
            result = sendChallengeResponse(mac);

            // onError with a null failure is the success signal used throughout this class.
            onError((Failure) null);

            return result;
        }
    }

    private void handleRegistrationResult(PacketHeader pHeader, FeedEntry args)
     {
        // A failure in field 1 ends the registration through onError, and no key is derived.
        Failure failure =  args.getFailure( 1 );
        
        if (failure != null)
        {
            onError(failure);
        }
        else
        {            
            byte[] pubKey = args.getByteArray(6);

            // If no ephemeral host key was sent, default to the same key as identity public key
            byte[] ephemeralPubKey = args.getByteArray(7);
            if (ephemeralPubKey == null)
            {
                // Falling back to the identity key means the ephemeral agreement below still runs
                // when the relay sends no ephemeral key.
                ephemeralPubKey = pubKey;
            }

            DeviceInfoMessage profile = decodeProfile(args.getByteArray(19));

            if ((pubKey == null) || (profile == null))
            {
                onError( new Failure( ErrorCode.REGISTRATION_FAILED,  "missing parameters"));

                return;
            }

            // The identity shared secret comes from our persistent private key and the relay's
            // identity public key.
            byte[] sharedSecret = CryptoUtils.agree(this.store.getRawBytes(), pubKey);

            if (sharedSecret == null)
            {
                onError(new Failure( ErrorCode.REGISTRATION_FAILED,  "failed to generate shared secret"));

                return;
            }

            // ephemeralPrivateKey is set only by sendUnauthRegistration, so this result can be
            // completed only after that registration ran in this instance.
            if (this.ephemeralPrivateKey == null){
                onError( new Failure( ErrorCode.REGISTRATION_FAILED,  "ephemeral private key lost during negotiation"));
                return;
            }

            byte[] ephemeralSharedSecret = CryptoUtils.agree(this.ephemeralPrivateKey, ephemeralPubKey);

            if (ephemeralSharedSecret == null) {
                onError( new Failure( ErrorCode.REGISTRATION_FAILED,  "failed to generate ephemeral shared secret"));
                return;
            }

            // The ephemeral secret comes first and the identity secret second. No addresses are
            // mixed in, unlike the renewal derivations.
            byte[] key = CryptoUtils.deriveKey(ephemeralSharedSecret, sharedSecret, null, null);

            if (key == null)
            {
                onError( new Failure( ErrorCode.REGISTRATION_FAILED,  "failed to derive AES key"));

                return;
            }

            TransportAddress ep = pHeader.getDestinationAddress();

            // The stored profile holds the relay's decoded profile, the options both sides
            // support, the derived key and the relay's identity public key.
            TransportProfile tp = new TransportProfile(profile, intersectCapabilities(profile, this.store.getStore()),
                    key, pubKey);

            // Keyed by the header's destination address; the next call to processChallenge looks
            // the relay key up under code 0.
            this.store.writeValue(ep, tp);

            onError((Failure) null);
        }
    }

    private void handleProfileResponse(PacketHeader pHeader,  FeedEntry args)
    {
        Failure failure =  args.getFailure( 1 );
        
        if (failure != null)
        {
            onError(failure);
        }
        else
        {        
            DeviceInfoMessage profile = decodeProfile( args.getByteArray( 19 ));

            if (profile == null)
            {
                onError(new Failure( ErrorCode.REGISTRATION_FAILED, "missing parameters"));

                return;
            }

            TransportAddress ep = pHeader.getDestinationAddress();

            // A profile response sets up no key agreement, so the endpoint is stored with the
            // default key and no public key.
            TransportProfile tp = new TransportProfile(profile, intersectCapabilities(profile,
                    this.store.getStore()), CryptoUtils.defaultKey, null);

            this.store.writeValue(ep, tp);

            onError((Failure) null);
        }
    }

    protected Result processRenewalRequest(PacketHeader header, Object context, FeedEntry args)
    {
        Failure failure = null;
        FeedEntry response = new FeedEntry();
        byte[] pubKey = args.getByteArray(6);
        // If no ephemeral public key was sent default to the host (identity) public key
        byte[] ephemeralPubKey = args.getByteArray(7);
        if (ephemeralPubKey == null){
            ephemeralPubKey = pubKey;
        }

        DeviceInfoMessage profile = decodeProfile( args.getByteArray( 19 ));
        // Runs before the null check below; negotiateKeyBits tolerates a null profile and then
        // returns 128.
        int keyBits = negotiateKeyBits(profile, this.store.getStore());

        byte[] hostSessionKey = null;

        // A missing identity key or profile still gets a response, carrying INVALID_REQUEST, and
        // nothing is persisted because hostSessionKey stays null.
        if ((pubKey == null) || (profile == null)){

            failure = new Failure( ErrorCode.INVALID_REQUEST);
            response.put(1, failure);

        }
        else {
            boolean errorEncountered = false;
            
            // Only unflagged requests are checked against the stored profile. A mismatch between
            // its session-key value and the received identity key leads to PUBLIC_KEY_MISMATCH and
            // no key.
            if (!header.isFlagged()){
                Result[] perr = new Result[1];
                TransportProfile tp = this.store.readArray(header.getDestinationAddress().getCode(),
                                                           header.getSourceAddress(), perr);
                if ((tp != null) && (tp.getSessionKey() != null)){
                    if (!ByteUtils.areEqual(tp.getSessionKey(), pubKey)){

                        errorEncountered = true;
                        // We've received a different public key than the one stored for this endpoint,
                        // which may indicate a phishing attempt. Send back an error instead.

                        log.severe("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");

                        failure = new Failure( ErrorCode.PUBLIC_KEY_MISMATCH);
                        response.put(1, failure);
                    }
                }
            }

            if (!errorEncountered){

                // Fetch our persistent private key and generate an ephemeral keypair
                byte[] prvKey = this.store.getRawBytes();
                Object[] keyPair = CryptoUtils.generateKeyPair();

                // Generate persistent secret and ephemeral secret
                byte[] persistentSharedSecret = CryptoUtils.agree(prvKey, pubKey);
                byte[] ephemeralSharedSecret = CryptoUtils.agree((byte[]) keyPair[0], ephemeralPubKey);

                // The key is derived from the ephemeral and identity secrets plus the requester's
                // address and the store root, sized by the negotiated key bits.
                hostSessionKey = CryptoUtils.deriveKeyBits(ephemeralSharedSecret, persistentSharedSecret, 
                        header.getSourceAddress(), this.store.getRoot(), keyBits);
            

                // Send our public keys and profile back to the device.
                response.put(6, this.store.getBytes());
                response.put(7, keyPair[1]);

                response.put(19, encodeProfile(this.store.getStore()));

                // Echo the request id back, if one was sent
                Object requestId = args.get(73);
                // The request id is echoed so handleRegisterDiffieHellmanResponse can check it
                // against requestIds.
                if (requestId != null){
                    response.put(73, requestId);
                }
            }
        }                                                                                    

        Result[] perr = new Result[1];
        // This snapshot of the endpoint is taken before any write and is passed to sendResponse.
        // If none exists, a placeholder is built from the received profile and identity key.
        TransportProfile tp = this.store.readArray(header.getDestinationAddress().getCode(), header.getSourceAddress(),
                perr);

        byte[] prevPubKey = null;
        TransportProfile profileBeforeMod = null;

        if (tp == null) {
            profileBeforeMod = new TransportProfile(profile, new ArrayList(), null, pubKey, null);
        } else {
            prevPubKey = tp.getKeyData();
            profileBeforeMod = (TransportProfile) tp.clone();
        }
        
        if (hostSessionKey != null){

            // If we have a session key, persist endpoint information

            Result result = this.store.readValue(header.getDestinationAddress().getCode(), header.getSourceAddress(), (prevPubKey == null) ? true : false,
                    new TransportProfile(profile, intersectCapabilities(profile, this.store.getStore()),
                            hostSessionKey, pubKey, prevPubKey));

            if (Result.isFailure(result)) {
                log.severe("Persisting endpoint info failed: " + result);

                // On a persistence failure the key material already in the response is dropped and
                // only PERSISTENCE_FAILED is returned.
                response = new FeedEntry();
                failure = new Failure( ErrorCode.PERSISTENCE_FAILED, result);
                response.put(1, failure);
            }
        }                

        // The reply goes on feed 3, command 2, and its flag argument is the inverse of the
        // request's flag.
        return this.transport.sendResponse(this.store.getRoot().getCode(), header.getSourceAddress(), (short)3,
                (short)2, response, context, !header.isFlagged(),
                (byte)1, false, profileBeforeMod);

    }

    private Result sendUnauthRegistration(byte[] pubKey, byte[] challenge)
    {
        log.info("-->Unauthenticated.RegisterDiffieHellman");
        
        FeedEntry entry = new FeedEntry();
        
        entry.put(6, pubKey);
        Object[] keyPair = CryptoUtils.generateKeyPair();

        entry.put(7, keyPair[1]);
        // This shared field is overwritten by each registration attempt, and
        // handleRegistrationResult uses whichever key was stored last.
        this.ephemeralPrivateKey = (byte[]) keyPair[0];

        entry.put(3, challenge);
        entry.put(19, encodeProfile(this.store.getStore()));

        // Feed 1, command 4 goes to the local endpoint with callback id 1, so send failures reach
        // onError.
        return this.transport.sendRequestWithFlag((byte)0, this.localEndpoint, (short)1,
                (short)4, entry,
                new HandlerCallback(this, (short)1), new Integer(1),
                true);
    }

    private Result sendChallengeResponse(byte[] mac)
    {
        log.info("-->Unauthenticated.ChallengeResponse");
        
        FeedEntry entry = new FeedEntry();
        
        entry.put(3, mac);

        // No listener is attached, so a failure to send the challenge response reaches no hook.
        return this.transport.sendRequestWithFlags((byte)0, this.localEndpoint, (short)1,
                (short)2, entry, null,
                null, false, true);
    }

    private Result sendPredefinedRegistration(byte[] mac)
    {
        log.info("-->Unauthenticated.RegisterPredefinedService");
        
        FeedEntry entry = new FeedEntry();
        
        entry.put(3, mac);

        entry.put(19, encodeProfile(this.store.getStore()));

        // With no root the device id is 0.
        byte deviceId = this.store.getRoot() != null ? this.store.getRoot().getCode() : 0;

        // Callback id 1 makes send failures reach onError, the same as sendUnauthRegistration.
        return this.transport.sendRequestWithFlag(deviceId, this.localEndpoint, (short)1,
                (short)6, entry,
                new HandlerCallback(this, (short)1), new Integer(1), true);
    }

    /**
     * Decrypts and decodes a profile from a byte stream.
     *
     */
    public static DeviceInfoMessage decodeProfile(byte[] data)
    {
        DeviceInfoMessage result = null;

        if (data == null)
        {
            return null;
        }

        // decodeProfile returns null for null input, for a failed decryption, for a payload that
        // is not a FeedEntry, and for any exception thrown while deserializing.
        data = CryptoUtils.decrypt(CryptoUtils.defaultKey, data);

        if (data == null)
        {
            return null;
        }

        try
        {
            Object obj = Serializer.fromBytes(data);

            if (!(obj instanceof FeedEntry))
            {
                return null;
            }

            result = new DeviceInfoMessage((FeedEntry) obj);
        }
        catch (Exception ex)
        {
            log.warning("failed to decrypt/decode profile", ex);

            result = null;
        }

        return result;
    }

    /**
     * Encodes a profile and encrypts it.
     *
     */
    public static byte[] encodeProfile(DeviceInfoMessage data)
    {
        if (data == null)
        {
            return null;
        }

        try
        {
            byte[] profile = Serializer.toBytes(data);

            // An IOException while serializing is logged, and the profile becomes null, which
            // callers then put into field 19.
            return CryptoUtils.encrypt(CryptoUtils.defaultKey, profile);
        }
        catch (IOException e)
        {
            log.severe("failed to encode/encrypt profile", e);
        }

        return null;
    }

    /**
     * Returns the options supported by both profiles, keeping at most one
     * option from each of the 0x20, 0x40 and 0x60 groups.
     */
    public static List intersectCapabilities(DeviceInfoMessage client, DeviceInfoMessage server)
    {
        ArrayList result = new ArrayList();
        boolean addedOrds = false;
        boolean addedUrns = false;
        boolean addedService = false;

        if ((client == null) || (server == null))
        {
            return result;
        }

        List clientOptions = client.getOptions();
        List serverOptions = server.getOptions();

        if ((clientOptions == null) || (serverOptions == null))
        {
            return result;
        }

        // Options must be Short objects. The result keeps the client's order, and a duplicate
        // client option is added again unless its group already has an entry.
        for (Iterator cItr = clientOptions.iterator(); cItr.hasNext();)
        {
            boolean matched = false;
            Short cOpt = (Short) cItr.next();

            for (Iterator sItr = serverOptions.iterator(); !matched && sItr.hasNext();)
            {
                Short sOpt = (Short) sItr.next();

                if (cOpt.equals(sOpt))
                {
                    matched = true;
                }
            }

            if (matched)
            {
                short value = cOpt.shortValue();

                // Masking with 0x00E0 keeps bits 5 to 7. Example: with both sides offering 0x21,
                // 0x22, 0x41 and 0x05, the result is [0x21, 0x41, 0x05], because 0x22 shares group
                // 0x20 with 0x21, which was added first.
                if ((value & 0x00E0) == 0x0020)
                {
                    if (addedOrds)
                    {
                        continue;
                    }
                    else
                    {
                        addedOrds = true;
                    }
                }

                if ((value & 0x00E0) == 0x0040)
                {
                    if (addedUrns)
                    {
                        continue;
                    }
                    else
                    {
                        addedUrns = true;
                    }
                }

                if ((value & 0x00E0) == 0x0060)
                {
                    if (addedService)
                    {
                        continue;
                    }
                    else
                    {
                        addedService = true;
                    }
                }

                result.add(cOpt);
            }
        }

        if (log.isFineEnabled())
        {
            log.fine("they support: " + clientOptions + ", i support: " +
                    serverOptions + ", intersection: " + result);
        }

        return result;
    }

    /**
     * Returns the AES key size supported by both profiles, or 128 bits
     * when either of them lacks the capability.
     */
    protected int negotiateKeyBits(DeviceInfoMessage local, DeviceInfoMessage remote){
        int keyBits = 128;

        if (local != null && remote != null && local.hasCapability() && remote.hasCapability()){
            // Example: limits of 256 and 128 give 128. If either profile is null or lacks the
            // capability, the result stays 128.
            keyBits = Math.min(remote.getCapabilityLimit(), local.getCapabilityLimit());
            log.fine("AES encryption bits: " + keyBits);
        }

        return keyBits;
    }

    /**
     * Called by processInput for feed 3, command 4 after the ACK has been sent; the default does
     * nothing.
     */
    protected void onRegisterRequest(PacketHeader pHeader, FeedEntry args){
        // To override...
    }

    /**
     * Called by processInput for feed 3, command 8; the default does nothing.
     */
    protected void onRelayInvalid(PacketHeader pHeader, FeedEntry args){
        // To override...
    }

    protected void onRequestResponse(PacketHeader pHeader, Object context, FeedEntry args){
        // to override...
    }

    private void notifyResult(PacketHeader pHeader, Object context,  FeedEntry args)
    {        
        Failure failure = args.getFailure( 1 );

        // Field 80 holds the NACK code, and -1 stands for its absence.
        int nackcode = args.getInt( 80, -1);
        
        onErrorWithCode(context, failure, nackcode);
    }

    private void handleUpdateProfile(PacketHeader header,  FeedEntry args)
    {
        DeviceInfoMessage profile = decodeProfile( args.getByteArray( 19 ));

        if (profile == null)
        {
            log.warning("received invalid update profile request, ignoring");

            return;
        }

        Result[] ret = new Result[1];

        // An update from an endpoint with no stored profile is ignored, so updates cannot create
        // endpoints.
        TransportProfile tp = this.store.readArray(header.getDestinationAddress().getCode(), header.getSourceAddress(), ret);

        if (tp == null)
        {
            log.warning("received update profile for an unknown endpoint, ignoring");

            return;
        }

        // The stored key data is kept; only the profile and the common options are replaced before
        // the write-back, where false marks an existing endpoint.
        tp.setSession(profile);
        tp.setItems(intersectCapabilities(profile, this.store.getStore()));

        this.store.readValue(header.getDestinationAddress().getCode(), header.getSourceAddress(), false, tp);
        
        return;
    }

    /**
     * Handles a diffie-hellman response (renewal).
     *
     * @param pHeader Packet header.
     * @param context Packet context.
     * @param entry   Data entry.
     */
    private void handleRegisterDiffieHellmanResponse(PacketHeader pHeader, Object context, FeedEntry entry)
    {     
        Failure perr = entry.getFailure( 1 );
        // Code 0 matches the key used by sendRegisterDiffieHellman, so responses arriving with any
        // code find the same entry.
        TransportAddress ep = new TransportAddress(pHeader.getSourceAddress(), (byte)0);        
        // The pending key is removed before any check, so a response that is later dropped or
        // rejected still uses up the key.
        byte[] ephPrivKey = (byte[]) this.pendingPrivateKeys.remove(ep);

        // A response with neither a failure nor a pending key becomes INVALID_REQUEST, which is
        // reported to onRequestError.
        if (perr == null && ephPrivKey == null)
        {
            log.severe("Private key not found for client.");
            perr = new Failure( ErrorCode.INVALID_REQUEST);
        }

        if (perr == null)
        {
            int requestId = entry.getInt( 73 ,-1);
            int expInt = (this.requestIds.containsKey(ep)) ? ((Integer) this.requestIds.get(ep)).intValue() : -1;

            // A missing id (-1) is accepted. With no stored id, any present id is dropped.
            // Example: stored 4 and received 3 means the packet is dropped and no hook is called.
            if ((requestId != -1) && (requestId != expInt))
            {
                log.severe("Got register diffie-hellman response with mismatching request id - expected " +
                        this.requestCounter + " but got " + requestId + ". Dropping packet.");

                return;
            }

            byte[] pubKey = entry.getByteArray( 6 );
            byte[] ledfixEphemeralPublicKey = entry.getByteArray( 7 );

            // If no ephemeral public key was sent use the host (identity) public key instead.
            if (ledfixEphemeralPublicKey == null){
                ledfixEphemeralPublicKey = pubKey;
            }

            byte[] prvKey = this.store.getRawBytes();
            byte[] identitySharedSecret = CryptoUtils.agree(prvKey, pubKey);
            byte[] ephemeralSharedSecret = CryptoUtils.agree(ephPrivKey, ledfixEphemeralPublicKey);

            DeviceInfoMessage devInfo = decodeProfile( entry.getByteArray( 19 ) );
            int keyBits = negotiateKeyBits(devInfo, this.store.getStore());

            // Unlike processRenewalRequest, this side mixes in the header's destination and source
            // addresses, then the key is sized by the negotiated bits.
            byte[] key = CryptoUtils.deriveKeyBits(ephemeralSharedSecret, identitySharedSecret,
                    pHeader.getDestinationAddress(), pHeader.getSourceAddress(), keyBits);

            // The agreement and derivation above have already run, so a missing identity key, key
            // or profile is only caught here, as INVALID_REQUEST.
            if ((pubKey == null) || (key == null) || (devInfo == null))
            {
                perr = new Failure( ErrorCode.INVALID_REQUEST);
            }
            else
            {
                Result[] ret = new Result[1];
                TransportProfile existingProfile = this.store.readArray(pHeader.getDestinationAddress().getCode(),
                        pHeader.getSourceAddress(), ret);
                boolean publicKeyVerified = true;

                // As on the requesting side, only unflagged responses for an endpoint with a
                // stored session-key value are compared with the received identity key.
                if ((existingProfile != null) && (!pHeader.isFlagged()) && (existingProfile.getSessionKey() != null)){
                    if (!ByteUtils.areEqual(existingProfile.getSessionKey(), pubKey)){
                        publicKeyVerified = false;
                    }

                }

                if (!publicKeyVerified){

                    // If public key was not verified, we have a public key miscmatch during key-renewal
                    // and this may indicate a phising attempt...

                    log.severe("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");

                    perr = new Failure( ErrorCode.PUBLIC_KEY_MISMATCH);

                }
                else {
                    
                    TransportProfile tp = new TransportProfile(devInfo,
                            intersectCapabilities(devInfo, this.store.getStore()), key, pubKey);

                    // true marks a new endpoint when nothing was stored for it before.
                    this.store.readValue(pHeader.getDestinationAddress().getCode(), pHeader.getSourceAddress(), (existingProfile == null), tp);

                    // Clearing the count restarts the flag parity, so the next renewal to this
                    // device is sent with the flag false.
                    this.sendCounts.remove(ep);                
                }
            }
        }

        // A null failure signals that the renewal succeeded.
        onRequestError(context, perr);
    }

    /**
     * Maps HandlerCallback ids to hooks: 1 goes to onError, 2 to onRequestError and 3 to
     * onErrorWithCode with a NACK code of 0. Any other id is only logged.
     */
    public void dispatchCallback(Object context, TransportAddress device, Failure error, short callbackId){
        switch (callbackId){
            case 1:
                onError(error);
                break;

            case 2:
                onRequestError(context, error);
                break;

            case 3:
                onErrorWithCode(context, error, 0);

                break;

            default:
                log.severe("Unsupported callback id : " + callbackId);
                break;
        }
    }

    /**
     * A null failure passed to these hooks means success, as used by the handlers above.
     */
    public abstract void onError(Failure error);
    public abstract void onRequestError(Object context, Failure error);
    public abstract void onErrorWithCode(Object context, Failure error, int nackcode );
    public abstract void onRegistrationInvalid(Failure error);
    public abstract void onChallengeInvalid(Failure error);
}
