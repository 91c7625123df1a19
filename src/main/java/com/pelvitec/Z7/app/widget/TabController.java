/*
 * Declares tab navigation operations, covering creating, adding, clearing and selecting tabs by
 * index or tag, so callers need not use the platform tab host directly.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;

public interface TabController
{
    TabViewProvider createTabViewProvider();
    void addTab(TabBuilder tabSpec);
    TabBuilder newTab(String tag);
    void clearTabs();
    int currentTabIndex();
    String currentTabTag(); 
    View currentTabView();
    void setCurrentTab(int index);
    void setCurrentTabByTag(String tab);
}
