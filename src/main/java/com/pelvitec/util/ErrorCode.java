package com.pelvitec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A named error code. The int code is what travels in failures from the server and what the UI
 * keys its error texts on (hashCode and intValue give it); two ErrorCodes are equal when their
 * codes are. The Z7_ERR_ names of the older layer stand for the same codes.
 */
public final class ErrorCode {

    private static final Map<Integer, ErrorCode> BY_CODE = new HashMap<Integer, ErrorCode>();

    public static final ErrorCode SUCCESS = new ErrorCode(0, "SUCCESS");
    public static final ErrorCode DEFAULT_RESULT = SUCCESS;
    public static final ErrorCode GENERAL = new ErrorCode(1, "GENERAL");
    public static final ErrorCode GENERAL_ERROR = GENERAL;
    public static final ErrorCode FAILED = GENERAL;
    public static final ErrorCode DEFAULT_ERROR = GENERAL;
    public static final ErrorCode UNKNOWN = GENERAL;
    public static final ErrorCode INTERNAL_ERROR = new ErrorCode(2, "INTERNAL_ERROR");
    public static final ErrorCode INTERNAL = INTERNAL_ERROR;
    public static final ErrorCode Z7_ERR_INTERNAL_ERROR = INTERNAL_ERROR;
    public static final ErrorCode FATAL_ERROR = INTERNAL_ERROR;
    public static final ErrorCode INVALID_REQUEST = new ErrorCode(3, "INVALID_REQUEST");
    public static final ErrorCode Z7_ERR_BAD_REQUEST = INVALID_REQUEST;
    public static final ErrorCode TIMEOUT = new ErrorCode(4, "TIMEOUT");
    public static final ErrorCode SEND_TIMEOUT = new ErrorCode(5, "SEND_TIMEOUT");
    public static final ErrorCode Z7_ERR_SEND_TIMEDOUT = SEND_TIMEOUT;
    public static final ErrorCode SEND_FAILED = new ErrorCode(6, "SEND_FAILED");
    public static final ErrorCode Z7_ERR_SEND_FAILED = SEND_FAILED;
    public static final ErrorCode CONNECTION_ERROR = new ErrorCode(7, "CONNECTION_ERROR");
    public static final ErrorCode NETWORK = CONNECTION_ERROR;
    public static final ErrorCode Z7_ERR_CONNECT_FAILED = CONNECTION_ERROR;
    public static final ErrorCode CONNECTION_CLOSED = new ErrorCode(8, "CONNECTION_CLOSED");
    public static final ErrorCode CONNECTION_LOST = CONNECTION_CLOSED;
    public static final ErrorCode CONNECTION_RESET = new ErrorCode(9, "CONNECTION_RESET");
    public static final ErrorCode SERVER_UNREACHABLE = new ErrorCode(10, "SERVER_UNREACHABLE");
    public static final ErrorCode BAD_SERVER_ADDRESS = SERVER_UNREACHABLE;
    public static final ErrorCode SERVICE_UNAVAILABLE = new ErrorCode(11, "SERVICE_UNAVAILABLE");
    public static final ErrorCode NO_RESPONSE = new ErrorCode(12, "NO_RESPONSE");
    public static final ErrorCode NACK_RECEIVED = new ErrorCode(13, "NACK_RECEIVED");
    public static final ErrorCode NACK = NACK_RECEIVED;
    public static final ErrorCode REGISTRATION_FAILED = new ErrorCode(14, "REGISTRATION_FAILED");
    public static final ErrorCode REGISTER_FAILURE = REGISTRATION_FAILED;
    public static final ErrorCode REGISTER_RESULT = new ErrorCode(15, "REGISTER_RESULT");
    public static final ErrorCode UNREGISTER_FAILURE = new ErrorCode(16, "UNREGISTER_FAILURE");
    public static final ErrorCode UNREGISTER_RESULT = new ErrorCode(17, "UNREGISTER_RESULT");
    public static final ErrorCode BAD_RELAY_NEGOTIATION = new ErrorCode(18, "BAD_RELAY_NEGOTIATION");
    public static final ErrorCode Z7_ERR_BAD_RELAY_NEGOTIATION = BAD_RELAY_NEGOTIATION;
    public static final ErrorCode PUBLIC_KEY_MISMATCH = new ErrorCode(19, "PUBLIC_KEY_MISMATCH");
    public static final ErrorCode KEY_MISMATCH = PUBLIC_KEY_MISMATCH;
    public static final ErrorCode Z7_ERR_PUBLIC_KEY_MISMATCH = PUBLIC_KEY_MISMATCH;
    public static final ErrorCode AUTHENTICATION_FAILED = new ErrorCode(20, "AUTHENTICATION_FAILED");
    public static final ErrorCode AUTH = AUTHENTICATION_FAILED;
    public static final ErrorCode Z7_ERR_LOGIN_FAILED = AUTHENTICATION_FAILED;
    public static final ErrorCode Z7_ERR_LOGIN_FAILED_CE = AUTHENTICATION_FAILED;
    public static final ErrorCode AUTHENTICATION_REQUIRED = new ErrorCode(21, "AUTHENTICATION_REQUIRED");
    public static final ErrorCode AUTHORIZATION_FAILED = new ErrorCode(22, "AUTHORIZATION_FAILED");
    public static final ErrorCode INVALID_CREDENTIALS = new ErrorCode(23, "INVALID_CREDENTIALS");
    public static final ErrorCode INVALID_USERNAME = new ErrorCode(24, "INVALID_USERNAME");
    public static final ErrorCode INVALID_PASSWORD = new ErrorCode(25, "INVALID_PASSWORD");
    public static final ErrorCode Z7_ERR_PROVIDE_TEMP_PASSWORD = INVALID_PASSWORD;
    public static final ErrorCode INVALID_ACCOUNT = new ErrorCode(26, "INVALID_ACCOUNT");
    public static final ErrorCode Z7_ERR_NO_ISP_MATCH = INVALID_ACCOUNT;
    public static final ErrorCode ACCOUNT_EXPIRED = new ErrorCode(27, "ACCOUNT_EXPIRED");
    public static final ErrorCode NOT_LOGGED_IN = new ErrorCode(28, "NOT_LOGGED_IN");
    public static final ErrorCode Z7_ERR_NOT_LOGGED_IN = NOT_LOGGED_IN;
    public static final ErrorCode RELOGIN_REQUIRED = new ErrorCode(29, "RELOGIN_REQUIRED");
    public static final ErrorCode RELOGIN_BLOCKED = new ErrorCode(30, "RELOGIN_BLOCKED");
    public static final ErrorCode Z7_ERR_API_SOAP_AUTHENTICATION_BLOCKED = RELOGIN_BLOCKED;
    public static final ErrorCode SESSION_TAKEN_OVER = new ErrorCode(31, "SESSION_TAKEN_OVER");
    public static final ErrorCode INVALID_URL = new ErrorCode(32, "INVALID_URL");
    public static final ErrorCode Z7_ERR_URL_INVALID = INVALID_URL;
    public static final ErrorCode INVALID_SERVER_URL = new ErrorCode(33, "INVALID_SERVER_URL");
    public static final ErrorCode CERTIFICATE_ERROR = new ErrorCode(34, "CERTIFICATE_ERROR");
    public static final ErrorCode Z7_ERR_SSL_PEER_UNVERIFIED = CERTIFICATE_ERROR;
    public static final ErrorCode IGNORE_CERT_REQUIRED = new ErrorCode(35, "IGNORE_CERT_REQUIRED");
    public static final ErrorCode REDIRECT = new ErrorCode(36, "REDIRECT");
    public static final ErrorCode ENDPOINT_NOT_FOUND = new ErrorCode(37, "ENDPOINT_NOT_FOUND");
    public static final ErrorCode Z7_ERROR_GLOBAL_SERVICE_DISCOVERY_REQUEST_FAILED = ENDPOINT_NOT_FOUND;
    public static final ErrorCode NO_CONNECTORS = new ErrorCode(38, "NO_CONNECTORS");
    public static final ErrorCode PROVISIONING_REQUIRED = new ErrorCode(39, "PROVISIONING_REQUIRED");
    public static final ErrorCode ACTIVATION = new ErrorCode(40, "ACTIVATION");
    public static final ErrorCode ACTIVATION_REQUIRED = new ErrorCode(41, "ACTIVATION_REQUIRED");
    public static final ErrorCode REMOTE_WIPE = new ErrorCode(42, "REMOTE_WIPE");
    public static final ErrorCode Z7_ERR_STAGED_ACCOUNT_REMOVED_REMOTELY = REMOTE_WIPE;
    public static final ErrorCode REQUIREMENTS_NOT_MET = new ErrorCode(43, "REQUIREMENTS_NOT_MET");
    public static final ErrorCode REQUEST_REJECTED = new ErrorCode(44, "REQUEST_REJECTED");
    public static final ErrorCode RETRY_LIMIT_REACHED = new ErrorCode(45, "RETRY_LIMIT_REACHED");
    public static final ErrorCode TEMPORARY_ERROR = new ErrorCode(46, "TEMPORARY_ERROR");
    public static final ErrorCode MISSING_STATE = new ErrorCode(47, "MISSING_STATE");
    public static final ErrorCode PERSISTENCE_FAILED = new ErrorCode(48, "PERSISTENCE_FAILED");
    public static final ErrorCode DOWNLOAD_FAILED = new ErrorCode(49, "DOWNLOAD_FAILED");
    public static final ErrorCode FILE_TOO_BIG = new ErrorCode(50, "FILE_TOO_BIG");
    public static final ErrorCode Z7_ERR_MAIL_ATTACHMENT_TOO_BIG = FILE_TOO_BIG;
    public static final ErrorCode MAIL_OTHER_ERROR = new ErrorCode(51, "MAIL_OTHER_ERROR");
    public static final ErrorCode Z7_ERR_MAIL_OTHER_ERROR = MAIL_OTHER_ERROR;
    public static final ErrorCode QUOTA = new ErrorCode(52, "QUOTA");
    public static final ErrorCode LIMIT = new ErrorCode(53, "LIMIT");
    public static final ErrorCode SUBSCRIBE = new ErrorCode(54, "SUBSCRIBE");
    public static final ErrorCode UNSUBSCRIBE = new ErrorCode(55, "UNSUBSCRIBE");
    public static final ErrorCode SUBSCRIPTION_EXPIRED = new ErrorCode(56, "SUBSCRIPTION_EXPIRED");
    public static final ErrorCode Z7_ERR_SUBSCRIPTION_EXPIRED = SUBSCRIPTION_EXPIRED;
    public static final ErrorCode SUBSCRIPTION_EXPIRED_ERROR = new ErrorCode(57, "SUBSCRIPTION_EXPIRED_ERROR");
    public static final ErrorCode SUBSCRIPTION_REQUIRED = new ErrorCode(58, "SUBSCRIPTION_REQUIRED");
    public static final ErrorCode SUBSCRIPTION_NOT_FOUND = new ErrorCode(59, "SUBSCRIPTION_NOT_FOUND");
    public static final ErrorCode SUBSCRIPTION_LIMIT_EXCEEDED = new ErrorCode(60, "SUBSCRIPTION_LIMIT_EXCEEDED");
    public static final ErrorCode TRIALS_NOT_ACCEPTED = new ErrorCode(61, "TRIALS_NOT_ACCEPTED");
    public static final ErrorCode BILLING_ERROR = new ErrorCode(62, "BILLING_ERROR");
    public static final ErrorCode BILLING_NOTICE = new ErrorCode(63, "BILLING_NOTICE");
    public static final ErrorCode HTTP_MSISDN_VALIDATION_FAILED = new ErrorCode(64, "HTTP_MSISDN_VALIDATION_FAILED");
    public static final ErrorCode Z7_ERR_API_MSISDN_AUTHENTICATION_FAILED = HTTP_MSISDN_VALIDATION_FAILED;
    public static final ErrorCode SYNC = new ErrorCode(65, "SYNC");
    public static final ErrorCode SEARCH = new ErrorCode(66, "SEARCH");
    public static final ErrorCode SPECIFIC = new ErrorCode(67, "SPECIFIC");
    public static final ErrorCode IGNORED_ERROR = new ErrorCode(68, "IGNORED_ERROR");
    public static final ErrorCode IGNORED_NOTICE = new ErrorCode(69, "IGNORED_NOTICE");
    public static final ErrorCode IGNORED_STATUS = new ErrorCode(70, "IGNORED_STATUS");

    /** The code of the last error shown to the user. */
    public static ErrorCode current = GENERAL;

    private final int code;
    private final String name;

    private ErrorCode(int code, String name) {
        this.code = code;
        this.name = name;
        BY_CODE.put(Integer.valueOf(code), this);
    }

    /** The named code for the int, or an unnamed one that keeps the int. */
    public static ErrorCode fromCode(int code) {
        ErrorCode c = BY_CODE.get(Integer.valueOf(code));
        return c != null ? c : new ErrorCode(code, null, false);
    }

    private ErrorCode(int code, String name, boolean register) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public int intValue() {
        return code;
    }

    public int hashCode() {
        return code;
    }

    public boolean equals(Object o) {
        return o instanceof ErrorCode && ((ErrorCode) o).code == code;
    }

    public String toString() {
        return name != null ? name + "(" + code + ")" : String.valueOf(code);
    }
}
