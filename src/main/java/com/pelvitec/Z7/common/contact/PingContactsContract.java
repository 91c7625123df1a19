package com.pelvitec.Z7.common.contact;

import android.net.Uri;

/**
 *  Contract class for the ping contacts table of the Ping content provider.
 */
public final class PingContactsContract implements PingContactsColumns
{
    // This class cannot be instantiated
    private PingContactsContract( ) {}
    
    /**
     * Base table URI; the two URIs below are paths beneath it with fixed final segments.
     */
    public static final Uri PING_CONTACTS_URI =
            Uri.parse( "content://com.valrevio.Z7.PingContentProvider/pingcontacts" );

    public static final Uri PING_CONTACT_ID_URI =
            Uri.parse( "content://com.valrevio.Z7.PingContentProvider/pingcontacts/contactid" );

    public static final Uri PING_DELETE_ALL_URI =
            Uri.parse( "content://com.valrevio.Z7.PingContentProvider/pingcontacts/deleteall" );

}
