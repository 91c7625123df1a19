/*
 * Declares one method that starts an activity for a result, passing a callback object along with
 * the request code.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.Intent;

/**
 * Common activity runner interface
 *
 */
public interface ActivityPreferenceRunner
{
    public void startActivityForResult(Intent intent, int requestCode, ActivityPreferenceCallback cb);
}
