package com.pelvitec.validation;

import com.pelvitec.codec.Base64;
import com.pelvitec.contact.AppContext;
import com.pelvitec.provisioning.PropertyStore;
import com.pelvitec.provisioning.TransportAddress;

import java.security.SecureRandom;

class ConnectionValidator {
    private final AppContext context;
    
    final String msisdn;
	final PropertyStore tokenSource;
	final ConnectionValidationState state;
    
    ValidationStrategy strategy;

    ConnectionValidator(AppContext context, ConnectionValidationState state, 
    		ValidationStrategy strategy, String msisdn, PropertyStore tokenSource) {
        this.context = context;
    	this.state = state;
    	this.strategy = strategy;
        this.msisdn = msisdn;
        this.tokenSource = tokenSource;

    }
  
    /**
     * Starting is logged immediately. The token is built and sent later, on the context's
     * handler.
     */
    public void startValidation() {
    	state.onValidationStarting();
    	context.getHandler().post(new ValidatorStartTask(this));
    }

    /**
     * The token is 9 bytes: the low byte of a random key, then the 8 address bytes each XORed with
     * that same byte. For example, key byte 0x5A and address byte 0x0A give 0x50, and the address
     * is recovered by XORing with b[0].
     */
    static String buildToken(TransportAddress localAddress) {
        int key = (new SecureRandom()).nextInt();

        //Create a byte array 'b' which has key in its first byte followed
        // by xored byte representation of localAddress.
        byte b[] = new byte[9];
        b[0] = (byte)key;
        byte ip[] = new byte[8];
        localAddress.writeTo(ip, 0);
        for (int i = 0; i < 8; i++) {
            b[1 + i] = (byte)(ip[i] ^ key);
        }

        //return the encoded form of 'b'
        return new String(Base64.encode(b));
    }
}
