/*
 * Keeps a client's transport state in one FeedEntry of numbered slots, including the root address
 * (3) and the relay profile (4), and persists it as serialized bytes under this instance's
 * client.transport.settings preference. The constructor loads the entry and then fills in keys
 * that are missing. Each method that changes a slot calls save, which rewrites the whole entry.
 * Known endpoint profiles are keyed by a brand/device/instance string, relay hints live only in
 * memory, and getStore builds the device profile from build properties, preferences and account
 * data.
 */
package com.pelvitec.Z7.service.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.service.ErrorNotifier;
import com.pelvitec.Z7.service.account.DataSerializer;
import com.pelvitec.Z7.service.account.ItemLookup;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.crypto.CryptoUtils;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.PresenceList;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.DeviceInfoMessage;
import com.pelvitec.provisioning.PropertyStore;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportProfile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TransportSettings implements PropertyStore {

	FeedEntry settings;	
	private int instanceId
;
	private final ServerConfig accountInfo
;
	private ItemLookup accountManager
;
	private Context context;
	/**
	 * Not persisted; getVersion hands out 1, 2, 3 and so on, and as a short it wraps from 32767 to
	 * -32768.
	 */
	private short sequenceNumber = 1;
	private final int clientId
;
	/**
	 * Relay hint bytes per address, held only in memory and read or written only inside blocks
	 * synchronized on the map itself.
	 */
	HashMap relayHints = new HashMap();
	private final AccountInfo deviceInfo
;

	
	/**
	 * loadSettings must run before ensureDefaults, which dereferences settings; after a failed
	 * load ensureDefaults generates and saves a fresh key pair.
	 */
	public TransportSettings(int instanceId, AppContext appContext, ServerConfig accountInfo, AccountInfo deviceInfo, ItemLookup accountManager,
			int clientId) {
		this.instanceId  = instanceId;
		this.accountManager = accountManager;
		this.clientId = clientId;
		this.context = appContext.getContext();
		this.deviceInfo = deviceInfo;
		this.accountInfo = accountInfo;
		this.resolver = appContext.getContext().getContentResolver();
		loadSettings();
		ensureDefaults();
	}
	
	/**
	 * Any failure, such as a missing preference (ByteArrayInputStream throws on a null array) or a
	 * stored object that is not a FeedEntry, starts from an empty entry and sets loadFailed
	 * instead of propagating.
	 */
	private void loadSettings() {
		Z7Preferences prefs = PreferencesFactory.getClientPreferences(context, instanceId);
		try {
			settings = (FeedEntry) DataSerializer.readObject(new DataInputStream(
				new ByteArrayInputStream((byte[])prefs.getValue("client.transport.settings"))));
		} catch (Exception e) {
			settings = new FeedEntry();
			loadFailed = true;
		}
	}

	/**
	 * Only slot 1 is checked; when it exists, nothing is generated or written.
	 */
	public void ensureDefaults() {
		// Slots 1 and 2 hold the key pair, slot 5 the known endpoints.
		if(!settings.has(1)){
			Object[] pair = CryptoUtils.generateKeyPair();
			settings.put(1, pair[1]);
			settings.put(2, pair[0]);
			settings.put(5, new PresenceList());
			save();
		}
	}
	
	/**
	 * Clears every slot, including the root address and relay profile, then regenerates the keys
	 * and saves.
	 */
	public void reset() {
		settings.clear();
		ensureDefaults();
	}

	/**
	 * Errors are only logged, so callers cannot tell that a write failed, and the stored entry may
	 * then differ from the in-memory one.
	 */
	public void save() {
		try {		
			byte[] values = DataSerializer.serialize(settings);
			Z7Preferences prefs = PreferencesFactory.getClientPreferences(context, instanceId);
			prefs.newEditor().addValue("client.transport.settings", values).commit();
		} 	catch (Exception e){
			 Z7Logger.severe("SDTransportSettings", e.getMessage(), e);
		
		}
	}


	/**
	 * Language "en" with country "us" gives "en_US"; an empty country gives just "en".
	 */
	private static String formatLocale(Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		return language.toLowerCase() + (TextUtils.isEmpty(country) ? "" : "_" + country.toUpperCase());
	}

	/**
	 * Without slot 3, returns an address built from clientId with zero remaining fields, the same
	 * default that clearRelayInfo stores.
	 */
	@Override
	public TransportAddress getRoot() {
		return settings.has(3)? (TransportAddress) settings.get(3): 
						new TransportAddress(clientId, 0, (byte) 0);
	}

	/**
	 * The key is brand, space, device id, "X" and local instance, e.g. brand B, device 42 and
	 * instance 3 give "B 42X3"; it must match the key readValue stored. Saves only when an entry
	 * was removed.
	 */
	public void removeEndpointInfo(byte localInstance, TransportAddress remoteDevice) {
		String endpointId = remoteDevice.getBrand()+" "+remoteDevice.getDeviceId()+"X"+localInstance;
		if (((PresenceList) settings.get(5)).remove(endpointId) != null) {
			save();
		} else {
			Z7Logger.warning("SDTransportSettings", "Endpoint for removal not found " + endpointId);
		}
	}

	/**
	 * Stores the profile under the endpoint key, replacing any earlier one, and saves. An account
	 * with this local instance id also gets the remote address and the profile, which readArray
	 * then prefers. Always returns SUCCESS.
	 */
	@Override
	public Result readValue(byte localInstance,
							TransportAddress remoteDevice,
							boolean forcePingIfRoot,
							TransportProfile info) {
        String endpointId = remoteDevice.getBrand()+" "+remoteDevice.getDeviceId()+"X"+localInstance;
		PresenceList list = (PresenceList) settings.get(5);
		list.put(endpointId, info);		
		save();
		
		Z7Account account = accountManager.getItemById(localInstance);
		if(account != null){
			Z7Logger.finest("SDTransportSettings", "Account address set" );
			account.updateParams(remoteDevice);
			account.accountSettings = info;
			accountManager.putItem(account);
		}else {
			Z7Logger.fine("SDTransportSettings", "setEndpointInfo not related to any account id:" + localInstance);
		}
		
		return Result.SUCCESS;
	}

	/**
	 * Finds the account by the endpoint's code and keeps it busy, with status 5, only while the
	 * ENDPOINT_NOT_FOUND notification is sent; nothing happens when no account matches.
	 */
	@Override
	public void copyProperty(TransportAddress proxy, TransportAddress endpoint) {
        Z7Account account = accountManager.getItemById((int)endpoint.getCode());
        if(account != null){
        	// transmit an error
        	account.setStatus((byte) 5);
        	account.setBusy(true);
        	ClientContext context = account.getSession();
			ErrorNotifier.sendErrorNotification(context.getHandler(), context.getContext(), ErrorCode.ENDPOINT_NOT_FOUND, account.nickname); 
			account.setBusy(false);
        }
	}

	/**
	 * Lookup order: a relay address gets the slot 4 profile; otherwise the account's own profile,
	 * then the known-endpoint entry for the composite key. Returns null when none of these
	 * matches.
	 */
	@Override
	public TransportProfile readArray(byte localInstance, TransportAddress endpoint, Result[] result) {
		
		TransportProfile outInfo = null;
		Z7Logger.finest("SDTransportSettings", "SDTransportSettings.getEndpointInfo() for " + endpoint+ " localInstance:" + localInstance);
		//First look at the relay hint address.
		if(ContactFields.isRelayAddress(endpoint)){
			Z7Logger.finest("SDTransportSettings", "Using relayInfo");
			outInfo =(TransportProfile) settings.get(4);
		} else {
			//Then look for a suitable account
			Z7Account account = accountManager.getItemById((int)localInstance);
			if(account != null && account.accountSettings != null){
				Z7Logger.finest("SDTransportSettings", "Endpoint found from Account:" + account.nickname + " ID:" + account.accountId+ " info:" + account.accountSettings);
		        outInfo = account.accountSettings;
			}else {
				String endpointId = endpoint.getBrand()+" "+endpoint.getDeviceId()+"X"+localInstance;
				PresenceList list = (PresenceList) settings.get(5); 
				outInfo =(TransportProfile) list.get(endpointId);
		       	if(outInfo != null) {
		       		Z7Logger.finest("SDTransportSettings", "Endpoint found from KnowndEndpoints:");
		       	} else {
					Z7Logger.finest("SDTransportSettings", "Endpoint not found, knownEndpoints:" + list);
				}
			}
		}
		return outInfo;
	}

	/**
	 * Saves the profile and proxy address, then writes the address as text to the local_address
	 * preference; a null proxy is written there as an empty string.
	 */
	@Override
	public void writeValue(TransportAddress proxy, TransportProfile info) {
		Z7Logger.fine("SDTransportSettings", "setRelayInfo():" + proxy + "," + info);
		settings.put(4, info);
		settings.put(3, proxy);
		save();         
		Z7Preferences prefs = PreferencesFactory.getClientPreferences(context, instanceId);
		String adr = proxy == null? "" : proxy.toString();
		prefs.newEditor().addValue("local_address", adr).commit();
		Z7Logger.finest("SDTransportSettings", "SDTransportSettings.setRelayInfo. Saved relayinfo and client address");
	}

	/**
	 * Slot 1 holds pair[1] and slot 2 holds pair[0] from generateKeyPair, so getBytes and
	 * getRawBytes return different halves of the pair.
	 */
	@Override
	public byte[] getBytes() {
		return (byte[]) settings.get(1);
	}

	/** The key that account passwords are stored under (Z7Account.setPassword encrypts with it). */
	public byte[] getEncryptionKey() {
		return getRawBytes();
	}

	public byte[] getRawBytes() {
		return (byte[]) settings.get(2);
	}

	/**
	 * Checks run in order and the first substring hit wins, e.g. "HTC Desire" gives HTC. && binds
	 * tighter than ||, so Google needs "google", or all of "android", "dev" and "phone" as in
	 * "Android Dev Phone 2".
	 */
	public static String toVendorName(String model) {
		String low = model.toLowerCase();
		if(low.contains("htc")) return "HTC";
		if(low.contains("samsung")) return "Samsung";
		if(low.contains("motorola")) return "Motorola";
		if(low.contains("ericsson")) return "Sony Ericsson";
		if(low.contains("asus")) return "Asus";
		if(low.contains("dell")) return "Dell";
		if(low.contains("garmin")) return "Garmin";
		if(low.contains("huawei")) return "Huawei";
		if(low.contains("lg")) return "LG";
		if(low.contains("nokia")) return "Nokia";
		if(low.contains("google") || low.contains("android") && low.contains("dev") && low.contains("phone")) return "Google";
		
		return "Unknown";
	}

	/**
	 * The phone number comes from the msisdn preference unless that is blank, and otherwise from
	 * deviceInfo. Slot 109 gets 2 when isExchangeSupported() is true and 0 otherwise; slot 154
	 * always gets 128.
	 */
	@Override
	public DeviceInfoMessage getStore() {
		List messageTypeId = new ArrayList(2);
		// Supported protocols.
		messageTypeId.add(Short.valueOf((short) 32));
		messageTypeId.add(Short.valueOf((short) 64));

    	String version = accountInfo.getClientVersion();
		Z7Preferences prefs = PreferencesFactory.getClientPreferences(context, instanceId);
	    String number = prefs.getString("msisdn", ""); //Prefer the stored number
		if (number == null || number.trim().length() == 0) number = deviceInfo.getPhoneNumber();
		String os = Build.MODEL;
		String vendor = toVendorName(os);
		Z7Logger.finest("SDTransportSettings", "model:" + os + " vendor:" + vendor + " Man:" + Build.MANUFACTURER);
		DeviceInfoMessage infoMessage = DeviceInfoMessage.create("Android Client", version, messageTypeId, number, "Android"
						, vendor, os, Build.VERSION.RELEASE, deviceInfo.getImei()
						, accountInfo.getCarrierName(), formatLocale(Locale.getDefault()), "Android", Build.MODEL
						, CommonUtils.getClientBuild(), accountInfo.getResourceUri(), accountInfo.getCredentialId(), deviceInfo.getProviderId());
		infoMessage.put(109, new Integer(accountInfo.isExchangeSupported()? 2 : 0));
		infoMessage.put(154, Integer.valueOf(128));
		Z7Logger.info("SDTransportSettings", "Profile: " + infoMessage.toString());
		return infoMessage;
	}

	@Override
	public short getVersion() {
		return sequenceNumber++;
	}

	/**
	 * Per-endpoint sequence numbers are not kept: this method and readShortAlt always return 0,
	 * and the two writers only log.
	 */
	@Override
	public short readShort(byte localInstance, TransportAddress endpoint, short serverProxyId) {
		Z7Logger.info("SDTransportSettings", "no-op getNextSendSequenceNumber");
		return 0;
	}

	@Override
	public void writeShort(byte localInstance, TransportAddress endpoint, short serverProxyId, short sequenceNumber) {
		Z7Logger.info("SDTransportSettings", "no-op resetSendSequenceNumbers");
	}

	@Override
	public short readShortAlt(byte localInstance, TransportAddress endpoint, short clientInstanceId) {
		Z7Logger.info("SDTransportSettings", "no-op getNextReceiveSequenceNumber");
		return 0;
	}

	@Override
	public void writeShortAlt(byte localInstance, TransportAddress endpoint, short clientInstanceId, short sequenceNumber) {
		Z7Logger.info("SDTransportSettings", "no-op resetReceiveSequenceNumbers");
	}

	/**
	 * An address whose hint was never written reads as 0; writeByte replaces any earlier hint for
	 * that address.
	 */
	@Override
	public byte readByte(TransportAddress address) {
		synchronized (relayHints) {
			Byte hint = (Byte) relayHints.get(address);
			return (hint == null ? 0: hint);	
		}
	}

	@Override
	public void writeByte(TransportAddress address, byte hint) {
		Z7Logger.fine("SDTransportSettings", "RelayHint set to:" + hint + " Address:" + address);
		synchronized (relayHints) {
			relayHints.put(address, hint);
		}
	}
	
	private ContentResolver resolver;
	/**
	 * Set by loadSettings when the stored settings could not be read.
	 */
	private boolean loadFailed = false;

	/**
	* Clears the stored relay info.
	*/
	public void clearRelayInfo()
	{
		// Resets slot 3 to the default address that getRoot falls back to and clears the relay
		// profile; writeValue also overwrites local_address with that address's text.
		writeValue(new TransportAddress(clientId, 0, (byte) 0), (TransportProfile) null);
	}
}
