/*
 * Finishes the activity held by an OutsideTouchHider once an animation completes; start and repeat
 * events are ignored.
 */
package com.pelvitec.app.ping;

import android.view.animation.Animation;

/*package*/ class AnimationEndListener implements Animation.AnimationListener {

    AnimationEndListener(OutsideTouchHider holder) {
        this.holder = holder;
    }

    OutsideTouchHider holder;

    /**
     * Finishing here lets the animation play out fully before the activity closes.
     */
    public void onAnimationEnd(Animation animation) {
        holder.activity.finish();
    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationStart(Animation animation) {

    }

}
