package com.pelvitec.Z7.app;

import android.content.Intent;

/**
 * A single entry in a data entry
 */
final class EntryItem {

    /** Max lines for this entry */
    public int maxLines = 10;

    /** Icon resource */
    public int iconRes = -1;

    /** Intent for this entry. */
    public Intent intent;

    /** Auxiliary intent for this entry. */
    public Intent auxIntent = null;

    /** Fallback icon resource, used when iconRes is not set. */
    public int secondaryIconRes = -1;

    /** Trailing icon resource. */
    public int trailingIconRes = -1;

    /** Entry type */
    public int type;

    /** Item title */
    public String title;

    /** Item text */
    public String text;

    /** Organization text */
    public String organization = null;

    /** Has no real data, but a label to describe the data. */
    public boolean labelOnly = false;

    /** How many lines to allot to the label. */
    public int labelLines = 1;

    /**
     * For logging only. Icon fields of -1 mean no icon. The defaults give a single ellipsized
     * label and a data field of up to ten lines.
     */
    @Override
    public String toString() {
        return "[" + title + " Data:" + text + " I:" + intent + " Aux:" + auxIntent + "]";
    }
}
