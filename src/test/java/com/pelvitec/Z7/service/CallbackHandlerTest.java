package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Callback bundles carry the event id, result and the typed payload under "obj".
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackHandlerTest {

    @Test
    public void fillBundleKeepsEveryPayloadType() {
        CallbackHandler handler = new CallbackHandler(Looper.getMainLooper());
        Bundle b = handler.fillBundle(71, 4, 0, Integer.valueOf(12), null);
        assertEquals(71, b.getInt("event-id"));
        assertEquals(4, b.getInt("result"));
        assertEquals(12, b.getInt("obj"));

        Intent parcel = new Intent("x");
        Bundle p = handler.createCallbackBundle(72, 0, 0, parcel, new Bundle());
        assertEquals(parcel, p.getParcelable("obj"));
    }
}
