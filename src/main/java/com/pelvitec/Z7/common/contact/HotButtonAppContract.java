package com.pelvitec.Z7.common.contact;

import android.net.Uri;

/**
 *  Contract class for the hot button app table of the Ping content provider.
 */
public final class HotButtonAppContract implements HotButtonAppColumns
{
    // This class cannot be instantiated
    private HotButtonAppContract( ) {}
    
    /**
     * The content:// style URI for this table
     */
    public static final Uri CONTENT_URI =
            Uri.parse( "content://com.valrevio.Z7.PingContentProvider/hotbuttonapp" );

}
