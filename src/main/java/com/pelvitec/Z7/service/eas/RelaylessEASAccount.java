/*
 * EAS account variant that works without a relay: it reports a connectionless endpoint, builds a
 * plain SettingsMediator, skips the user profile update, and mirrors push changes into the
 * endpoint status. Both constructors hand everything to EASAccount; only the short one also fixes
 * the logo id.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.settings.SettingsMediator;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.connection.ConnectionFactory;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.provisioning.TransportAddress;

public class RelaylessEASAccount extends EASAccount{
	private static final String TAG = "RelaylessEASAccount";
		
	public RelaylessEASAccount (ClientContext context,
			  			boolean startOnline,
			  			int id,
			  			int clientId)
	{
	    super(context, startOnline, id, clientId);
	    // The long constructor takes the logo id as a parameter, so only this path forces it to
	    // "eas".
	    m_logoId = "eas";
	}
	
	public RelaylessEASAccount(String name,
			int id,
			int recordId,
			boolean allowPasswordSave,
			boolean needsPasswordSave, 
			String username,
			String password,
			TransportAddress endpoint,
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
	Z7ClientSettingsMediator internalCreateSettingsMediator(ClientContext context, TransportAddress endPointAddress) {
		// Returns a SettingsMediator built from the context, this account and the given endpoint
		// address.
		return new SettingsMediator(context, this, endPointAddress);
	}
	
	//The current implementation of EAS no-relay does not do user profile update
	@Override
	public void updateProfile() {
	}
	
	@Override
	public ConnectionFactory.EndpointType getEndpointConnectionType() {
		return ConnectionFactory.EndpointType.CONNECTIONLESS;
	}

	@Override
	protected void enablePush(EasSyncService syncService) {
		// The parent's push change runs first and the endpoint status is then set to 1, so the
		// logged flags are read after the parent call.
		super.enablePush(syncService);
		this.setEndpointStatus((byte) 1);
		Z7Logger.d(TAG, "enablePush called: mPushEnabled = " + mPushEnabled + 
				" and mNetworkAvailable = " + mNetworkAvailable);
	}

	@Override
	protected void disablePush(EasSyncService syncService) {
		super.disablePush(syncService);
		// Mirrors enablePush: the parent call runs first, then the endpoint status is set to 2.
		this.setEndpointStatus((byte) 2);
		Z7Logger.d(TAG, "disablePush called: mPushEnabled = " + mPushEnabled + 
				" and mNetworkAvailable = " + mNetworkAvailable);
	}
}
