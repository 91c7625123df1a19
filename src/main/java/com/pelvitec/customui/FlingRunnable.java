/*
 * Animates a Z7Gallery fling or fixed-distance scroll with a Scroller, reposting itself each
 * frame. Each frame moves the children by the change in the scroller's x. finish stops the
 * scroller and can notify the gallery.
 */
package com.pelvitec.customui;

import android.widget.Scroller;

class FlingRunnable implements Runnable
{
  /**
   * Scroller x from the previous frame. Each frame moves by lastX minus the current x.
   */
  private int lastX;
  final Z7Gallery owner;
  Scroller scroller;
  
  /**
   * Static entry point that finishes the given runnable's scroller and optionally notifies its
   * gallery.
   */
  static void access$500(FlingRunnable runnable, boolean notifyFinished)
  {
    runnable.finish(notifyFinished);
  }
  
  public FlingRunnable(Z7Gallery gallery)
  {
    owner = gallery;
    scroller = new Scroller(gallery.getContext());
  }
  
  private void finish(boolean notifyFinished)
  {
    scroller.forceFinished(true);
    if (notifyFinished) {
      owner.onScrollFinished();
    }
  }
  
  private void stopCallbacks()
  {
    owner.removeCallbacks(this);
  }
  
  public void fling(int velocity)
  {
    if (velocity != 0)
    {
      stopCallbacks();
      int start;
      // Starting at the top of the range lets a negative velocity run downward without hitting the
      // lower bound of 0.
      if (velocity < 0) {
        start = Integer.MAX_VALUE;
      } else {
        start = 0;
      }
      lastX = start;
      scroller.fling(start, 0, velocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
      owner.post(this);
    }
  }
  
  public void run()
  {
    if (owner.itemCount == 0)
    {
      finish(true);
      return;
    }
    // Cleared each frame, so a stop requested during scrollChildren ends the fling after this
    // step.
    owner.stopFlingRequested = false;
    Scroller flingScroller = scroller;
    boolean more = flingScroller.computeScrollOffset();
    int currX = flingScroller.getCurrX();
    int delta = lastX - currX;
    int offset;
    // Keep each step shorter than the visible width
    if (delta > 0)
    {
      owner.anchorPosition = owner.firstPosition;
      // Capped at the inner width minus one. With width 300 and padding 10 on each side, a delta
      // of 500 moves only 279.
      offset = Math.min(owner.getWidth() - owner.getPaddingLeft() - owner.getPaddingRight() - 1, delta);
    }
    else
    {
      int lastChild = owner.getChildCount() - 1;
      owner.anchorPosition = lastChild + owner.firstPosition;
      offset = Math.max(-(owner.getWidth() - owner.getPaddingRight() - owner.getPaddingLeft() - 1), delta);
    }
    owner.scrollChildren(offset);
    if (more && !owner.stopFlingRequested)
    {
      lastX = currX;
      owner.post(this);
    }
    else
    {
      finish(true);
    }
  }
  
  public void scrollBy(int distance)
  {
    if (distance != 0)
    {
      stopCallbacks();
      lastX = 0;
      // Scrolls x from 0 to -distance, so the summed deltas (lastX - currX) add up to +distance
      // over the animation.
      scroller.startScroll(0, 0, -distance, 0, owner.animationDuration);
      owner.post(this);
    }
  }
  
  public void stopFling(boolean notifyFinished)
  {
    owner.removeCallbacks(this);
    finish(notifyFinished);
  }  
}
