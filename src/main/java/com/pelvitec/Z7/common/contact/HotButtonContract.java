package com.pelvitec.Z7.common.contact;

import android.net.Uri;

/**
 *  Contract class for the hot button table of the Ping content provider.
 */
public final class HotButtonContract implements HotButtonColumns
{
    // This class cannot be instantiated
    private HotButtonContract( ) {}
    
    /**
     * The content:// style URI for this table
     */
    public static final Uri CONTENT_URI =
            Uri.parse( "content://com.valrevio.Z7.PingContentProvider/hotbutton" );

}
