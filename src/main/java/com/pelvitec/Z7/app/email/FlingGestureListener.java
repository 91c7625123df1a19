/*
 * Decides whether a fling moves the viewer to another message and is consumed. It needs at least
 * 100 pixels of horizontal travel, no less than the vertical travel, and a horizontal speed of at
 * least 1000.
 */
package com.pelvitec.Z7.app.email;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelvitec.Z7.shared.Z7Logger;

/** Switches to the next or previous message on a horizontal fling. */
class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    final EmailViewerBase owner;

    FlingGestureListener(EmailViewerBase activity) {
        owner = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int deltaX = Math.abs((int) e2.getX() - (int) e1.getX());
        int deltaY = Math.abs((int) e2.getY() - (int) e1.getY());
        boolean fling;
        if (deltaX >= 100 && deltaX >= deltaY && !(Math.abs(velocityX) < 1000.0F)) {
            // A leftward fling needs a cursor that is not on its last row, and a rightward fling
            // one that is not on its first; for example, a left fling on the last message returns
            // false and nothing moves.
            if (velocityX < 0.0F && !(owner.cursor != null && !owner.cursor.isLast())) {
                fling = false;
            } else if (velocityX > 0.0F && !(owner.cursor != null && !owner.cursor.isFirst())) {
                fling = false;
            } else {
                if (owner.cursor != null) {
                    owner.moveToMessage(velocityX > 0.0F);
                }
                fling = true;
            }
        } else {
            Z7Logger.finest("EmailViewerBase", "Fling too small ");
            fling = false;
        }
        return fling;
    }
}
