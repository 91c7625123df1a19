package com.pelvitec.Z7.common.pim;

import android.database.Cursor;
import android.net.Uri;

/**
 *  Abstracts access to Android specific query API.
 */
public interface ContentQueryProvider {
    /**
     * Parameters follow ContentResolver.query: uri, projection, selection, selection arguments,
     * sort order.
     */
    public Cursor query(Uri u, String[] p, String s, String[] sa, String sortOrder);
}
