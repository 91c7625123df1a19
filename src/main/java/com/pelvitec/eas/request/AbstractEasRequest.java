package com.pelvitec.eas.request;

import com.pelvitec.codec.Base64;
import com.pelvitec.activesync.http.HttpHeader;
import com.pelvitec.activesync.http.Request;
import com.pelvitec.activesync.http.UrlBuilder;

import java.net.URLEncoder;

/**
 * Base for EAS requests. It builds the command query string and the headers every request shares,
 * and caches the query parameters and the Basic auth header. Each setter clears only the caches
 * its value feeds.
 */
public abstract class AbstractEasRequest extends UrlBuilder {

    /** Client versions supported */
    public static final String[] SUPPORTED_VERSIONS = new String[] { "2.5", "12.0" };
    
	/** User name used for basic authentication */
	private String user;
	/** Password used for basic authentication */
	private String password;
	/** Flag defining whenever secure protocol must be used */
	private boolean secure;
	/** Flag choosing between the two secure schemes */
	private boolean secureOverride;
	/** EAS device ID */
	private String deviceId;
	/** The EAS protocol version sent in the MS-ASProtocolVersion header */
	private String protocolVersion = "12.0";
	
	/** Policy key sent in the X-MS-PolicyKey header */
	private String policyKey;
	
	/** Cached Basic Authentication header */
	private String authHeaderCache; 
	
	/** Query parameters part of the Url */
	private String queryParamsCache;
	
	/** A flag that the server supports the Search command */ 
	private boolean supportsSearch;
	
	/** A flag that the server supports the ItemOperations command */ 
	private boolean supportsItemOperations;
	
	/** A flag that the server supports the Provision command */
	private boolean supportsProvision;
	
	@Override
	public void setHost(String host) {
		// Only an "https" prefix, in any case, makes the request secure.
		this.secure = host.regionMatches(true, 0, "https", 0, 5);
		
		int schemeEndIndex = host.indexOf("://");		
		String tmpHost = host;
		if (schemeEndIndex > 0) {
			tmpHost = host.substring(schemeEndIndex + 3);
		}
	    
	    // Cuts any path, so "host/path" becomes "host". Because the test is > 0, a leading slash
	    // is not treated as the start of a path.
	    int pathStartIndex = tmpHost.indexOf("/");
	    if (pathStartIndex > 0) {
	    	tmpHost = tmpHost.substring(0, pathStartIndex); 
	    }
		
		super.setHost(tmpHost);
		// The scheme is recomputed on every host change, since the secure flag may have changed.
		applyProtocolMode();
	}
	
	/**
	 * secureOverride only matters when the host is secure; a plain host always gets scheme 0.
	 */
	private void applyProtocolMode() {
		// scheme codes: 0 plain, 1 and 2 the secure variants
		setScheme(secure ? (secureOverride ? (byte) 2 : (byte) 1)
				: (byte) 0);
	}
	
	/**
	 * Abstract method returning the value sent as the device type of the request
	 * @return device type of the request
	 */
	public abstract String buildUrl();

	/**
	 * Abstract method intended to build User Agent for EAS request
	 * @return User Agent for this EAS request
	 */
	public abstract String getUserAgent();
	
	/**
	 * Returns User name used for basic authentication
	 * @return User name used for basic authentication
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets User name used for basic authentication
	 * @param user User name used for basic authentication
	 */
	public void setUser(String user) {
		// The user name goes into both the query parameters and the auth header, so both caches
		// are dropped.
		this.queryParamsCache = null;
		this.authHeaderCache = null;
		this.user = user;
	}
	/**
	 * Returns Password used for basic authentication
	 * @return Password used for basic authentication
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets Password used for basic authentication
	 * @param password Password used for basic authentication
	 */
	public void setPassword(String password) {
		// The password only feeds the auth header, so the query cache stays valid.
		this.authHeaderCache = null;
		this.password = password;
	}
	
	/**
	 * Returns EAS device ID
	 * @return EAS device ID
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Sets EAS device ID
	 * @param deviceId EAS device ID
	 */
	public void setDeviceId(String deviceId) {
		// The device id only feeds the query parameters, so the auth header stays valid.
		this.queryParamsCache = null;
		this.deviceId = deviceId;
	}
	
	public String getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Sets the EAS protocol version for this EAS request
	 * @param easVerion the EAS protocol version
	 */
	public void setProtocolVersion(String easVerion) {
		// No cache is touched here, because the version is read each time headers are added. A
		// null version omits the MS-ASProtocolVersion header.
		this.protocolVersion = easVerion;
	}
	
	/**
	 * Sets EAS policyKey for the request
	 * @param policyKey EAS policyKey for the request
	 */
	public void setPolicyKey(String policyKey) {
		// A null key is stored as is. Both null and empty leave out the X-MS-PolicyKey header.
		if(policyKey != null && policyKey.length() == 0) {
			// an empty policy key is treated as no policy key
			this.policyKey = null;
		}else {
			this.policyKey = policyKey;
		}
	}
	
	/**
	 * Sets EAS headers for the request
	 * @param request The server request
	 */
	public void addRequestHeaders(Request request) {
		// The header is built on first use and reused until the user or password changes.
		request.addHeader(new HttpHeader("Authorization", getAuthHeader()));
		if (getProtocolVersion() != null) {
			request.addHeader(new HttpHeader("MS-ASProtocolVersion", getProtocolVersion()));
		}
		request.addHeader(new HttpHeader("Connection", "keep-alive"));
		request.addHeader(new HttpHeader("User-Agent", getUserAgent()));
		
		if (policyKey != null) { 
			request.addHeader(new HttpHeader("X-MS-PolicyKey", policyKey));	
		}
		request.addHeader(new HttpHeader("Accept-Encoding", "gzip"));
	}
	 	
	/**
     * Sets the flag choosing between the two secure schemes
     * when the host uses https
     * @param flag
     */
    public void setSecureOverride(boolean flag) {
        secureOverride = flag;
        // The scheme is applied at once, so setHost and setSecureOverride may be called in either
        // order.
        applyProtocolMode();
    }

    @Override
    public String buildQuery(Request request) {
        // Result: URL, "?Cmd=", the command, then "&User=..&DeviceId=..&DeviceType=..". The
        // request's own device id, if any, is appended as is after that.
        StringBuilder query = new StringBuilder(160);
                
        query.append(getUrl()).append("?Cmd=")
                .append(request.getCommand())                
                .append(getQueryParams());
        
        if (request.getDeviceId()!=null) {
            query.append(request.getDeviceId());
        }
        return query.toString();
    }
    
    /**
     * Returns cached url parameters string taking into account possibly updated device
     * @return url parameters string
     */
    private String getQueryParams() {
    	// The cache also holds the buildUrl() result from its first build. A later change there is
    	// picked up only after setUser or setDeviceId clears it.
    	if (queryParamsCache == null) {
    		queryParamsCache = buildQueryParams();
    	}
    	return queryParamsCache;
    }
    
    /**
     * Returns cached authentication header
     * @return authentication header
     */
    private String getAuthHeader() {
    	if (authHeaderCache == null) {
    		authHeaderCache = buildBasicAuthHeader();
    	}
    	return authHeaderCache;
    }
    
    /**
     * Builds url parameters string taking into account possibly updated device
     * @return url parameters string
     */
    private String buildQueryParams() {
        StringBuilder query = new StringBuilder(50);
        
		String tmpDeviceId = getDeviceId();
		String tmpDeviceType = buildUrl();

        // URLEncoder.encode throws on a null user name.
        query.append("&User=").append(URLEncoder.encode(getUser()));
        // Non-alphanumerics are removed first, then the value is cut to 16 characters, e.g.
        // "ab-12_cd" becomes "ab12cd". The device type is cut to 32.
        query.append("&DeviceId=").append(truncate(stripNonAlphanumeric(tmpDeviceId), 16));
        query.append("&DeviceType=").append(truncate(stripNonAlphanumeric(tmpDeviceType), 32));
        
        return query.toString();
    }
    
    private String truncate(String str, int num) {
        // A string shorter than num is returned whole.
        return str.substring(0, Math.min(str.length(), num));
    }
    
    private String stripNonAlphanumeric(String s) {
    	// \W leaves underscore, so it is listed explicitly. With Java's default \w, only ASCII
    	// letters and digits remain.
    	return s.replaceAll("[\\W_]", "");
    }

    /**
     * Builds Basic Authentication header
     * @return Http BasicAuthentication header
     */
    private String buildBasicAuthHeader() {
        // Encodes the bytes of "user:password" in the platform charset. A null user or password is
        // concatenated as the text "null".
        return "Basic "
                + Base64.encodeToString((getUser() + ":" + getPassword()).getBytes(), 2);
    }
    
    /**
     * Returns content type of provisionable requests, depending on protocol version
     */
    public String getProvisionContentType() {
    	// Only exactly "12.0" gives the WBXML provisioning type. Any other value, null included,
    	// gives the XML type.
    	return "12.0".equals(protocolVersion) ?
    			"MS-EAS-Provisioning-WBXML" : "MS-WAP-Provisioning-XML";
    }
    
    /**
     * Returns flag whether current EAS (provision) protocol is 2.5 version
     */
    public boolean isVersion25() {
    	return "2.5".equals(protocolVersion);
    }
    /**
     * Returns flag whether current host uses WBXML
     */
    public boolean requiresWbxml() {
        // True for every version except "2.5", and always true for the hotmail host.
        return isHotmailServer() || !isVersion25();
    }
    
    /**
     * Returns flag whether current host is hotmail server
     */
    public boolean isHotmailServer() {
        return getHost().contains("m.valrevio.com"); 
    }
    
    /**
     * Returns whether each ping must carry its folders and heartbeat again: the hotmail host
     * keeps no ping state between requests.
     */
    public boolean isFullPingRequired() {
        return isHotmailServer();
    }

    /**
     * Returns whether the server supports the Search command
     */
    public boolean isSearchSupported() {
        return supportsSearch;
    }    
    
    public boolean isProvisionSupported() {
        return supportsProvision;
    }
    
    public boolean isItemOperationsSupported() {
    	return supportsItemOperations;
    }
    
    /**
     * Sets supported commands from a comma-separated list
     * 
     * @param commands supported commands
     */
    public void setSupportedCommands(String commands) {
         // commands must not be null. Parts are not trimmed, so " Search" with a space does not
         // match. Matching ignores case.
         String[] bits = commands.split(",");
        
        supportsSearch = false;
        supportsItemOperations = false;
        supportsProvision = false;
        for (String s : bits) {
            if ("Search".equalsIgnoreCase(s)) {
                supportsSearch = true;
            }else if("ItemOperations".equalsIgnoreCase(s)) {
            	supportsItemOperations = true;
            }else if("Provision".equalsIgnoreCase(s)) {
            	supportsProvision = true;
            }
        }
    }
}
