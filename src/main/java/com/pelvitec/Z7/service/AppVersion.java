/*
 * Supplies a fixed version identifier string by overriding getIdentifier of the stub it extends.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.Z7IncompatibleVersionStub;

public class AppVersion extends Z7IncompatibleVersionStub {

    @Override
    public String getIdentifier() {
        return "28.44.9958.1";
    }
    
}
