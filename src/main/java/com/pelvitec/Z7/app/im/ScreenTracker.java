package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Keeps whether the IM screens are in front, as ImFront reports it on pause and resume.
 */
public class ScreenTracker {

    private static volatile boolean imScreenVisible;

    public static boolean isImScreenVisible() {
        return imScreenVisible;
    }

    public void onScreenPaused(Callback callback) {
        setVisible(false, callback);
    }

    public void onScreenResumed(Callback callback) {
        setVisible(true, callback);
    }

    private void setVisible(boolean visible, Callback callback) {
        imScreenVisible = visible;
        Z7Logger.fine("ScreenTracker", "IM screen visible=" + visible);
        if (callback != null) {
            callback.onResult(Boolean.valueOf(visible));
        }
    }
}
