/*
 * Client side of the provisioning protocol. The send methods build FeedEntry requests keyed by
 * numeric field tags and hand them to the transport with a HandlerCallback carrying a callback id.
 * The onUnknownData, onUnknownRequest and onUnknownResponse overrides route incoming packets by
 * content id and command id to private handlers, and each handler ends in one of the abstract
 * callbacks that subclasses implement. dispatchCallback maps callback ids to the same abstract
 * callbacks when only a completion status is available. An encryption key change spans two
 * requests: handleRegisterDiffieHellmanResponse keeps a pending endpoint profile and a random
 * token, and handleKeyChange needs both before it persists the profile and clears them.
 */
package com.pelvitec.provisioning;

import com.pelvitec.crypto.CryptoUtils;
import com.pelvitec.token.Result;
import com.pelvitec.util.ByteUtils;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;

import java.util.List;

/**
 * Content handler for the client provisioning protocol: sends provisioning
 * requests and passes the replies on to the abstract callbacks.
 * Content, command and field ids are the protocol's numeric tags.
 */
public abstract class ProvisioningContentHandler extends ProvisioningHandler {

    /**
     * Tag used for all log output of this handler.
     */
    private static final TagLogger LOG = TagLogger.forName("Z7ClientProvisioningContentHandler");

    /** Server provided endpoint information used when changing endpoint encryption key. */
    private TransportProfile endpointInfo;
    /**
     * Endpoint provisioning token sent by client used for freshness informatioin
     * when changing endpoint encryption key.
     */
    private byte[] provisioningToken;

    /**
     * Transport, store and options are passed to ProvisioningHandler. The transport, store and
     * localEndpoint used throughout come from there.
     */
    public ProvisioningContentHandler(FilterTransport transport,
                                      PropertyStore store,
                                      int options) {
        super(transport, store, options);
    }

    /* Methods for sending SC protocol messages. */

    /**
     * Send update account credentials request.
     */
    public Result sendProvisioningUpdate(byte iface,
                                         final Object callbackCookie,
                                         List uname,
                                         List encryPass,
                                         boolean isRenewal) {

        // Each optional argument is written only when present: username list at 35, encrypted
        // password list at 87, and the renewal flag at 81 only when true.
        final FeedEntry params = new FeedEntry();

        if (uname != null) {
            params.put(35, uname);
        }
        if (encryPass != null) {
            params.put(87, encryPass);
        }
        if (isRenewal) {
            params.put(81, new Boolean(isRenewal));
        }

        // Sent from localEndpoint as content 2, command 1. Callback id 18 makes dispatchCallback
        // report a send outcome through onResponseResult.
        final Result result = transport.sendAsync(iface,
                           ProvisioningContentHandler.this.localEndpoint,
                           (short)2,
                           (short)1,
                           params,
                           new HandlerCallback(this,
                                   (short)18),
                           callbackCookie);
        return result;
    }

    /**
     * Send account property configuration request.
     */
    public Result sendPropertyUpdate(byte iface,
                                     final Object callbackCookie,
                                     short key,
                                     String value) {
        // The key is boxed as a Short at field 10 and the value goes to 11. It is sent as content
        // 2, command 3, and callback id 16 reports through onSessionResult.
        final FeedEntry params = new FeedEntry();
        params.put(10, new Short(key));
        params.put(11, value);

        return transport.sendAsync(iface,
                           ProvisioningContentHandler.this.localEndpoint,
                           (short)2,
                           (short)3,
                           params,
                           new HandlerCallback(this,
                                                (short)16),
                           callbackCookie);
    }

    /**
     * Send string request.
     */
    public Result sendStringRequest(byte iface,
                                    final Object callbackCookie,
                                    String value) {
        // The single value travels at field 12, as content 2, command 15. Callback id 19 reports
        // through onKeyResult.
        final FeedEntry params = new FeedEntry();
        params.put(12, value);

        return transport.sendAsync(iface,
                            ProvisioningContentHandler.this.localEndpoint,
                            (short)2,
                            (short)15,
                            params,
                            new HandlerCallback(this,
                                    (short)19),
                            callbackCookie);
    }

    /**
     * Send data supplement by key request.
     */
    public Result sendKeyValueRequest(byte iface,
                                      final Object callbackCookie,
                                      String name,
                                      String value) {
        // Name at 20 and value at 12, sent as content 2, command 37. Callback id 24 reports
        // through onLogoutResult.
        final FeedEntry params = new FeedEntry();
        params.put(20, name);
        params.put(12, value);

        return transport.sendAsync(iface,
                            ProvisioningContentHandler.this.localEndpoint,
                            (short)2,
                            (short)37,
                            params,
                            new HandlerCallback(this,
                                    (short)24),
                            callbackCookie);
    }
    
    /**
     * Generate and send login request.
     */
    public Result sendLoginRequest(byte iface, final Object callbackCookie,
                                   TransportAddress source,
                                   String serverAddress,
                                   short brand, String uname,
                                   String password,
                                   String devName,
                                   int devType, String imei,
                                   String lac, String cellID, int xBBVersion,
                                   boolean getSettings,
                                   boolean pushSettings) {
          // Delegates to the full overload with a null deactivation key, so field 28 is left out
          // of the request.
          return sendLoginRequest(iface, 
                  callbackCookie, 
                  source, 
                  serverAddress, 
                  brand, 
                  uname, 
                  password, 
                  devName, 
                  devType, 
                  imei, 
                  lac, 
                  cellID, 
                  xBBVersion, 
                  getSettings, 
                  pushSettings, 
                  null);
    }
    
    /**
     * Sends the caller's entry as-is to source, with the same content 4, command 1 and callback id
     * 17 as a full login request.
     */
    public Result sendLoginWithScope(byte iface, 
            final Object callbackCookie,
            TransportAddress source,
            FeedEntry feedScope)
    {
        
        // This log line calls getClass on field 10, so feedScope must be non-null and contain
        // field 10, or a NullPointerException is thrown before anything is sent.
        LOG.fine("Sending login w scope:"+feedScope.get(10) + " class:"+feedScope.get(10).getClass().getName());
        
        return transport.sendAsync(iface,source,(short)4,(short)1, feedScope, new HandlerCallback(this,(short)17), callbackCookie);
    }
    
    /**
     * Generate and send login request.
     */
    public Result sendLoginRequest(byte iface, final Object callbackCookie,
                                   TransportAddress source,
                                   String serverAddress,
                                   short brand, String uname,
                                   String password,
                                   String devName,
                                   int devType, String imei,
                                   String lac, String cellID, int xBBVersion,
                                   boolean getSettings,
                                   boolean pushSettings, Long deactivationKey) {

        // Server address (22), device name (12) and IMEI (24) are optional. Username (20),
        // password (15) and brand (10, boxed as Short) are written on every call.
        final FeedEntry params = new FeedEntry();
        if(serverAddress!=null)
        {
            params.put(22, serverAddress);
        }
        params.put(20, uname);
        params.put(15, password);
        params.put(10, new Short(brand));


        if ( devName != null ) {
            params.put(12, devName);
        }

        // -1 is the marker for "no device type", so field 34 is omitted only for that value.
        if (devType != -1) {
            params.put(34,  new Integer(devType));
        }

        if (imei != null) {
            params.put(24, imei);
        }

        // Both location fields are written when either is present, so one of them may carry null.
        if (lac != null || cellID != null ) {
            params.put(PacketField.TAG_FIELD_LOCN, lac);
            params.put(PacketField.TAG_FIELD_LOCL, cellID);
        }

        // Version at 50, a fixed true at 82 and getSettings at 59 are always sent. The
        // deactivation key (28) is sent only when non-null, and pushSettings (99) only when true.
        params.put(50, new Integer(xBBVersion));
        params.put(82, new Boolean(true));
        params.put(59, new Boolean(getSettings));
        if(deactivationKey != null) {
            params.put(28, deactivationKey);
        }
        if(pushSettings) {
            params.put(99, new Boolean(pushSettings));
        }


        // Unlike the content-2 requests, this one is addressed from the caller's source rather
        // than localEndpoint. Callback id 17 reports through onLoginResult with null lists.
        return transport.sendAsync(iface,
            source,
            (short)4,
            (short)1,
            params,
            new HandlerCallback(this,
                                (short)17), 
                                callbackCookie);
    }

    /**
     *  Send the provisioning settings taken from the given entry to the connector.
     */
    public Result sendProvisioningData(byte iface,
                                       final Object callbackCookie,
                                       final FeedEntry params) {
    	// Only the listed settings and location tags are copied, so any other fields in params are
    	// not forwarded. A null params sends an empty entry.
    	FeedEntry modParams = new FeedEntry();

    	if (params != null) {
            modParams.put(PacketField.TAG_FIELD_SETTINGS_PROFILE, params.get(PacketField.TAG_FIELD_SETTINGS_PROFILE));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_LABEL, params.getString(PacketField.TAG_FIELD_SETTINGS_LABEL));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_PROPERTIES, params.get(PacketField.TAG_FIELD_SETTINGS_PROPERTIES));
            // A missing enabled flag is sent explicitly as false rather than omitted.
            modParams.put(PacketField.TAG_FIELD_SETTINGS_ENABLED, new Boolean(params.getBoolean(PacketField.TAG_FIELD_SETTINGS_ENABLED,false)));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_TITLE, params.getString(PacketField.TAG_FIELD_SETTINGS_TITLE));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_EXTENSIONS, params.get(PacketField.TAG_FIELD_SETTINGS_EXTENSIONS));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_OPTIONS, params.get(PacketField.TAG_FIELD_SETTINGS_OPTIONS));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_PARAMETERS, params.get(PacketField.TAG_FIELD_SETTINGS_PARAMETERS));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_ATTRIBUTES, params.get(PacketField.TAG_FIELD_SETTINGS_ATTRIBUTES));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_NAME, params.getString(PacketField.TAG_FIELD_SETTINGS_NAME));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_IDENTIFIER, params.getString(PacketField.TAG_FIELD_SETTINGS_IDENTIFIER));
            modParams.put(PacketField.TAG_FIELD_SETTINGS_DESCRIPTION, params.getString(PacketField.TAG_FIELD_SETTINGS_DESCRIPTION));
            modParams.put(PacketField.TAG_FIELD_LOCN, params.getString(PacketField.TAG_FIELD_LOCN));
            modParams.put(PacketField.TAG_FIELD_LOCL, params.getString(PacketField.TAG_FIELD_LOCL));
    	}

        // Content 2, command 17. Callback id 20 reports through onScopeResult.
        return transport.sendAsync(iface,
                                  ProvisioningContentHandler.this.localEndpoint,
                                  (short)2,
                                  (short)17,
                                  modParams,
                                  new HandlerCallback(this,
                                                      (short)20),
                                                      callbackCookie);
    }

    /**
     *  Send an empty request to the given address; the response goes to the listener.
     */
    public Result sendRequestWithCallback(byte iface,
                                          final ResponseListener respListener,
                                          final Object callbackCookie,
                                          TransportAddress to) {
        // The request has no fields. Its response goes to respListener instead of through a
        // HandlerCallback, so dispatchCallback is not involved.
        final FeedEntry params = new FeedEntry();

        return transport.sendWithCallbackDefault(iface,
                                                 to,
                                                 (short)4,
                                                 (short)3,
                                                 params,
                                                 respListener,
                                                 callbackCookie);
    }

    /**
     *  Send user credentials.
     */
    public Result sendCredentialsRequest(byte iface,
                                              final Object callbackCookie,
                                              String uname, String password) {
        // The entry is created sized for its two fields: username at 1 and password at 2. It is
        // sent as content 2, command 35, and callback id 22 reports through onCredentialsResult.
        final FeedEntry params = new FeedEntry(2);
        params.put(1, uname);
        params.put(2, password);

        final Result result = transport.sendAsync(iface,
                           ProvisioningContentHandler.this.localEndpoint,
                           (short)2,
                           (short)35,
                           params,
                           new HandlerCallback(this,
                                                (short)22),
                            callbackCookie);
        return result;
    }

    /**
     * Handles data packets specific to the provisioning protocol.
     */
    @Override
    protected Result onUnknownData(final Object cookie,
                                   final PacketHeader header,
                                   final short id,
                                   final short command,
                                   final FeedEntry params) {

        LOG.fine("Z7ClientProvisioningContentHandler received data [contentId: " + id 
                    + ", commandId: " + command + "] from " 
                    + header.getSourceAddress());

        Result result;
        // Only the content and command pairs matched below count as processed. Any other pair is
        // handed to the superclass, whose result is returned instead of SUCCESS.
        boolean processed = true;

        switch (id) {
        case 3:
            switch (command) {
            case 13:
                // Content 3, command 13 is passed to onRequestResponse from the superclass with
                // the packet header, cookie and fields.
                onRequestResponse(header, cookie, params);
                break;
            default:
            	processed = false;
                LOG.severe("Z7ClientProvisioningContentHandler does not handle data commandId "
                                 + command
                                 + " for contentId "
                                 + id);
            }
            break;
        case 4:
            switch (command) {
             // Handle registration result
            case 3:
                // Content 4, command 3 copies stored properties between the packet's addresses;
                // content 4, command 4 asks the subclass to log in again.
                handleRegistrationResult(header,params);
                break;
             // Handle notification to perform relogin
            case 4:
                handleReloginRequired(header, cookie, params);
                break;
            default:
            	processed = false;
                LOG.severe("Z7ClientProvisioningContentHandler does not handle data commandId "
                                 + command
                                 + " for contentId "
                                 + id);
            }
            break;
        default:
            LOG.severe("Z7ClientProvisioningContentHandler does not handle contentId " + id);
            processed = false;
            break;
        }

        if ( !processed ) {
                   return super.onUnknownData(cookie, header, id, command, params);
           }

        result = Result.SUCCESS;
        return result;
    }

    /**
     *  Handles requests addressed to the provisioning module.
     */
    @Override
    protected Result onUnknownRequest(final Object cookie,
                                      final PacketHeader header,
                                      final short id,
                                      final short command,
                                      final FeedEntry params)
    {
        Result result;
        boolean processed = true;

        // Command 9 starts a key change and command 11 completes it. Command 11 succeeds only
        // after a command 9 exchange has left pending state behind.
        switch (id) {
            case 3:
                switch (command) {
                    case 9:
                        handleRegisterDiffieHellmanResponse(header,
                                                            cookie,
                                                            params);
                        break;
                    case 11:
                        handleKeyChange(header, cookie, params);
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
        
        if ( !processed ) {
        	return super.onUnknownRequest(cookie, header, id, command, params);
        }

        result = Result.SUCCESS;
        return result;
    }

    /**
     *  Handles responses addressed to the provisioning module.
     */
    @Override
    protected Result onUnknownResponse(final Object cookie,
                                       final PacketHeader header,
                                       final short id,
                                       final short command,
                                       final FeedEntry params) {
        // Unlike the data and request handlers, this one never defers to the superclass. Unmatched
        // pairs are only logged, and SUCCESS is still returned.
        Result result = Result.SUCCESS;

        switch (id) {
        // Handle relay responses
        case 2:
            switch (command) {
            case 2:
                handleKeyResponse(cookie, params);
                break;
            case 4:
                handleAckResponse(cookie, params);
                break;
            case 16:
                handleReloginResponse(cookie, params);
                break;
            case 18:
                handleLoginResponse(cookie, params);
                break;
            case 24:
                handleTokenResponse(cookie, params);
                break;
            case 36:
                handleLogoutResponse(cookie, params);
                break;
            case 38:
                handleRenewalResponse(cookie, params);
                break;
            default:
                LOG.severe("Z7ClientProvisioningContentHandler does not handle response commandId "
                                 + command
                                 + " for contentId "
                                 + id);
            }
            break;
        // Responses with content 3 are only logged, whatever their command id.
        case 3:
            LOG.severe("Z7ClientProvisioningContentHandler does not handle commandId " + command
                             + " for contentId "
                             + id);
            break;
        // Notify the listener of data being received as a result of registration
        case 4:
            switch (command) {
            case 2:
                notifyResult(header, cookie, params);
                break;
            default:
                LOG.severe("Z7ClientProvisioningContentHandler does not handle commandId " + command
                                 + " for contentId "
                                 + id);
            }
            break;
        default:
            LOG.severe("Z7ClientProvisioningContentHandler does not handle contentId " + id);
        }

        return result;
    }

    private void handleAckResponse(final Object cookie, final FeedEntry params) {
        // Every response handler reads the failure status from field 1. Command 4 replies forward
        // it to onSessionResult with the full reply entry.
        final Failure failure = params.getFailure(1);

        onSessionResult(cookie, failure, params);
    }

    /** Handle DH key exchange response. */
    private void handleKeyResponse(final Object cookie, final FeedEntry params) {
        // Command 2 replies go to onResponseResult with the whole reply as the configuration
        // entry.
        final Failure failure = params.getFailure(1);

        onResponseResult(cookie, failure, params);
    }

    /** Handle logout response. */
    private void handleLogoutResponse(final Object cookie,
                                         final FeedEntry params) {
        // Command 36 replies go to onCredentialsResult with the whole reply entry.
        final Failure failure = params.getFailure(1);

        onCredentialsResult(cookie, failure, params);
    }

    private void handleLoginResponse(final Object cookie,
                                         final FeedEntry params) {
        // Command 18 replies go to onScopeResult, with the whole reply passed as its third
        // argument.
        final Failure failure = params.getFailure(1);

        onScopeResult(cookie, failure, params);
    }

    private void handleTokenResponse(final Object cookie, final FeedEntry params) {
        final Failure failure = params.getFailure(1);
        // The string result is taken from field 24 and may be null when the server omits it.
        String token = params.getString(24);

        onStringResult(cookie, failure, token);
    }

    private void handleReloginResponse(final Object cookie, final FeedEntry params) {
        final Failure failure = params.getFailure(1);

        // Command 16 replies carry only a status, passed to onKeyResult.
        onKeyResult(cookie, failure);
    }

    private void handleRenewalResponse(final Object cookie, final FeedEntry params) {
        final Failure failure = params.getFailure(1);

        // Command 38 replies carry only a status, passed to onLogoutResult.
        onLogoutResult(cookie, failure);
    }

    /** Notify listeners of registration result. */
    private void notifyResult(final PacketHeader header,
                              final Object cookie,
                              final FeedEntry params) {
        final Failure result = params.getFailure(1);

        // Credentials come from field 53 and the network list from 78.
        List cred = params.getList(53);
        List networks = params.getList(78);
        // The network id at field 30 defaults to 0 and is narrowed to a byte. Brand and device id
        // are taken from the packet's source address.
        int networkId = params.getShort(30,(short) 0);
        TransportAddress source = new TransportAddress(header.getSourceAddress()
                                .getBrand(), header.getSourceAddress().getDeviceId(),
                                (byte)networkId);
        
       // Tablet support at field 66 defaults to false. The supported-applications entry at 67 may
       // be null.
       final boolean supportTablets = params.getBoolean(66, false);

        FeedEntry supportedApplications = params.getFeedEntry(67);
        
        onLoginResult(cookie, source, result, cred, supportedApplications, supportTablets, networks);
    }


    /** Handle registration result notification. */
    private void handleRegistrationResult(PacketHeader header, FeedEntry params) {
        // Copies the stored property for the packet's source address over to its destination
        // address.
        LOG.fine("LOGOUT");
        store.copyProperty(header.getSourceAddress(), header
                                             .getDestinationAddress());
    }

    /** Handle DiffieHellman key exchange packet. */
    protected void handleRegisterDiffieHellmanResponse(final PacketHeader header,
            final Object cookie, final FeedEntry params) {
        // The reply is built in responseParams and sent at the end in every case, carrying either
        // the new key material or a Failure at field 1.
        final FeedEntry responseParams = new FeedEntry();

        byte[] remotePublicKey = params.getBytes(6);
        byte[] remotePrivateKey = params.getBytes(7);
        // When field 7 is absent, the remote public key from field 6 is used for the second
        // agreement as well.
        if (remotePrivateKey == null) remotePrivateKey = remotePublicKey;

        byte[] token = null;
        // The remote profile is decoded from field 19. Both the public key and a decoded profile
        // are needed, otherwise INVALID_REQUEST is returned.
        DeviceInfoMessage remotePVP = decodeProfile(params.getBytes(19));
        
        boolean keyMismatch = false;
        if ( remotePublicKey != null && remotePVP != null) {
        	
            // Check the public key against the one stored for this endpoint.
            Result[] out = new Result[1];
            // A stored profile for this endpoint pair is required. If it has a session key, that
            // key must equal the received public key byte for byte; a stored profile without a
            // session key passes this check.
            TransportProfile oldProfile = store.readArray(header.getDestinationAddress().getCode(),
                                                             header.getSourceAddress(),
                                                             out);
	        if ( oldProfile != null ) {
	            if ( oldProfile.getSessionKey() != null) {
	                if ( !ByteUtils.areEqual(oldProfile.getSessionKey(), remotePublicKey)) {
	                    LOG.severe("Endpoint public key miscmatch during key-renewal. " 
	                                      + "This may indicate some kind of phising attempt.");
	                    keyMismatch = true;
	                }
	            }
	        } else {
	            LOG.severe("No old endpoing information found. Cannot trust this endpoint.");
	            keyMismatch = true;
	        }

            if ( keyMismatch ) {
                responseParams.put(1, new Failure(ErrorCode.KEY_MISMATCH));
            } else {

                // Two agreements feed the derivation: the stored local private key with the remote
                // public key, and element 0 of a freshly generated pair with the remote second
                // key. Element 1 of that pair is sent at field 7.
                final byte[] localPrivateKey = store.getRawBytes();
                final Object[] localComplexPublicKey = CryptoUtils.generateKeyPair();
                
                // Calculate shared key
                byte[] forKey = CryptoUtils.agree(localPrivateKey, remotePublicKey);
                byte[] remForKey = CryptoUtils.agree((byte[])localComplexPublicKey[0], remotePrivateKey);

                // calculate key size
                final int keysize = negotiateKeyBits(remotePVP, store.getStore());
                
                // The key length comes from negotiateKeyBits on both profiles, and the derivation
                // also takes the source and destination addresses.
                final byte[] key = CryptoUtils.deriveKeyBits(remForKey,
                                                            forKey,
                                                            header.getSourceAddress(),
                                                            header.getDestinationAddress(),
                                                            keysize);

                // Write keys
                responseParams.put(6, store.getBytes());
                // The local stored public bytes go back at field 6, and the local profile is
                // encoded at field 19.
                responseParams.put(7, localComplexPublicKey[1]);
                responseParams.put(19, encodeProfile(store.getStore()));
                
                // Pass authtype in reply
                Object authType = params.get(73);
                if (authType != null) {
                    responseParams.put(73, authType);
                }
                
                // The new profile holds the shared capabilities, the derived key and the remote
                // public key. It is kept only in memory here; handleKeyChange writes it to the
                // store.
                final TransportProfile remoteProfile = new TransportProfile(remotePVP,
                                                      intersectCapabilities(remotePVP,
                                                                            store.getStore()),
                                                      key,
                                                      remotePublicKey);
                // Store the new key to the temporary encryption key store.
                endpointInfo = null;
                endpointInfo = remoteProfile;

                // 256 random bytes are sent at field 72 and kept in provisioningToken. The
                // connector must return them encrypted with the new key in the follow-up request.
                token = CryptoUtils.randomBytes(256);
                responseParams.put(72, token);
                provisioningToken = token;
            }
            
        } else {
        	responseParams.put(1, new Failure(ErrorCode.INVALID_REQUEST));
        }

        // The reply is always sent back to the requester as content 3, command 10.
        transport.sendRequestWithFlag(header.getDestinationAddress().getCode(),
                               header.getSourceAddress(),
                               (short)3,
                               (short)10,
                               responseParams,
                               cookie,
                               true);
    }

    private void handleKeyChange(final PacketHeader header,
                                 final Object cookie,
                                 final FeedEntry requestParams) {
        // The checks run in order and stop at the first failure: pending profile, stored token,
        // token in the request, then decryption and comparison. Only the first Failure is written
        // to field 1.
        byte[] decrypted = null;
        FeedEntry responseParams = new FeedEntry();
        boolean failed = false;
        
        if ( endpointInfo == null ) {
            LOG.severe("Temporary endpoint info not found.");
            responseParams.put(1, new Failure(ErrorCode.MISSING_STATE));
            failed = true;
        }

        if ( !failed && provisioningToken == null ) {
            LOG.severe("Stored provisioning token not found.");
            responseParams.put(1, new Failure(ErrorCode.MISSING_STATE));
            failed = true;
        }

        if ( !failed && requestParams.getBytes(72) == null ) {
            LOG.severe("No token sent by connector.");
            responseParams.put(1, new Failure(ErrorCode.INVALID_REQUEST));
            failed = true;
        }
        
        if ( !failed )
        {
            // The connector's copy from field 72 is decrypted with the pending key. A null result
            // or any byte difference from the stored token rejects the request.
            decrypted = CryptoUtils.decrypt(endpointInfo.getKeyData(), requestParams.getBytes(72));        		
            if ( decrypted == null ) {
                LOG.severe("Decrypting connector encrypted token failed.");
                responseParams.put(1, new Failure(ErrorCode.INVALID_REQUEST));
                failed = true;
            } else if ( !ByteUtils.areEqual(decrypted, provisioningToken)) {
                LOG.severe("Decrypted connector token does not match clients token. " 
                        + "Ecryption key exchange failed.");
                responseParams.put(1, new Failure(ErrorCode.INVALID_REQUEST));
                failed = true;
            }
        }

        if ( !failed ) {
	        // All tests pass, send back token to acknowledge new key
	        responseParams.put(72, decrypted);
	        // The auth type at field 73 is echoed back when present, as in the first step.
	        Object authType = requestParams.get(73);
            if (authType != null) {
                responseParams.put(73, authType);
            }
	        
	        // Write key to permanent storage
	        store.readValue(header.getDestinationAddress().getCode(),
	                                      header.getSourceAddress(),
	                                      false,
	                                      endpointInfo);
	
	        // Clear temporary state
	        endpointInfo = null;
	        // Clearing both values means a repeated command 11 without a fresh command 9 exchange
	        // fails with MISSING_STATE.
	        provisioningToken = null;
	        LOG.info("Successfully changed connector encryption key.");
	    }

        // A reply is sent as content 3, command 12 whether the change succeeded or failed.
        transport.sendRequestWithFlag(header.getDestinationAddress().getCode(),
                header.getSourceAddress(),
                (short)3,
                (short)12,
                responseParams,
                cookie,
                true);
    }

    /** Notify listener about need to relogin. */
    private void handleReloginRequired(final PacketHeader header,
                                       final Object cookie,
                                       final FeedEntry params)
    {
        // The renewal flag at field 51 defaults to false. The failure from field 1 is passed along
        // unchanged.
        final boolean isRenewal = params.getBoolean(51, false);

        LOG.fine("RELOGIN_REQUIRED_RECEIVED");
        onReloginRequired(header.getSourceAddress(),
                            header.getDestinationAddress(),
                            isRenewal,
                            params.getFailure(1));
    }

    /**
     * Handles callback ids set by HandlerCallback in the send methods. Only the status is known on
     * this path, so payload arguments are passed as null or false; unknown ids go to the
     * superclass.
     */
    @Override
    public void dispatchCallback(Object cookie, TransportAddress source, Failure failure, short id) {
        switch (id) {
            case 16:
                onSessionResult(cookie, failure, null);
                break;
            case 17:
                onLoginResult(cookie, source, failure, null, null, false, null);
                break;
            case 18:
                onResponseResult(cookie, failure, null);
                break;
            case 19:
                onKeyResult(cookie, failure);
                break;
            case 20:
                onScopeResult(cookie, failure, null);
                break;
            case 21:
                onStringResult(cookie, failure, null);
                break;
            case 22:
                onCredentialsResult(cookie, failure, null);
                break;
            case 24:
                onLogoutResult(cookie, failure);
                break;
            default:
                super.dispatchCallback(cookie, source, failure, id);
                break;
        }
    }

    /**
     * Handles a full data recovery call to the endpoint. Subclasses that keep synced data override
     * it.
     */
    protected void handleFullDataRecovery(PacketHeader header, Object token, FeedEntry args) {
    }

    /**
     * Called from handleReloginRequired with the notifying packet's source and destination
     * addresses.
     */
    public abstract void onReloginRequired(TransportAddress source,
                                           TransportAddress to,
                                           boolean isRenewal,
                                           Failure failure);

    /**
     * Called from notifyResult with the full registration data, and from dispatchCallback id 17
     * with null lists and false.
     */
    public abstract void onLoginResult(final Object cookie,
                                       final TransportAddress source,
                                       final Failure status,
                                       final List cred,
                                       final FeedEntry supportedApplications,
                                       final boolean supportTablets, 
                                       final List available);

    /**
     * Called for content 2, command 2 responses, and with a null entry for callback id 18.
     */
    public abstract void onResponseResult(final Object cookie,
                                          final Failure status,
                                          final FeedEntry configParams);

    /**
     * Called with the token from field 24, and with null for callback id 21.
     */
    public abstract void onStringResult(final Object cookie,
                                        final Failure status,
                                        final String stringValue);

    /**
     * Called for command 16 responses and for callback id 19.
     */
    public abstract void onKeyResult(final Object cookie,
                                     final Failure status);

    /**
     * Called for command 36 responses and, with a null entry, for callback id 22.
     */
    public abstract void onCredentialsResult(final Object cookie,
            final Failure status, final FeedEntry params);

    /**
     * Called for command 38 responses and for callback id 24.
     */
    public abstract void onLogoutResult(final Object cookie, 
                                        final Failure status);

    /**
     * Called for command 4 responses and, with a null entry, for callback id 16.
     */
    public abstract void onSessionResult(final Object cookie,
                                         final Failure status,
                                         final FeedEntry params);

    /**
     * Called for command 18 responses and, with a null entry, for callback id 20.
     */
    public abstract void onScopeResult(final Object cookie,
                                       final Failure status, 
                                       final FeedEntry supportedApps);
}
