package com.pelvitec.Z7.app.widget;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The tab types that a tab activity variant (TwTabActivityWrapper for TouchWiz) hands out, so that
 * callers don't see the variant's own classes.
 */
public class TabWrapper
{
    public interface OnTabChangeListenerI
    {
        void onTabChanged(String tabId);
    }

    public interface TabSpecI
    {
        String getTag();
        TabSpecI setContent(int viewId);
        TabSpecI setContent(Intent intent);
        TabSpecI setIndicator(CharSequence label);
        TabSpecI setIndicator(CharSequence label, Drawable drawable);
        TabSpecI setIndicator(View view);
    }

    public interface TabWidgetI
    {
        void addView(View view);
        void childDrawableStateChanged(View view);
        void dispatchDraw(Canvas canvas);
        void focusCurrentTab(int index);
        View getChildTabViewAt(int index);
        View getChildAt(int index);
        int getTabCount();
        void setCurrentTab(int index);
        void setDividerDrawable(Drawable drawable);
        void setDividerDrawable(int resId);
        void setEnabled(boolean enabled);
    }

    public interface TabHostI
    {
        void addTab(TabSpecI tabSpec);
        void clearAllTabs();
        boolean dispatchKeyEvent(KeyEvent event);
        void dispatchWindowFocusChanged(boolean hasFocus);
        int getCurrentTab();
        String getCurrentTabTag();
        View getCurrentView();
        View getCurrentTabView();
        FrameLayout getTabContentView();
        TabWidgetI getTabWidget();
        void setCurrentTab(int index);
        void setCurrentTabByTag(String tag);
        void setOnTabChangedListener(OnTabChangeListenerI listener);
        TabSpecI newTabSpec(String tag);
    }

    public interface TabActivityI
    {
        TabHostI getTabHostI();
        TabWidgetI getTabWidgetI();
        boolean isNativeHomeActivity();
    }
}
