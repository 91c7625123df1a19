package com.pelvitec.Z7.app.widget;

import android.app.Activity;

import com.pelvitec.Z7.app.widget.TabWrapper.TabSpecI;

/**
 * The other version's fixed tab record (ImFront): fixed and tabSpec stand for FixedTab's isFixed
 * and spec.
 */
public class TabItem extends FixedTab
{
    public boolean fixed;
    public TabSpecI tabSpec;

    public TabItem(Activity activity)
    {
        super(activity);
    }
}
