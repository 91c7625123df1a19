/*
 * Bundles the type, number text and validity produced by phone number normalization, storing the
 * number without a leading plus sign.
 */
package com.pelvitec.Z7.common.contact;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Container for phone number normalization results
 */
public class PhoneNumberInfo
{
    public PhoneNumberUtil.PhoneNumberType phoneNumberType;
    public String                          number;
    public boolean                         valid;
    
    public PhoneNumberInfo( PhoneNumberUtil.PhoneNumberType phoneNumberType,
        String number, boolean valid )
    {
        this.phoneNumberType = phoneNumberType;
        
        // Only one leading '+' is dropped, so E.164 text "+15551234567" is stored as
        // "15551234567"; a null number throws here.
        if ( number.startsWith( "+" ) )
        {
            this.number = number.substring( 1 );
        }
        else
        {
            this.number = number;
        }
        
        this.valid = valid;
    }
    
    @Override
    public String toString( )
    {
        return number + " type=" + phoneNumberType + ", valid=" + valid;
    }
}
