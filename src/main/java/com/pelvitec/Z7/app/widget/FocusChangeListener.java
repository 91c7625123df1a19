package com.pelvitec.Z7.app.widget;

import android.view.View;

/** Row focus change of a ListAdapterLinearLayout. */
public interface FocusChangeListener
{
    void onFocusChange(ListAdapterLinearLayout parent, View view, int position, boolean hasFocus);
}
