/*
 * Holds the settings of one EAS server connection and turns them into request headers and the
 * request query string. setHostName derives the SSL flag from the scheme and, with setTrustSsl,
 * picks the numeric protocol handed to the superclass. The query suffix (user, device id, device
 * type) and the Basic authorization value are built lazily and cached, and the login, password and
 * device id setters clear whichever cache uses their value. The protocol version decides the
 * policy type and HTML support, while setupSupportedCommands turns a comma-separated command list
 * into three feature flags.
 */
package com.pelvitec.eas.protocol;

import com.pelvitec.eas.network.ConnectionInfo;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.network.EasRequest;
import com.pelvitec.codec.Base64;

import java.net.URLEncoder;

/**
 * An EasConnectionInfo object stores parameters that describe an
 * EAS server connection, implement to provide custom parameters like the user agent that is specific to
 * the application using the EAS Stack, deviceType etc
 */
public abstract class EasConnectionInfo extends ConnectionInfo
{
	public static final String MS_AS_PROTOCOL_COMMANDS = "MS-ASProtocolCommands";
	public static final String MS_AS_PROTOCOL_VERSIONS = "MS-ASProtocolVersions";
	
	public static final String[] SUPPORTED_PROTOCOL_VERSIONS = {"2.5", "12.0"};
	public static final String SUPPORTED_PROTOCOL_EX2007 = "12.0";
	public static final String SUPPORTED_PROTOCOL_EX2003 = "2.5";

	public static final String COMMAND_ITEM_OPERATIONS = "ItemOperations";
	public static final String COMMAND_SYNC = "Sync";
	public static final String COMMAND_GAL = "Search";
	public static final String COMMAND_PROVISIONING = "Provision";

	public static final String EAS_2_POLICY_TYPE= "MS-WAP-Provisioning-XML";
    public static final String EAS_12_POLICY_TYPE= "MS-EAS-Provisioning-WBXML";

	private static final int DEVICE_ID_LENGTH = 16;
	private static final int DEVICE_TYPE_LENGTH = 32;
	
	/**
	 * Defaults to "12.0", so without setProtocolVersion requests announce that version and
	 * getPolicyType returns the WBXML type.
	 */
	private String mProtocolVersion = SUPPORTED_PROTOCOL_EX2007;
	private String mDeviceId;
    private String mPolicyKey;
    
    private boolean mSsl;
    private boolean mTrustSsl;
    
    /**
     * Cached "&User=...&DeviceId=...&DeviceType=..." suffix; null means it is rebuilt on next use.
     */
    private String mCmdString;
    /**
     * Cached Authorization value; null means it is rebuilt from the current login and password.
     */
    private String mAuthString;
    private String mLogin;
    private String mPassword;

    private boolean mGalSupported;
    private boolean mProvisionSupported;
    private boolean mItemOperationsSupported;

    /**
     * Explicitly set the Host Name for the EasConnectionInfo, url scheme etc are stripped 
     * automatically. If the url contains https scheme, ssl is enabled by default for the connection
     * 
     * @param hostname
     */
    @Override
	public void setHostName(String hostname) 
    {
        // SSL is turned on only when the name starts with "https", in any case.
        mSsl = hostname.regionMatches(true, 0, "https", 0, 5);

        // Strip the scheme and any path, keeping only the host name
        int idx = hostname.indexOf("://");
        if (idx > 0) 
        {
            hostname = hostname.substring(idx + 3);
        }

        // Searched again on the shortened value, so the first slash after the host cuts off the
        // path; a name with no slash is kept whole.
        idx = hostname.indexOf("/");
        if (idx > 0) 
        {
            hostname = hostname.substring(0, idx);
        }
        
        super.setHostName(hostname);
        setProtocol();
    }
    
    private void setProtocol() 
    {
		// Yields 0 without SSL, 1 with SSL, and 2 with SSL and mTrustSsl set; the trust flag alone
		// still gives 0.
		byte proto = mSsl ? (mTrustSsl ? (byte) 2
		    : (byte) 1)
		    : (byte) 0;
		    
	    setProtocol(proto);
    }
	    
    public String getLogin() 
    {
        return mLogin;
    }

    public void setLogin(String login) 
    {
        // The login appears in both the query suffix and the Basic credentials, so both caches are
        // dropped.
        mCmdString = null;
        mAuthString = null;
        mLogin = login;
    }

    public String getPassword() 
    {
        return mPassword;
    }

    public void setPassword(String password) 
    {
        mAuthString = null;
        mPassword = password;
    }


    public String getDeviceId() 
    {
    	return mDeviceId;
    }
    
    public void setDeviceId(String deviceId) 
    {
        mCmdString = null;
        mDeviceId = deviceId;
    }

    public String getProtocolVersion()
    {
        return mProtocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) 
    {
        mProtocolVersion = protocolVersion;
    }

    public String getPolicyKey()
    {
        return mPolicyKey;
    }

    public void setPolicyKey(String policyKey)
    {
    	// An empty key is stored as null, so setHeaders leaves out X-MS-PolicyKey just as when no
    	// key is set.
    	if (policyKey!=null && policyKey.length()==0)
    	{
    		mPolicyKey = null;
    	}
    	else
    	{
	        mPolicyKey = policyKey;
    	}
    }

    /**
     * Sets required headers on the provided EasRequest object. (Authorization, Protocol Version, User Agent, PolicyKey)
     * 
     * @param easRequest
     */
    public void setHeaders(EasRequest easRequest)
    {
		easRequest.addHeader(new EasHeader("Authorization", getAuthString()));
		if (getProtocolVersion() != null)
		    easRequest.addHeader(new EasHeader("MS-ASProtocolVersion", getProtocolVersion()));
		easRequest.addHeader(new EasHeader("Connection", "keep-alive"));
		easRequest.addHeader(new EasHeader("User-Agent", getUserAgent()));
		
		if (mPolicyKey != null)
		    easRequest.addHeader(new EasHeader("X-MS-PolicyKey", mPolicyKey));

		easRequest.addHeader(new EasHeader("Accept-Encoding", "gzip"));
    }
    
    public boolean isTrustSsl()
    {
    	return mTrustSsl;
    }
    
    public void setTrustSsl(boolean trustssl)
    {
        // Recomputing here keeps the protocol right whether trust is set before or after the host
        // name.
        mTrustSsl = trustssl;
        setProtocol();
    }

    @Override
    public String makeUriString(EasRequest easRequest)
    {
        StringBuilder sb = new StringBuilder(160);
        sb.append(getUriStringPrefix());
        // For command Sync this gives the prefix, "?Cmd=Sync" and the cached suffix; extra args
        // are appended as-is, so any separator must already be part of them.
        sb.append("?Cmd=").append(easRequest.getCommand()).append(getCmdString());
        if (easRequest.getArgs() != null) {
        	sb.append(easRequest.getArgs());
        }

        return sb.toString();
    }

    private String getCmdString() 
    {
        if (mCmdString == null) 
        {
            mCmdString = createCmdString();
        }

        return mCmdString;
    }

    private String getAuthString()
    {
        if (mAuthString == null)
        {
            mAuthString = createAuthString();
        }

        return mAuthString;
    }

    private String createCmdString() 
    {
        StringBuilder args = new StringBuilder(50);
        String deviceId = getDeviceId();
        String deviceType = getDeviceType();

        // The login is URL-encoded, while device id and type are reduced to letters and digits and
        // then cut to 16 and 32 characters.
        args.append("&User=").append(URLEncoder.encode(getLogin()));
        // A null device id throws a NullPointerException inside encodeString, so it must be set
        // before the first URI is built.
        args.append("&DeviceId=").append( truncateString(encodeString(deviceId), DEVICE_ID_LENGTH));
        args.append("&DeviceType=").append(truncateString(encodeString(deviceType), DEVICE_TYPE_LENGTH));
        return args.toString();
    }

    private String truncateString(String value, int maxlen){
    	// Keeps at most maxlen leading characters: a 20-character value with maxlen 16 keeps its
    	// first 16, a 10-character one is returned whole.
    	return value.substring(0, Math.min(value.length(),maxlen));
    }

    private String encodeString(String value) 
    {
        // Removes every non-word character and the underscore too, so "ab-12_cd" becomes "ab12cd".
        return value.replaceAll("[\\W_]", "");
    }

    private String createAuthString() 
    {
        // Forms "login:password" and Base64-encodes its bytes in the platform default charset
        // after the "Basic " scheme name.
        String cs = getLogin() + ':' + getPassword();
        return "Basic " + Base64.encodeToString(cs.getBytes(), 2);
    }

    public String getPolicyType()
    {
    	String easPolicyType;
    	// Only an exact "12.0" selects the WBXML policy type; "2.5", any other string or null
    	// falls to the XML type.
    	if (SUPPORTED_PROTOCOL_EX2007.equals(mProtocolVersion))
        {
            easPolicyType = EAS_12_POLICY_TYPE;
        }
        else
        {
            easPolicyType = EAS_2_POLICY_TYPE;
        }
        
        return easPolicyType;
    }

    public boolean isProtocolVersionUnder2007()
    {
        // True only for an exact "2.5"; a null or unlisted version counts as not under 2007.
        return SUPPORTED_PROTOCOL_EX2003.equals(mProtocolVersion);
    }
    
    public boolean supportsHtml()
    {
        // HTML is reported as supported unless the version is "2.5" and the host check below
        // fails.
        return isHotmail() || !isProtocolVersionUnder2007();
    }

    public boolean isHotmail()
    {
        return getHostName().contains("m.valrevio.com");
    }
    
    /**
     * Return the device manufacturer
     */
    public abstract String getDeviceManufacturer();
    
    /**
     * Return the device model
     */
    public abstract String getDeviceModel();
    
    /**
     * Return the device type that will be sent to the server with every request
     */
    public abstract String getDeviceType();
    
    /**
     * Return the user agent that will be sent to the server with every request
     */
    public abstract String getUserAgent();
    
    public boolean isGalSupported() {
    	return mGalSupported;
    }
    
    public boolean isProvisionSupported() {
    	return mProvisionSupported;
    }
    
    public boolean isItemOperationsSupported() {
    	return mItemOperationsSupported;
    }
    
	public void setupSupportedCommands(String values) {
		// Flags are reset first, so a command missing from a later list is turned off;
		// "Sync,Search,Provision" sets GAL and provisioning and leaves item operations false.
		String[] items = values.split(",");		
		mGalSupported = false;
		mItemOperationsSupported = false;
		mProvisionSupported = false;
        for (String item: items) {		
            if (COMMAND_GAL.equalsIgnoreCase(item)) {
                mGalSupported = true;
            } else if (COMMAND_ITEM_OPERATIONS.equalsIgnoreCase(item)) {
                mItemOperationsSupported = true;
            }else if (COMMAND_PROVISIONING.equalsIgnoreCase(item)) {
                mProvisionSupported = true;
            }
        }
	}

}
