package com.pelvitec.sync;

import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.Z7Result;

/**
 * This class represents the synchronization service information object. The synchronization engine
 * uses it to gather its call information.
 */
public abstract class Z7SyncServiceInfo
                                        {

    /**
     * The fields are protected so subclasses can replace them. The constructor stores each
     * reference as given, with no null checks.
     */
    protected Z7Transport                 m_transport;
    protected Z7TransportAddress          m_address;
    protected byte                        m_localInstanceId;
    protected Z7SyncServiceContentInfo    m_serviceContentInfo;
    protected Z7TransportDeliveryObserver m_observer;
    protected Z7SyncDataStore             m_dataStore;
    protected Z7SyncMapDataStore          m_mapDataStore;

    public Z7SyncServiceInfo(Z7Transport transport, Z7TransportAddress address, byte localInstanceId,
                             Z7SyncServiceContentInfo serviceContentInfo, Z7TransportDeliveryObserver observer,
                             Z7SyncDataStore dataStore, Z7SyncMapDataStore mapDataStore)
    {
        m_transport = transport;
        m_address = address;
        m_localInstanceId = localInstanceId;
        m_serviceContentInfo = serviceContentInfo;
        m_observer = observer;
        m_dataStore = dataStore;
        m_mapDataStore = mapDataStore;
    }

    /**
     * Gets the underlying transport object.
     * 
     * @return the transport object
     */
    public Z7Transport getTransport()
    {
        return m_transport;
    }

    /**
     * Returns the destination address where the messages sent for this sync object must go.
     * 
     * @return the destination address
     */
    public Z7TransportAddress getDestinationAddress()
    {
        return m_address;
    }

    /**
     * Sets the destination address where the messages of this object should be sent.
     * 
     * @param address
     *                the destination address
     */
    public void setDestinationAddress(Z7TransportAddress address)
    {
        // Of all the fields, only the address has a public setter, so the destination can be
        // changed after construction.
        m_address = address;
    }

    /**
     * This method returns the local instance id.
     * 
     * @return the local instance id
     */
    public byte getLocalInstanceId()
    {
            return m_localInstanceId;
    }

    /**
     * This method returns the transport delivery observer associated with the sync messages for a
     * sync object.
     * 
     * @return the transport delivery observer object
     */
    public Z7TransportDeliveryObserver getTransportDeliveryObserver()
    {
        return m_observer;
    }

    /**
     * Returns extra transport flags used for the call.
     * 
     * @return the transport sync flags, none by default
     */
    public int getUpdateFlags()
    {
        // By default no extra flags are added; subclasses override this to supply them.
        return 0;
    }

    /**
     * This method schedules an outgoing send.
     * 
     * @param retryTransient
     *                whether the send should be forced
     * @return the result of the operation
     */
    public Z7Result scheduleSend(boolean retryTransient)
    {
        // The base class schedules nothing and reports success. Subclasses that need real
        // scheduling override this.
        return Z7Result.Z7_OK;
    }

    /**
     * This uses the result from the original response in order to re-schedule the send.
     * 
     * @param reason
     *                -> The reason the send failed the scheduleResend()
     * @return indicates success or the reason of the failure
     */
    public Z7Result scheduleResend(Z7Result reason)
    {
        // Like scheduleSend, the base class ignores reason and reports success.
        return Z7Result.Z7_OK;
    }

    /**
     * This method gets the strategy/policy to be used for conflict resolution.
     * 
     * @return the conflict resolution strategy
     */
    public int getConflictResolutionStrategy()
    {
        return 0;
    }

    /**
     * Tells whether the Z7 transport RPC integration framework is used.
     * 
     * @return indicates that the transport RPC integration layer is supported
     */
    public boolean transportRpcIntegrationEnabled()
    {
        // Because this defaults to true, getEnabledCallType returns call types unchanged unless a
        // subclass returns false here.
        return true;
    }

    /**
     * This method returns the real call types we can safely use for a particular call type. If
     * transportRpcIntegrationEnabled() returns false, the message call type is always returned.
     * 
     * @param callType
     *                the call type to be processed
     * @return the call type to use
     */
    public int getEnabledCallType(int callType)
    {
        // 1 is the message call type
        return transportRpcIntegrationEnabled() ? callType : 1;
    }
    
    /**
     * This method is used to override the default enabling of synchronization trigger packets.
     * <p>
     * The default implementation of this method simply returns the default value.
     * 
     * @param syncPackage
     *       [in] - the synchronization trigger package that has now been created
     * @param defaultShouldEnableTrigger
     *       [in] - indicates whether or not triggering is enabled by default for this trigger
     * @return TRUE if the synchronization trigger should be enabled, FALSE otherwise
     */
    public boolean shouldEnableTrigger(Z7SyncPackage syncPackage, boolean defaultShouldEnableTrigger)
    {
        // The base class keeps the default decision and never looks at syncPackage.
        return defaultShouldEnableTrigger;
    }

    /**
     * Returns the Sync data store associated with this synchronization service
     * 
     * @return the Sync data store
     */
    public Z7SyncDataStore getDataStore()
    {
        return m_dataStore;
    }
    
    /**
     * Returns the Sync map data store associated with this synchronization service
     * 
     * @return the Sync map data store
     */
    public Z7SyncMapDataStore getMapDataStore()
    {
        return m_mapDataStore;
    }
    
    /**
     * Returns the service content info associated with this synchronization service
     * 
     * @return the service content info
     */
    public Z7SyncServiceContentInfo getServiceContentInfo()
    {
        return m_serviceContentInfo;
    }
    
    /**
     * Returns the maximum number of retries to recover from temporary failures
     * 
     * @return the maximum number of retries to recover from temporary failures
     */
    public int getMaximumRetryCountForTemporaryFailures()
    {
        // Subclasses override this to allow a different number of retries.
        return 10;
    }

    /**
     * Creates and returns the Sync map for this synchronization service
     * 
     * @return the Sync map
     */
    public abstract Z7SyncMap createSyncMap();
}
