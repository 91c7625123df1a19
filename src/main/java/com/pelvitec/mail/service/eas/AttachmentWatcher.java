package com.pelvitec.mail.service.eas;

import com.pelvitec.mail.service.eas.EasCommandHandler;
import com.pelvitec.Z7.service.settings.SettingsMediator;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.connection.ConnectionType;
import com.pelvitec.provisioning.TransportAddress;

/**
 * Account variant that reports itself as connectionless and records a push state value each time
 * push is enabled or disabled.
 */
public class AttachmentWatcher extends EasAccount {
	public AttachmentWatcher(ClientContext c, boolean usePushIfAvail, int syncInterval, int minSyncInterval) {
		super(c, usePushIfAvail, syncInterval, minSyncInterval);
		// This is assigned after super returns, so it replaces any provider name (isp, stored as
		// the account's name_id) the base constructor set.
		isp = "eas";
	}
	
	public AttachmentWatcher(String server, int port, int timeout, boolean secure, boolean trustCertificates,
			String username, String password, TransportAddress address, String deviceId,
			String pinCode, byte useReply, String xsid, int currentSeq,
			String TGC, long reqCount, int ressCount, int filterType,
			boolean pushEnabled, boolean netAvailable,
			String phoneNumber, int backoffTime, String fallbackPin,
			String bbPin) {
		super(server, port, timeout, secure, trustCertificates, username,
				password, address, deviceId, pinCode, useReply, xsid, currentSeq,
				TGC, reqCount, ressCount, filterType, pushEnabled,
				netAvailable, phoneNumber, backoffTime, fallbackPin, bbPin);
	}
	
	@Override
	EasCommandHandler newEasConnection (ClientContext c, TransportAddress ta) {
		// Every connection this account opens is a SettingsMediator bound to this account and the
		// given transport address.
		return new SettingsMediator(c, this, ta);
	}
	
	/**
	 * This method overrides EasAccount#requestProfileUpdate. It is no-op for ActiveSync accounts
	 */
	@Override
	public void requestProfileUpdate() {}	
	
	/**
	 *  This method returns the default connection status for connectionless accounts
	 */
	@Override
	public ConnectionType getDefaultConnectionStatus() {
		return ConnectionType.CONNECTIONLESS;
	}

	@Override
	protected void startPing(SyncSession session) {
		super.startPing(session);
		// The push state is recorded only after super.startPing returns. If the base call throws,
		// the state stays unchanged.
		setEndpointState((byte)1);
		Z7Logger.fine("RelaylessEASAccount", "enablePush called: mPushEnabled = " + pushEnabled + " and mNetworkAvailable = " + isConnected());
	}

	@Override
	protected void stopPing(SyncSession session) {
		super.stopPing(session);
		// As in enablePush, value 2 is recorded only once the base call has completed.
		setEndpointState((byte)2);
		Z7Logger.fine("RelaylessEASAccount", "disablePush called: mPushEnabled = " + pushEnabled + " and mNetworkAvailable = " + isConnected());
	}
}
