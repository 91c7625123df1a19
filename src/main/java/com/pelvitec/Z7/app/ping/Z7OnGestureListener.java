/*
 * Turns clear horizontal flings into a direction code for an optional callback. onFling rejects a
 * gesture that moves under 100 pixels sideways, moves more vertically than sideways, or has a
 * horizontal speed under 800. Otherwise it reports 1 for positive horizontal velocity and 2 for
 * negative. When no callback is set, or the callback returns true, the result comes from the
 * superclass onFling.
 */
package com.pelvitec.Z7.app.ping;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class Z7OnGestureListener extends GestureDetector.SimpleOnGestureListener {
    public static final String TAG = "Z7OnGestureListener";
    private static final int FLING_THRESHOLD = 100;
    private static final int FLING_SPEED_THRESHOLD = 800;
    private IZ7OnGestureCallback mCallback;

    public Z7OnGestureListener(IZ7OnGestureCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Coordinates are cut to int before subtracting, so fractional movement is dropped.
        int deltaX = Math.abs((int) e2.getX() - (int) e1.getX());
        int deltaY = Math.abs((int) e2.getY() - (int) e1.getY());
        boolean consumed = false;
        // Example: dx 150, dy 40, velocityX -900 passes and gives direction 2, while dx 150 with
        // dy 200 is rejected as mostly vertical.
        if (deltaX < FLING_THRESHOLD || deltaX < deltaY || Math.abs(velocityX) < FLING_SPEED_THRESHOLD) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, TAG, "Fling too small ");
            }
        } else {
            // 1: fling to the right, 2: fling to the left
            int flingDirection;
            if (velocityX > 0) {
                flingDirection = 1;
            } else {
                flingDirection = 2;
            }
            if (mCallback == null || mCallback.onFling(flingDirection)) {
                consumed = super.onFling(e1, e2, velocityX, velocityY);
            }
        }
        return consumed;
    }

    /**
     * Passing null makes onFling skip the callback and go straight to the superclass.
     */
    public void setCallback(IZ7OnGestureCallback callback) {
        mCallback = callback;
    }
}
