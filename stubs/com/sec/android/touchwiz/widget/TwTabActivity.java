/*
 * Stand-in for the TouchWiz tab activity (com.sec.android.touchwiz.widget): like the platform
 * TabActivity, it hosts the tab host of its layout (id android:id/tabhost) and runs the tab
 * activities in its local activity manager.
 */
package com.sec.android.touchwiz.widget;

import android.app.ActivityGroup;
import android.widget.TabHost;

@SuppressWarnings("deprecation")
public class TwTabActivity extends ActivityGroup
{
    private TabHost tabHost;

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        if (tabHost == null)
            throw new RuntimeException("Your content must have a TabHost whose id attribute is 'android.R.id.tabhost'");
        tabHost.setup(getLocalActivityManager());
    }

    public TwTabHost getTabHost()
    {
        return new TwTabHost(tabHost);
    }

    public TwTabWidget getTabWidget()
    {
        return new TwTabWidget(tabHost.getTabWidget());
    }
}
