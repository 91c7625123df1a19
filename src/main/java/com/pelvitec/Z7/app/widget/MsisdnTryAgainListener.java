package com.pelvitec.Z7.app.widget;

import android.view.View;
import android.widget.AdapterView;

/**
 * Gallery selection listener of the front activities: the item the gallery settles on becomes
 * the current tab (gallery positions and tab indices are the same, headers included).
 */
class MsisdnTryAgainListener implements AdapterView.OnItemSelectedListener
{
    private final AbstractFrontActivity activity;

    MsisdnTryAgainListener(AbstractFrontActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (activity.tabController.currentTabIndex() != position)
            activity.tabController.setCurrentTab(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
