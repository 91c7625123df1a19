package com.pelvitec.Z7.app.widget;

import android.view.MotionEvent;
import android.view.View;

/** Row touch of a ListAdapterLinearLayout; true when the event was used. */
public interface TouchListener
{
    boolean onTouch(ListAdapterLinearLayout parent, View view, int position, MotionEvent event);
}
