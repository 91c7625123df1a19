package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.util.Codecs;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.validation.ValidationStrategy;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

/**
 * Validates an MSISDN with an HTTP GET to the configured URL and reports the result via
 * validationState.validationCompleted. It passes the number on success and null on any failure.
 */
public class HttpMsisdnValidationStrategy implements ValidationStrategy {
	private final static String TAG = "HttpMsisdnValidationStrategy";
	private final static String ERROR_TAG = "ErrorCode:";
	private final static String FAIL_STRING = ERROR_TAG + "2099" + "\n" + "Failure";
	private final static int HTTP_TIMEOUT = 30000;
	
	private final ConnectionValidationConfiguration configuration;
	private final ConnectionValidationState validationState;
	
	public HttpMsisdnValidationStrategy(ConnectionValidationState validationState, ConnectionValidationConfiguration configuration) {
		this.validationState = validationState;
		this.configuration = configuration;
	}

	@Override
	public void validate(final String msisdn, final String message) {
		// Returns at once. The request runs on a new thread, so validationCompleted is called
		// later, on that thread.
		Thread networkThread = new Thread(new Runnable() { public void run() { doValidate(msisdn, message); } });
		networkThread.start();
	}
	
	private void doValidate(String msisdn, String message) {
		Z7Logger.v(TAG, "Validation MSISDN: " + msisdn);
		String response = httpValidation(message, msisdn);
		Z7Logger.v(TAG, "response:" + response);
		// httpValidation returns FAIL_STRING on every failure path, and its error tag parses to
		// 2099. So failures take the same route as a server-reported error.
		int validationError = getValidationError(response);
		// Only an error code of exactly 0 counts as success. The MSISDN is then the first number
		// in the body after the error code.
		if (response != null && validationError == 0) {
			String newMsisdn = getMSISDN(response);
			String oldMsisdn = configuration.getMsisdn();
			Z7Logger.i(TAG, "Validated MSISDN over HTTP: '" + newMsisdn + "' old was: '" + oldMsisdn + "'");
			// A successful response without a number is still reported as a failure (null).
			if (newMsisdn.length() != 0) {
				validationState.validationCompleted(newMsisdn);
				return;
			}
		}
		validationState.validationCompleted(null);
	}

	private String getMSISDN(String response) {
		int errorTagLocation = response.indexOf(ERROR_TAG);
		int index = 0;
		if (errorTagLocation > -1) {
			int errorStart = CommonUtils.findNextNumber(response, errorTagLocation + ERROR_TAG.length());
			index = CommonUtils.findNextNonNumber(response, errorStart);
			if (index < 0) {
				return "";
			}
		}
		return getNumberFromIndex(response, index);
	}

	private int getValidationError(String response) {
		// Initially we assume that validation wasn't successful
		int errorCode = ErrorCode.Z7_ERR_API_MSISDN_AUTHENTICATION_FAILED.hashCode();
		int errorTagLocation = response.indexOf(ERROR_TAG);
		if (errorTagLocation > -1) {
			String error = getNumberFromIndex(response, errorTagLocation + ERROR_TAG.length());
			try {
				errorCode = Integer.parseInt(error);
			} catch (NumberFormatException e) { // If no error code, assume it was incorrect.
				Z7Logger.w(TAG, "Failed to parse error code from response. Error code string = " + error);
			}
		} else {
			Z7Logger.w(TAG, "Invalid MSISDN validation response. " + ERROR_TAG + "not found from response");
		}
		return errorCode;
	}

	/**
	 * Gets a String containing a number from response starting from offset.
	 * 
	 * @param string	response from server
	 * @param index	offset where we should start
	 * @return a String containing a number
	 */
	private String getNumberFromIndex(String string, int index) {
		// Start index from where our number starts.
		int start =	CommonUtils.findNextNumber(string, index);
		// Find where number ends
		int end = CommonUtils.findNextNonNumber(string, start);
		// parse number from response
		return string.substring(start > 0 ? start : 0, end > 0 ? end : string.length());
	}
	
	private String httpValidation(String message, String msisdn) {
		
		HttpURLConnection con = null;
		try {
			URL url = createValidationUrl(message);
			con = createConnection(url);
					
			// The MSISDN code should be added to the connection here if available
			if ((msisdn != null) && (msisdn.trim().length() != 0)) {
				
				// If MSISDN is available then add to the connection as an additional header field
				Z7Logger.d(TAG, "Adding MSISDN to request");
				// Sent as a request header, and only when the caller supplied a non-blank MSISDN.
				con.addRequestProperty("msisdn", msisdn);
			}

			con.setRequestMethod("GET");
			con.setInstanceFollowRedirects(true);
			// 30000 ms gives 30 s to connect and 30 s for each blocking read.
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.connect();
			int responseCode = con.getResponseCode();
			Z7Logger.i(TAG, "HTTP Response: " + responseCode + " " + con.getResponseMessage());
			
			String contentType = con.getContentType();
			int contentLength = con.getContentLength();
			String encoding = con.getContentEncoding();
			Z7Logger.v(TAG, " Content-type: " + contentType + ", Content-length: " + contentLength + ", Content-encoding: " + encoding);
		
			// Read and log the content.
			String content = Codecs.streamToString(con.getInputStream(), encoding);
			Z7Logger.i(TAG, " Content:\n" + content);
			
			// A non-200 body is logged but discarded. For 4xx/5xx statuses, getInputStream already
			// throws IOException, which is handled below.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return content;
			}
		} catch (MalformedURLException e) {
			Z7Logger.e(TAG, "Invalid HTTP validation URL", e);
		} catch (IOException e) {
			Z7Logger.e(TAG, "IOException while sending HTTP Validation", e);
		} catch (Exception e) {
			Z7Logger.e(TAG, "Exception while sending HTTP Validation", e);
		} finally {
			if (con != null) {
				try {
					con.disconnect();
					Z7Logger.i(TAG, "Disconnected from MSISDN validation HTTP server");
				} catch (Exception e) {
					Z7Logger.w(TAG, "Failed to disconnect from MSISDN validation HTTP server", e);
				}
			}
		}
		
		return FAIL_STRING;
	}

	/**
	 * Creates validation URL by reading {@link #configuration} and appending message to it.
	 * 
	 * @param message	message which is added to the url
	 * 
	 * @return validation URL
	 * @throws MalformedURLException
	 */
	private URL createValidationUrl(String message) throws MalformedURLException {
		StringBuilder buf = new StringBuilder();
		buf.append(configuration.getValidationUrl());
		// The message is appended right after the configured URL. That URL must end where the
		// value belongs (e.g. "...?param="), because "&clientip=" is added without a '?'.
		buf.append(Codecs.urlEncode(message));
		
		String localIpAddress = CommonUtils.getLocalIpAddress();
		if ((localIpAddress != null) && (localIpAddress.length() > 0)) {
			Z7Logger.d(TAG, "Adding local IP to request: " + localIpAddress);
			buf.append("&clientip=");
			// The IP address is appended without URL encoding.
			buf.append(localIpAddress);
		}

		URL url = new URL(buf.toString());
		Z7Logger.i(TAG, "Created MSISDN validation URL: " + url);
		return url;
	}

	/**
	 * Create a HttpURLConnection object according to provider configuration.
	 * 
	 * @param url	URL
	 * @return HttpURLConnection	object
	 * @throws IOException
	 */
	private HttpURLConnection createConnection(URL url) throws IOException {
		Z7Logger.v(TAG, "Use HTTP Proxy? " + configuration.useProxy());
		
		HttpURLConnection con = null;
		if (configuration.useProxy()) {
			Z7Logger.v(TAG, "HTTP Proxy: " + configuration.getProxyAddress() +":" + configuration.getProxyPort());
			Proxy proxy = createProxy();
			con = (HttpURLConnection)url.openConnection(proxy);
		} else {
			con = (HttpURLConnection)url.openConnection();
		}
		return con;
	}

	/**
	 * Creates proxy object according to provider configuration. 
	 * 
	 * @return Proxy object
	 */
	private Proxy createProxy() {
		String proxyAddress = configuration.getProxyAddress();
		int proxyPort = configuration.getProxyPort();
		// InetSocketAddress tries to resolve the host here. A port outside 0-65535 throws
		// IllegalArgumentException, which reaches the generic catch in httpValidation.
		SocketAddress sa = new InetSocketAddress(proxyAddress, proxyPort);
		return new Proxy(Proxy.Type.HTTP, sa);
	}
}
