/*
 * Wraps one TabHost.TabSpec as a TabBuilder; every setter changes that same spec and returns this
 * so calls chain, and TabHostNavigator reads tabSpec directly when adding the tab.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.TabHost;

class TabSpecBuilder implements TabBuilder
{
    /**
     * Package-visible so TabHostNavigator.addTab can pass it to the tab host.
     */
    TabHost.TabSpec tabSpec;
    final TabHostNavigator host;

    public TabSpecBuilder(TabHostNavigator host, TabHost.TabSpec tabSpec)
    {
        this.host = host;
        this.tabSpec = tabSpec;
    }

    @Override
    public String getTag()
    {
        return tabSpec.getTag();
    }
    
    @Override
    public TabBuilder withContent(Intent intent)
    {
        tabSpec.setContent(intent);
        return this;
    }
    
    @Override
    public TabBuilder withIndicator(CharSequence label)
    {
        tabSpec.setIndicator(label);
        return this;
    }
    
    @Override
    public TabBuilder withIndicatorIcon(CharSequence label, Drawable drawable)
    {
        tabSpec.setIndicator(label, drawable);
        return this;
    }
}
