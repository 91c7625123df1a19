/*
 * Finishes the given screen once the animation it listens to ends, so the screen stays up while
 * the animation plays; start and repeat events are ignored.
 */
package com.pelvitec.app.ping;

import android.view.animation.Animation;

/**
 * 
 * Finishes activity when animation is finished.
 *
 */
class FinishOnAnimationEnd implements Animation.AnimationListener {
    final private PingHomeScreen screen;
      
      FinishOnAnimationEnd(PingHomeScreen screen) {
        this.screen = screen;
      }
      
      @Override
      public void onAnimationEnd(Animation animation) {
        this.screen.finish();
      }

      @Override public void onAnimationRepeat(Animation animation) {}
      @Override public void onAnimationStart(Animation animation) {}
}
