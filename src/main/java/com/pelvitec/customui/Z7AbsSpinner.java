package com.pelvitec.customui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * A Z7AdapterView over a SpinnerAdapter that keeps its children's views for reuse (recycler) and
 * measures itself from the selected item.
 */
public abstract class Z7AbsSpinner extends Z7AdapterView
{
    SpinnerAdapter adapter;
    int heightMeasureSpec;
    int widthMeasureSpec;
    final Rect spinnerPadding = new Rect();
    final ViewRecycler recycler = new ViewRecycler(this);
    private DataSetObserver dataSetObserver;

    public Z7AbsSpinner(Context context)
    {
        super(context);
        init();
    }

    public Z7AbsSpinner(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public Z7AbsSpinner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        setFocusable(true);
        setWillNotDraw(false);
    }

    @Override
    public SpinnerAdapter getAdapter()
    {
        return adapter;
    }

    public void setAdapter(SpinnerAdapter newAdapter)
    {
        if (adapter != null)
        {
            adapter.unregisterDataSetObserver(dataSetObserver);
            resetList();
        }
        adapter = newAdapter;
        oldSelectedPositionReset();
        if (adapter != null)
        {
            oldItemCount = itemCount;
            itemCount = adapter.getCount();
            dataSetObserver = new AdapterDataObserver(this);
            adapter.registerDataSetObserver(dataSetObserver);
            int position = itemCount > 0 ? 0 : INVALID_POSITION;
            setSelectedPositionInt(position);
            setNextSelectedPositionInt(position);
            if (itemCount == 0)
                onSelectionReset();
        }
        else
        {
            resetList();
            onSelectionReset();
        }
        refreshAfterDataChange();
        requestLayout();
    }

    private void oldSelectedPositionReset()
    {
        pendingPosition = INVALID_POSITION;
        pendingRowId = INVALID_ROW_ID;
    }

    /** Drops all children and the selection. */
    void resetList()
    {
        dataChanged = false;
        needSync = false;
        removeAllViewsInLayout();
        oldItemCount = itemCount;
        itemCount = 0;
        setSelectedPositionInt(INVALID_POSITION);
        setNextSelectedPositionInt(INVALID_POSITION);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        spinnerPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        if (dataChanged)
            handleDataChanged();

        int preferredHeight = 0;
        int preferredWidth = 0;
        boolean needsMeasuring = true;
        int selected = getSelectedItemPosition();
        if (selected >= 0 && adapter != null && selected < adapter.getCount())
        {
            View view = recycler.takeView(selected);
            if (view == null)
                view = adapter.getView(selected, null, this);
            if (view != null)
            {
                recycler.putView(selected, view);
                if (view.getLayoutParams() == null)
                    view.setLayoutParams(generateDefaultLayoutParams());
                measureChild(view, widthMeasureSpec, heightMeasureSpec);
                preferredHeight = view.getMeasuredHeight() + spinnerPadding.top + spinnerPadding.bottom;
                preferredWidth = view.getMeasuredWidth() + spinnerPadding.left + spinnerPadding.right;
                needsMeasuring = false;
            }
        }
        if (needsMeasuring)
        {
            preferredHeight = spinnerPadding.top + spinnerPadding.bottom;
            if (widthMode == MeasureSpec.UNSPECIFIED)
                preferredWidth = spinnerPadding.left + spinnerPadding.right;
        }
        preferredHeight = Math.max(preferredHeight, getSuggestedMinimumHeight());
        preferredWidth = Math.max(preferredWidth, getSuggestedMinimumWidth());
        setMeasuredDimension(resolveSize(preferredWidth, widthMeasureSpec), resolveSize(preferredHeight, heightMeasureSpec));
        this.heightMeasureSpec = heightMeasureSpec;
        this.widthMeasureSpec = widthMeasureSpec;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Puts the children's views in the recycler, keyed by position. */
    void recycleAllViews()
    {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
            recycler.putView(firstPosition + i, getChildAt(i));
    }

    @Override
    public void setSelection(int position)
    {
        setNextSelectedPositionInt(position);
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView()
    {
        if (itemCount > 0 && selectedPosition >= 0)
            return getChildAt(selectedPosition - firstPosition);
        return null;
    }

    /** The position of the child under the point, or INVALID_POSITION. */
    public int pointToPosition(int x, int y)
    {
        Rect frame = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE)
            {
                child.getHitRect(frame);
                if (frame.contains(x, y))
                    return firstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    protected void removeDetachedView(View child, boolean animate)
    {
        super.removeDetachedView(child, animate);
    }
}
