/*
 * Supplies defaults for tab activities: gallery mode is off and tab control goes through a
 * TabHostNavigator over the activity's tab host.
 */
package com.pelvitec.Z7.app.widget;

import android.app.TabActivity;

@SuppressWarnings("deprecation")
class BaseTabActivity extends TabActivity
{
    public boolean isGalleryEnabled()
    {
        return false;
    }
    
    public TabController createTabController()
    {
        return new TabHostNavigator(this, getTabHost());
    }
}
