/*
 * Collects column arrays and one selection string used when querying accounts and contacts, all as
 * static constants that need no instance.
 */
package com.pelvitec.Z7.common.contact;

import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

/**
 * Common constants used when querying the database for Accounts and Contacts.
 */
public class ContactQueryConstants
{
    
    public static final String[] rawContactAccountProjection = {"account_id", "name_id", "scope"};  
        
    /**
     * Concatenation yields "scope=5 AND status!=5"; it has no ? placeholders, so it needs no
     * selection arguments.
     */
    public static final String accountSelection = "scope=" +
            String.valueOf( 5 ) + " AND status!=5";
    

    /**
     * Column order fixes cursor indexes: 0 is contact id, 1 display name.
     */
    public static final String[] contactProjection = 
        new String[] { 
        Data.CONTACT_ID, 
        ContactsContract.Contacts.DISPLAY_NAME
    };

    public static final String[] idProjection = 
        new String[] { 
        ContactsContract.Contacts._ID
    };
    
    public static final String[] serviceProjection = 
        new String[] { 
        ContactsContract.Contacts._ID,
        "svc_id",
        "svc_status"
    };   
        
}
