/*
 * Raised for a rejected-credential status. Only the type label in toString differs from its
 * parent.
 */
package com.pelvitec.activesync;

/**
 * Eas Authorization Exception
 */
public class AuthorizationException extends ActiveSyncException {

    public AuthorizationException(int code, String msg) {
        super(code, msg);
    }

    @Override
    public String getTypeName() {
        return "EasAuthorizationException";
    }
}
