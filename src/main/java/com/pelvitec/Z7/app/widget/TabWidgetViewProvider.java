/*
 * Resolves a tab's view as the tab widget's child at the same index.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;
import android.widget.TabWidget;

class TabWidgetViewProvider implements TabViewProvider
{
    TabWidget tabWidget;
    final BaseTabActivity activity;

    public TabWidgetViewProvider(BaseTabActivity activity, TabWidget tabWidget)
    {
        this.activity = activity;
        this.tabWidget = tabWidget;
    }

    @Override
    public View getTabView(int index)
    {
        return tabWidget.getChildAt(index);
    }

}
