/*
 * Shared helpers for push ping requests. They build request FeedEntries from a service id, key and
 * callback parameter, and pack callback results into a positional array that PushPingService and
 * PushNotificationsAdapter both unpack into an engine bundle. The Failure constants are the stock
 * reasons those callers pass when they reject a request or a request fails.
 */
package com.pelvitec.Z7.service.push;

import android.os.Bundle;

import com.pelvitec.Z7.shared.PnCallbackCode;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

public class PushCallbacks {

    public static final Failure registerResult = 
                    new Failure(ErrorCode.REGISTER_RESULT);
    
    public static final Failure defaultResult = 
                    new Failure(ErrorCode.DEFAULT_RESULT);
    
    public static final Failure unregisterResult = 
                    new Failure(ErrorCode.UNREGISTER_RESULT);
    
    public static final Failure registerFailure = 
                    new Failure(ErrorCode.REGISTER_FAILURE);
    
    public static final Failure unregisterFailure = 
                    new Failure(ErrorCode.UNREGISTER_FAILURE);
    
    
    /**
     * Any code other than register or unregister yields an empty string; the text is used only to
     * build the log message.
     */
    public static String describePushCallback(PnCallbackCode callbackCode) {
        String str = "";
        
        switch (callbackCode) {
        case PN_CALLBACK_PUSH_REGISTER:
            str = "Push Register";
            break;
        case PN_CALLBACK_PUSH_UNREGISTER:
            str = "Push Unregister";
            break;
        }
        return str;
    }
    
    
    /**
     * Adds the payload under tag 91 on top of the four-argument message. Neither overload stores
     * version.
     */
    public static FeedEntry buildMessage(String serviceId, String serviceKey, 
                                        String callbackParam, String payload, 
                                        String version) {
        FeedEntry request = 
                buildMessage(serviceId, serviceKey, callbackParam, version);
        
        request.putString(91, payload);

        return request;
    }

    
    public static FeedEntry buildMessage(String serviceId, String serviceKey, 
                                            String callbackParam, 
                                            String version) {
        FeedEntry request = new FeedEntry();
        
        request.putString (20,  serviceId);
        request.putString  (15, serviceKey);
        request.putString  (88, callbackParam);

        return request;
    }

    /**
     * Returns four elements in a fixed order: callback code, log type, bundle and log text.
     * Callers read them by index and cast them, so the order must not change.
     */
    public static Object[] buildCallbackArgs(PnCallbackCode callbackCode, 
                                                 FeedEntry entry, 
                                                 Result result, 
                                                 Failure failure) {
        String logStr = "";
        // The log type starts at 5 and becomes 4 only on success; an error or any other result
        // keeps 5.
        int logType = 5;
        Bundle bundle = new Bundle();

        if (Result.isError(result)) {
            logStr = ", Fail";
            // An error that arrives without a Failure still gets an error code, taken from the
            // hash of the default-error Failure's code.
            if (failure == null) {
                failure =
                    new Failure(ErrorCode.DEFAULT_ERROR);
            }
            bundle.putInt("err_code", 
                          failure.getCode().hashCode());
        } else if (Result.SUCCESS.equals(result)) {
            logStr  = ", Success";
            logType = 4;
        }

        if (entry != null) {
            bundle.putString("service_descriptor", 
                             entry.getString(20));
            bundle.putString("service_key", 
                             entry.getString(15));
        }

        StringBuffer logInfo = 
            new StringBuffer()
            .append("[PushNotify] ")
            .append("Sending Callback ")
            .append(describePushCallback(callbackCode))
            .append(logStr);
        
        Object ret[] = 
        { 
          callbackCode.getCode(), 
          logType,
          bundle,
          logInfo.toString()
        };
        
        return ret;

    }

}
