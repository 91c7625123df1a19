package com.pelvitec.Z7.app.preferences;

import android.content.Intent;

/**
 * Receives the result of an activity that a preference started through an
 * ActivityPreferenceRunner.
 */
public interface ActivityPreferenceCallback
{
    public void onResult(int resultCode, Intent data);
}
