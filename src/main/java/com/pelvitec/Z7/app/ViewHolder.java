/*
 * Caches one row's TextViews and the EntryItem last bound to them.
 */
package com.pelvitec.Z7.app;

import android.widget.TextView;

class ViewHolder {
    public TextView label;
    public TextView data;
    public TextView extra;
    EntryItem entry;
}
