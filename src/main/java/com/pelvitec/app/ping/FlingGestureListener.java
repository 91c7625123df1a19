/*
 * Filters the flings a GestureDetector reports. A fling passes on only if it travels at least 100
 * pixels sideways, moves more sideways than vertically, and reaches a horizontal speed of 800. It
 * can then still be vetoed by an optional FlingFilter, chosen by direction. Every rejected fling
 * is reported as not consumed.
 */
package com.pelvitec.app.ping;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * When null, no direction is ever vetoed.
     */
    private FlingFilter listener;

    public FlingGestureListener(FlingFilter listener) {
        this.listener = listener;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        final int swipeMaxOffPath = 100;
        final int swipeThresholdVelocity = 800;
        int direction;
        boolean consumed;
        // only mostly horizontal flings that are long and fast enough count
        if ( (Math.abs((int) e2.getX() - (int) e1.getX()) >=  swipeMaxOffPath)
          && (Math.abs((int) e2.getX() - (int) e1.getX()) >= Math.abs((int) e2.getY() - (int) e1.getY()))
          && !(Math.abs(velocityX) < swipeThresholdVelocity)) {
            // Example: velocityX 900 gives direction 1 and -900 gives 2; a speed below 800 never
            // reaches this point.
            if (velocityX > 0) {
                direction = 1;
            } else {
                direction = 2;
            }
            if ((listener != null) && (!listener.isFlingAllowed(direction))) {
                consumed = false;
            } else {
                // With no filter, or when the direction is allowed, the result comes from the base
                // class, whose onFling returns false by default.
                consumed = super.onFling(e1, e2, velocityX, velocityY);
            }
        } else {
            if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7OnGestureListener", "Fling too small ");
            consumed = false;
        }
        return consumed;
    }
}
