/*
 * Implements TabController by forwarding each call to a platform TabHost. newTab wraps a TabHost
 * spec in a TabSpecBuilder, and addTab unwraps it again, so tabs must come from this navigator's
 * newTab. Tab views are reached through a TabWidgetViewProvider over the host's tab widget.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;
import android.widget.TabHost;

class TabHostNavigator implements TabController
{
    private TabHost tabHost;
    final BaseTabActivity activity;

    public TabHostNavigator(BaseTabActivity activity, TabHost tabHost)
    {
        this.activity = activity;
        this.tabHost = tabHost;
    }

    /**
     * Casts to TabSpecBuilder, so any other TabBuilder implementation throws ClassCastException.
     */
    @Override
    public void addTab(TabBuilder builder)
    {
        tabHost.addTab(((TabSpecBuilder)builder).tabSpec);
    }

    @Override
    public void clearTabs()
    {
        tabHost.clearAllTabs();
    }

    @Override
    public int currentTabIndex()
    {
        return tabHost.getCurrentTab();
    }
    
    @Override
    public String currentTabTag()
    {
        return tabHost.getCurrentTabTag();
    }
    
    @Override
    public View currentTabView()
    {
        return tabHost.getCurrentView();
    }

    @Override
    public TabViewProvider createTabViewProvider()
    {
        return new TabWidgetViewProvider(activity, tabHost.getTabWidget());
    }

    @Override
    public void setCurrentTab(int id)
    {
        tabHost.setCurrentTab(id);
    }

    @Override
    public void setCurrentTabByTag(String tag)
    {
        tabHost.setCurrentTabByTag(tag);
    }

    @Override
    public TabBuilder newTab(String tag)
    {
        return new TabSpecBuilder(this, tabHost.newTabSpec(tag));
    }
}
