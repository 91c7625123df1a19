/*
 * Hides a centered container when the user taps outside it, then swallows every later touch.
 * Activities pass each event from dispatchTouchEvent to handleTouch and skip normal dispatch when
 * it returns true. A down event records the raw screen point, and the matching up event counts as
 * a tap only if it lands within 10 pixels of that point. The tap is then tested against the
 * container's bounds, worked out as if the container were centered on the display.
 */
package com.pelvitec.app.ping;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valrevio.Z7.R;

public class OutsideTouchHider {
  /**
   * Private and only ever set to true, so once hiding starts this object consumes all touches for
   * the rest of its life.
   */
  private boolean hidden = false;
  private ViewGroup container;
  Activity activity;

  /**
   * Null until the first ACTION_DOWN, so an up event with no recorded down is ignored.
   */
  private Point lastTouchDown;

  public OutsideTouchHider(Activity activity, ViewGroup container) {
    this.container = container;
    this.activity = activity;
  }

  public boolean handleTouch(MotionEvent ev) {
    boolean handled = false;

    if (hidden) {
      handled = true;
    } else {
      if (ev.getAction() == MotionEvent.ACTION_UP) {
        if (lastTouchDown != null) {
          // Straight-line distance in raw screen pixels between the down and up points. Under 10
          // counts as a tap, so drags and scrolls never hide the container.
          double distance = Math.sqrt(Math
              .pow(lastTouchDown.x - ev.getRawX(), 2)
              + Math.pow(lastTouchDown.y - ev.getRawY(), 2));
          if (distance < 10) {
            Rect rect = new Rect();
            container.getHitRect(rect);
            Display display = activity.getWindowManager().getDefaultDisplay();
            // Left and top margins of a centered container. Example: display 480 wide and
            // container 400 wide give minX 40, so a tap at x 20 or x 470 counts as outside.
            int minX = (display.getWidth() - container.getWidth()) / 2;
            int minY = (display.getHeight() - container.getHeight()) / 2;
            if (ev.getRawX() < minX || ev.getRawX() > (display.getWidth() - minX)
                || ev.getRawY() < minY || ev.getRawY() > (display.getHeight() - minY)) {
              handled = true;
            }
          }
        }
      } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        lastTouchDown = new Point((int) ev.getRawX(), (int) ev.getRawY());
      }
      // Move events and taps inside the container leave handled false, and the activity dispatches
      // those normally.
      if (handled) {
        System.out.println("HIDING");
        this.hidden = true;
        hideWithAnimation();
      }
    }
    return handled;
  }

  /**
   * The fade-and-scale-out animation carries an AnimationEndListener bound to this hider. The
   * animation runs on the container itself.
   */
  private void hideWithAnimation() {
    Animation animation = AnimationUtils.loadAnimation(this.activity,
        R.anim.fade_and_scale_out);
    animation.setAnimationListener(new AnimationEndListener(this));
    container.startAnimation(animation);
  }
}
