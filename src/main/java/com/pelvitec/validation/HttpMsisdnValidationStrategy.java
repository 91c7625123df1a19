/*
 * Validates the MSISDN through an HTTP GET to a configured URL that carries the token, and hands
 * the outcome to ConnectionValidationState.handleValidationResult(). startValidation() starts a
 * new thread per call. That thread runs HttpValidationTask, which calls validateMsisdn() to send
 * the request and read the number after "ErrorCode:". Only for code 0 is the next run of digits in
 * the body taken as the validated MSISDN. Every transport failure is turned into the same
 * "ErrorCode:2099" body, so the parsing decides the result in one place.
 */
package com.pelvitec.validation;

import com.pelvitec.Z7.util.Codecs;
import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class HttpMsisdnValidationStrategy 
implements ValidationStrategy
{
	private final ValidationSettings settings;
	private final ConnectionValidationState state;

    public HttpMsisdnValidationStrategy(ConnectionValidationState state, ValidationSettings settings)
    {
    	this.state = state;
    	this.settings = settings;
    }

    @Override
    public void startValidation(String msisdnToValidate, String token) {
    	// The request blocks for up to the 30-second connect and read timeouts, so it runs off the
    	// caller's thread, and the result is reported from that new thread.
    	Thread t = new Thread(new HttpValidationTask(this, msisdnToValidate, token));
    	t.start();
    }

    /**
     * Success needs ErrorCode 0 and a non-empty first run of digits after the error code. That
     * run replaces the passed msisdn, and an empty run counts as failure.
     */
    final void validateMsisdn(String msisdn, String token)
    {
    	Z7Logger.finest("HttpMsisdnValidationStrategy", "Validation MSISDN: " + msisdn);
    	String resp = sendValidationRequest(token, msisdn);
    	Z7Logger.finest("HttpMsisdnValidationStrategy", "response:" + resp);
    	int errorCode = parseErrorCode(resp);

    	// Code 0 is the only success code; any other code, including 2099 from transport failures,
    	// ends as null.
    	if (resp != null && errorCode == 0) {    		
    		String newMsisdn = extractValue(resp);
    		String existingMsisdn = settings.getMsisdn();
    		Z7Logger.info("HttpMsisdnValidationStrategy", "Validated MSISDN over HTTP: '" + newMsisdn + "' old was: '" + existingMsisdn + "'");
    		// Example: the body "ErrorCode:0 value=12345" gives code 0 and newMsisdn "12345",
    		// which replaces the passed value. "ErrorCode:0" with nothing after it gives "" and a
    		// failure.
    		if (newMsisdn.length() == 0) {
    			resp = null;
    		} else {
    			msisdn = newMsisdn;
    		}
    	} else {
    		resp = null;
    	}

    	if (resp != null) {
    		state.handleValidationResult(msisdn);
    	} else {
    		state.handleValidationResult(null);
    	}
    }   

    /**
     * Skips past the error code: it finds the first digit after "ErrorCode:", then the first
     * non-digit after that, and reads the next digit run from there. If the code ends the text,
     * there is no value and "" is returned.
     */
    private String extractValue(String text) {
    	int start = 0;
    	int startOfCode = text.indexOf("ErrorCode:");
    	if (startOfCode > -1) {
    		start = CommonUtils.indexOfNonDigit(text, CommonUtils.indexOfDigit(text, startOfCode + "ErrorCode:".length()));
    		if (start < 0) {
    			return "";
    		}
    	}
    	return extractValueAt(text, start);
    }
    
    /**
     * Reads the digit run after "ErrorCode:" as an int. A missing marker or unparseable text
     * leaves the default derived from ErrorCode.HTTP_MSISDN_VALIDATION_FAILED.
     */
    private int parseErrorCode(String text)
    {
    	String codeText;
        int res = ErrorCode.HTTP_MSISDN_VALIDATION_FAILED.hashCode();
        int startOfCode = text.indexOf("ErrorCode:");
        if (startOfCode > -1)
        {
            codeText = extractValueAt(text, startOfCode + "ErrorCode:".length());
            try
            {
                res = Integer.parseInt(codeText);
            }
            catch (NumberFormatException e)
            {
                Z7Logger.warning("HttpMsisdnValidationStrategy", "Failed to parse error code from response. Error code string = " + codeText);
            }
        }
        else
        {
            Z7Logger.warning("HttpMsisdnValidationStrategy", "Invalid MSISDN validation response. ErrorCode:not found from response");
        }
        return res;
    }
 
    /**
     * Looks up the first digit from start and the first non-digit after it, and returns the text
     * between. A non-positive index falls back to the string's start or end, so a run that reaches
     * the end is returned whole.
     */
    private String extractValueAt(String source, int start) {
        int startOfValue = CommonUtils.indexOfDigit(source, start);
        int endOfValue  = CommonUtils.indexOfNonDigit(source, startOfValue);
        return source.substring(
    		startOfValue > 0 ? startOfValue : 0, 
    		endOfValue > 0 ? endOfValue : source.length()
    	);
    }
    
    private String sendValidationRequest(String token, String msisdn)
    {
        String res;
        HttpURLConnection connection = null;

        try
        {
        	URL url = buildValidationUrl(token);
        	connection = openConnection(url);
 
            // A null or blank MSISDN is left out of the request headers.
            if (msisdn != null && msisdn.trim().length() != 0)
            {
                Z7Logger.fine("HttpMsisdnValidationStrategy", "Adding MSISDN to request");
                connection.addRequestProperty("msisdn", msisdn);
            }

            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
          
            connection.connect();

            int ret = connection.getResponseCode();
            Z7Logger.info("HttpMsisdnValidationStrategy", "HTTP Response: " + ret + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            int contentLength = connection.getContentLength();
            String encoding = connection.getContentEncoding();
            Z7Logger.finest("HttpMsisdnValidationStrategy", " Content-type: " + contentType + ", Content-length: " + contentLength + ", Content-encoding: " + encoding);

            // HttpURLConnection throws IOException from getInputStream for statuses of 400 and
            // above, so those cases land in the IOException catch rather than the non-200 branch.
            String response = Codecs.readToString(connection.getInputStream(), encoding);

            Z7Logger.info("HttpMsisdnValidationStrategy", " Content:\n" + response);

            if (ret == HttpURLConnection.HTTP_OK)
            {
                res = response;
            }
            else
            {
                // The fixed body carries code 2099, so validateMsisdn treats it as a failure
                // through the same parsing path.
                res = "ErrorCode:2099\nFailure";
            }
        }
        
        catch (MalformedURLException e)
        {
        	Z7Logger.severe("HttpMsisdnValidationStrategy", "Invalid HTTP validation URL", e);
            res = "ErrorCode:2099\nFailure";
        }
        catch (IOException e)
        {
        	Z7Logger.severe("HttpMsisdnValidationStrategy", "IOException while sending HTTP Validation", e);
            res = "ErrorCode:2099\nFailure";
        }
        catch (Exception e)
        {
        	Z7Logger.severe("HttpMsisdnValidationStrategy", "Exception while sending HTTP Validation", e);
            res = "ErrorCode:2099\nFailure";
        }
        finally
        {
            // Disconnect runs after both success and failure; errors from it are only logged and
            // leave res unchanged.
            if(connection != null)
            {
                try
                {
                	connection.disconnect();
                	Z7Logger.info("HttpMsisdnValidationStrategy", "Disconnected from MSISDN validation HTTP server");
                }
                catch (Exception e)
                {
                	Z7Logger.warning("HttpMsisdnValidationStrategy", "Failed to disconnect from MSISDN validation HTTP server", e);
                }
            }
        }

        return res;
    }

    private URL buildValidationUrl(String token) throws MalformedURLException {
    	StringBuilder urlBuffer = new StringBuilder();
    	urlBuffer.append(settings.getValidationUrl());
    	// The token is appended directly to the configured URL, so that URL has to end where the
    	// token value begins. An unset URL is "" and makes new URL fail, which ends as a failure.
    	urlBuffer.append(Codecs.urlEncode(token));

        String localIp = CommonUtils.getLocalIpAddress();
        if (localIp != null && localIp.length() > 0)
        {
            Z7Logger.fine("HttpMsisdnValidationStrategy", "Adding local IP to request: " + localIp);
            urlBuffer.append("&clientip=");
            // Encoded like the token: an IPv6 address carries ':' and a '%' scope.
            urlBuffer.append(Codecs.urlEncode(localIp));
        }
                
        URL url = new URL(urlBuffer.toString());
        Z7Logger.info("HttpMsisdnValidationStrategy", "Created MSISDN validation URL: " + url);
        return url;
    }
    
    private HttpURLConnection openConnection(URL url) throws IOException {
    	Z7Logger.finest("HttpMsisdnValidationStrategy", "Use HTTP Proxy? " +settings.isValidationUseProxy());
    	if(settings.isValidationUseProxy())
        {
    		Z7Logger.finest("HttpMsisdnValidationStrategy", "HTTP Proxy: "+settings.getValidationProxy() + ":" + settings.getValidationProxyPort());
    		return (HttpURLConnection) url.openConnection(createProxy());
        } else {
        	return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * With no port stored, the default -1 is out of range, so InetSocketAddress throws
     * IllegalArgumentException and sendValidationRequest's general catch turns it into a failed
     * validation.
     */
    private Proxy createProxy() {
        String hostName = settings.getValidationProxy();
        int port = settings.getValidationProxyPort();
        InetSocketAddress sockAddr = new InetSocketAddress(hostName, port);
        return new Proxy(Proxy.Type.HTTP, sockAddr);
    }

}
