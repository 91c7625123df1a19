/*
 * Carries a numeric code along with the usual message and cause. toString prints all three under a
 * label that subclasses replace through getTypeName.
 */
package com.pelvitec.activesync;

/**
 * ActiveSync based exception
 */
public class ActiveSyncException extends Exception {

    /**
     * Every constructor sets this. HttpHelper passes the response status here.
     */
    private int code;

    public ActiveSyncException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public ActiveSyncException(int code, String msg, Throwable throwable) {
        super(msg, throwable);
        this.code = code;
    }

    public ActiveSyncException(int code, Throwable throwable) {
        super(throwable);
        this.code = code;
    }


    public int getCode() {
        return code;
    }

    public String getTypeName() {
        return "EasException";
    }

    @Override
    public String toString() {
        // new ActiveSyncException(500, "x") prints EasException{code=500,msg=x,}. The comma after
        // msg stays even when there is no cause.
        StringBuilder sb = new StringBuilder();
        sb.append(getTypeName()).append('{');
        sb.append("code=").append(code).append(',');
        sb.append("msg=").append(getMessage()).append(',');

        if (getCause() != null) {
            sb.append("cause=").append(getCause());
        }

        sb.append('}');

        return sb.toString();
    }
}
