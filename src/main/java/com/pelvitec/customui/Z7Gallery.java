package com.pelvitec.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.Z7.GalleryAttrs;
import android.view.HapticFeedbackConstants;

/**
 * A horizontal strip of the adapter's items with the selected one in the middle. It scrolls with
 * the finger and flings (FlingRunnable); when the movement ends the nearest item slides into the
 * middle and becomes the selection. Attributes (GalleryAttrs.Z7Gallery): gravity,
 * animationDuration, spacing, unselectedAlpha.
 */
public class Z7Gallery extends Z7AbsSpinner implements GestureDetector.OnGestureListener
{
    int animationDuration = 400;
    private int spacing = 0;
    private float unselectedAlpha = 0.5f;
    private int gravity = Gravity.CENTER_VERTICAL;

    private final GestureDetector gestureDetector;
    private final FlingRunnable flingRunnable = new FlingRunnable(this);
    private final GalleryUpdateTask updateTask = new GalleryUpdateTask(this);
    private final FlingStopTask flingStopTask = new FlingStopTask(this);

    /** Position the current touch or fling started on. */
    int anchorPosition = INVALID_POSITION;
    private View anchorView;
    /** Set by a touch during a fling; FlingRunnable ends the fling at its next step. */
    boolean stopFlingRequested;
    /** A FlingStopTask is queued. */
    boolean flingStopPending;
    /** Selection changes are told only once the movement has ended. */
    private boolean suppressSelectionChanged;
    private boolean firstScroll;
    private int leftMost;
    private int rightMost;
    private View selectedChild;
    private AdapterContextInfo contextMenuInfo;

    public Z7Gallery(Context context)
    {
        this(context, null);
    }

    public Z7Gallery(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public Z7Gallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(true);
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, GalleryAttrs.Z7Gallery, defStyle, 0);
            int g = a.getInt(GalleryAttrs.Z7Gallery_android_gravity, -1);
            if (g >= 0)
                gravity = g;
            animationDuration = a.getInt(GalleryAttrs.Z7Gallery_android_animationDuration, animationDuration);
            spacing = a.getDimensionPixelOffset(GalleryAttrs.Z7Gallery_android_spacing, spacing);
            unselectedAlpha = a.getFloat(GalleryAttrs.Z7Gallery_android_unselectedAlpha, unselectedAlpha);
            a.recycle();
        }
        setChildrenDrawingOrderEnabled(true);
        setStaticTransformationsEnabled(false);
    }

    public void setSpacing(int spacing)
    {
        this.spacing = spacing;
    }

    public void setAnimationDuration(int animationDurationMillis)
    {
        animationDuration = animationDurationMillis;
    }

    public void setUnselectedAlpha(float unselectedAlpha)
    {
        this.unselectedAlpha = unselectedAlpha;
    }

    public void setGravity(int gravity)
    {
        if (this.gravity != gravity)
        {
            this.gravity = gravity;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        inLayout = true;
        layout(0);
        inLayout = false;
    }

    private int getCenterOfGallery()
    {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private static int getCenterOfView(View view)
    {
        return view.getLeft() + view.getWidth() / 2;
    }

    /** Lays the children out around the selected item, which sits in the middle. */
    void layout(int delta)
    {
        if (dataChanged)
            handleDataChanged();
        if (itemCount == 0)
        {
            resetList();
            return;
        }
        if (pendingPosition >= 0)
            setSelectedPositionInt(pendingPosition);

        recycleAllViews();
        detachAllViewsFromParent();
        rightMost = 0;
        leftMost = 0;
        firstPosition = selectedPosition;
        View sel = makeAndAddView(selectedPosition, 0, 0, true);
        int childrenLeft = getPaddingLeft();
        int childrenWidth = getRight() - getLeft() - getPaddingLeft() - getPaddingRight();
        sel.offsetLeftAndRight(childrenLeft + childrenWidth / 2 - sel.getWidth() / 2 + delta);
        fillToGalleryRight();
        fillToGalleryLeft();
        recycler.clearViews();
        invalidate();
        onSelectionReset();
        dataChanged = false;
        needSync = false;
        setNextSelectedPositionInt(selectedPosition);
        updateSelectedItemMetadata();
    }

    private void fillToGalleryLeft()
    {
        int curPosition;
        int curRightEdge;
        View prevIterationView = getChildAt(0);
        if (prevIterationView != null)
        {
            curPosition = firstPosition - 1;
            curRightEdge = prevIterationView.getLeft() - spacing;
        }
        else
        {
            curPosition = 0;
            curRightEdge = getRight() - getLeft() - getPaddingRight();
        }
        while (curRightEdge > getPaddingLeft() && curPosition >= 0)
        {
            prevIterationView = makeAndAddView(curPosition, curPosition - selectedPosition, curRightEdge, false);
            firstPosition = curPosition;
            curRightEdge = prevIterationView.getLeft() - spacing;
            curPosition--;
        }
    }

    private void fillToGalleryRight()
    {
        int numChildren = getChildCount();
        int curPosition;
        int curLeftEdge;
        View prevIterationView = getChildAt(numChildren - 1);
        if (prevIterationView != null)
        {
            curPosition = firstPosition + numChildren;
            curLeftEdge = prevIterationView.getRight() + spacing;
        }
        else
        {
            firstPosition = curPosition = itemCount - 1;
            curLeftEdge = getPaddingLeft();
        }
        int galleryRight = getRight() - getLeft() - getPaddingRight();
        while (curLeftEdge < galleryRight && curPosition < itemCount)
        {
            prevIterationView = makeAndAddView(curPosition, curPosition - selectedPosition, curLeftEdge, true);
            curLeftEdge = prevIterationView.getRight() + spacing;
            curPosition++;
        }
    }

    /** Gets the view of a position (recycled where possible), adds it, and places it at x. */
    private View makeAndAddView(int position, int offset, int x, boolean fromLeft)
    {
        View child = null;
        if (!dataChanged)
            child = recycler.takeView(position);
        child = adapter.getView(position, child, this);
        setUpChild(child, offset, x, fromLeft);
        return child;
    }

    private void setUpChild(View child, int offset, int x, boolean fromLeft)
    {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null)
            lp = generateDefaultLayoutParams();
        addViewInLayout(child, fromLeft ? -1 : 0, lp, true);
        child.setSelected(offset == 0);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec,
                spinnerPadding.top + spinnerPadding.bottom, lp.height);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                spinnerPadding.left + spinnerPadding.right, lp.width);
        child.measure(childWidthSpec, childHeightSpec);
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int childTop = calculateTop(child);
        int childLeft = fromLeft ? x : x - width;
        child.layout(childLeft, childTop, childLeft + width, childTop + height);
        child.setAlpha(offset == 0 ? 1f : unselectedAlpha);
    }

    private int calculateTop(View child)
    {
        int myHeight = getMeasuredHeight();
        int childHeight = child.getMeasuredHeight();
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK)
        {
        case Gravity.TOP:
            return spinnerPadding.top;
        case Gravity.BOTTOM:
            return myHeight - spinnerPadding.bottom - childHeight;
        default:
            int availableSpace = myHeight - spinnerPadding.bottom - spinnerPadding.top - childHeight;
            return spinnerPadding.top + availableSpace / 2;
        }
    }

    /**
     * Moves the children by deltaX (positive: to the right), stopping at the first and last
     * items, and fills in or drops children at the edges.
     */
    void scrollChildren(int deltaX)
    {
        if (getChildCount() == 0)
            return;
        boolean toLeft = deltaX < 0;
        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        if (limitedDeltaX != deltaX)
        {
            // reached an end: the fling stops there
            flingRunnable.stopFling(false);
            onFinishedMovement();
        }
        for (int i = getChildCount() - 1; i >= 0; i--)
            getChildAt(i).offsetLeftAndRight(limitedDeltaX);
        detachOffScreenChildren(toLeft);
        if (toLeft)
            fillToGalleryRight();
        else
            fillToGalleryLeft();
        recycler.clearViews();
        setSelectionToCenterChild();
        invalidate();
    }

    private int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX)
    {
        int extremeItemPosition = motionToLeft ? itemCount - 1 : 0;
        View extremeChild = getChildAt(extremeItemPosition - firstPosition);
        if (extremeChild == null)
            return deltaX;
        int extremeChildCenter = getCenterOfView(extremeChild);
        int galleryCenter = getCenterOfGallery();
        if (motionToLeft)
        {
            if (extremeChildCenter <= galleryCenter)
                return 0;
        }
        else if (extremeChildCenter >= galleryCenter)
        {
            return 0;
        }
        int centerDifference = galleryCenter - extremeChildCenter;
        return motionToLeft ? Math.max(centerDifference, deltaX) : Math.min(centerDifference, deltaX);
    }

    private void detachOffScreenChildren(boolean toLeft)
    {
        int numChildren = getChildCount();
        int start = 0;
        int count = 0;
        if (toLeft)
        {
            int galleryLeft = getPaddingLeft();
            for (int i = 0; i < numChildren; i++)
            {
                View child = getChildAt(i);
                if (child.getRight() >= galleryLeft)
                    break;
                count++;
                recycler.putView(firstPosition + i, child);
            }
        }
        else
        {
            int galleryRight = getWidth() - getPaddingRight();
            for (int i = numChildren - 1; i >= 0; i--)
            {
                View child = getChildAt(i);
                if (child.getLeft() <= galleryRight)
                    break;
                start = i;
                count++;
                recycler.putView(firstPosition + i, child);
            }
        }
        detachViewsFromParent(start, count);
        if (toLeft)
            firstPosition += count;
    }

    /** Slides the item nearest the middle into the middle. */
    void scrollIntoSlots()
    {
        if (getChildCount() == 0 || selectedChild == null)
            return;
        int scrollAmount = getCenterOfGallery() - getCenterOfView(selectedChild);
        if (scrollAmount != 0)
            flingRunnable.scrollBy(scrollAmount);
        else
            onFinishedMovement();
    }

    /** Called by FlingRunnable when a fling or scroll has run out. */
    void onScrollFinished()
    {
        scrollIntoSlots();
    }

    private void onFinishedMovement()
    {
        if (suppressSelectionChanged)
        {
            suppressSelectionChanged = false;
            if (!flingStopPending)
            {
                flingStopPending = true;
                post(flingStopTask);
            }
        }
        invalidate();
    }

    /** The movement has come to rest: the selection is told now. */
    void onFlingStopped()
    {
        selectionChanged();
    }

    /** Re-enables selection events held back during a touch, and tells the current one. */
    void performUpdate()
    {
        suppressSelectionChanged = false;
        selectionChanged();
    }

    @Override
    void selectionChanged()
    {
        if (!suppressSelectionChanged)
            super.selectionChanged();
    }

    private void setSelectionToCenterChild()
    {
        View sel = selectedChild;
        if (sel == null)
            return;
        int galleryCenter = getCenterOfGallery();
        if (sel.getLeft() <= galleryCenter && sel.getRight() >= galleryCenter)
            return;
        int closestEdgeDistance = Integer.MAX_VALUE;
        int newSelectedChildIndex = 0;
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            View child = getChildAt(i);
            if (child.getLeft() <= galleryCenter && child.getRight() >= galleryCenter)
            {
                newSelectedChildIndex = i;
                break;
            }
            int childClosestEdgeDistance = Math.min(Math.abs(child.getLeft() - galleryCenter),
                    Math.abs(child.getRight() - galleryCenter));
            if (childClosestEdgeDistance < closestEdgeDistance)
            {
                closestEdgeDistance = childClosestEdgeDistance;
                newSelectedChildIndex = i;
            }
        }
        int newPos = firstPosition + newSelectedChildIndex;
        if (newPos != selectedPosition)
        {
            setSelectedPositionInt(newPos);
            setNextSelectedPositionInt(newPos);
            onSelectionReset();
        }
    }

    @Override
    void setSelectedPositionInt(int position)
    {
        super.setSelectedPositionInt(position);
        updateSelectedItemMetadata();
    }

    private void updateSelectedItemMetadata()
    {
        View oldSelectedChild = selectedChild;
        View child = selectedChild = getChildAt(selectedPosition - firstPosition);
        if (child == null)
            return;
        child.setSelected(true);
        child.setAlpha(1f);
        child.setFocusable(true);
        if (hasFocus())
            child.requestFocus();
        if (oldSelectedChild != null && oldSelectedChild != child)
        {
            oldSelectedChild.setSelected(false);
            oldSelectedChild.setAlpha(unselectedAlpha);
            oldSelectedChild.setFocusable(false);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i)
    {
        // the selected child is drawn last, over its neighbours
        int selectedIndex = selectedPosition - firstPosition;
        if (selectedIndex < 0 || selectedIndex >= childCount)
            return i;
        if (i == childCount - 1)
            return selectedIndex;
        return i >= selectedIndex ? i + 1 : i;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean retValue = gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            if (flingRunnable.scroller.isFinished())
                scrollIntoSlots();
            if (anchorView != null)
                anchorView.setPressed(false);
            setPressed(false);
        }
        return retValue;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        flingRunnable.stopFling(false);
        stopFlingRequested = true;
        anchorPosition = pointToPosition((int) e.getX(), (int) e.getY());
        if (anchorPosition >= 0)
        {
            anchorView = getChildAt(anchorPosition - firstPosition);
            anchorView.setPressed(true);
        }
        firstScroll = true;
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        if (anchorPosition >= 0)
        {
            scrollToChild(anchorPosition - firstPosition);
            if (anchorPosition == selectedPosition)
                performItemClick(anchorView, anchorPosition, adapter.getItemId(anchorPosition));
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        suppressSelectionChanged = true;
        removeCallbacks(updateTask);
        flingRunnable.fling((int) -velocityX);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        getParent().requestDisallowInterceptTouchEvent(true);
        if (firstScroll)
        {
            suppressSelectionChanged = true;
            firstScroll = false;
        }
        else
        {
            removeCallbacks(updateTask);
        }
        scrollChildren(-1 * (int) distanceX);
        // a held finger lets the selection through after a while
        postDelayed(updateTask, 250);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        if (anchorPosition < 0)
            return;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        long id = getItemIdAtPosition(anchorPosition);
        boolean handled = false;
        if (onItemLongClickListener != null)
            handled = onItemLongClickListener.onItemLongClick(this, anchorView, anchorPosition, id);
        if (!handled)
        {
            contextMenuInfo = new AdapterContextInfo(anchorView, anchorPosition, id);
            handled = super.showContextMenuForChild(this);
        }
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo()
    {
        return contextMenuInfo;
    }

    private boolean scrollToChild(int childPosition)
    {
        View child = getChildAt(childPosition);
        if (child != null)
        {
            int distance = getCenterOfGallery() - getCenterOfView(child);
            flingRunnable.scrollBy(distance);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (itemCount > 0 && selectedPosition > 0)
            {
                scrollToChild(selectedPosition - firstPosition - 1);
                return true;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (itemCount > 0 && selectedPosition < itemCount - 1)
            {
                scrollToChild(selectedPosition - firstPosition + 1);
                return true;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            if (itemCount > 0 && selectedChild != null)
                return performItemClick(selectedChild, selectedPosition, adapter.getItemId(selectedPosition));
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
