/*
 * Turns RFC 822 address lists into Address objects, using Android's tokenizer and a light
 * syntactic check. parse keeps only tokens whose address passes the check, while isAllValid
 * reports whether any non-empty address fails it. Both use isValidAddress as the same test.
 */
package com.pelvitec.Z7.service.eas;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.eas.protocol.entity.Address;
import com.pelvitec.eas.protocol.entity.EmailAddressHelper;

import java.util.ArrayList;

public class AndroidEmailAddressHelper implements EmailAddressHelper {

    /**
     * A shared zero-length result is returned for null or empty input, so that path allocates
     * nothing.
     */
    private static final Address[] EMPTY_ADDRESS_ARRAY = new Address[0]; 

    @Override
    public Address[] parse(String addressList) {
        if (TextUtils.isEmpty(addressList)) {
            return EMPTY_ADDRESS_ARRAY;
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList); 
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (Rfc822Token addrTok : tokens) {
            // handle malformed or empty addresses as well
            String address = addrTok.getAddress();
            // Tokens with an empty or failing address are dropped silently rather than rejecting
            // the whole list.
            if (!TextUtils.isEmpty(address) && isValidAddress(address)) { 
                String name = addrTok.getName();
                // Blank display names are stored as null, so callers see only null or a real name.
                if (TextUtils.isEmpty(name)) {
                    name = null;
                }
                addresses.add(new Address(address, name)); 
            }
        }
        return addresses.toArray(new Address[0]);
    }

    @Override
    public boolean isAllValid(String addressList) {
        // A null or empty list counts as valid. Tokens with an empty address are skipped rather
        // than counted as invalid.
        if(addressList != null && addressList.length() > 0) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList); 
            for (Rfc822Token addrTok : tokens) {
                // handle malformed or empty addresses as well
                String address = addrTok.getAddress();
                if (!TextUtils.isEmpty(address) && !isValidAddress(address)) { 
                    return false;
                }
            }
        }
        
        return true; // no invalid addresses found         
    }

    /**
     * Simple email address check. Returns True if the address looks valid. 
     * @param aEmail
     * @return true if valid
     */
    static boolean isValidAddress(String aEmail) {
        final int len = aEmail.length();
        
        int idx = aEmail.indexOf('@');
        int lastIdx = aEmail.lastIndexOf('@');
        // When no dot follows the '@' this is -1, so the lastIdx + 1 < domStart test fails.
        int domStart = aEmail.indexOf('.', lastIdx + 1);
        int lastDom = aEmail.lastIndexOf('.');
        
        return idx > 0 && idx == lastIdx 
                && lastIdx + 1 < domStart && domStart <= lastDom
                && lastDom < (len - 1);
    }
    
}
