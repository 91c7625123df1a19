/*
 * Lets an object claim an activity result tagged by callback id.
 */
package com.pelvitec.Z7.app.im;

import android.content.Intent;

public interface ActivityResultHandler {
    boolean handleResult(String callbackId, int resultCode, Intent intent);
}
