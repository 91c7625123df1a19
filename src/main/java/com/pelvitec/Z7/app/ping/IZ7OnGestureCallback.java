package com.pelvitec.Z7.app.ping;

/**
 * Told of a horizontal fling: 1 toward positive x, 2 toward negative x. Returning true lets the
 * default fling handling run.
 */
public interface IZ7OnGestureCallback {
    boolean onFling(int direction);
}
