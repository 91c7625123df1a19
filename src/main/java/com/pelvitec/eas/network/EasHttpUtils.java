/*
 * Static helpers that build WBXML or raw POST requests for a command and turn HTTP status codes
 * into exceptions. A request takes its base headers from the connection info first, then an
 * optional Content-Type, then a body chosen by the data's runtime type. The check methods throw on
 * a bad status and return quietly otherwise.
 */
package com.pelvitec.eas.network;

import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasProvisionException;
import com.pelvitec.eas.protocol.EasConnectionInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class EasHttpUtils {

    private static final String TAG = "EasHttpUtils";

    private static final String CONTENT_TYPE_WBXML = "application/vnd.ms-sync.wbxml";

    public static EasRequest createPostHttpRequest(String command, byte[] byteArray,
            EasConnectionInfo info) {
        return createPostHttpRequest(command, CONTENT_TYPE_WBXML, byteArray, info);
    }
    
    public static EasRequest createPostHttpRequest(String command, String headerContentType,
            Object data, EasConnectionInfo info) {
        EasRequest easRequest = new EasRequest();
        // The connection info writes its headers first, so Content-Type is appended after them;
        // addHeader creates the list if the info left it null.
        info.setHeaders(easRequest);
        easRequest.setCommand(command);
        easRequest.setConnectionInfo(info);
        if (headerContentType != null) {
            easRequest.addHeader(new EasHeader("Content-Type", headerContentType));
        }
        // Only byte[], InputStream and File produce a body; null or any other type leaves the
        // request without an entity.
        if (data instanceof byte[]) {
            easRequest.setEntity(new EasByteArrayEntity((byte[]) data));
        } else if (data instanceof InputStream) {
            InputStream stream = (InputStream) data;
            try {
                // available() gives the length to declare, and an IOException from it falls back
                // to a length of -1.
                easRequest.setEntity(new EasInputStreamEntity(stream, stream.available()));
            } catch (IOException e) {
                easRequest.setEntity(new EasInputStreamEntity(stream, -1L));
            }
        } else if (data instanceof File){
            easRequest.setEntity(new EasFileEntity((File) data));
        }
        
        return easRequest;
    }
    
    public static boolean isAuthError(int code) {
        return code == EasException.CODE_HTTP_UNAUTHORIZED ||
                code == EasException.CODE_HTTP_FORBIDDEN;
    }
    
    /**
     * 403 also counts as an auth error, so a status can satisfy both helpers.
     */
    public static boolean isProvisionError(int code) {
        return code == EasException.CODE_HTTP_PROVISIONING_REQUIRED ||
                code == EasException.CODE_HTTP_FORBIDDEN;
    }

    public static void checkProvisionErrorCode(int code) throws EasException {
        if (isProvisionError(code)) {
            throw new EasProvisionException(code, "Provision Error: " + code);
        }
    }
    
    public static void checkAuthErrorCode(int code) throws EasException {
        if (isAuthError(code)) {
            throw new EasAuthorizationException(code, "Authorization Error: " + code);
        }
    }
    
    /**
     * Order decides the exception type: 403 matches the auth check first and so always throws
     * EasAuthorizationException, 449 throws EasProvisionException, and any other status but 200,
     * including 204 or 500, throws a plain EasException whose code is that status.
     */
    public static void checkEasHttpResponseCode(int code) throws EasException {
        checkAuthErrorCode(code);
        checkProvisionErrorCode(code);
        if (code != EasException.CODE_HTTP_OK) {
            throw new EasException(code, "Response failed with code: " + code);
        }
    }
}
