/*
 * Runs one client's connection to a relay server on a single Handler. Public methods and listener
 * callbacks mostly post message codes to messageHandler, and handleMessage applies them on that
 * handler's looper. A connect runs through these steps: connect() either queues a DNS lookup or
 * opens relayHost and starts a 30000 ms challenge watchdog. WHAT_RELAY_REGISTER then authorizes,
 * WHAT_CHECK_VERSION may fetch dynamic configuration, and WHAT_CHECK_VALIDATION either finishes
 * registration or sends an MSISDN validation first. The transportStatus state machine, the
 * connectionAcquired and validationBlocked flags, and the disconnectsQueued counter decide which
 * steps proceed. Disconnects are either queued at once as WHAT_DISCONNECT or deferred through
 * connectionInactivityTrigger.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueHolder;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.util.ErrorCode;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.common.network.ConnectionType;
import com.pelvitec.Z7.service.LockingHandlerCallback;
import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.Z7.service.ServicePointDiscoverer;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.settings.AccountInfo;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.service.settings.TransportSettings;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.contact.AppContext;
import com.pelvitec.dynamicconfig.DynamicConfigurationListener;
import com.pelvitec.dynamicconfig.DynamicConfigurationManager;
import com.pelvitec.validation.ConnectionValidationState;
import com.pelvitec.validation.ValidationListener;
import com.pelvitec.validation.ValidationSettings;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own Handler.Callback, but the handler built in the constructor reaches it through
 * a LockingHandlerCallback that also receives the wake lock.
 */
public class ClientConnectionManager implements Handler.Callback, DynamicConfigurationListener, ValidationListener, ConnectionListener, SendFailedListener, MessageSink
{
    private static final String TAG = "Z7ClientConnectionManager";

    // Codes of the messages handled by messageHandler
    static final int WHAT_RECONNECT = 1;
    private static final int WHAT_CONNECT = 6;
    private static final int WHAT_DISCONNECT = 9;
    private static final int WHAT_STATE_CONNECTED = 10;
    private static final int WHAT_STATE_DISCONNECTED = 11;
    static final int WHAT_CONNECTION_LOST = 14;
    private static final int WHAT_CONNECTION_STATE_CHANGE = 17;
    private static final int WHAT_DNS_LOOKUP = 18;
    private static final int WHAT_RELAY_REGISTER = 20;
    private static final int WHAT_CHALLENGE_FAILED = 21;
    static final int WHAT_CHECK_VERSION = 22;
    static final int WHAT_CHECK_VALIDATION = 24;
    private static final int WHAT_SEND_MSISDN = 25;
    private static final int WHAT_FINISH_RELAY_REGISTRATION = 26;
    static final int WHAT_VALIDATION_TIMEOUT = 27;
    private static final int WHAT_TRIGGER_RELAY = 40;
    private static final int WHAT_INACTIVITY_TIMEOUT = 60;

    /**
     * Set from the blocking flag in onValidationFailed. It is cleared by onValidated,
     * setConnectionType and both retry methods. While it is true, connect() broadcasts the blocked
     * state instead of connecting.
     */
    private boolean validationBlocked;
    /**
     * Set by forceMsisdnValidationRetry so that WHAT_CHECK_VALIDATION sends an MSISDN even when
     * validation is not required. WHAT_SEND_MSISDN clears it.
     */
    private boolean msisdnRetryForced;
    /**
     * True only while disconnect(reason, true) runs onConnectionLost, and reset to false as soon
     * as that call returns.
     */
    private boolean silentDisconnect;
    /** Guards the connection state checks. */
    private final Object stateLock = new Object();
    /** Current network connection type. */
    private ConnectionType connectionType = ConnectionType.NOT_CONNECTED;

    /** Timestamp marking when the last relay registration succeeded */
    protected long connectTimestamp = -1;

    // Callbacks for inactivity handling
    InactivityCallback callHomeTrigger;
    final CallHomeController callHomeHelper = new CallHomeController( this );
    /**
     * Supplies the interval of reconnectTrigger.
     */
    final ReconnectBackoff reconnectBackoff = new ReconnectBackoff();
    /**
     * True while a deferred disconnect waits on connectionInactivityTrigger. disconnectNow and
     * handleDisconnectRequest(false) clear it. While it is set, a failed connect() still arms
     * reconnectTrigger.
     */
    private boolean disconnectionScheduled;
    /** Disconnects posted to the handler that have not run yet. */
    private final AtomicInteger disconnectsQueued = new AtomicInteger();
    /**
     * Set by acquireConnection and cleared by releaseConnection. Together with
     * connectionTriggers.canTrigger() it makes up shouldBeConnected().
     */
    private boolean connectionAcquired = false;

    // These tickers handle the connection state
    private ConnectionTriggers connectionTriggers = new ConnectionTriggers( this );

    /**
     * Decides whether an idle link closes (shouldCloseConnection) and whether releaseConnection
     * disconnects (isDisconnectEnabled). Its isAuthFlagSet() decides whether resetTimers rearms
     * inactivityTrigger.
     */
    final KeepaliveConfiguration connectionPolicy;
    private final InactivityHandler inactivityHandler;

    // The context of the client for which we are handling a connection
    final AppContext clientContext;
    /**
     * Addresses the callbacks, intents and per-client preferences that this manager writes.
     */
    private final int clientId;
    
    // Inactivity triggers
    final InactivityCallback inactivityTrigger;
    /**
     * Runs ReconnectRequestTask after the interval from reconnectBackoff. observeActivity() arms
     * it and disable() cancels it.
     */
    final InactivityCallback reconnectTrigger;

    // Inactivity trigger to trigger dynamic configuration updates
    final InactivityCallback dynamicConfigTrigger;
    /**
     * Its interval is validationState.getWaitTimeMillis(), read once in the constructor.
     */
    private final InactivityCallback validationTimeoutTrigger;
    /**
     * Armed or disabled only through updateRevalidationTrigger, depending on whether periodic
     * validation is enabled.
     */
    private final InactivityCallback revalidationTrigger;
    
    ConnectionValidationState validationState;
    /** The object that handles the call to the Server. */
    TransportConnection relayHost;
    /**
     * Runs InactivityDisconnectTask for a deferred disconnect. scheduleDisconnect(false) arms it,
     * and so does resetTimers while disconnectionScheduled is set.
     */
    private InactivityCallback connectionInactivityTrigger;
    /**
     * connect() asks it whether discovery is allowed, and WHAT_DNS_LOOKUP starts it.
     * WHAT_RECONNECT and onConnected reset it.
     */
    private ServicePointDiscoverer servicePointDiscoverer;
    /** Transport instance settings of this transport */
    ServerConfig transportConfig;
    /** State machine of the relay transport */
    private ConnectionState transportStatus;
    /**
     * The wake lock handed to the LockingHandlerCallback and to the KeepaliveManager.
     */
    WakeLock serviceContext;
    /** Handler processing the messages of the client connection manager. */
    protected Handler messageHandler;
    /** Manager for the dynamic configuration */
    DynamicConfigurationManager dynamicConfigManager;
    KeepaliveManager keepaliveManager;

    /**
     * Leaves every final field null or 0 and creates no handler, transport or state machine.
     */
    protected ClientConnectionManager()
    {
        connectionPolicy = null;
        inactivityHandler = null;
        clientContext = null;
        clientId = 0;
        inactivityTrigger = null;
        reconnectTrigger = null;
        dynamicConfigTrigger = null;
        validationTimeoutTrigger = null;
        revalidationTrigger = null;
    }

    /**
     * The order matters. messageHandler must exist before KeepaliveManager takes its looper.
     * transportConfig must be set before createTransportStatus reads it. transportStatus must
     * exist before setupCallHome asks whether it is connected. relayHost is assigned before
     * setupCallHome and KeepaliveManager use it.
     */
    public ClientConnectionManager( final int clientId, final AppContext context, final ServerConfig config,
            final LegacyTaskExecutor taskExecutor, KeepaliveConfiguration keepAliveConfig, final ValidationSettings validationConfig,
            DynamicConfigurationManager dynamicConfig, TransportSettings connectionSettings, TransportConnection connection,
            AccountCache accountCache, final Looper handlerLooper,
            final AccountInfo clientPrefs )
    {
        this.clientId = clientId;
        clientContext = context;
        transportConfig = config;
        inactivityHandler = clientContext.getInactivityHandler();
        serviceContext = clientContext.getWakeLock();
        connectionPolicy = keepAliveConfig;

		messageHandler = new Handler( handlerLooper, new LockingHandlerCallback( serviceContext, this ) );
		servicePointDiscoverer = new ServicePointDiscoverer( clientId, context, config, accountCache, connectionSettings, clientPrefs );
		dynamicConfigManager = dynamicConfig; 
        validationState = new ConnectionValidationState( context, taskExecutor, validationConfig, connectionSettings, clientPrefs );
        validationState.addListener( this );
        // createTransportStatus depends on transportConfig, which is assigned above.
        transportStatus = createTransportStatus();
        transportStatus.addListener( this );
        
        InactivityHandler handler = clientContext.getInactivityHandler();
        dynamicConfigTrigger = handler.createCallback( "dynamicConfiguration", new DynamicConfigProvider( this ), new DynamicConfigCheckTask( this ) );
        // The dynamic configuration trigger starts disabled and is armed only by onConfigApplied,
        // or by onConfigFailed when periodic updates are enabled.
        dynamicConfigTrigger.disable();

        validationTimeoutTrigger = handler.createCallback( "validationTimeout", new ValueHolder( validationState.getWaitTimeMillis() ), new ValidationTimeoutTask( this ) );
        reconnectTrigger = handler.createCallback( "reconnectHandler", reconnectBackoff, new ReconnectRequestTask( this ) );
        revalidationTrigger = handler.createCallback( "periodicRevalidation", new RevalidationIntervalProvider( this ), new RevalidationTask( this ) );
        // The last argument is the same connectionPolicy.isAuthFlagSet() flag that lets
        // resetTimers rearm this trigger.
        inactivityTrigger = inactivityHandler.createCallback( "inactivityTrigger", new InactivityTimeoutCalculator( this ), new InactivityCheckTask( this ), connectionPolicy.isAuthFlagSet() );
        connectionInactivityTrigger = inactivityHandler.createCallback( "connectionInactivity", new InactivityIntervalProvider( this ), new InactivityDisconnectTask( this ), false );
        relayHost = connection;
        setupCallHome( handler );
        relayHost.addListener( new ConnectionStateListener( this ) );
        keepaliveManager = new KeepaliveManager( clientContext, relayHost, inactivityHandler, messageHandler.getLooper(), connectionPolicy, serviceContext );
        connectionType = ConnectionType.NOT_CONNECTED;
    }

    /**
     * Returns true for a handled code. It returns false when relayHost is null or the code is
     * unknown.
     */
    public boolean handleMessage( Message message )
    {
        // With a null relayHost, every code except WHAT_CONNECTION_STATE_CHANGE is dropped.
        if ( relayHost == null && message.what != WHAT_CONNECTION_STATE_CHANGE )
        {
			Z7Logger.warning( TAG, "Not processing requests while service is not yet ready: " +  message.what );
			return false;
		}
		Z7Logger.finest( TAG, "handleMessage" + message );
        switch ( message.what )
        {
            // Starts with a fresh service point discovery and cancels any pending reconnect timer,
            // because this message is the reconnect. Nothing else happens while the network type
            // is NOT_CONNECTED.
            case WHAT_RECONNECT:
                servicePointDiscoverer.reset();
                reconnectTrigger.disable();
                if ( connectionType != ConnectionType.NOT_CONNECTED )
                {
                    // arg1 == 1 comes from sendConnectEvent(true). A live transport is dropped
                    // silently so that connect() starts a fresh connection instead of returning
                    // early because it is already connected.
                    if ( message.arg1 == 1 && transportStatus.isConnected() )
                    {
                        Z7Logger.finest( TAG, "force disconnect before reconnecting" );
                        this.disconnect( ErrorCode.CONNECTION_RESET, true );
                    }
                    Z7Logger.info( TAG, "Attempting reconnection" );
                    if ( !connect() )
                        Z7Logger.info( TAG, "reconnect failed." );
                }
                break;
            case WHAT_DISCONNECT:
                // arg1 is 1 when disconnectNow(true) posted the message.
                boolean silent = ( message.arg1 == 1 );
                Z7Logger.info( TAG, "WHAT_DISCONNECT silent:" + silent );
                this.disconnect( ErrorCode.CONNECTION_CLOSED, silent );
                // Pairs with the increment in disconnectNow. When the count returns to 0, deliver
                // stops re-posting messages.
                disconnectsQueued.decrementAndGet();
                break;
            case WHAT_CONNECT:
                connect();
                break;
            case WHAT_CONNECTION_LOST:
            {
                // obj may carry an ErrorCode; without one the reason defaults to CONNECTION_RESET.
                ErrorCode reason = ErrorCode.CONNECTION_RESET;
                if ( message.obj != null )
                    reason = (ErrorCode) message.obj;
                this.disconnect( reason, false );
                // Only a closed connection arms a reconnect, if one is still wanted, and reports a
                // keepalive strategy failure.
                if ( reason == ErrorCode.CONNECTION_CLOSED )
                {
                    if ( shouldBeConnected() )
                        reconnectTrigger.observeActivity();
                    else
                        reconnectTrigger.disable();
                    keepaliveManager.notifyStrategyFailure();
                }
                break;
            }
            case WHAT_DNS_LOOKUP:
                servicePointDiscoverer.start();
                break;
            case WHAT_TRIGGER_RELAY:
            {
                connectionTriggers.triggerReceived();
                Z7Logger.finest( TAG, "trigger received: connected=" + connectionTriggers.canTrigger() + "; acquired=" + connectionAcquired );
                // arg1 1 comes from scheduleRelayRequest(true) and forces the reconnect even when
                // shouldBeConnected() is false.
                if ( message.arg1 == 1 || shouldBeConnected() )
                    sendConnectEvent( true );                  
                break;
            }
            case WHAT_INACTIVITY_TIMEOUT:
            {
                // An inactivity timeout drops the link at once and silently through
                // disconnectNow(true).
                this.scheduleDisconnect( true );
                break;
            }            
            case WHAT_CHECK_VALIDATION:
                // Has three outcomes. With no transport it connects first. While authorization is
                // pending it does nothing. Otherwise it finishes registration when no validation
                // is needed, or sends the MSISDN after 1000 ms.
                if ( transportStatus.isNotConnected() )
                {
                    Z7Logger.info( TAG, "CHECK_VALIDATION, connecting for validation" );
                    messageHandler.sendEmptyMessage( WHAT_CONNECT );
                }
                else if ( !transportStatus.isAuthPending() )
                {
                    if ( !validationState.isValidationRequired() && !msisdnRetryForced )
                        messageHandler.sendEmptyMessage( WHAT_FINISH_RELAY_REGISTRATION );
                    else if ( transportStatus.isConnectedOrValidating() )
                        messageHandler.sendEmptyMessageDelayed( WHAT_SEND_MSISDN, 1000 );
                }
                break;
            case WHAT_SEND_MSISDN:
                Z7Logger.info( TAG, "Launching MSISDN validation" );
                // The timeout (validationState.getWaitTimeMillis()) is armed before validating.
                // onValidated and onValidationFailed disable it.
                validationTimeoutTrigger.observeActivity();
                validationState.validate();
                msisdnRetryForced = false;
                break;
            case WHAT_FINISH_RELAY_REGISTRATION:
                transportStatus.onValidated();
                Z7Logger.finest( TAG, "relayRegistration complete." );
                // Registration is complete, so the transport timeout starts counting from now.
                relayHost.updateTransportTimeoutTimer();
                break;

            case WHAT_CONNECTION_STATE_CHANGE:
                // The values come from scheduleConnectionState. A new type with connected=true
                // stores the type, which clears validationBlocked. It then posts
                // WHAT_STATE_CONNECTED, unless the new type is NOT_CONNECTED, in which case it
                // disconnects at once.
                boolean connected = message.arg1 != 0;
                ConnectionType networkState = (ConnectionType) message.obj;
				Z7Logger.finest( TAG, "WHAT_CONNECTION_STATE_CHANGE " + connected + " from " + connectionType + " to " + networkState);
				if ( connected && networkState != connectionType ) {
                    setConnectionType( networkState );
                    synchronized( stateLock ) {
                        if ( networkState != ConnectionType.NOT_CONNECTED )
                            messageHandler.sendEmptyMessage( WHAT_STATE_CONNECTED );
                        else
                            scheduleDisconnect( true );
                    }
                    break;
                }
                // With an unchanged type, the connected flag alone chooses between
                // WHAT_STATE_CONNECTED and WHAT_STATE_DISCONNECTED. connected=false with a
                // different type posts nothing.
                if ( networkState == connectionType ) 
                    messageHandler.sendEmptyMessage( connected ? WHAT_STATE_CONNECTED : WHAT_STATE_DISCONNECTED );
                break;
            case WHAT_STATE_CONNECTED:
                connectionTriggers.connectionAvailable();
                synchronized( stateLock )
                {
                    // A reconnect is posted only when the transport is down but a connection is
                    // still wanted.
                    if (  !transportStatus.isConnected() && shouldBeConnected() )
						messageHandler.sendEmptyMessage( WHAT_RECONNECT );
                }
                break;
            case WHAT_STATE_DISCONNECTED:
                synchronized( stateLock )
                {
                    Z7Logger.finest( TAG, "WHAT_STATE_DISCONNECTED force close? " + !transportStatus.isNotConnected() );
                    connectionTriggers.noConnectionReceived();
                }
                break;
            case WHAT_RELAY_REGISTER:
                // Any registration result cancels the 30000 ms challenge watchdog posted by
                // connect().
                messageHandler.removeMessages( WHAT_CHALLENGE_FAILED );
                // A non-null obj is the Failure from onRegistrationCallback. The failure is
                // handled as a closed connection.
                if ( message.obj != null )
                {
                    Z7Logger.warning( TAG, "relayRegistration failed err = " + message.obj );
                    onConnectionLost( ErrorCode.CONNECTION_CLOSED );
                }
                else
                {
                    // Success stamps connectTimestamp, which close() resets to -1.
                    connectTimestamp = System.currentTimeMillis();
                    transportStatus.onAuthorized();
                    // A call-home connection ends here. Any other connection goes on to the
                    // version check.
                    if ( callHomeHelper.isConnecting() )
                        callHomeHelper.onCallHomeDone();
                    else
                        messageHandler.sendEmptyMessage( WHAT_CHECK_VERSION );
                }
                break;
            case WHAT_CHALLENGE_FAILED:
				// Acts only if, 30000 ms after relayHost.connect() succeeded, the transport is
				// still neither connected nor validating. It then arms a reconnect and drops the
				// link at once.
				if ( !transportStatus.isConnectedOrValidating() ) {
					Z7Logger.warning( TAG, "Relay didn't send the challenge within 30s. Making reconnection" );
					reconnectTrigger.observeActivity();
					scheduleDisconnect( true );
				}
                break;
                
            case WHAT_VALIDATION_TIMEOUT:
            {
                Z7Logger.info( TAG, "Validation timeout triggered" );
                validationState.handleValidationResult( null );
                break;
            }
                
            case WHAT_CHECK_VERSION:
                // When an update is needed, the reply arrives through onConfigApplied, which posts
                // WHAT_CHECK_VALIDATION while still connecting.
                if ( dynamicConfigManager.isUpdateNeeded() )
                    dynamicConfigManager.requestInstanceBrandSettings();
                else
                    messageHandler.sendEmptyMessage( WHAT_CHECK_VALIDATION );
                break;
            
            default:
                Z7Logger.warning( TAG, "message not handled." + message.what );
                return false;
        }
        return true;
    }

    /**
     * silentDisconnect holds the requested mode only for the duration of onConnectionLost.
     */
    private void disconnect( ErrorCode reason, final boolean silentMode)
    {
        this.silentDisconnect = silentMode;
        onConnectionLost( reason );
        this.silentDisconnect = false;
    }

    private boolean shouldBeConnected()
    {
        return connectionAcquired && connectionTriggers.canTrigger();
    }
    
    public TransportConnection getRelayHost()
    {
        return relayHost;
    }

    /**
     * Call home is enabled only when call_home_enabled is non-zero and the transport is not
     * relayless. The timeout is stored in seconds, so the default 86400 becomes 86400000 ms.
     */
    private void setupCallHome( InactivityHandler handler )
    {
        Z7Preferences globalPrefs = PreferencesProvider.forGlobal( clientContext.getContext() );

        if ( globalPrefs.getInt( "call_home_enabled", 0 ) == 0 )
            Z7Logger.info( TAG, "'Call home': functionality is switched off from configuration" );
        else if ( transportConfig.isRelayless() )
            Z7Logger.info( TAG, "'Call home': functionality is switched off because connection is relayless" );
        else
        {
            int timeout = globalPrefs.getInt( "call_home_timeout", 86400 );
            Z7Logger.fine( TAG, "'Call home': timeout is set to " + timeout + " seconds" );
            callHomeTrigger = handler.createCallback( "callHome", new TimeoutCalculator( this, globalPrefs, timeout * 1000L ), new CallHomeTask( this ), false );
            // When not connected at start-up and no disconnect time is saved (0), the current time
            // is saved so that the timer has a starting point.
            if ( !transportStatus.isConnected() ) {
                if ( getLastDisconnectTime( globalPrefs ) == 0 )
                    markCallHomeDisconnect();
                callHomeTrigger.observeActivity();
            }
            relayHost.addListener( new CallHomeTimerListener( this ) );
        }
    }

    /**
     * 0 means that no disconnect time has been saved.
     */
    long getLastDisconnectTime( Z7Preferences globalPrefs )
    {
        return globalPrefs.getLong( "call_home_last_disconnect", 0L );
    }

    final boolean markCallHomeDisconnect()
    {
        return saveLastDisconnectTime( System.currentTimeMillis() );
    }

    /**
     * Returns the result of commit(), which is true when the value was written.
     */
    boolean saveLastDisconnectTime( long time )
    {
        return PreferencesProvider.forGlobal( clientContext.getContext() ).newEditor().putLong( "call_home_last_disconnect", time ).commit();
    }

    /** Factory method so we also can work without a relay. */
    protected ConnectionState createTransportStatus()
    {
        if ( transportConfig.isRelayless() )
            return new AlwaysConnectedState();
        return new ConnectionState();
    }

    /**
     * Returns true when already connected, when registration is in progress, when
     * relayHost.connect() succeeded, or when a DNS lookup is queued. It returns false when
     * validation blocks the connection or relayHost.connect() fails.
     */
    protected boolean connect()
    {
        boolean result = false;
        boolean isConnected = transportStatus.isConnected();
		Z7Logger.info( TAG, "connect() connected? " + isConnected + ", TransportStatus: " + transportStatus );
        if ( isConnected )
        {
            result = true;
        }
        else if ( servicePointDiscoverer.isDiscoveryAllowed() )
        {
        	// Discovery is already allowed, so a queued lookup is no longer needed.
        	messageHandler.removeMessages( WHAT_DNS_LOOKUP );
            if ( validationBlocked )
            {
                Z7Logger.info( TAG, "Blocking validation failed, connection not allowed" );
                broadcastValidationState( true, null );
            }
            else
            {
            	connectionTriggers.clearTriggers();
				if ( isConnecting() )
				{
					Z7Logger.fine( TAG, "connect - true (waiting for relay registration)" );
					result = true;
				}
                else if ( !relayHost.connect() )
                {
                    if ( callHomeHelper.isConnecting() )
                    {
                        Z7Logger.info( TAG, "'Call home': not successful. Reason: connect() failed." );
                        callHomeHelper.onCallHomeDone();
                    }
                    else
                    {
						Z7Logger.info( TAG, "connect() failed. shoudBeConnected() = " + shouldBeConnected() +
								" and m_disconnectionScheduled = " + disconnectionScheduled );
						// A retry is armed only while the connection is still wanted or a deferred
						// disconnect is pending.
						if ( shouldBeConnected() || disconnectionScheduled)
							reconnectTrigger.observeActivity();
                    }
                }
				else
                {
					relayHost.getConnection().setActivityObserver( new ConnectionEventAdapter( this ) );
					// Removing the old watchdog first leaves exactly one WHAT_CHALLENGE_FAILED
					// pending, timed from this attempt.
					messageHandler.removeMessages( WHAT_CHALLENGE_FAILED );
					messageHandler.sendEmptyMessageDelayed( WHAT_CHALLENGE_FAILED, 30000 );
					result = true;
				}
            }
        }
        else
        {
            // hasMessages keeps repeated connect() calls from queuing duplicate lookups.
            if ( !messageHandler.hasMessages( WHAT_DNS_LOOKUP ) )
                messageHandler.sendEmptyMessage( WHAT_DNS_LOOKUP );
            result = true;
        }
        return result;
    }

    /**
     * When the transport is down, this first posts WHAT_CONNECT. force then defers a disconnect
     * through connectionInactivityTrigger, and false cancels any deferred disconnect.
     */
    public void handleDisconnectRequest( boolean force )
    {
        synchronized( stateLock )
        {
            if ( !transportStatus.isConnected() )
                sendConnectEvent( false );
        }
        // Handle the disconnection due to idle connection
        if ( force )
            scheduleDisconnect( false );
        else
        {
            disconnectionScheduled = false;
            connectionInactivityTrigger.disable();
        }
    }
    
    public void acquireConnection()
    {
    	Z7Logger.finest( TAG, "doAcquireConnection" );
        this.connectionAcquired = true;
        // Connects if the transport is down and cancels any deferred disconnect.
        handleDisconnectRequest( false );
    }
    
    public void releaseConnection()
    {
    	Z7Logger.finest( TAG, "doReleaseConnection" );
        Thread.dumpStack();
        this.connectionAcquired = false;
        // Removes a queued WHAT_CONNECT so that it does not run after the release.
        messageHandler.removeMessages( WHAT_CONNECT );
        // With disconnects enabled, a non-silent disconnect is queued. Otherwise the link stays up
        // and only the keepalive manager is told.
        if ( this.connectionPolicy.isDisconnectEnabled() )
            disconnectNow( false );
        else
            this.keepaliveManager.onDisconnected();
    }

    final void checkForTriggerDisconnect()
    {
        Z7Logger.finest( TAG, "checkForTriggerDisconnect" );
    	// The policy judges idleness from the last write time. If the link is not idle, the
    	// inactivity timer is armed again.
    	if ( connectionPolicy.shouldCloseConnection( relayHost.getLastWriteTime() ) )
            connectionTriggers.triggerDisconnect();
        else
            inactivityTrigger.observeActivity();
    }

    /**
    * Tears down the current connection to the service.
    */
    protected void close( ErrorCode reason )
    {
        Z7Logger.info( TAG, "Z7ClientConnectionManager.close() start ( " + reason + " )" );
    	// -1 marks that no registration is current.
    	connectTimestamp = -1;
        transportStatus.onDisconnected();
        relayHost.requestReceiverStop();
        Z7Logger.info( TAG, "Z7ClientConnectionManager.close() end" );
    }

    /**
     * Handles a lost connection and closes it.
     */
    private void onConnectionLost( ErrorCode reason )
    {
        Z7Logger.finest( TAG, "Connection lost. Reason = " + reason );
        // A registration still in progress is failed through onRegistrationCallback.
        // WHAT_RELAY_REGISTER later handles it, which cancels the challenge watchdog.
        if ( isConnecting() && !transportStatus.isConnectedOrValidating() )
            onRegistrationCallback( new Failure( ErrorCode.CONNECTION_LOST, "failed " + reason ) );
        close( reason );
    }

    /** Reports a connection status (no connection) to the clients with the connection state. */
    void reportStatus( Result status )
    {
        // The status is only logged; the broadcast reads transportStatus.
        Z7Logger.info( TAG, "connection status: " + status );
        broadcastConnectionState();
    }

    private void broadcastConnectionState()
    {
        // The same connected flag goes both to the client callback and to the broadcast intent.
        boolean connected = transportStatus.isConnected();
        Bundle params = clientContext.getCallbackSender().createBundle( CallbackType.Z7_CALLBACK_CONNECT_STATE_CHANGED.getCode(), 0 );
        params.putBoolean( "is_connected", connected );
        clientContext.getCallbackSender().sendCallback( params, clientId );
        Intent intent = new Intent( "com.valrevio.Z7.CONNECTION_STATE_CHANGE" );
        intent.putExtra( "connection_status_connected", connected );
        clientContext.getIntentSender().send( intent, clientId );
    }

    private void sendConnectEvent( boolean forcePeriodicReconnect )
    {
    	Z7Logger.finest( TAG, "sendConnectEvent: force:" + forcePeriodicReconnect );
    	// A forced reconnect posts WHAT_RECONNECT with arg1 1, which drops a live transport before
    	// connecting again.
    	if ( forcePeriodicReconnect )
            messageHandler.obtainMessage( WHAT_RECONNECT, 1, 0 ).sendToTarget();
        else
            messageHandler.sendEmptyMessage( WHAT_CONNECT );
        if ( relayHost != null )
            relayHost.updateTransportTimeoutTimer();
    }

    public void onRegistrationCallback( Failure failure )
    {
        // A null failure means success. Callbacks that arrive once the transport is connected or
        // validating are only logged.
        if ( !transportStatus.isConnectedOrValidating() )
            Message.obtain( messageHandler, WHAT_RELAY_REGISTER, failure ).sendToTarget();
        else
            Z7Logger.fine( TAG, "Received relay registration callback with Status " + transportStatus + " and err == "
                    + (failure == null ? null : failure) );
    }

    public boolean isConnected()
    {
        synchronized( stateLock )
        {
            return transportStatus.isConnected();
        }
    }

    public boolean isConnecting()
    {
		// True in any transportStatus state that is neither connected nor not-connected.
		return !transportStatus.isConnected() && !transportStatus.isNotConnected();
  	}

    public long getLastRelayTime()
    {
        return relayHost.getLastActivityTime();
	}

    public void submitMsisdn( String msisdn )
    {
        dynamicConfigManager.resetUpdateRequired();
        relayHost.sendString( msisdn );
        // Once the string is sent, a link that is connected or validating is dropped at once.
        if ( transportStatus.isConnectedOrValidating() )
            scheduleDisconnect( true );
    }

    private void setConnectionType( ConnectionType newState )
    {
    	Z7Logger.finest( TAG, "setConnectionType: " + newState );
		// A change of network type lifts a validation block, so connect() may try again.
		this.validationBlocked = false;
		this.connectionType = newState;
    }
    
    public ConnectionValidationState getValidationState()
    {
        return validationState;
    }

    public boolean isValidationBlocked()
    {
        return validationBlocked;
    }

    public boolean retryMsisdnValidation()
    {
        Z7Logger.info( TAG, "MSISDN validation retry requested by UI, connectionStatus=" + transportStatus + ", blocked=" + validationBlocked );
        // Acts only when validation is blocked. It then re-runs the validation check.
        if ( validationBlocked )
        {
            validationBlocked = false;
            messageHandler.sendEmptyMessage( WHAT_CHECK_VALIDATION );
        }
        
        return false;
    }

    public boolean forceMsisdnValidationRetry()
    {
        Z7Logger.info( TAG, "Forced MSISDN validation retry requested by UI, connectionStatus=" + transportStatus + ", blocked=" + validationBlocked );
        validationBlocked = false;
        msisdnRetryForced = true;
        messageHandler.sendEmptyMessage( WHAT_CHECK_VALIDATION );
        
        return false;
    }

    private void broadcastValidationState( boolean blocked, String msisdn )
    {
        Intent intent = new Intent( "com.valrevio.Z7.MSISDN_VALIDATION_STATE" );
        intent.putExtra( "validation_blocked", blocked );
        intent.putExtra( "validation_msisdn", msisdn );
        clientContext.getIntentSender().send( intent, clientId );
    }

    final void updateRevalidationTrigger()
    {
        // Enable/disable periodic revalidation
        if ( validationState.isPeriodicValidationEnabled() )
            revalidationTrigger.observeActivity();
        else
            revalidationTrigger.disable();
    }

    //Z7ValidationListener
    @Override
    public void onValidationSent( boolean blocking )
    {
        // A blocking validation keeps registration waiting for onValidated or onValidationFailed.
        // A non-blocking one finishes it now.
        if ( !blocking )
        {
            Z7Logger.fine( TAG, "Non-blocking validation sent, allow connection setup to continue" );
            messageHandler.sendEmptyMessage( WHAT_FINISH_RELAY_REGISTRATION );
        }
    }

    //Z7ValidationListener
    @Override
    public void onValidated( String msisdn )
    {
        validationTimeoutTrigger.disable();
        validationBlocked = false;
        broadcastValidationState( false, msisdn );
        messageHandler.sendEmptyMessage( WHAT_FINISH_RELAY_REGISTRATION );
        updateRevalidationTrigger();
    }

    //Z7ValidationListener
    @Override
    public void onValidationFailed( boolean blocking )
    {
        validationTimeoutTrigger.disable();
        // A blocking failure stops connect() from connecting until validation is retried or the
        // network type changes.
        validationBlocked = blocking;
        broadcastValidationState( blocking, null );
        // A blocking failure also defers a disconnect.
        if ( blocking )
            scheduleDisconnect( false );
        updateRevalidationTrigger();
    }
    
    @Override
    public void onDisconnected()
    {
    	Z7Logger.finest( TAG, "onDisconnect" );
        // Saves the last relay activity time under last_disconnect in the client's preferences.
        PreferencesFactory.getClientPreferences( clientContext.getContext(), clientId ).newEditor().putLong( "last_disconnect", getLastRelayTime() ).commit();
        broadcastConnectionState();
    }
    
    @Override
    public void onConnected()
    {
    	Z7Logger.finest( TAG, "onConnect" );
        servicePointDiscoverer.reset();
		Message.obtain( clientContext.getHandler(), 43 ).sendToTarget();
		broadcastConnectionState();
    }

    //DynamicConfigurationListener.configApplied
    @Override
	public void onConfigApplied(boolean newConfiguration)
    {
		try {
		    // A new configuration without the auth flag disables inactivityTrigger.
		    keepaliveManager.onConfigApplied( newConfiguration );
		    if ( newConfiguration && !this.connectionPolicy.isAuthFlagSet() )
		        this.inactivityTrigger.disable();

	        // When connected, a new configuration forces an immediate disconnect. While
	        // connecting, registration continues with the validation check.
	        if ( transportStatus.isConnected() )
	        {
	            if ( newConfiguration )
	                scheduleDisconnect( true );
	        }
	        else if ( isConnecting() ) // When configuration is delivered - and we are connecting - continue
	            messageHandler.sendEmptyMessage( WHAT_CHECK_VALIDATION );
		} finally{
			// Check for dynamic config refresh
			dynamicConfigTrigger.observeActivity();
		}
    }

    //DynamicConfigurationListener.configFailed()
    @Override
	public void onConfigFailed()
    {
        keepaliveManager.onConfigFailed();
        // Check if we need to begin polling for new config
        if ( dynamicConfigManager.isPeriodicUpdateEnabled() )
            dynamicConfigTrigger.observeActivity();
    }

    public KeepaliveManager getKeepaliveManager()
    {
        return keepaliveManager;
    }

    public void resetTimers()
    {
        // Restarts the transport, deferred-disconnect and inactivity timers, and cancels the
        // keepalive send timer.
        relayHost.updateTransportTimeoutTimer();
        if ( disconnectionScheduled )
            connectionInactivityTrigger.observeActivity();
		keepaliveManager.cancelSendTimer();
        if ( connectionPolicy.isAuthFlagSet() )
            inactivityTrigger.observeActivity();
    }

    /** Traffic went through: the inactivity, disconnect and keepalive timers count from now. */
    public void resetState()
    {
        resetTimers();
    }

    public void scheduleConnectionState( boolean connected, ConnectionType networkState )
    {
    	Z7Logger.finest( TAG, "scheduleConnectionState" );
        // Encodes connected as arg1 1 or 0 and the network type as obj for
        // WHAT_CONNECTION_STATE_CHANGE.
        Message.obtain( messageHandler, WHAT_CONNECTION_STATE_CHANGE, connected ? 1 : 0, 0, networkState ).sendToTarget();
    }
    
    public void scheduleDisconnect( boolean forceDisconnect )
    {
    	Z7Logger.finest( TAG, "scheduleDisconnect: " + forceDisconnect );
        // true queues an immediate silent disconnect. false defers it until
        // connectionInactivityTrigger fires.
        if ( forceDisconnect )
            disconnectNow( true );
        else
        {
            disconnectionScheduled = true;
            connectionInactivityTrigger.observeActivity();
        }
    }
    
    public void disconnectNow( boolean immediate )
    {
    	Z7Logger.finest( TAG, "disconnect: " + immediate );
        disconnectionScheduled = false;
        // The count goes up before posting, so deliver sees the pending disconnect even before the
        // handler runs it.
        disconnectsQueued.incrementAndGet();
        messageHandler.obtainMessage( WHAT_DISCONNECT, immediate ? 1 : 0, 0 ).sendToTarget();
    }
    
    public void scheduleRelayRequest( boolean doConnect )
    {
        // doConnect becomes arg1, which forces the reconnect in WHAT_TRIGGER_RELAY.
        messageHandler.obtainMessage( WHAT_TRIGGER_RELAY, doConnect ? 1 : 0, 0 ).sendToTarget();
    }
    
    public ConnectionState getTransportStatus()
    {
        return transportStatus;
    }

    public boolean isRelayRegistered()
    {
        // Reflects connectionTriggers, not transportStatus.
        return connectionTriggers.hasConnection();
    }

    @Override
    public void deliver( Message m, boolean force )
    {
        // While a disconnect is queued the link is about to close: the message goes after it on
        // the handler, so it waits for the next connection instead of going out on this one (the
        // connector fetch disconnects an idle link and sends its request at once).
        if ( disconnectsQueued.get() > 0 && Looper.myLooper() != messageHandler.getLooper() )
        {
            // Not re-posted on the handler thread itself, where the queued disconnect cannot run
            // before this call returns.
            messageHandler.post( () -> deliver( m, force ) );
            return;
        }
        // Queues the message, then brings up a link that the triggers report and that is wanted or
        // forced. Example: force=true with shouldBeConnected() false calls
        // handleDisconnectRequest(true), which posts WHAT_CONNECT and defers a disconnect.
        transportStatus.queueMessage( m );
        
        if ( connectionTriggers.hasConnection() && ( force || shouldBeConnected() ) && transportStatus.isNotConnected() )
            handleDisconnectRequest( !shouldBeConnected() );
    }

	@Override
	public void onSendFailed()
	{
		// Failed send means connection has been lost
    	Z7Logger.finest( TAG, "onSendFailed" );
        // Queues a non-silent disconnect.
        disconnectNow( false );
	}
}
