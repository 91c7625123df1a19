/*
 * Defines the library's one checked exception, which carries an integer code beside the usual
 * message and cause so callers can branch on the kind of failure without parsing text. Codes below
 * 100 name failures raised by the library itself. Codes from 100 up copy the standard HTTP status
 * numbers, so a server's response status can be stored as the code unchanged, as the HTTP helper
 * in this package does. The code is fixed when the object is built, and toString joins the tag,
 * code, message and optional cause into one line.
 */
package com.pelvitec.eas;

/**
 * Any exceptions which may be thrown within the EAS library. This is a checked
 * exception, so, if any API throws objects of this class as exception it should
 * be declared accordingly.
 */
public class EasException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int CODE_UNKNOWN_ERROR = 1;

	public static final int CODE_UNKNOWN_IO_EXCEPTION = 2;

	public static final int CODE_UNKNOWN_KEY_MANAGEMENT_EXCEPTION = 3;

	public static final int CODE_NO_SUCH_ALGORITHM_EXCEPTION = 4;

	public static final int CODE_UNSUPPORTED_ENCODING_EXCEPTION = 5;

	public static final int CODE_WBXML_FORMAT_ERROR = 6;

	public static final int CODE_DISCONNECTED = 7;

	public static final int CODE_CONNECTION_INFO_NOT_DEFINED = 8;

	/**
	 * The library-specific numbering skips 9 and 21, so a new code should not assume the values
	 * are contiguous.
	 */
	public static final int CODE_PARSE_RESPONSE_IO_EXCEPTION = 10;

	public static final int CODE_WBXML_SERIALIZER_IO_EXCEPTION = 11;

	public static final int CODE_UNKNOWN_SYNC_STATUS = 12;

	public static final int CODE_CALENDAR_ITEM_DELETE_FAILED = 13;

	public static final int CODE_CALENDAR_ITEM_CHANGE_FAILED = 14;

	public static final int CODE_CALENDAR_ITEM_ADD_FAILED = 15;

	public static final int CODE_INVALID_SYNC_KEY = 16;

	public static final int CODE_EAS_SYNC_SERVICE_IS_NULL = 17;

	public static final int CODE_RESPONSE_INPUT_STREAM_IS_NULL = 18;

	public static final int CODE_EAS_PROTOCOL_VERSIONS_NOT_DEFINED = 19;

	public static final int CODE_EAS_PROTOCOL_COMMANDS_NOT_DEFINED = 20;

	public static final int CODE_UNSUPPORTED_EAS_VERSION = 22;

	public static final int CODE_SYNC_COLLECTION_IS_NULL = 23;

	public static final int CODE_SYNC_PROVIDER_NOT_IMPLEMENTED = 24;

	public static final int CODE_MIME_MESSAGE_SERIALIZATION_FAILED = 25;

	public static final int CODE_DOWNLOAD_ATTACHMENT_FAILED = 26;

	public static final int CODE_UNKNOWN_SSL_EXCEPTION = 27;

	public static final int CODE_CERTIFICATE_EXCEPTION = 28;

	public static final int CODE_CERTIFICATE_NOT_TRUSTED_EXCEPTION = 29;

	public static final int CODE_POLICIES_NOT_ACCEPTED = 30;

	public static final int CODE_CONTACT_ITEM_DELETE_FAILED = 31;

	public static final int CODE_CONTACT_ITEM_CHANGE_FAILED = 32;

	public static final int CODE_CONTACT_ITEM_ADD_FAILED = 33;

	public static final int CODE_COMMAND_UNSUPPORTED_BY_SERVER = 34;
	
	public static final int CODE_FOLDER_NOT_FOUND_BY_ID = 35;

	public static final int CODE_INVALID_SYNC_URL = 36;
	
	public static final int CODE_ACCOUNT_BLOCKED = 37;

	// HTTP status codes
	public static final int CODE_HTTP_CONTINUE = 100;
	public static final int CODE_HTTP_SWITCHING_PROTOCOLS = 101;
	public static final int CODE_HTTP_PROCESSING = 102;
	public static final int CODE_HTTP_OK = 200;
	public static final int CODE_HTTP_CREATED = 201;
	public static final int CODE_HTTP_ACCEPTED = 202;
	public static final int CODE_HTTP_NON_AUTHORITATIVE_INFORMATION = 203;
	public static final int CODE_HTTP_NO_CONTENT = 204;
	public static final int CODE_HTTP_RESET_CONTENT = 205;
	public static final int CODE_HTTP_PARTIAL_CONTENT = 206;
	public static final int CODE_HTTP_MULTI_STATUS = 207;
	public static final int CODE_HTTP_MULTIPLE_CHOICES = 300;
	public static final int CODE_HTTP_MOVED_PERMANENTLY = 301;
	public static final int CODE_HTTP_MOVED_TEMPORARILY = 302;
	public static final int CODE_HTTP_SEE_OTHER = 303;
	public static final int CODE_HTTP_NOT_MODIFIED = 304;
	public static final int CODE_HTTP_USE_PROXY = 305;
	public static final int CODE_HTTP_TEMPORARY_REDIRECT = 307;
	public static final int CODE_HTTP_BAD_REQUEST = 400;
	public static final int CODE_HTTP_UNAUTHORIZED = 401;
	public static final int CODE_HTTP_PAYMENT_REQUIRED = 402;
	public static final int CODE_HTTP_FORBIDDEN = 403;
	public static final int CODE_HTTP_NOT_FOUND = 404;
	public static final int CODE_HTTP_METHOD_NOT_ALLOWED = 405;
	public static final int CODE_HTTP_NOT_ACCEPTABLE = 406;
	public static final int CODE_HTTP_PROXY_AUTHENTICATION_REQUIRED = 407;
	public static final int CODE_HTTP_REQUEST_TIMEOUT = 408;
	public static final int CODE_HTTP_CONFLICT = 409;
	public static final int CODE_HTTP_GONE = 410;
	public static final int CODE_HTTP_LENGTH_REQUIRED = 411;
	public static final int CODE_HTTP_PRECONDITION_FAILED = 412;
	public static final int CODE_HTTP_REQUEST_TOO_LONG = 413;
	public static final int CODE_HTTP_REQUEST_URI_TOO_LONG = 414;
	public static final int CODE_HTTP_UNSUPPORTED_MEDIA_TYPE = 415;
	public static final int CODE_HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
	public static final int CODE_HTTP_EXPECTATION_FAILED = 417;
	public static final int CODE_HTTP_INSUFFICIENT_SPACE_ON_RESOURCE = 419;
	public static final int CODE_HTTP_METHOD_FAILURE = 420;
	public static final int CODE_HTTP_UNPROCESSABLE_ENTITY = 422;
	public static final int CODE_HTTP_LOCKED = 423;
	public static final int CODE_HTTP_FAILED_DEPENDENCY = 424;
	/**
	 * 449 is the status the HTTP helper treats as a provisioning failure, alongside 403.
	 */
	public static final int CODE_HTTP_PROVISIONING_REQUIRED = 449;
	public static final int CODE_HTTP_INTERNAL_SERVER_ERROR = 500;
	public static final int CODE_HTTP_NOT_IMPLEMENTED = 501;
	public static final int CODE_HTTP_BAD_GATEWAY = 502;
	public static final int CODE_HTTP_SERVICE_UNAVAILABLE = 503;
	public static final int CODE_HTTP_GATEWAY_TIMEOUT = 504;
	public static final int CODE_HTTP_HTTP_VERSION_NOT_SUPPORTED = 505;
	public static final int CODE_HTTP_INSUFFICIENT_STORAGE = 507;

	/**
	 * Label printed at the start of toString; it is reached through getTag(), not read directly
	 * there.
	 */
	private static final String TAG = "EasException";

	/**
	 * Either a library code from the block above or a raw HTTP status, set once by a constructor
	 * and never changed.
	 */
	private int mCode;

	public EasException(int code, String msg) {
		super(msg);
		mCode = code;
	}

	public EasException(int code, String msg, Throwable ex) {
		super(msg, ex);
		mCode = code;
	}

	/**
	 * Java's Exception(Throwable) uses the cause's toString() as the message, so here getMessage()
	 * repeats the cause text, or is null when ex is null.
	 */
	public EasException(int code, Throwable ex) {
		super(ex);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/**
	 * toString calls this method rather than reading TAG, so an override of getTag changes the
	 * prefix of the printed text.
	 */
	public String getTag() {
		return TAG;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(getTag()).append('{');
		sb.append("code=").append(mCode).append(',');
		// The comma after the message is always written, so with no cause the text ends in ",}",
		// e.g. code 7 and message "x" give "EasException{code=7,msg=x,}".
		sb.append("msg=").append(getMessage()).append(',');
		if (getCause() != null) {
			sb.append("cause=").append(getCause());
		}
		sb.append('}');
		
		return sb.toString();
	}
}
