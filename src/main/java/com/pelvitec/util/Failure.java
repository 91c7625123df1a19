package com.pelvitec.util;

import com.pelvitec.token.Result;

/**
 * An error value: the error code shown to the user, the result code handed to the task or the
 * transport, and a description. The older layer's Z7Error is the same value. It is thrown where
 * a handler gives up on a request.
 */
public class Failure extends Exception {

    private final ErrorCode errorCode;
    private final Result result;
    private final String details;

    public Failure(ErrorCode errorCode) {
        this(errorCode, Result.FAILED, null, null);
    }

    public Failure(ErrorCode errorCode, Result result) {
        this(errorCode, result, null, null);
    }

    public Failure(ErrorCode errorCode, String description) {
        this(errorCode, Result.FAILED, description, null);
    }

    public Failure(ErrorCode errorCode, Result result, String description) {
        this(errorCode, result, description, null);
    }

    public Failure(ErrorCode errorCode, Result result, String description, Throwable cause) {
        super(description, cause);
        this.errorCode = errorCode != null ? errorCode : ErrorCode.GENERAL;
        this.result = result != null ? result : Result.FAILED;
        this.details = description;
    }

    /** Wraps any exception as an internal error; a Failure is handed on as it is. */
    public static Failure fromException(Throwable t) {
        if (t instanceof Failure) {
            return (Failure) t;
        }
        return new Failure(ErrorCode.INTERNAL_ERROR, Result.FAILED, t == null ? null : t.toString(), t);
    }

    public static Failure asZ7Error(Throwable t) {
        return fromException(t);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public ErrorCode getCode() {
        return errorCode;
    }

    public ErrorCode getError() {
        return errorCode;
    }

    public Result getResult() {
        return result;
    }

    public Result getResultCode() {
        return result;
    }

    public Result toResult() {
        return result;
    }

    public String getDescription() {
        return details;
    }

    public String getDetails() {
        return details != null ? details : "";
    }

    /** Failures with the same code, result and description are equal. */
    public boolean equals(Object o) {
        if (!(o instanceof Failure)) {
            return false;
        }
        Failure f = (Failure) o;
        return errorCode.equals(f.errorCode) && result.equals(f.result)
                && (details == null ? f.details == null : details.equals(f.details));
    }

    public int hashCode() {
        return errorCode.hashCode() * 31 + result.hashCode();
    }

    public String toString() {
        return "Failure[" + errorCode + ", " + result + (details != null ? ", " + details : "") + "]";
    }
}
