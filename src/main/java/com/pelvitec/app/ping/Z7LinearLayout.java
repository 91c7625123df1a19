/*
 * A LinearLayout that offers down, move and up events to a fling GestureDetector before its
 * children. Events the detector consumes stop here, and all others dispatch normally.
 */
package com.pelvitec.app.ping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class Z7LinearLayout extends LinearLayout {

  public Z7LinearLayout(Context context) {
    super(context);
  }

  public Z7LinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Must be called before the first touch, because dispatchTouchEvent uses gestureDetector without
   * a null check.
   */
  public void setupGestureDetector(FlingFilter filter) {
    gestureDetector = new GestureDetector(getContext(),
        new FlingGestureListener(filter));
  }

  GestureDetector gestureDetector;

  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean handled = false;

    switch (ev.getAction()) {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_MOVE:
    case MotionEvent.ACTION_UP:
      if (gestureDetector.onTouchEvent(ev)) {
        handled = true;
        break;
      }
      // Not consumed by the gesture detector: dispatch normally
    default:
      handled = super.dispatchTouchEvent(ev);
    }
    return handled;
  }
}
