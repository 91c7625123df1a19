package com.pelvitec.Z7.app.widget;

import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

/**
 * Listener of one row of a ListAdapterLinearLayout: hands the row's events, with its position, to
 * the listeners set on the layout.
 */
class ItemListener implements View.OnClickListener, View.OnCreateContextMenuListener,
        View.OnFocusChangeListener, View.OnTouchListener
{
    private final ListAdapterLinearLayout parent;
    private final int position;

    ItemListener(ListAdapterLinearLayout parent, int position)
    {
        this.parent = parent;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        if (parent.itemClickListener != null)
            parent.itemClickListener.onItemClick(parent, v, position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (parent.contextMenuListener != null)
            parent.contextMenuListener.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (parent.focusChangeListener != null)
            parent.focusChangeListener.onFocusChange(parent, v, position, hasFocus);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return parent.touchListener != null && parent.touchListener.onTouch(parent, v, position, event);
    }
}
