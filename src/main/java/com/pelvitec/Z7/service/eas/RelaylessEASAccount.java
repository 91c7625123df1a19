package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.settings.RelaylessEASClientSettingsMediator;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.connection.EndpointConnectionFactory;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.transport.Z7TransportAddress;

public class RelaylessEASAccount extends EASAccount{
	private static final String TAG = "RelaylessEASAccount";
		
	public RelaylessEASAccount (ClientContext context,
			  			boolean startOnline,
			  			int id,
			  			int clientId)
	{
	    super(context, startOnline, id, clientId);
	    // Replaces whatever logo id the base constructor set. The other constructor keeps the
	    // logoId it is given.
	    m_logoId = "eas";
	}
	
	public RelaylessEASAccount(String name,
			int id,
			int recordId,
			boolean allowPasswordSave,
			boolean needsPasswordSave, 
			String username,
			String password,
			Z7TransportAddress endpoint,
			String email,
			String	enterprise,
			byte status,
			String logoId,
			int	scope,
			String url,
			long lastsync,
			int ispServerId,
			int mode,
			boolean certs,
			boolean isExclusive,
			String provName,  
			int	clientId,
			String amType,
			String amName) {
		super(name, id, recordId, allowPasswordSave, needsPasswordSave, username, password,
				endpoint, email, enterprise, status, logoId, scope,
				url, lastsync, ispServerId, mode, certs,
				isExclusive, provName, clientId, amType,
				amName);
	}

	@Override
	Z7ClientSettingsMediator internalCreateSettingsMediator(ClientContext context, Z7TransportAddress endPointAddress) {
		Z7ClientSettingsMediator mediator = new RelaylessEASClientSettingsMediator(context, this, endPointAddress);
		return mediator;
	}
	
	//The current implementation of EAS no-relay does not do user profile update
	@Override
	public void updateProfile() {
	}
	
	@Override
	public EndpointConnectionFactory.EndpointType getEndpointConnectionType() {
		return EndpointConnectionFactory.EndpointType.CONNECTIONLESS;
	}

	@Override
	protected void enablePush(EasSyncService syncService) {
		// Endpoint status is set after the base call, so it reflects the push state the base class
		// just applied.
		super.enablePush(syncService);
		this.setEndpointStatus((byte) 1);
		Z7Logger.d(TAG, "enablePush called: mPushEnabled = " + mPushEnabled + 
				" and mNetworkAvailable = " + mNetworkAvailable);
	}

	@Override
	protected void disablePush(EasSyncService syncService) {
		super.disablePush(syncService);
		// Same order as enablePush: the base disable runs first, then the status is updated.
		this.setEndpointStatus((byte) 2);
		Z7Logger.d(TAG, "disablePush called: mPushEnabled = " + mPushEnabled + 
				" and mNetworkAvailable = " + mNetworkAvailable);
	}
}
