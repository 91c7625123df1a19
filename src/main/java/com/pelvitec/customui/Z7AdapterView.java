package com.pelvitec.customui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.view.SoundEffectConstants;

/**
 * A view whose children come from an Adapter, with one selected item (the base of Z7AbsSpinner
 * and Z7Gallery). Positions are adapter positions; firstPosition is the position of child 0.
 */
public abstract class Z7AdapterView extends ViewGroup
{
    public static final int INVALID_POSITION = -1;
    public static final long INVALID_ROW_ID = Long.MIN_VALUE;

    int firstPosition = 0;
    int itemCount;
    int oldItemCount;
    boolean dataChanged;
    boolean needSync = false;
    int syncPosition;
    long syncRowId = INVALID_ROW_ID;
    /** The position to select on the next layout, and its row id. */
    int pendingPosition = INVALID_POSITION;
    long pendingRowId = INVALID_ROW_ID;
    int selectedPosition = INVALID_POSITION;
    long selectedRowId = INVALID_ROW_ID;
    private int oldSelectedPosition = INVALID_POSITION;
    private long oldSelectedRowId = INVALID_ROW_ID;
    boolean inLayout = false;

    OnItemSelectedListener onItemSelectedListener;
    OnItemClickListener onItemClickListener;
    OnItemLongClickListener onItemLongClickListener;

    private View emptyView;
    private LayoutDeferredTask selectionNotifier;

    public Z7AdapterView(Context context)
    {
        super(context);
    }

    public Z7AdapterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Z7AdapterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public abstract Adapter getAdapter();

    public abstract View getSelectedView();

    public abstract void setSelection(int position);

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        onItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener()
    {
        return onItemClickListener;
    }

    public boolean performItemClick(View view, int position, long id)
    {
        if (onItemClickListener != null)
        {
            playSoundEffect(SoundEffectConstants.CLICK);
            onItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        return false;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        if (!isLongClickable())
            setLongClickable(true);
        onItemLongClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        onItemSelectedListener = listener;
    }

    public int getSelectedItemPosition()
    {
        return pendingPosition;
    }

    public long getSelectedItemId()
    {
        return pendingRowId;
    }

    public Object getSelectedItem()
    {
        Adapter adapter = getAdapter();
        int selection = getSelectedItemPosition();
        if (adapter != null && adapter.getCount() > 0 && selection >= 0)
            return adapter.getItem(selection);
        return null;
    }

    public int getCount()
    {
        return itemCount;
    }

    public int getFirstVisiblePosition()
    {
        return firstPosition;
    }

    public int getLastVisiblePosition()
    {
        return firstPosition + getChildCount() - 1;
    }

    /** The adapter position of a view that is, or is inside, one of the children. */
    public int getPositionForView(View view)
    {
        View child = view;
        try
        {
            View v;
            while (!(v = (View) child.getParent()).equals(this))
                child = v;
        }
        catch (ClassCastException e)
        {
            return INVALID_POSITION;
        }
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            if (getChildAt(i).equals(child))
                return firstPosition + i;
        }
        return INVALID_POSITION;
    }

    public Object getItemAtPosition(int position)
    {
        Adapter adapter = getAdapter();
        return (adapter == null || position < 0) ? null : adapter.getItem(position);
    }

    public long getItemIdAtPosition(int position)
    {
        Adapter adapter = getAdapter();
        return (adapter == null || position < 0) ? INVALID_ROW_ID : adapter.getItemId(position);
    }

    public void setEmptyView(View emptyView)
    {
        this.emptyView = emptyView;
        Adapter adapter = getAdapter();
        updateEmptyStatus(adapter == null || adapter.isEmpty());
    }

    public View getEmptyView()
    {
        return emptyView;
    }

    /** Shows the empty view instead of this one while the adapter is empty. */
    void refreshAfterDataChange()
    {
        Adapter adapter = getAdapter();
        boolean empty = adapter == null || adapter.getCount() == 0;
        setFocusable(!empty);
        if (emptyView != null)
            updateEmptyStatus(empty);
    }

    private void updateEmptyStatus(boolean empty)
    {
        if (empty && emptyView != null)
        {
            emptyView.setVisibility(View.VISIBLE);
            setVisibility(View.GONE);
        }
        else
        {
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }

    /** Tells the listener about a selection that changed since it was last told. */
    void onSelectionReset()
    {
        if (selectedPosition != oldSelectedPosition || selectedRowId != oldSelectedRowId)
        {
            selectionChanged();
            oldSelectedPosition = selectedPosition;
            oldSelectedRowId = selectedRowId;
        }
    }

    void selectionChanged()
    {
        if (onItemSelectedListener == null)
            return;
        if (inLayout)
        {
            // tell the listener once the layout is over
            if (selectionNotifier == null)
                selectionNotifier = new LayoutDeferredTask(this);
            selectionNotifier.post(selectionNotifier);
        }
        else
        {
            fireOnSelected();
        }
    }

    static void access$600(Z7AdapterView view)
    {
        view.fireOnSelected();
    }

    private void fireOnSelected()
    {
        if (onItemSelectedListener == null)
            return;
        int selection = getSelectedItemPosition();
        if (selection >= 0)
            onItemSelectedListener.onItemSelected(this, getSelectedView(), selection, getAdapter().getItemId(selection));
        else
            onItemSelectedListener.onNothingSelected(this);
    }

    /** Remembers the selection (or the first child) so that the next layout after a data change can find it again. */
    void saveSyncState()
    {
        if (getChildCount() > 0)
        {
            needSync = true;
            if (selectedPosition >= 0)
            {
                syncPosition = selectedPosition;
                syncRowId = selectedRowId;
            }
            else
            {
                syncPosition = firstPosition;
                syncRowId = getItemIdAtPosition(firstPosition);
            }
        }
    }

    /** After a data change: keeps the selection on its row where it can, else within the new count. */
    void handleDataChanged()
    {
        final int count = itemCount;
        boolean found = false;
        if (count > 0)
        {
            int newPos = INVALID_POSITION;
            if (needSync)
            {
                needSync = false;
                newPos = findSyncPosition();
                if (newPos >= 0)
                {
                    setNextSelectedPositionInt(newPos);
                    found = true;
                }
            }
            if (!found)
            {
                newPos = getSelectedItemPosition();
                if (newPos >= count)
                    newPos = count - 1;
                if (newPos < 0)
                    newPos = 0;
                setNextSelectedPositionInt(newPos);
                found = true;
            }
        }
        if (!found)
        {
            pendingPosition = INVALID_POSITION;
            pendingRowId = INVALID_ROW_ID;
            selectedPosition = INVALID_POSITION;
            selectedRowId = INVALID_ROW_ID;
            needSync = false;
            onSelectionReset();
        }
    }

    private int findSyncPosition()
    {
        Adapter adapter = getAdapter();
        if (adapter == null || itemCount == 0)
            return INVALID_POSITION;
        if (syncRowId == INVALID_ROW_ID)
            return Math.min(Math.max(0, syncPosition), itemCount - 1);
        for (int i = 0; i < itemCount; i++)
        {
            if (adapter.getItemId(i) == syncRowId)
                return i;
        }
        return INVALID_POSITION;
    }

    void setSelectedPositionInt(int position)
    {
        selectedPosition = position;
        selectedRowId = getItemIdAtPosition(position);
    }

    void setNextSelectedPositionInt(int position)
    {
        pendingPosition = position;
        pendingRowId = getItemIdAtPosition(position);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void addView(View child)
    {
        throw new UnsupportedOperationException("addView(View) is not supported in Z7AdapterView");
    }

    @Override
    public void removeView(View child)
    {
        throw new UnsupportedOperationException("removeView(View) is not supported in Z7AdapterView");
    }
}
