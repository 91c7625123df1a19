package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.view.View;

/**
 * A tab that is not an account: the front activities put these before (headers) and after
 * (footers) the account tabs. spec describes the tab for the TabController, view is the item the
 * gallery shows for it.
 */
public class FixedTab
{
    public boolean isFixed;
    public TabBuilder spec;
    public View view;
    final Context context;

    public FixedTab(Context context)
    {
        this.context = context;
    }
}
