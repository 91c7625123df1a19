package com.pelvitec.Z7.app.widget;

import android.view.View;

/** Row click of a ListAdapterLinearLayout. */
public interface ItemClickListener
{
    void onItemClick(ListAdapterLinearLayout parent, View view, int position);
}
