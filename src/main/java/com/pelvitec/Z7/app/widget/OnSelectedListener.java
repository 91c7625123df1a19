package com.pelvitec.Z7.app.widget;

import android.view.View;

/**
 * Told when a ListAdapterLinearLayout's selected state changes, to highlight the row it sits in.
 */
public interface OnSelectedListener
{
    void setRowHighlight(View row, boolean isHighlight);
}
