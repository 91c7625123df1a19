/*
 * Describes this device to the EAS server: a hashed device id, a device type built from
 * manufacturer and model, and a fixed product/version user agent. The constructor computes the id
 * once. It takes the telephony device id if there is one, otherwise the secure Android ID,
 * prefixes it, hashes it with MD5 to hex, and falls back to a hex String hash if MD5 is
 * unavailable.
 */
package com.pelvitec.Z7.service.eas;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.protocol.EasConnectionInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidEasConnectionInfo extends EasConnectionInfo {
	
	private static final String TAG = "AndroidEasConnectionInfo";

    private Context mContext;
    
    private String mUserAgent;
    
    public AndroidEasConnectionInfo(Context aContext) {
        super();
        mContext = aContext;
        // The id is computed and stored before the constructor returns, so it stays fixed for the
        // life of this object.
        super.setDeviceId(constructDeviceId());
        
        String productName = "Hotmail";
		String productVersion = "7.8.2";

		// Capacity is exact: name, one '/' and the version, so the builder never grows.
		int length = productName.length() + productVersion.length() + 1;
		StringBuilder builder = new StringBuilder(length);
		builder.append(productName).append('/').append(productVersion);
		mUserAgent = builder.toString();
    }

    @Override
    public String getDeviceType() {
        String manufacturer = getDeviceManufacturer();
        String model = getDeviceModel();
        // The prefix test ignores case. Manufacturer "Maker" with model "maker Z1" yields just
        // "maker Z1", while model "Z1" yields "MakerZ1" with no separator.
        if (!model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return manufacturer + model;
        }
        return model;
    }
    
    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }
    
    @Override
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    private String constructDeviceId() {
        String deviceId = null;
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            deviceId = tm.getDeviceId();
        }
        
        // Telephony id is preferred. Without one, for example when the telephony service is absent
        // or returns null, the secure Android ID is hashed instead.
        if (deviceId != null) {
            return createHashedClientDeviceId(deviceId); 
        } else {
            return createHashedClientDeviceId(android.provider.Settings.Secure.getString(
                    mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        }
    }
    
    private String createHashedClientDeviceId(String aData) {
        // Prefixing the raw hardware id means the value hashed, and so the id sent, differs from a
        // plain hash of that hardware id.
        String clientId = "com.valrevio.Z7" + "@" + aData;

        String devId = null;
        
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        	LoggerRegistry.getDefaultLogger().w(TAG, "MD5 digest not found", e);
        }

        if (digest != null) {
            // getBytes uses the platform default charset.
            digest.update(clientId.getBytes());
            devId = toHex(digest.digest());            
        } else {
            // Fallback gives a 32-bit hash as up to 8 hex digits, without leading zeros.
            devId = Integer.toHexString(clientId.hashCode());
        }

        return devId;        
    }
        
    private static String toHex(byte[] bytes) {
        // Signum 1 makes the bytes read as a positive number. toString(16) drops leading zeros, so
        // a single '0' is added back when the length is odd. For example, a digest starting with
        // byte 0x0a prints as "a..." and becomes "0a...".
        String val = new BigInteger(1, bytes).toString(16);
        if (val.length() % 2 == 0) return val;
        else return "0" + val;
    }

	@Override
	public String getUserAgent() {
		return mUserAgent;
	}
    
}
