package com.pelvitec.Z7.app.widget;

import android.view.View;

/** The collapser icon of a collapsible ListAdapterLinearLayout: shows or hides the other rows. */
class CollapserClickListener implements View.OnClickListener
{
    private final ListAdapterLinearLayout layout;

    CollapserClickListener(ListAdapterLinearLayout layout)
    {
        this.layout = layout;
    }

    @Override
    public void onClick(View v)
    {
        layout.toggleCollapsed();
    }
}
