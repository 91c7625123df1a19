package com.pelvitec.Z7.shared;

public enum PnCallbackCode implements IntProvider{
    PN_CALLBACK_PUSH_REGISTER,
    PN_CALLBACK_PUSH_UNREGISTER;

    /**
     * Register maps to 450 and unregister to 451.
     */
    static int CODE_BASE =450;


    @Override
    public int count() {
        return ordinal() + CODE_BASE;
    }

    public int getCode() {
        return count();
    }

    /**
     * Maps a callback code to its constant.
     *
     * @param code the callback code
     * @return the matching PnCallbackCode or null if the code is out of range.
     */
    public static PnCallbackCode fromCode(int code) {
    	
    	PnCallbackCode values[] = PnCallbackCode.values();
    	
    	// Shifts the code back to an ordinal; anything outside 450..451 yields null.
    	code -= CODE_BASE;
    	
        if(code < 0 || code >= values.length) {
            return null;
        }else {
            return values[code];
        } 
    }
}
