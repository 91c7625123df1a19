/*
 * Turns a presence icon into a busy spinner and back. startSpinning loads the animation once,
 * shows the spinner image, runs it without end, disables the icon and schedules message 1 for 90
 * seconds later. stopSpinning cancels that message, stops the animation, re-enables the icon and
 * shows the icon for presenceType. Both methods are synchronized and guarded by the spinning flag,
 * so a repeated call does nothing, and spinnerIcon must be set before either is used.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;

public class SpinnerController {
    private boolean spinning;
    private Animation spinAnimation;

    protected ImageView spinnerIcon;
    protected ImageView leftIcon;
    protected TextView primaryText;
    protected TextView secondaryText;

    protected Runnable pendingAction;

    protected int presenceType;

    protected String presenceText;

    protected String idleText;

    protected int idleIconRes;

    private Context context;

    private Handler timeoutHandler = new SpinnerTimeoutHandler(this);

    public SpinnerController(Context context) {
        this.context = context;
    }

    public synchronized boolean isSpinning() {
        return spinning;
    }

    public synchronized void startSpinning() {
        if(!spinning) {
            spinning = true;

            if(spinAnimation == null) {
                spinAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(),R.anim.spinner_anim);
            }

            spinnerIcon.setImageResource(R.drawable.spinner_black_20);
            spinnerIcon.setBackgroundDrawable(null);

            // The same Animation object is reused on every start, so its 1500 ms duration and
            // infinite repeat must be set again here after stopSpinning zeroed them.
            spinAnimation.setDuration(1500);
            spinAnimation.setRepeatCount(Animation.INFINITE);

            spinnerIcon.startAnimation(spinAnimation);
            spinnerIcon.setEnabled(false);

            // 90000 ms is 90 seconds; stopSpinning removes message 1 if it is still pending.
            timeoutHandler.sendEmptyMessageDelayed(1, 90000);
        }
    }

    public synchronized void stopSpinning() {
        if(spinning) {
            if(timeoutHandler.hasMessages(1)) {
                timeoutHandler.removeMessages(1);
            }

            spinning = false;

            // Duration and repeat count are zeroed so the shared animation does not keep running
            // after the reset.
            spinAnimation.reset();
            spinAnimation.setDuration(0);
            spinAnimation.setRepeatCount(0);

            spinnerIcon.setEnabled(true);
            spinnerIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_presence));
            // The icon reflects presenceType as it is when spinning stops, so that field should be
            // updated before this call.
            int iconRes = PresenceHelper.getPresenceIcon(presenceType);
            spinnerIcon.setImageResource(iconRes);
        }
    }
}
