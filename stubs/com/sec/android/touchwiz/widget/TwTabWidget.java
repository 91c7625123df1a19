/*
 * Stand-in for the TouchWiz tab strip (com.sec.android.touchwiz.widget): a plain wrapper around the
 * platform TabWidget with the members the app calls.
 */
package com.sec.android.touchwiz.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabWidget;

public class TwTabWidget
{
    private final TabWidget widget;

    public TwTabWidget(TabWidget widget)
    {
        this.widget = widget;
    }

    public void addView(View view)
    {
        widget.addView(view);
    }

    public void childDrawableStateChanged(View view)
    {
        widget.childDrawableStateChanged(view);
    }

    public void dispatchDraw(Canvas canvas)
    {
        widget.draw(canvas);
    }

    public void focusCurrentTab(int index)
    {
        widget.focusCurrentTab(index);
    }

    public View getChildTabViewAt(int index)
    {
        return widget.getChildTabViewAt(index);
    }

    public View getChildAt(int index)
    {
        return widget.getChildAt(index);
    }

    public int getTabCount()
    {
        return widget.getTabCount();
    }

    public void setCurrentTab(int index)
    {
        widget.setCurrentTab(index);
    }

    public void setDividerDrawable(Drawable drawable)
    {
        widget.setDividerDrawable(drawable);
    }

    public void setDividerDrawable(int resId)
    {
        widget.setDividerDrawable(resId);
    }

    public void setEnabled(boolean enabled)
    {
        widget.setEnabled(enabled);
    }
}
