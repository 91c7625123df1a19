package com.pelvitec.transport;

import com.pelvitec.security.SecurityUtil;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.StringUtils;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Default implementation of Z7 Transport provisioning(RPC) API callback handler. To be overriden by the client who is
 * interested in receiving a async callbacks after calling provisioning APIs. It handles relay registration, endpoint
 * key negotiation, profile updates and NACK code detail lookups.
 */
public abstract class Z7ProvisioningContentHandler implements Z7TransportContentHandler
    {
    /** create debug logger for this class */
    private static final Logger m_logger = Logger.getLogger("com.pelvitec.transport.Z7ProvisioningContentHandler");

    /** the size of a token used when authenticating to different devices */
    public static final short TOKEN_SIZE = 256;

    /** the provisioning client callback IDs */
    public static final short CALLBACKID_ADDSTAGEDACCOUNT = 5;
    public static final short CALLBACKID_ADDISPSERVER = 20;
    public static final short CALLBACKID_DELETEACCOUNT = 7;
    public static final short CALLBACKID_DELETESTAGEDACCOUNT = 9;
    public static final short CALLBACKID_FULLDATARECOVERY = 15;
    public static final short CALLBACKID_GETAVAILABLECONNECTORS = 18;
    public static final short CALLBACKID_GETCONNECTORSUBSCRIPTIONINFO = 11;
    public static final short CALLBACKID_GETMIGRATIONINFO = 22;
    public static final short CALLBACKID_GETNACKCODEDETAILS = 3;
    public static final short CALLBACKID_INVALIDATE_CACHE = 23;
    public static final short CALLBACKID_LOGIN = 17;
    public static final short CALLBACKID_LOOKUPSERVICE = 16;
    public static final short CALLBACKID_RECOVERCLIENTLIST = 12;
    public static final short CALLBACKID_REGISTERCONNECTOR = 4;
    public static final short CALLBACKID_REGISTERENDPOINT = 2;
    public static final short CALLBACKID_RELAYREGISTRATION = 1;
    public static final short CALLBACKID_RENEWENCRYPTIONKEY = 13;
    public static final short CALLBACKID_SENDMARKETINGMAIL = 19;
    public static final short CALLBACKID_SENDPINGINVITEEMAIL = 24;
    public static final short CALLBACKID_UNREGISTERCONNECTOR = 8;
    public static final short CALLBACKID_UPDATEACCOUNT = 6;
    public static final short CALLBACKID_UPDATESTAGEDACCOUNT = 10;
    public static final short CALLBACKID_VALIDATEENCRYPTIONKEY = 14;
    public static final short CALLBACKID_VALIDATEURL = 21;

    /** the z7 transport multiplexer */
    protected Z7TransportMultiplexer m_transport = null;

    /** transport configuration settings */
    protected Z7TransportSettings m_settings = null;

    /** network operating centre ID */
    protected int m_nocId;

    /** directory service address */
    protected Z7TransportAddress m_directoryServiceAddress;

    /* Request id of the most recent endpoint registration, and the request id sent to each endpoint. */
    protected int m_requestId = -1;
    protected HashMap m_requestIds = new HashMap();     /* K=Z7TransportAddress (dest), V=Integer (request id) */

    /** private key for diffie-hellman key negotiation with the relay */
    protected byte[] m_relayEphemeralPrivateKey = null;

    protected HashMap m_ephemeralPrivateKeys = new HashMap(); /* K=Z7TransportAddress (source), V=byte[] (EphemeralPrivatekey) */
    protected HashMap m_keyNegotiationAttempts = new HashMap(); /* K=Z7TransportAddress (source), V=Integer (attempt number) */

    /**
     * Constructor.
     *
     * @param transport the Z7 transport multiplexer
     * @param settings transport configuration settings
     * @param nocId network operating centre ID
     */
    public Z7ProvisioningContentHandler(Z7TransportMultiplexer transport, Z7TransportSettings settings, int nocId)
        {
        m_transport = transport;
        m_settings = settings;
        m_nocId = nocId;
        m_directoryServiceAddress = new Z7TransportAddress(nocId, 1, (byte)0);

        /* register for content types... */
        transport.setContentHandler((byte) 0,
            (short) 1,
            this);
        transport.setContentHandler((byte) 0,
                (short) 2,
                this);
        transport.setContentHandler((byte) 0,
                (short) 3,
                this);
        transport.setContentHandler((byte) 0,
                (short) 4,
                this);

        //
        // allow unencrypted content for all unauthenticated commands and selected end-to-end commands
        //
        transport.allowUnencryptedContent((short) 1, -1);
        transport.allowUnencryptedContent((short) 3,
                                        1);
        transport.allowUnencryptedContent((short) 3,
                                        2);
        transport.allowUnencryptedContent((short) 3,
                                        9);
        transport.allowUnencryptedContent((short) 3,
                                        10);
        transport.allowUnencryptedContent((short) 3,
                                        11);
        transport.allowUnencryptedContent((short) 3,
                                        12);
        }

    /**
     * Update the current endpoint's profile with the given information. This will cause a profile update message to be
     * sent to the provided address(or the directory service if none is provided).
     *
     * @param localInstanceId the local instance id to send from
     * @param observer delivery observer
     * @param token send data context token
     * @param endpointAddress the optional address of the endpoint to send this to, or refer to the directory
     *        service if null is provided
     * @param newProfile the new profile to register the endpoint as
     *
     * @return Z7_OK if the message was sent, a negative error code otherwise
     */
    public Z7Result sendUpdateProfile(byte localInstanceId,
                                      Z7TransportDeliveryObserver observer,
                                      Object token,
                                      Z7TransportAddress endpointAddress,
                                      Z7TransportProfile newProfile)
        {
        m_logger.info("-->Provision.UpdateProfile");
        IntArrayMap params = new IntArrayMap();
        params.put(19, encodeAndEncryptProfile(newProfile));
        if (endpointAddress == null)
            endpointAddress = m_directoryServiceAddress;

        return m_transport.sendData(localInstanceId,
                                    endpointAddress,
                                    (short) 3,
                                    (short) 3,
                                    params,
                                    observer,
                                    token);
        }

    public Z7Result sendRefreshBlacklist(byte localInstanceId,
                                      Z7TransportDeliveryObserver observer,
                                      Object token,
                                      Z7TransportAddress endpointAddress,
                                      List list)
        {
        m_logger.info("-->Provision.RefreshBlacklist");
        IntArrayMap params = new IntArrayMap();
        params.put(62, list);

        if (endpointAddress == null)
            endpointAddress = m_directoryServiceAddress;

        return m_transport.sendData(localInstanceId,
                                    endpointAddress,
                                    (short) 262,
                                    (short) 1,
                                    params,
                                    observer,
                                    token);
        }

    /**
     * Registers this endpoint with the given address.
     *
     * @param localInstanceId the instance ID that we're registering
     * @param token the token associated with this operation
     * @param endpointAddress endpoint to register with
     */
    public Z7Result sendRegisterEndpoint(byte localInstanceId, Object token, Z7TransportAddress endpointAddress)
        {
        byte[] publicKey = m_settings.getPublicKey();

        /* send request without generating the encryption key (the session key), this
         * will be agreed by the recipient. */
        IntArrayMap params = new IntArrayMap();
        params.put(19, encodeAndEncryptProfile(m_settings.getProfile()));

        m_logger.info("-->Provision.RegisterDiffieHellman");

        /* diffie hellman params... */
        params.put(6, publicKey);

        /* generate an ephemeral public-key pair... */
        Object keys[] = SecurityUtil.generateCurve25519KeyPair();
        params.put(7, keys[1]);
        Z7TransportAddress computedAddress = new Z7TransportAddress(endpointAddress, (byte) 0);
        m_ephemeralPrivateKeys.put(computedAddress, (byte[]) keys[0]);

        // use a fresh request id for every request...
        m_requestId++;
        m_requestIds.put(computedAddress, new Integer(m_requestId));
        Integer attempts = (Integer) m_keyNegotiationAttempts.get(computedAddress);
        int sentAttempts = 0;
        if (attempts != null)
            {
            sentAttempts = attempts;
            }

        sentAttempts++;
        m_keyNegotiationAttempts.put(computedAddress, new Integer(sentAttempts));
        params.put(73, new Integer(m_requestId));

        return m_transport.sendRequest(localInstanceId,
                                       endpointAddress,
                                       (short) 3,
                                       (short) 1,
                                       params,
                                       new Z7ProvisioningDeliveryObserver(this, CALLBACKID_REGISTERENDPOINT),
                                       token,
                                       // true on every even-numbered attempt
                                       (sentAttempts & 1) == 0);
        }

    /**
     * Sends a GetNackCodeDetails packet to the directory service to retrieve details about a certain NACK code.
     *
     * @param instanceId instance id to send from
     * @param token the token associated with this operation
     * @param endpointAddress endpoint address that generated this NACK
     * @param nackCode reason code received from the endpoint address
     */
    public Z7Result sendGetNackCodeDetails(byte instanceId, Object token, Z7TransportAddress endpointAddress, byte nackCode)
        {
        m_logger.debug("Sending get NACK code details to: " + endpointAddress + ", nackCode: " + nackCode);

        IntArrayMap params = new IntArrayMap();
        params.put(16, new Integer(m_nocId));
        params.put(17, new Integer(endpointAddress.getHostId()));
        params.put(30, new Short((short) endpointAddress.getInstanceId()));
        params.put(79, new Short((short) nackCode));

        return m_transport.sendRequest(instanceId,
                                       m_directoryServiceAddress,
                                       (short) 2,
                                       (short) 29,
                                       params,
                                       new Z7ProvisioningDeliveryObserver(this, CALLBACKID_GETNACKCODEDETAILS),
                                       token);
        }

    /**
     * Handle the receipt of data from relay.
     *
     * @param token the token associated with this operation
     * @param header transport packet header
     * @param contentId type of content
     * @param commandId id of command
     * @param contentStream associated content stream
     */
    public Z7Result dataReceived(Object                    token,
                                 Z7TransportPacketHeader header,
                                 short                     contentId,
                                 short                     commandId,
                                 InputStream               contentStream)
        {
        Z7Result res = null;
        boolean processed = true;
        boolean debug = m_logger.isDebugEnabled();

        if (debug)
            {
            m_logger.debug("ProvisioningContentHandler received data [contentId: " + contentId
                        + ", commandId: " + commandId + "] from " + header.getSourceAddress());
            }

        IntArrayMap args = null;
        try
            {
            args = (IntArrayMap) Marshaller.decode(contentStream);
            }
        catch (Exception ex)
            {
            m_logger.warn("error parsing provisioning rpc", ex);
            return m_transport.acknowledge(header.getDestinationAddress().getInstanceId(),
                                           header.getSourceAddress(),
                                           token,
                false,
                (byte) -1);
            }
        finally
            {
            if (contentStream instanceof Z7CodecEncoder)
                {
                try
                    {
                    ((Z7CodecEncoder) contentStream).finishCodec();
                    }
                catch (IOException ioe)
                    {
                    m_logger.error("Unable to clean up the inputstream", ioe);
                    }
                }
            }

        //
        // send an ACK...
        //
        m_transport.acknowledge(header.getDestinationAddress().getInstanceId(), header.getSourceAddress(), token);

        //
        // process the message...
        //
        res = Z7Result.Z7_OK;
        switch (contentId)
            {
            case 1:
                //
                // unauthenticated content is only accepted from the directory service
                //
                if (header.getSourceAddress().getHostId() != 1)
                    {
                    m_logger.error("Unauthenticated data received from source other than directory service - not processing.");
                    return Z7Result.Z7_S_NOTHING_TO_DO;
                    }

                switch (commandId)
                    {
                    case 1:
                        res = handleChallenge(args, false);
                        break;

                    case 8:
                        {
                        Z7Error error = args.getError(1);
                        m_logger.warn("got registration invalid message from relay: " + error);
                        relayRegistrationInvalidCallback(error);
                        }
                        break;

                    case 10:
                        {
                        Z7Error error = args.getError(1);
                        m_logger.warn("got challenge invalid message from relay: " + error);
                        relayChallengeInvalidCallback(error);
                        break;
                        }
                    default:
                        processed = false;
                        break;
                    }
                break;

            case 3:
                //
                // the following can come from any source...
                //
                switch (commandId)
                    {
                    case 3:
                        handleUpdateProfile(header, args);
                        break;

                    case 4:
                        handleDataWipe(header, args);
                        break;

                    case 8:
                        handleSetMsisdn(header, args);
                        break;

                    default:
                        processed = false;
                        break;
                    }
                break;

            default:
                processed = false;
                break;
            }

        return (processed == true) ? res : dataReceived(token, header, contentId, commandId, args);
        }

    /**
     * Handle requests received by the Z7 transport. This method is not abstract - subclasses of the transport handler
     * may not necessarily need to override it.
     *
     * @param token the token associated with this operation
     * @param header packet header associated with this send
     * @param contentId id of content type
     * @param commandId id of command
     * @param contentStream stream containing content
     */
    public Z7Result requestReceived(Object                  token,
                                    Z7TransportPacketHeader header,
                                    short                     contentId,
                                    short                     commandId,
                                    InputStream               contentStream)
        {
        boolean debug = m_logger.isDebugEnabled();
        Z7Result res = null;
        boolean processed = true;

        if (debug)
            {
            m_logger.debug("ProvisioningContentHandler received request [contentId: " + contentId
                        + ", commandId: " + commandId + "] from " + header.getSourceAddress());
            }

        IntArrayMap args = null;
        try
            {
            args = (IntArrayMap) Marshaller.decode(contentStream);
            }
        catch (Exception ex)
            {
            m_logger.warn("error parsing provisioning rpc", ex);
            return m_transport.acknowledge(header.getDestinationAddress().getInstanceId(),
                                           header.getSourceAddress(),
                                           token,
                false,
                (byte) -1);
            }
        finally
            {
            if (contentStream instanceof Z7CodecEncoder)
                {
                try
                    {
                    ((Z7CodecEncoder) contentStream).finishCodec();
                    }
                catch (IOException ioe)
                    {
                    m_logger.error("Unable to clean up the inputstream", ioe);
                    }
                }
            }

        //
        // send an ACK...
        //
        m_transport.acknowledge(header.getDestinationAddress().getInstanceId(), header.getSourceAddress(), token);

        //
        // process the message...
        //
        res = Z7Result.Z7_OK;
        switch (contentId)
            {
            case 3:
                switch (commandId)
                    {
                    case 1:
                        res = handleEndpointRegisterDiffieHellman(header, token, args);
                        break;
                    default:
                        processed = false;
                        break;
                    }
                break;

            default:
                processed = false;
                break;
            }

        return (processed == true) ? res : requestReceived(token, header, contentId, commandId, args);
        }

    /**
     * Handle the receipt of a response from some endpoint.
     *
     * @param token the token associated with this operation
     * @param header transport packet header
     * @param contentId type of content
     * @param commandId id of command
     * @param contentStream associated content stream
     */
    public Z7Result responseReceived(Object                  token,
                                     Z7TransportPacketHeader header,
                                     short                     contentId,
                                     short                     commandId,
                                     InputStream               contentStream)
        {
        Z7Result res = null;
        boolean processed = true;
        boolean debug = m_logger.isDebugEnabled();

        if (debug)
            {
            m_logger.debug("ProvisioningContentHandler received response [contentId: " + contentId
                        + ", commandId: " + commandId + "] from " + header.getSourceAddress());
            }

        IntArrayMap args = null;
        try
            {
            args = (IntArrayMap) Marshaller.decode(contentStream);
            }
        catch (Exception ex)
            {
            m_logger.warn("error parsing provisioning rpc", ex);
            return Z7Result.Z7_OK;
            }
        finally
            {
            if (contentStream instanceof Z7CodecEncoder)
                {
                try
                    {
                    ((Z7CodecEncoder) contentStream).finishCodec();
                    }
                catch (IOException ioe)
                    {
                    m_logger.error("Unable to clean up the inputstream", ioe);
                    }
                }
            }

        res = Z7Result.Z7_OK;
        switch (contentId)
            {
            case 1:
                switch (commandId)
                    {
                    case 5:
                        handleRelayRegisterDiffieHellmanResponse(header, args);
                        break;
                    case 7:
                        handleRelayRegisterPredefinedServiceResponse(header, args);
                        break;
                    default:
                        processed = false;
                        break;
                    }
                break;

            case 2:
                switch (commandId)
                    {
                    case 30:
                        handleGetNackCodeDetailsResponse(header, token, args);
                        break;

                    default:
                        processed = false;
                        break;
                    }
                break;

            case 3:
                switch (commandId)
                    {
                    case 2:
                        handleEndpointRegisterDiffieHellmanResponse(header, token, args);
                        break;

                    default:
                        processed = false;
                        break;
                    }
                break;

            default:
                processed = false;
                break;
            }

        return processed == true ? res : responseReceived(token, header, contentId, commandId, args);
        }

    /**
     * Handle the receipt of data from any unhandled transport service. This must be overridden to provide handling of
     * data from any derived handlers.
     *
     * @param token context token associated with this send data operation
     * @param header transport packet header
     * @param contentId type of content
     * @param commandId id of command
     * @param args associated parameters
     */
    protected Z7Result dataReceived(Object                   token,
                                    Z7TransportPacketHeader header,
                                    short                     contentId,
                                    short                     commandId,
                                    IntArrayMap               args)
        {
        m_logger.error("dataReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
        return m_transport.acknowledge(header.getDestinationAddress().getInstanceId(),
                                       header.getSourceAddress(),
                                       token,
            false,
            (byte) 28);
        }

    /**
     * Handle the receipt of a request from any unhandled transport service. This must be overridden to provide handling
     * of requests from derived handlers.
     *
     * @param token context token associated with this send data operation
     * @param header transport packet header
     * @param contentId type of content
     * @param commandId id of command
     * @param args associated parameters
     */
    protected Z7Result requestReceived(Object                   token,
                                    Z7TransportPacketHeader header,
                                    short                     contentId,
                                    short                     commandId,
                                    IntArrayMap               args)
        {
        m_logger.error("requestReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
        return Z7Result.Z7_OK;
        }

    /**
     * Handle the receipt of responses from any unhandled transport service. This must be overridden to provide handling
     * of responses from derived handlers.
     *
     * @param token context token associated with this send data operation
     * @param header transport packet header
     * @param contentId type of content
     * @param commandId id of command
     * @param args associated parameters
     */
    protected Z7Result responseReceived(Object                  token,
                                    Z7TransportPacketHeader header,
                                    short                     contentId,
                                    short                     commandId,
                                    IntArrayMap               args)
        {
        m_logger.error("responseReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
        return Z7Result.Z7_OK;
        }


    /**
     * Handles a relay's challenge.
     *
     * @param iap parameters containing the challenge
     * @param reRegister whether this is a re-registration after the relay key was invalidated
     */
    private Z7Result handleChallenge(IntArrayMap iap, boolean reRegister)
        {
        Z7Result res = null;

        byte[] challenge = iap.getBytes(2);
        if (challenge != null)
            {
            Z7Result[] result = new Z7Result[1];
            Z7EndpointInfo relayInfo = m_settings.getEndpointInfo((byte) 0, null, result);
            byte[] relayAesKey = (relayInfo == null) ? null : relayInfo.getKey();
            if (relayAesKey != null && m_settings.getProfile().getType() != 4)
                {
                if (reRegister)
                    {
                    //
                    // relay didn't like our renewal key proposal.
                    //
                    m_logger.error("relay key was not null after it was invalidated");
                    relayRegistrationCompleteCallback(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                            "relay key was not null after it was invalidated"));
                    res = Z7Result.Z7_OK;
                    }
                else
                    {
                    if (m_logger.isDebugEnabled())
                        m_logger.debug("already registered with relay, issuing challenge response");

                    //
                    // already registered, so just issue a challenge response...
                    //
                    byte[] challengeResponse = SecurityUtil.getAuthChallengeResponse(relayAesKey, challenge);

                    res = sendChallengeResponse(challengeResponse);

                    //
                    // notify registration is complete...
                    //
                    relayRegistrationCompleteCallback(null);
                    }
                }
            else if (m_settings.getProfile().getType() == 4)
                {
                //
                // if this is a pre-defined service, then we should have set up our private key beforehand, check this
                // now...
                //
                relayAesKey = m_settings.getPrivateKey();
                if (relayAesKey != null)
                    {
                    byte[] challengeResponse = SecurityUtil.getAuthChallengeResponse(relayAesKey, challenge);

                    //
                    // fire off request to register for pre-defined service...
                    //
                    if (m_logger.isDebugEnabled())
                        m_logger.debug("registering predefined service with relay");

                    res = sendRelayRegisterPredefinedService(challengeResponse);
                    }
                else
                    {
                    //
                    // should never happen with a pre-defined service that looks up a key...
                    //
                    m_logger.error("relay key was null for pre-defined service");
                    relayRegistrationCompleteCallback(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                                            "relay key was null for pre-defined service"));
                    res = Z7Result.Z7_OK;
                    }
                }
            else
                {
                //
                // not yet registered, so initiate the registration...
                //
            byte[] challengeResponse = SecurityUtil.encrypt(SecurityUtil.SEVENKEY, challenge);

                if (m_logger.isDebugEnabled())
                    m_logger.debug("not yet registered with relay, initiating registration");

                byte[] publicKey = m_settings.getPublicKey();

                res = sendRelayRegisterDiffieHellman(publicKey, challengeResponse);
                }
            }
        else
            {
            m_logger.warn("missing arguments for challenge");
            relayRegistrationCompleteCallback(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                                    "missing challenge"));
            res = Z7Result.Z7_OK;
            }
        return res;
        }

    /**
     * Handles a register diffie-hellman response from a relay.
     *
     * @param header transport packet header
     * @param iap parameters associated with the response
     */
    private void handleRelayRegisterDiffieHellmanResponse(Z7TransportPacketHeader header, IntArrayMap iap)
        {
        Z7Error err = iap.getError(1);
        if (err == null)
            {
            //
            // see if they support our transport profile...
            //
            byte[] theirPublicKey = iap.getBytes(6);
            byte[] theirEphemeralPublicKey = iap.getBytes(7);
            if (theirEphemeralPublicKey == null)
                {
                theirEphemeralPublicKey = theirPublicKey;
                }
            byte[] encodedProfile = iap.getBytes(19);
            Z7TransportProfile relayProfile = decryptAndDecodeProfile(encodedProfile);
            if (theirPublicKey != null && relayProfile != null)
                {
                // Generate the shared secret...
                byte[] myPrivateKey = m_settings.getPrivateKey();

                //
                // SharedSecret = DH(myPrivateKey, theirPublicKey)
                //
                byte[] y_a = SecurityUtil.generateCurve25519SharedSecret(myPrivateKey, theirPublicKey);
                if (y_a != null)
                    {
                    // Generate ephemeral shared secret...
                    if (m_relayEphemeralPrivateKey == null)
                        {
                        //
                        // this is bad.
                        //
                        relayRegistrationCompleteCallback(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                                "ephemeral private key lost during negotiation"));
                        }
                    else
                        {
                        byte[] Z_b = SecurityUtil.generateCurve25519SharedSecret(m_relayEphemeralPrivateKey,
                                                                                 theirEphemeralPublicKey);
                        if (Z_b != null)
                            {
                            // Generate a relay key from the ephemeral and normal shared secrets...
                            byte[] relayKey = SecurityUtil.deriveAESKey(Z_b, y_a, null, null);
                            if (relayKey != null)
                                {
                                // store details of relay handler...
                                Z7TransportAddress relayAddress = header.getDestinationAddress();
                                m_settings.setRelayInfo(relayAddress, new Z7EndpointInfo(
                                    relayProfile,
                                    computeCodecIntersection(relayProfile, m_settings.getProfile()),
                                    relayKey, theirPublicKey));
                                // notify registration is complete...
                                relayRegistrationCompleteCallback(null);
                                }
                            else
                                {
                                err = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION, "failed to derive AES key");
                                relayRegistrationCompleteCallback(err);
                                }
                            }
                        else
                            {
                            err = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION, "failed to generate ephemeral shared secret");
                            relayRegistrationCompleteCallback(err);
                            }
                        }
                    }
                else
                    {
                    err = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION, "failed to generate shared secret");
                    relayRegistrationCompleteCallback(err);
                    }
                }
            else
                {
                err = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION, "missing parameters");
                relayRegistrationCompleteCallback(err);
                }
            }
        else
            {
            relayRegistrationCompleteCallback(err);
            }
        }

    /**
     * Handles a registration response to a register pre-defined service request from a relay.
     *
     * @param header transport packet header
     * @param iap parameters associated with the request
     */
    private void handleRelayRegisterPredefinedServiceResponse(Z7TransportPacketHeader header, IntArrayMap iap)
        {
        Z7Error err = iap.getError(1);
        if (err == null)
            {
            //
            // see if they support our transport profile...
            //
            byte[] encodedProfile = iap.getBytes(19);
            Z7TransportProfile relayProfile = decryptAndDecodeProfile(encodedProfile);
            if (relayProfile != null)
                {
                //
                // we are registered with the relay successfully...
                //
                Z7TransportAddress relayAddress = header.getDestinationAddress();
                m_settings.setRelayInfo(relayAddress, new Z7EndpointInfo(
                    relayProfile,
                    computeCodecIntersection(relayProfile, m_settings.getProfile()),
                    SecurityUtil.SEVENKEY, null));
                //
                // notify registration is complete...
                //
                relayRegistrationCompleteCallback(null);
                }
            else
                {
                err = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION, "missing parameters");
                relayRegistrationCompleteCallback(err);
                }
            }
        else
            {
            relayRegistrationCompleteCallback(err);
            }
        }

    /**
     * Handles a register diffie-hellman request from another endpoint and sends the response.
     *
     * @param header transport packet header
     * @param token request token
     * @param args packet arguments
     */
    protected Z7Result handleEndpointRegisterDiffieHellman(Z7TransportPacketHeader header, Object token, IntArrayMap args)
        {
        IntArrayMap response = new IntArrayMap();

        byte[] aesEncryptionKey = null;
        byte[] theirPublicKey = args.getBytes(6);
        byte[] theirEphemeralPublicKey = args.getBytes(7);
        if (theirEphemeralPublicKey == null)
            {
            theirEphemeralPublicKey = theirPublicKey;
            }
        //
        // lookup their profile information, if available...
        //
        Z7TransportProfile theirProfile = decryptAndDecodeProfile(args.getBytes(19));
        Z7TransportProfile ourProfile = m_settings.getProfile();
        int numAesEncryptionBits = selectNumAesEncryptionBits(theirProfile, ourProfile);
        if (theirPublicKey != null && theirProfile != null)
            {
            boolean sendPublicKeyMismatchMessage = false;

            if (!header.isPayloadEncrypted())
                {
                Z7Result[] status = new Z7Result[1];
                Z7EndpointInfo endpointInfo = m_settings.getEndpointInfo(
                    header.getDestinationAddress().getInstanceId(),
                    header.getSourceAddress(), status);
                if ((endpointInfo != null) && (endpointInfo.getPublicKey() != null)
                    && !StringUtils.compareByteArrays(endpointInfo.getPublicKey(), theirPublicKey))
                    {
                    m_logger.error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                    sendPublicKeyMismatchMessage = true;
                    response.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_PUBLIC_KEY_MISMATCH));
                    }
                }

            if (!sendPublicKeyMismatchMessage)
                {
                // we need to generate all keys here...we will reuse our private key of the endpoint
                // and generate a new ephemeral key pair to determine the session key.
                byte[] myPrivateKey = m_settings.getPrivateKey();

                // Generate our ephemeral key pair...
                Object keyPair[] = SecurityUtil.generateCurve25519KeyPair();

                // Generate shared secrets...
                // SharedSecret = DH(myPrivateKey, theirPublicKey)
                //
                byte[] y_a = SecurityUtil.generateCurve25519SharedSecret(myPrivateKey, theirPublicKey);
                byte[] Z_b = SecurityUtil.generateCurve25519SharedSecret((byte[]) keyPair[0], theirEphemeralPublicKey);

                // Generate an AES encryption key...
                aesEncryptionKey = SecurityUtil.deriveAESKey(Z_b, y_a, header.getSourceAddress(),
                    m_settings.getLocalAddress(), numAesEncryptionBits);

                // Send our public key...
                response.put(6, m_settings.getPublicKey());
                response.put(7, keyPair[1]);

                // Send key parameters (profiles)...
                response.put(19, encodeAndEncryptProfile(m_settings.getProfile()));

                Object requestId = args.get(73);
                if (requestId != null)
                    {
                    response.put(73, requestId);
                    }
                }
            }
        else
            {
            response.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
            }

        byte[] oldEncryptionKey = null;
        Z7EndpointInfo oldEndpointInfo = null;

        Z7Result[] status = new Z7Result[1];
        Z7EndpointInfo endpointInfo = m_settings.getEndpointInfo(header.getDestinationAddress().getInstanceId(), header.getSourceAddress(), status);
        if (endpointInfo != null)
            {
            oldEncryptionKey = endpointInfo.getKey();

            // As we must return the old endpoint info, but only apply the new information also
            // after the callback, we should clone it here.
            oldEndpointInfo = (Z7EndpointInfo) endpointInfo.clone();
            }
        else
            {
            oldEndpointInfo = new Z7EndpointInfo(theirProfile, new ArrayList(), null, theirPublicKey, null);
            }

        if (aesEncryptionKey != null)
            {
            Z7EndpointInfo newInfo = new Z7EndpointInfo(
                                                        theirProfile,
                                                        computeCodecIntersection(theirProfile, m_settings.getProfile()),
                                                        aesEncryptionKey,
                                                        theirPublicKey,
                                                        oldEncryptionKey);

            Z7Result ret = m_settings.setEndpointInfo(header.getDestinationAddress().getInstanceId(),
                                                      header.getSourceAddress(),
                                                      (oldEncryptionKey == null),
                                                      newInfo);
            if (Z7Result.Z7_FAILED(ret))
                {
                m_logger.error("Persisting endpoint info failed: " + ret);
                response = new IntArrayMap();
                response.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, ret));
                }
            }

        //
        // and send our response; it is encrypted only if the received content was not encrypted...
        //
        return m_transport.sendResponse(m_settings.getLocalAddress().getInstanceId(),
                                        header.getSourceAddress(),
                                        (short) 3,
                                        (short) 2,
                                        response,
                                        token,
                                        !header.isPayloadEncrypted(),
                                        (byte) 1,
                                        false,
                                        oldEndpointInfo);
        }

    private void handleEndpointRegisterDiffieHellmanResponse(Z7TransportPacketHeader header, Object token, IntArrayMap args)
        {
        byte[] encryptionKey = null;
        Z7Error err = args.getError(1);
        Z7TransportAddress sourceAddress = new Z7TransportAddress(header.getSourceAddress(), (byte) 0);

        byte[] myEphemeralPrivateKey = (byte[]) m_ephemeralPrivateKeys.remove(sourceAddress);
        if (err == null && myEphemeralPrivateKey == null)
            {
            m_logger.error("Private key not found for client.");
            err = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST);
            }

        if (err == null)
            {
            int requestId = args.getInt(73, -1);
            int myRequestId = -1;
            if (m_requestIds.containsKey(sourceAddress))
                myRequestId = ((Integer) m_requestIds.get(sourceAddress)).intValue();

            if (requestId != -1 && requestId != myRequestId)
                {
                m_logger.error("Got register diffie-hellman response with mismatching request id - expected " + myRequestId + " but got " + requestId + ". Dropping packet.");
                return;
                }

            byte[] theirPublicKey = args.getBytes(6);
            byte[] theirEphemeralPublicKey = args.getBytes(7);
            if (theirEphemeralPublicKey == null)
                {
                theirEphemeralPublicKey = theirPublicKey;
                }

            // Obtain shared secret and ephemeral shared secret
            byte[] y_a = SecurityUtil.generateCurve25519SharedSecret(m_settings.getPrivateKey(), theirPublicKey);
            byte[] Z_b = SecurityUtil.generateCurve25519SharedSecret(myEphemeralPrivateKey, theirEphemeralPublicKey);

            // Obtain profile information
            Z7TransportProfile theirProfile = decryptAndDecodeProfile(args.getBytes(19));
            Z7TransportProfile ourProfile = m_settings.getProfile();

            // Obtain the encryption key using both shared secret
            int numAesEncryptionBits = selectNumAesEncryptionBits(theirProfile, ourProfile);

            encryptionKey = SecurityUtil.deriveAESKey(Z_b, y_a, header.getDestinationAddress(), header.getSourceAddress(), numAesEncryptionBits);

            if (theirPublicKey != null && encryptionKey != null && theirProfile != null)
                {
                boolean sendPublicKeyMismatchMessage = false;

                Z7Result[] status = new Z7Result[1];
                Z7EndpointInfo endpointInfo = m_settings.getEndpointInfo(header.getDestinationAddress().getInstanceId(), header.getSourceAddress(), status);
                if (endpointInfo != null && !header.isPayloadEncrypted())
                    {
                    if ((endpointInfo.getPublicKey() != null)
                        && !StringUtils.compareByteArrays(endpointInfo.getPublicKey(), theirPublicKey))
                        {
                        m_logger.error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                        sendPublicKeyMismatchMessage = true;
                        err = new Z7Error(Z7ErrorCode.Z7_ERR_PUBLIC_KEY_MISMATCH);
                        }
                    }

                if (!sendPublicKeyMismatchMessage)
                    {
                    m_settings.setEndpointInfo(header.getDestinationAddress().getInstanceId(),
                                               header.getSourceAddress(),
                                               (endpointInfo == null),
                                               new Z7EndpointInfo(theirProfile, computeCodecIntersection(theirProfile, m_settings.getProfile()), encryptionKey, theirPublicKey));
                    m_keyNegotiationAttempts.remove(header.getSourceAddress());
                    }
                }
            else
                {
                err = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST);
                }
            }

        registerEndpointCallback(token, err);
        }

    protected int selectNumAesEncryptionBits(Z7TransportProfile theirProfile, Z7TransportProfile ourProfile)
        {
        int numAesEncryptionBits = 128;
        if (theirProfile != null && ourProfile != null
            && theirProfile.supportsAesKeyWeakening() && ourProfile.supportsAesKeyWeakening())
            {
            numAesEncryptionBits = Math.min(ourProfile.getAesEncryptionBits(), theirProfile.getAesEncryptionBits());
            m_logger.debug("AES encryption bits: " + numAesEncryptionBits);
            }
        return numAesEncryptionBits;
        }

    /**
     * Handles a data wipe call to the endpoint. This should be overridden in subclasses to handle data wipe commands.
     *
     * @param header transport packet header
     * @param iap parameters of the request
     */
    protected void handleDataWipe(Z7TransportPacketHeader header, IntArrayMap iap)
        {
        // to be overridden by sub-classes
        }

    /**
     * Handles a set MSISDN call to the endpoint. This should be overridden in subclasses to handle calls to set the
     * MSISDN of the device.
     *
     * @param header transport packet header
     * @param iap parameters of the request
     */
    protected void handleSetMsisdn(Z7TransportPacketHeader header, IntArrayMap iap)
        {
        // to be overridden by sub-classes
        }

    /**
     * Handles a full data recovery call to the endpoint. This should be overridden in subclasses to handle a full data
     * recovery.
     *
     * @param header transport packet header
     * @param token request token
     * @param iap parameters of the request
     */
    protected void handleFullDataRecovery(Z7TransportPacketHeader header, Object token, IntArrayMap iap)
        {
        // to be overridden by sub-classes
        }

    /**
     * Handles the response to a get NACK code details request.
     *
     * @param header transport packet header
     * @param token the request token
     * @param iap parameters associated with the response
     */
    private void handleGetNackCodeDetailsResponse(Z7TransportPacketHeader header, Object token, IntArrayMap iap)
        {
        Z7Error err = iap.getError(1);
        int details = iap.getInt(80, -1);
        getNackCodeDetailsCallback(token, err, details);
        }

    /**
     * Update a remote endpoint's profile information.
     *
     * @param header transport packet header
     * @param iap parameters of the request
     */
    private void handleUpdateProfile(Z7TransportPacketHeader header, IntArrayMap iap)
        {
        Z7TransportProfile profile = decryptAndDecodeProfile(iap.getBytes(19));
        if (profile == null)
            {
            m_logger.warn("received invalid update profile request, ignoring");
            }
        else
            {
            Z7Result[] status = new Z7Result[1];
            Z7EndpointInfo endpointInfo = m_settings.getEndpointInfo(header.getDestinationAddress().getInstanceId(),
                                                                     header.getSourceAddress(),
                                                                     status);
            if (endpointInfo == null)
                {
                m_logger.warn("received update profile for an unknown endpoint, ignoring");
                }
            else
                {
                endpointInfo.setProfile(profile);
                endpointInfo.setCodecChain(computeCodecIntersection(profile, m_settings.getProfile()));
                m_settings.setEndpointInfo(header.getDestinationAddress().getInstanceId(),
                                           header.getSourceAddress(), false, endpointInfo);
                }
            }
        }

    /**
     * Sends a challenge response to the directory service.
     *
     * @param challengeResponse the response to the relay's challenge
     */
    private Z7Result sendChallengeResponse(byte[] challengeResponse)
        {
        m_logger.info("-->Unauthenticated.ChallengeResponse");

        IntArrayMap request = new IntArrayMap();
        request.put(3, challengeResponse);

        return m_transport.sendData((byte) 0,
                                    m_directoryServiceAddress,
                                    (short) 1,
                                    (short) 2,
                                    request,
                                    null,
                                    null,
                false,
                true);
        }

    /**
     * Register to obtain push services. This sends a registration request to the directory service.
     *
     * @param publicKey public key that we proposed initially
     * @param challengeResponse the response to a challenge sent by the relay
     */
    private Z7Result sendRelayRegisterDiffieHellman(byte[] publicKey, byte[] challengeResponse)
        {
        m_logger.info("-->Unauthenticated.RegisterDiffieHellman");

        //
        // create a new registration message...
        //
        IntArrayMap registrationMessage = new IntArrayMap();

        registrationMessage.put(6, publicKey);

        Object keyPair[] = SecurityUtil.generateCurve25519KeyPair();
        registrationMessage.put(7, keyPair[1]);
        m_relayEphemeralPrivateKey = (byte[]) keyPair[0];

        registrationMessage.put(3, challengeResponse);
        // Send our parameters over...
        registrationMessage.put(19, encodeAndEncryptProfile(m_settings.getProfile()));

        //
        // send the registration packet to the directory service...
        //
        Z7Result result = m_transport.sendRequest((byte) 0,
                                                  m_directoryServiceAddress,
                                                  (short) 1,
                                                  (short) 4,
                                                  registrationMessage,
                                                  new Z7ProvisioningDeliveryObserver(this, CALLBACKID_RELAYREGISTRATION),
                                                  new Integer(1),
                true);
        return result;
        }

    /**
     * Register to obtain push services from a pre-defined service. This sends a registration request to the directory
     * service.
     *
     * @param challengeResponse the response to a challenge sent by the relay
     */
    private Z7Result sendRelayRegisterPredefinedService(byte[] challengeResponse)
        {
        m_logger.info("-->Unauthenticated.RegisterPredefinedService");

        //
        // create a new registration message...
        //
        IntArrayMap registrationMessage = new IntArrayMap();

        registrationMessage.put(3, challengeResponse);

        // Send our parameters over...
        registrationMessage.put(19, encodeAndEncryptProfile(m_settings.getProfile()));

        //
        // send the registration packet to the directory service...
        //
        byte instanceId = 0;
        if (m_settings.getLocalAddress() != null)
            {
            instanceId = m_settings.getLocalAddress().getInstanceId();
            }
        Z7Result result = m_transport.sendRequest(instanceId,
                                                  m_directoryServiceAddress,
                                                  (short) 1,
                                                  (short) 6,
                                                  registrationMessage,
                                                  new Z7ProvisioningDeliveryObserver(this, CALLBACKID_RELAYREGISTRATION),
                                                  new Integer(1),
                                                  true);
        return result;
        }

    /**
     * Decrypts encrypted profile data and returns a profile instance based on this information. This will return null
     * if the data is invalid, if the conversion fails or b is null.
     *
     * @param b byte array containing the transport profile information
     *
     * @return the corresponding Z7TransportProfile instance
     */
    public static Z7TransportProfile decryptAndDecodeProfile(byte[] b)
        {
        Z7TransportProfile profile = null;
        if (b != null)
            {
            byte[] data = SecurityUtil.decrypt(SecurityUtil.SEVENKEY, b);
            if (data != null)
                {
                try
                    {
                    Object obj = Marshaller.decode(data);
                    if (obj instanceof IntArrayMap)
                        {
                        profile = new Z7TransportProfile((IntArrayMap) obj);
                        }
                    }
                catch (Exception ex)
                    {
                    m_logger.warn("failed to decrypt/decode profile", ex);
                    }
                }
            }
        return profile;
        }

    /**
     * Returns an encrypted byte representation of an encoded profile. This will return null if the data is invalid, if
     * the conversion fails or profile is null.
     *
     * @param profile transport profile to encode
     *
     * @return the resulting byte representation of the encoded, encrypted profile
     */
    public static byte[] encodeAndEncryptProfile(Z7TransportProfile profile)
        {
        byte[] b = null;
        if (profile != null)
            {
            try
                {
                byte[] data = Marshaller.encode(profile);
                b = SecurityUtil.encrypt(SecurityUtil.SEVENKEY, data);
                }
            catch (IOException ex)
                {
                m_logger.error("failed to encode/encrypt profile", ex);
                }
            }
        return b;
        }

    /**
     * Compute a codec chain that intersects both "their" profile and "our" own profile.
     *
     * @param theirProfile their profile
     * @param myProfile my profile
     *
     * @return a list of codecs that both profiles declare support for
     */
    public static List computeCodecIntersection(Z7TransportProfile theirProfile, Z7TransportProfile myProfile)
        {
        // compute a corresponding codec chain - note that this MUST be an intersection between our codec chain
        // and the codecs they advertised support for. Similarly, also make sure that a compression/digest/encryption
        // codec is not already included (a codec chain can only have one compression + encryption + digest
        // at most)

        List result = new ArrayList();
        if (theirProfile != null && myProfile != null)
            {
            List theirCodecs = theirProfile.getSupportedCodecs();
            List myCodecs = myProfile.getSupportedCodecs();
            if (theirCodecs != null && myCodecs != null)
                {
                boolean haveCompressionCodec = false;
                boolean haveEncryptionCodec = false;
                boolean haveDigestCodec = false;

                // then look at THEIR supported codecs and choose intersections...
                for (Iterator i = theirCodecs.iterator(); i.hasNext();)
                    {
                    Short theirSupportedCodec = (Short) i.next();
                    for (Iterator j = myCodecs.iterator(); j.hasNext();)
                        {
                        Short myCodec = (Short) j.next();
                        if (theirSupportedCodec.equals(myCodec))
                            {
                            // codec type: 32 = compression, 64 = encryption, 96 = digest
                            short codecType = (short) (theirSupportedCodec.shortValue() & 0xe0);
                            if (codecType == 32)
                                {
                                if (!haveCompressionCodec)
                                    {
                                    haveCompressionCodec = true;
                                    }
                                else
                                    {
                                    break;
                                    }
                                }
                            if (codecType == 64)
                                {
                                if (!haveEncryptionCodec)
                                    {
                                    haveEncryptionCodec = true;
                                    }
                                else
                                    {
                                    break;
                                    }
                                }
                            if (codecType == 96)
                                {
                                if (!haveDigestCodec)
                                    {
                                    haveDigestCodec = true;
                                    }
                                else
                                    {
                                    break;
                                    }
                                }
                            result.add(theirSupportedCodec);
                            break;
                            }
                        }
                    }
                if (m_logger.isDebugEnabled())
                    {
                    m_logger.debug("they support: " + theirCodecs + ", i support: " + myCodecs + ", intersection: " + result);
                    }
                }
            }
        return result;
        }

    /**
     * Work as a dummy callback for delivery confirmations so that relevant common handlers are called.
     *
     * @param token the request token
     * @param destAddress the address of the endpoint
     * @param err error info
     * @param callbackId the id of the callback to call (refer to CALLBACKID_* static variables)
     */
    public void doCallBack(Object token, Z7TransportAddress destAddress, Z7Error err, short callbackId)
        {
        switch (callbackId)
            {
            case CALLBACKID_RELAYREGISTRATION:
                relayRegistrationCompleteCallback(err);
                break;

            case CALLBACKID_GETNACKCODEDETAILS:
                getNackCodeDetailsCallback(token, err, 0);
                break;

            case CALLBACKID_REGISTERENDPOINT:
                registerEndpointCallback(token, err);
                break;

            default:
                m_logger.error("Unsupported callback id : " + callbackId);
                break;
            }
        }

    //
    // abstract methods:
    //

    /**
     * Notification that relay registration has completed. This should be overridden by clients and will be called on
     * the receipt of a relay registration response from the designated relay (which has been set up on the
     * sendRelayRegister*() request).
     *
     * @param err error information, or null on success
     */
    public abstract void relayRegistrationCompleteCallback(Z7Error err);

    /**
     * Notification that the registered relay has specified that our registration details are considered invalid and
     * should be re-registered with the relay.
     *
     * @param err error information
     */
    public abstract void relayRegistrationInvalidCallback(Z7Error err);

    /**
     * Notification that a challenge-response message was incorrectly sent to the relay.
     *
     * @param err error information
     *
     */
    public abstract void relayChallengeInvalidCallback(Z7Error err);

    /**
     * Notification of endpoint registration completion.
     *
     * @param token the request token
     * @param err error information
     */
    public abstract void registerEndpointCallback(Object token, Z7Error err);

    /**
     * Notification that a 'get NACK code details' request has completed.
     *
     * @param token the request token
     * @param err error information
     * @param details details related to a NACK code sent by an endpoint
     */
    public abstract void getNackCodeDetailsCallback(Object token, Z7Error err, int details);
    }
