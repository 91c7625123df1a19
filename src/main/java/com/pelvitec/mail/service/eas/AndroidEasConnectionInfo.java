package com.pelvitec.mail.service.eas;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.activesync.logging.LoggerRegistry;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Supplies the hashed device id and the fixed user agent for requests.
 */
public class AndroidEasConnectionInfo extends AbstractEasRequest {
	private Context context;
	private String userAgent;
	
    public AndroidEasConnectionInfo(Context c) {
		this.context = c;
		// This runs after context is assigned, because getAuthHeader reads it.
		super.setDeviceId(this.getAuthHeader());
		// The capacity is exact: both parts plus one slash.
		StringBuilder sb = new StringBuilder("Hotmail".length() + "7.8.2".length() + 1);
		sb.append("Hotmail").append('/').append("7.8.2");
		this.userAgent = sb.toString();
	}

	@Override
    public String buildUrl() {
        String mfg = getQueryParams();
        String deviceMode = applyProtocolMode();
        // The manufacturer is prefixed unless the model already starts with it, ignoring case, and
        // no separator is added. Manufacturer "Acme" with model "acme X1" gives "acme X1"; with
        // model "X1" it gives "AcmeX1".
        return deviceMode.toLowerCase().startsWith(mfg.toLowerCase()) ? deviceMode : mfg + deviceMode;
    }

    // Device model of the build
    public String applyProtocolMode() {
        return Build.MODEL;
    }
    
    // Manufacturer of the build
    public String getQueryParams() {
    	return Build.MANUFACTURER;
    }

    /**
     * Builds the device id from the hashed IMEI, or from the hashed
     * Android id when no IMEI is available.
	 * 
     * @return string
     */
	private String getAuthHeader() {
		
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony service may be absent. A null id then falls through to the fallback below.
		String deviceId = (telephonyManager != null) ? telephonyManager.getDeviceId() : null;
	
        if (deviceId != null) {
        	return stripNonAlphanumeric(deviceId);
		}
		
		// If no device id could be gathered use android_id
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return stripNonAlphanumeric(deviceId).toString();
    }
    
    /**
     * Returns the hex MD5 hash of the prefixed string, or the hex hash code
     * of it when MD5 is not available.
     * 
     * @param str
     * @return
     */
    private String stripNonAlphanumeric(String str) {
    	// The prefix is part of the hashed input, and the same input always gives the same id.
    	String userId = "com.valrevio.Z7@" + str;
    	MessageDigest md = null;
    	try {
    	    md = MessageDigest.getInstance("MD5");
    	} catch (NoSuchAlgorithmException e) {
    	    LoggerRegistry.getDefaultLogger().logException("AndroidEasConnectionInfo", "MD5 digest not found", e);
    	}
    	
    	if (md != null) {
    	    md.update(userId.getBytes());
    	    return toHex(md.digest());
    	}
    	// This fallback yields at most 8 hex digits, not the 32 that MD5 produces, and it is not
    	// padded.
    	return Integer.toHexString(userId.hashCode());
    }
   
    /**
     * Converts a byte array to a hex string.
     * 
     * @param bytes
     * @return
     */
    private static String toHex(byte[] bytes) {

        // Signum 1 reads the bytes as unsigned, and leading zero digits are dropped. A digest
        // starting with byte 0x0f gives 31 digits, and the pad below restores 32.
        String hash = new BigInteger(1, bytes).toString(16);

        // pad with a 0 to an even number of digits
        if (hash.length() % 2 != 0) {
            hash = "0" + hash;
        }

        return hash;
    }

    @Override
	public String getUserAgent() {
		return userAgent;
	}
}
