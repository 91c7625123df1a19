/*
 * Builds ActiveSync requests from a command, some content and the device info, and turns HTTP
 * statuses into the matching exceptions. createRequest chooses an Entity class from the content's
 * runtime type. The check methods each test a status and throw, and checkResponse runs them in a
 * fixed order.
 */
package com.pelvitec.activesync.http;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.AuthorizationException;
import com.pelvitec.activesync.ProvisionException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.request.AbstractEasRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP Helper
 */
public final class HttpHelper {

    public static Request createRequest(String cmd, byte[] content, AbstractEasRequest deviceInfo) {
        // Byte content sent through this overload always uses the WBXML content type.
        return createRequest(cmd, "application/vnd.ms-sync.wbxml", content, deviceInfo);
    }

    public static Request createRequest(String cmd, String contentType, Object content, AbstractEasRequest deviceInfo) {
        Request request = new Request();

        // Device headers are added before Content-Type, so they come first in the header list.
        deviceInfo.addRequestHeaders(request);

        request.setCommand(cmd);
        request.setUrlBuilder(deviceInfo);

        //Content type header
        if (contentType != null) {
            request.addHeader(new HttpHeader("Content-Type", contentType));
        }

        //Content
        if (content instanceof byte[]) {
            request.setEntity(new ByteArrayEntity2((byte[]) content));
        } else if (content instanceof InputStream) {
            InputStream stream = (InputStream) content;

            try {
                // available() only estimates how many bytes can be read. If it throws, the length
                // is recorded as -1.
                request.setEntity(new StreamEntity(stream, stream.available()));
            } catch (IOException e) {
                request.setEntity(new StreamEntity(stream, -1));
            }
        } else if (content instanceof File) {
            request.setEntity(new FileEntity2((File) content));
        }

        return request;
    }

    public static boolean isUnauthorized(int status) {
        return (status == EasException.CODE_HTTP_UNAUTHORIZED) || (status == EasException.CODE_HTTP_FORBIDDEN);
    }

    public static boolean isProvisionRequired(int status) {
        // The forbidden code counts both as unauthorized and as provisioning required.
        return (status == EasException.CODE_HTTP_PROVISIONING_REQUIRED) || (status == EasException.CODE_HTTP_FORBIDDEN);
    }

    public static void checkProvision(int status) throws ProvisionException {
        if (isProvisionRequired(status)) {
            throw new ProvisionException(status, "Provision Error: " + status);
        }
    }

    public static void checkAuthorization(int status) throws AuthorizationException {
        if (isUnauthorized(status)) {
            throw new AuthorizationException(status, "Authorization Error: " + status);
        }
    }

    public static void checkResponse(int status) throws ActiveSyncException {
        // Authorization is checked first, so a forbidden status raises AuthorizationException and
        // never reaches checkProvision.
        checkAuthorization(status);
        checkProvision(status);

        if (status != EasException.CODE_HTTP_OK) {
            throw new ActiveSyncException(status, "Response failed with code: " + status);
        }
    }
}
