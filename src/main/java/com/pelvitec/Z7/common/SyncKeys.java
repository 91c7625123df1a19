package com.pelvitec.Z7.common;

/**
 * Field keys of the sync key records (SyncKeyInfo) and sync preferences in a FeedEntry.
 */
public final class SyncKeys
{
    private SyncKeys() { }

    public static final int Z7_KEY = 2000;
    public static final int Z7_TITLE = 2001;
    public static final int Z7_DATE = 2002;
    public static final int Z7_FLAGS = 2003;
    public static final int Z7_LENGTH = 2004;
    public static final int Z7_POSITION = 2005;
    public static final int Z7_LEVEL = 2006;
    public static final int Z7_LIMIT = 2007;
    public static final int Z7_MODE = 2008;
    public static final int Z7_OFFSET = 2009;
    public static final int Z7_PRIORITY = 2010;
    public static final int Z7_REVISION = 2011;
    public static final int Z7_STATE = 2012;
    public static final int Z7_WEIGHT = 2013;
}
