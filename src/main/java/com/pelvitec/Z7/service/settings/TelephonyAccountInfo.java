/*
 * Supplies device and SIM identifiers, preferring values held in a ConfigStore and falling back to
 * TelephonyManager queries when the store has none. MCC and MNC come from their stored keys, or
 * else from the SIM operator string split after its third character.
 */
package com.pelvitec.Z7.service.settings;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvitec.Z7.common.config.PreferenceSetting;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.StringSetting;
import com.pelvitec.Z7.shared.Z7Logger;

public class TelephonyAccountInfo implements AccountInfo {

	public static final PreferenceSetting imeiKey = new StringSetting("imei");
	public static final PreferenceSetting imsiKey = new StringSetting("imsi");
	public static final PreferenceSetting msisdnKey = new StringSetting("msisdn");
	public static final PreferenceSetting mccKey = new StringSetting("mcc");
	public static final PreferenceSetting mncKey = new StringSetting("mnc");


	private TelephonyManager telephony;
	private ConfigStore settings;

	public TelephonyAccountInfo(TelephonyManager triggerhandler, ConfigStore store) {
		this.telephony = triggerhandler;
		this.settings = store;
	}

	public boolean hasSim() {
		// Only SIM_STATE_ABSENT counts as no SIM; every other state, including unknown or not
		// ready, counts as present.
		return telephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
	}

	public String getImei() {
		// Java evaluates the default argument first, so getDeviceId is called on every call even
		// when the store holds an IMEI. The log line also reads the stored or line-1 number and
		// the SIM country.
		String imei = (String) settings.readSetting(imeiKey, telephony.getDeviceId());
		Z7Logger.info("TelephonyAccountSettings", "IMEI:" + imei + " #:" + (String) settings.readSetting(msisdnKey, telephony.getLine1Number()) + " country:" + telephony.getSimCountryIso());
		return imei;
	}

	public String getImsi() {
		String imsi = (String) settings.readSetting(imsiKey, telephony.getSubscriberId());
		Z7Logger.info("TelephonyAccountSettings", "IMSI:" + imsi);
		return imsi;
	}

	public String getMnc() {
		String mnc = (String) settings.readSetting(mncKey, "");
		// An empty or null stored MNC falls back to the SIM operator, taking everything after its
		// first three characters, so "12345" gives "45" (and getMcc gives "123"). With no
		// operator, the stored value is returned as read.
		if (TextUtils.isEmpty(mnc)) {
			String simop = telephony.getSimOperator();
			if (!TextUtils.isEmpty(simop))
				mnc = simop.substring(3);
		}
		return mnc;
	}

	public String getMcc() {
		String mcc = (String) settings.readSetting(mccKey, "");
		if (TextUtils.isEmpty(mcc)) {
			String simop = telephony.getSimOperator();
			if (!TextUtils.isEmpty(simop))
				mcc = simop.substring(0, 3);
		}
		return mcc;
	}

	public String getMsisdn() {
		String msisdn = (String)settings.readSetting(msisdnKey, telephony.getLine1Number());
		// When neither source has a number, an empty string is returned rather than null.
		return msisdn == null ? "" : msisdn;
	}

}
