/*
 * Maps callback constants to integer codes starting at 500, and back.
 */
package com.pelvitec.Z7.shared;

public enum PingCallbackCode implements IntProvider{
    PING_CALLBACK_ACCOUNT_CREATED;

    static int CODE_BASE =500;

    @Override
    public int count() {
        // Ordinal plus CODE_BASE, so PING_CALLBACK_ACCOUNT_CREATED is 500.
        return ordinal() + CODE_BASE;
    }

    public int getCode() {
        return count();
    }

    public static PingCallbackCode fromCode(int code) {
    	
    	PingCallbackCode values[] = PingCallbackCode.values();
    	
    	// Codes below 500 or past the last constant give null; 500 maps to the single constant.
    	code -= CODE_BASE;
    	
        if(code < 0 || code >= values.length) {
            return null;
        }else {
            return values[code];
        } 
    }
}
