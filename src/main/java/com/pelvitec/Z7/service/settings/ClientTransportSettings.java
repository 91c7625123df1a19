/*
 * Keeps one client's transport state (a Curve25519 key pair, its local address, relay info and a
 * map of known endpoints) in a single FeedEntry, serialized into that client's shared preferences
 * under KEY_CLIENT_TRANSPORT_SETTINGS. The constructor loads the stored record, or starts an empty
 * one, and then creates keys if no public key is present. Methods that change the stored
 * properties call persist so the whole record is saved again. It also builds the device profile
 * from build, telephony and server settings and keeps relay id hints and a packet counter in
 * memory only. The login, billing and sequence-number methods just log and return null or 0.
 */
package com.pelvitec.Z7.service.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.service.ErrorNotifier;
import com.pelvitec.Z7.service.account.ItemLookup;
import com.pelvitec.Z7.service.account.DataSerializer;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.client.SystemContext;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.provisioning.TransportProfile;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.DeviceInfoMessage;
import com.pelvitec.provisioning.PropertyStore;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Failure;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.token.Result;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Simple implementation for devices
 * 
 */
public class ClientTransportSettings implements PropertyStore {

	private static final String TAG = "SDTransportSettings";
	/**
	 * Preference key holding the serialized properties record for this client id.
	 */
	public static final String KEY_CLIENT_TRANSPORT_SETTINGS = "client.transport.settings";
	
	private Context m_context;
	private int m_clientId;
	private final int m_nocId;
	/**
	 * Account lookup used to attach endpoint info to accounts, to read it back, and to find the
	 * account on logout.
	 */
	private ItemLookup m_cache;
	private final ServerConfig m_serverSettings;
	private final AccountInfo m_telephonyInfo;
	/**
	 * Integer keys into properties: the keys are byte arrays, the local address is a
	 * TransportAddress, relay info is a TransportProfile, and known endpoints are an ArrayMap of
	 * TransportProfile keyed by "nocId hostIdXinstance".
	 */
	public static final int	SD_TRANSPORT_SETTING_PUBLIC_KEY		= 1;
	public static final int	SD_TRANSPORT_SETTING_PRIVATE_KEY	= 2;
	public static final int	SD_TRANSPORT_SETTING_LOCAL_ADDRESS	= 3;
	public static final int	SD_TRANSPORT_SETTING_RELAY_INFO		= 4;
	public static final int	SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS= 5;
	/**
	 * All persisted transport state; persist always writes it as a whole.
	 */
	FeedEntry properties;
	/**
	 * Counter for getNextPacketId; it starts at 1 in every new instance because it is not stored.
	 */
	private short m_packetId = 1;
	/**
	 * Relay hints per remote address, kept outside properties and so never saved; access is
	 * synchronized on the map itself.
	 */
	HashMap<TransportAddress, Byte> m_relayIdHints = new HashMap<TransportAddress, Byte>();
	private ContentResolver mResolver;
	/**
	 * True when no stored record could be read and an empty one was started.
	 */
	private boolean mIsRecordNew = false;

	/**
	 * loadProperties must run before createTransportKeys, because the latter checks the loaded
	 * record for a public key and generates a pair only when none is found.
	 */
	public ClientTransportSettings(int clientId,SystemContext context, ServerConfig serverSettings, 
			AccountInfo telephonyInfo, ItemLookup cache, final int nocId) {
		
		m_clientId = clientId;
		m_cache = cache;
		m_nocId = nocId;
		m_context = context.getContext();
		m_telephonyInfo = telephonyInfo;
		m_serverSettings = serverSettings;
		mResolver = context.getContext().getContentResolver();
		loadProperties();
		createTransportKeys();
	}

	@SuppressWarnings("unchecked")
	private void loadProperties() {
		
		Z7Preferences prefs = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context, m_clientId);
		try {
			// Any exception while reading, casting or deserializing the stored bytes is caught,
			// and an empty FeedEntry is used instead of failing construction.
			properties = (FeedEntry) DataSerializer
					.deSerialize(new DataInputStream(
							new ByteArrayInputStream((byte[]) prefs
									.getData(KEY_CLIENT_TRANSPORT_SETTINGS))));
		} catch (Exception t) {
			properties = new FeedEntry();
			mIsRecordNew = true;
		}
	}
	
	public void createTransportKeys() {
		
		// The public key alone decides. When it is missing, keyPair[1] is stored as the public key
		// and keyPair[0] as the private key, the known-endpoint map is reset to empty, and the
		// record is saved.
		if (!properties.containsKey(SD_TRANSPORT_SETTING_PUBLIC_KEY)) {
			Object[] keyPair = SecurityUtil.generateCurve25519KeyPair();
			properties.put(SD_TRANSPORT_SETTING_PUBLIC_KEY, keyPair[1]);
			properties.put(SD_TRANSPORT_SETTING_PRIVATE_KEY, keyPair[0]);
			properties.put(SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS, new ArrayMap());
			persist();
		}
	}

	public void resetKeys() {
		
		// Clearing drops the local address, relay info and known endpoints along with the keys.
		// createTransportKeys then sees no public key and regenerates both keys and an empty
		// endpoint map.
		properties.clear();
		createTransportKeys();
	}
	
	@SuppressWarnings("unchecked")
	protected void persist() {
		
		// Serialization or commit failures are only logged, so the in-memory properties stay
		// changed even when saving fails.
		try {
			byte[] properties_data_buffer = DataSerializer
					.serialize(properties);
			Z7Preferences prefs = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context, m_clientId);
			prefs
					.edit()
					.putData(KEY_CLIENT_TRANSPORT_SETTINGS,
							properties_data_buffer).commit();

		} catch (Exception t) {
			Z7Logger.e(TAG, t.getMessage(), t);
		}
	}

	@Override
	public TransportAddress getLocalAddress() {
		
		if(properties.containsKey(SD_TRANSPORT_SETTING_LOCAL_ADDRESS))
			return (TransportAddress) properties
				.get(SD_TRANSPORT_SETTING_LOCAL_ADDRESS);
		else{
			// Without a stored address, a new one is built from the NOC id with host 0 and
			// instance 0; it is returned but not stored.
			TransportAddress localAddress = new TransportAddress(m_nocId,0, (byte) 0);
			
			return localAddress;
		}
	}

	public TransportAddress getLocalAddressFromPreference(){
		
		Object obj = properties.get(SD_TRANSPORT_SETTING_LOCAL_ADDRESS);
		TransportAddress address = null;
		
		// Unlike getLocalAddress, this fallback uses NOC id 0 rather than m_nocId.
		if(obj  == null){
			address = new TransportAddress(0,0, (byte) 0);
		}else {
			address = (TransportAddress)obj;
		}
		return address;
	}
	
	@Override
	public void setRelayInfo(TransportAddress localAddress, TransportProfile managementEndpoint) {
		
		Z7Logger.d(TAG,"setRelayInfo():" + localAddress + "," + managementEndpoint);
		// Both values are stored even when null and then persisted. The address is also saved as a
		// string under "local_address", with null written as an empty string.
		properties.put(SD_TRANSPORT_SETTING_RELAY_INFO, managementEndpoint);
		properties.put(SD_TRANSPORT_SETTING_LOCAL_ADDRESS, localAddress);
		persist();
		Z7Preferences prefs = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context, m_clientId);
		prefs.edit().putString("local_address",  (localAddress == null ? "" : localAddress.toString())).commit();
		Z7Logger.v(TAG,"SDTransportSettings.setRelayInfo. Saved relayinfo and client address");
	}

	public void removeEndpointInfo(byte localInstance, TransportAddress address) {
		
		// Same key format as setEndpointInfo and getEndpointInfo, e.g. NOC 5, host 42 and instance
		// 3 give "5 42X3".
		String key = address.getNOCId()+" " + address.getHostId() + "X" + localInstance;
		ArrayMap map = (ArrayMap) properties.get(SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS);
		// The record is saved only when an entry was actually removed.
		if(map.remove(key) == null){
			Z7Logger.w(TAG, "Endpoint for removal not found " + key);
		}else{
			persist();
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Result setEndpointInfo(byte localInstance,
			TransportAddress address, boolean is_logged_in,
			TransportProfile endpointInfo) {
		
		String key = address.getNOCId()+" " + address.getHostId() + "X" + localInstance;
		ArrayMap map = (ArrayMap) properties.get(SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS);
		// Any earlier entry under the same key is replaced before the record is saved.
		map.put(key, endpointInfo);
		persist();
		// When an account has this instance id, it receives the address and profile and is written
		// back through the cache; otherwise only the map entry is kept.
		Z7Account account  = m_cache.getAnyAccountById(localInstance);
		if(account  != null){
			Z7Logger.v(TAG, "Account address set");
			account.setEndpointAddress(address);
			account.m_endpointInfo = endpointInfo;
			m_cache.updateAccount(account);
		}else{
			Z7Logger.d(TAG, "setEndpointInfo not related to any account id:"+localInstance);
		}

		// Always reports success once the map has been updated.
		return Result.Z7_OK;
	}

	@Override
	public TransportProfile getEndpointInfo(byte localInstance, TransportAddress address,
			final Result[] reason) {
		
		Z7Logger.v(TAG,"SDTransportSettings.getEndpointInfo() for " + address + " localInstance:" + localInstance);
		// Addresses selected by Z7Constants.useRelayInfo get the stored relay profile, which is
		// null after resetRelayInfo or before any relay info was set.
		if(Z7Constants.useRelayInfo(address)){
			Z7Logger.v(TAG, "Using relayInfo");
			return (TransportProfile) properties.get(SD_TRANSPORT_SETTING_RELAY_INFO);
		}else{
			//Check cache
			TransportProfile endpointInfo = null;
			// Lookup order is the account's own endpoint info first, then the known-endpoints map;
			// the result is null when neither has it, and the reason array is not written.
			Z7Account account = m_cache.getAccountById(localInstance);
			if(account != null && account.m_endpointInfo != null){
				Z7Logger.v(TAG, "Endpoint found from Account:" + account.m_name + " ID:" + account.m_id + " info:" + account.m_endpointInfo);
				endpointInfo  = account.m_endpointInfo;
			}else{
				//Fall back to the map
				String key = address.getNOCId()+" " + address.getHostId() + "X" + localInstance;
				ArrayMap map = (ArrayMap) properties.get(SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS);
				endpointInfo = (TransportProfile) map.get(key);
				if(endpointInfo != null){
					Z7Logger.v(TAG, "Endpoint found from KnowndEndpoints:");
				}else{
					Z7Logger.v(TAG, "Endpoint not found, knownEndpoints:" + map);
				}
			}
			return endpointInfo;
		}
	}
	

	@Override
	public byte[] getPublicKey() {
		return (byte[]) properties.get(SD_TRANSPORT_SETTING_PUBLIC_KEY);
	}

	@Override
	public byte[] getPrivateKey() {
		return (byte[]) properties.get(SD_TRANSPORT_SETTING_PRIVATE_KEY);
	}

	public static String guessVendor(final String model) {
		
		// Substrings of the lower-cased model are checked in a fixed order and the first match
		// wins, e.g. "HTC Google Phone" gives "HTC"; "lg" matches any model containing those two
		// letters.
		final String model_lc = model.toLowerCase();
		if (model_lc.contains("htc")) {
			return "HTC";
		} else if (model_lc.contains("samsung")) {
			return "Samsung";
		} else if (model_lc.contains("motorola")) {
			return "Motorola";
		} else if (model_lc.contains("ericsson")) {
			return "Sony Ericsson";
		} else if (model_lc.contains("asus")) {
			return "Asus";
		} else if (model_lc.contains("dell")) {
			return "Dell";
		} else if (model_lc.contains("garmin")) {
			return "Garmin";
		} else if (model_lc.contains("huawei")) {
			return "Huawei";
		} else if (model_lc.contains("lg")) {
			return "LG";
		} else if (model_lc.contains("nokia")) {
			return "Nokia";
		} else if (model_lc.contains("google")
				|| (model_lc.contains("android") && model_lc.contains("dev") && model_lc.contains("phone"))) {
			return "Google";
		} else {
			return "Unknown";
		}
	}

	/** return a valid Locale type name for a Locale; language + underscore + COUNTRY */
	private static String formatLocale(Locale locale) {
		// E.g. language "en" with country "US" gives "en_US"; an empty country gives just "en".
		String language = locale.getLanguage(), country = locale.getCountry();
		return language.toLowerCase()
		     + (TextUtils.isEmpty(country) ? "" : "_" + country.toUpperCase());
	}
	
	@Override
	public DeviceInfoMessage getProfile() {
		
		// The same two codec ids are advertised on every call.
		final List<Short> supportedCodecs = new ArrayList<Short>(2);
		supportedCodecs.add(Short.valueOf((short) 32));
		supportedCodecs.add(Short.valueOf((short) 64));
		
		final String protocol = "Android";
		final String _protocol_name = "Android Client";
		final String _protocol_version = m_serverSettings.getBuild();
		String _msisdn = Z7EngineDBSharedPreferenceCache
				.getClientSharedPreferences(m_context, m_clientId).getString("msisdn", "");
		
		// A stored msisdn preference wins; when it is null, empty or only spaces, the number from
		// telephony info is used instead.
		if(_msisdn == null || _msisdn.trim().length() == 0){
			_msisdn = m_telephonyInfo.getMobileNumber();
		}
		
		final String _msisdn_normal = _msisdn;
		
		final String _device_model = android.os.Build.MODEL;
		final String _device_vendor = guessVendor(_device_model);
		
		Z7Logger.v(TAG, "model:" + _device_model + " vendor:" + _device_vendor + " Man:" + Build.MANUFACTURER);
		final String _device_os = android.os.Build.VERSION.RELEASE;
		final String _device_id = m_telephonyInfo.getHardwareId();
		final String _client_id = m_serverSettings.getBrandId();
		final String _locale = formatLocale(Locale.getDefault());
		// The client name reuses the device model.
		final String _client_name = android.os.Build.MODEL;
		final String _client_address = CommonUtils.getLocalIpAddress();
		final int _push_port = m_serverSettings.getTriggerPort();
		final String _push_suffix = m_serverSettings.getTriggerPrefix();
		final String _handset_group = "Android";
		
		String _subscriberId = m_telephonyInfo.getSubscriberId();
		
		DeviceInfoMessage profile = DeviceInfoMessage
				.createDeviceProfile(_protocol_name, _protocol_version,
						supportedCodecs, _msisdn_normal, protocol,
						_device_vendor, _device_model, _device_os, _device_id,
						_client_id, _locale, _handset_group, _client_name,
						_client_address, _push_port, _push_suffix, _subscriberId);
		
		// Key 109 gets 2 when triggers are enabled and 0 otherwise.
		if(m_serverSettings.areTriggersEnabled()){
			profile.put(109, new Integer(2));
		}else{
			//Only on demand
			profile.put(109, new Integer(0));
		}
		
		profile.put(154, 128);
		Z7Logger.i(TAG, "Profile: " + profile.toString());
		return profile;
	}

	public Failure login(TransportAddress source, TransportAddress destination, Object token, String deviceGroup, short clientId, String enterpriseAccount, String enterprisePassword, String domain, int protocol, String host, String username, String passwd, int auth_type, boolean secure_connection) {
		
		Z7Logger.i(TAG, "no-op login");
		return null;
	}

	public Failure login(TransportAddress source, TransportAddress destination, Object token, String deviceGroup, short clientId, String enterpriseAccount, String enterprisePassword, String domain, int protocol, String host, String username, String passwd, int auth_type, boolean secure_connection, long streamStoreSessionId) {
	
		Z7Logger.i(TAG, "no-op login");
		return null;
	}
	
	@Override
	public void logout(TransportAddress localAddress, TransportAddress remoteAddress) {
		
		// The account is found by the remote address's instance id, and nothing happens when there
		// is none. Otherwise it is set to status 5, its data deleted, a removed-remotely error
		// reported with its name, and then it is logged out, in that order.
		Z7Account account = m_cache.getAccountById(remoteAddress.getInstanceId());
		if(account != null){
			account.setStatus((byte) 5);
			account.deleteAccountData();
			ClientContext context = account.getServiceContext();
			ErrorNotifier.reportableError(context.getServiceHandler(), context.getContext(), ErrorCode.Z7_ERR_STAGED_ACCOUNT_REMOVED_REMOTELY, account.m_name);
			account.logout();
		}
	}
	
	@Override
	public void setRelayIdHint(TransportAddress remoteAddress, byte relayIdHint) {
		
		Z7Logger.d(TAG, "RelayHint set to:" + relayIdHint + " Address:" + remoteAddress);
		synchronized (m_relayIdHints) {
			// A later hint for the same address overwrites the earlier one.
			m_relayIdHints.put(remoteAddress, Byte.valueOf(relayIdHint));
		}
	}

	@Override
	public byte getRelayIdHint(TransportAddress remoteAddress) {
		
		synchronized (m_relayIdHints) {
			final Byte value = m_relayIdHints.get(remoteAddress);
			// Addresses with no hint give 0.
			return (value == null) ? (byte) 0 : value.byteValue();
		}
	}

	@Override
	public short getNextPacketId() {
		
		// Returns the current value before advancing it; past 32767 the short counter wraps to
		// -32768.
		return (short) m_packetId++;
	}

	@Override
	public short getNextSendSequenceNumber(byte local_instance_id,
			TransportAddress remote_address, short connection_id) {
		
		Z7Logger.i(TAG, "no-op getNextSendSequenceNumber");
		// The sequence-number methods keep no state: getters return 0 and resets only log.
		return 0;
	}

	@Override
	public void resetSendSequenceNumbers(byte local_instance_id,
			TransportAddress remote_address, short reset_id,
			short sequence_number) {
		
		Z7Logger.i(TAG, "no-op resetSendSequenceNumbers");
	}

	@Override
	public short getNextReceiveSequenceNumber(byte local_instance_id,
			TransportAddress remote_address, short connection_id) {
		
		Z7Logger.i(TAG, "no-op getNextReceiveSequenceNumber");
		return 0;
	}

	@Override
	public void resetReceiveSequenceNumbers(byte local_instance_id,
			TransportAddress remote_address, short reset_id,
			short sequence_number) {
		
		Z7Logger.i(TAG, "no-op resetReceiveSequenceNumbers");
	}

	
	public Failure login(TransportAddress source,
			TransportAddress destination, Object token, String deviceGroup,
			short clientId, String enterpriseAccount,
			String enterprisePassword, String domain, int protocol,
			String host, String username, String passwd, int auth_type,
			boolean secure_connection, boolean has_received_changed_ts,
			boolean installation_uuid_expired, long streamStoreSessionId, boolean isofReportingDisabled) {
		
		Z7Logger.e(TAG, "no-op login");
		return null;
	}

	@Override
	public Failure login(TransportAddress source, TransportAddress destination, Object token, String deviceGroup, short clientId, String enterpriseAccount, String enterprisePassword, String domain, int protocol, String host, String username, String passwd, int auth_type, boolean secure_connection, boolean has_received_changed_ts, boolean installation_uuid_expired, long streamStoreSessionId, boolean isofReportingDisabled, FeedEntry extra_items) {
		
		Z7Logger.e(TAG, "no-op login");
		return null;
	}

	@Override
	public void clientPasswordFetched(TransportAddress source,
			TransportAddress destination, String token, FeedEntry extra_items) {
		
		Z7Logger.e(TAG, "no-op clientPasswordFetched");
	}

	@Override
	public Failure billing(TransportAddress source,
			TransportAddress destination, Object token, short containmentId,
			short amount, String currency, short subscription_type,
			String deviceGroup) {
		
		Z7Logger.i(TAG, "no-op billing");
		return null;
	}

	public void resetRelayInfo() {
		
		// Restores the default local address built from the NOC id and clears relay info to null,
		// with setRelayInfo persisting both.
		setRelayInfo(new TransportAddress(m_nocId,0, (byte) 0),null);		
	}
}
