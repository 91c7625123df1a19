package com.pelvitec.Z7.app.widget;

import android.database.DataSetObserver;

/** Rebuilds a ListAdapterLinearLayout's rows when its adapter's data changes. */
class AdapterDataObserver extends DataSetObserver
{
    private final ListAdapterLinearLayout layout;

    AdapterDataObserver(ListAdapterLinearLayout layout)
    {
        this.layout = layout;
    }

    @Override
    public void onChanged()
    {
        layout.rebuildViews();
    }

    @Override
    public void onInvalidated()
    {
        layout.rebuildViews();
    }
}
