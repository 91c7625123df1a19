/*
 * Stand-in for the TouchWiz tab host (com.sec.android.touchwiz.widget), which no registry serves:
 * a plain wrapper around the platform TabHost with the members the app calls.
 */
package com.sec.android.touchwiz.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

public class TwTabHost
{
    public interface OnTabChangeListener
    {
        void onTabChanged(String tabId);
    }

    public class TabSpec
    {
        final TabHost.TabSpec spec;

        TabSpec(TabHost.TabSpec spec)
        {
            this.spec = spec;
        }

        public String getTag()
        {
            return spec.getTag();
        }

        public TabSpec setContent(int viewId)
        {
            spec.setContent(viewId);
            return this;
        }

        public TabSpec setContent(Intent intent)
        {
            spec.setContent(intent);
            return this;
        }

        public TabSpec setIndicator(CharSequence label)
        {
            spec.setIndicator(label);
            return this;
        }

        public TabSpec setIndicator(CharSequence label, Drawable icon)
        {
            spec.setIndicator(label, icon);
            return this;
        }

        public TabSpec setIndicator(View view)
        {
            spec.setIndicator(view);
            return this;
        }
    }

    private final TabHost host;

    public TwTabHost(TabHost host)
    {
        this.host = host;
    }

    public TabSpec newTabSpec(String tag)
    {
        return new TabSpec(host.newTabSpec(tag));
    }

    public void addTab(TabSpec spec)
    {
        host.addTab(spec.spec);
    }

    public void clearAllTabs()
    {
        host.clearAllTabs();
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return host.dispatchKeyEvent(event);
    }

    public void dispatchWindowFocusChanged(boolean hasFocus)
    {
        host.dispatchWindowFocusChanged(hasFocus);
    }

    public int getCurrentTab()
    {
        return host.getCurrentTab();
    }

    public String getCurrentTabTag()
    {
        return host.getCurrentTabTag();
    }

    public View getCurrentView()
    {
        return host.getCurrentView();
    }

    public View getCurrentTabView()
    {
        return host.getCurrentTabView();
    }

    public FrameLayout getTabContentView()
    {
        return host.getTabContentView();
    }

    public TwTabWidget getTabWidget()
    {
        return new TwTabWidget(host.getTabWidget());
    }

    public void setCurrentTab(int index)
    {
        host.setCurrentTab(index);
    }

    public void setCurrentTabByTag(String tag)
    {
        host.setCurrentTabByTag(tag);
    }

    public void setOnTabChangedListener(final OnTabChangeListener listener)
    {
        host.setOnTabChangedListener(listener == null ? null : new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId)
            {
                listener.onTabChanged(tabId);
            }
        });
    }
}
