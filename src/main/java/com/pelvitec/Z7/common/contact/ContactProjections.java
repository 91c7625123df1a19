/*
 * Column lists passed as projections when querying the contacts Data table; a cursor built from
 * one of these arrays exposes its columns in this order, so readers that index by position depend
 * on it.
 */
package com.pelvitec.Z7.common.contact;

import android.provider.ContactsContract.Data;

/**
 * Database projections used when querying the contact database.
 */
public final class ContactProjections {

    public static final String[] dataProjection = { Data.DATA1, Data.DATA5,
	    Data.DATA6, Data.PRESENCE };

    public static final String[] primaryDataProjection = { Data.DATA1,
	    Data.IS_SUPER_PRIMARY, Data.IS_PRIMARY };

    /**
     * Extends primaryDataProjection with DATA2 at index 3, keeping the first three indexes the
     * same.
     */
    public static final String[] primaryDataWithTypeProjection = { Data.DATA1,
	    Data.IS_SUPER_PRIMARY, Data.IS_PRIMARY, Data.DATA2 };

    public static final String[] idProjection = { Data._ID };

    /**
     * Column order matches the parameter order of ContactRecord's constructor.
     */
    public static final String[] contactProjection = {
	    Data.RAW_CONTACT_ID, Data.CONTACT_ID,
	    Data.DISPLAY_NAME, Data.LOOKUP_KEY };

    public static final String[] displayNameProjection = { Data.DISPLAY_NAME };
}
