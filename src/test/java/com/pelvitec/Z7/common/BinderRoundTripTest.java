package com.pelvitec.Z7.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.shared.CallbackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The hand-written proxies write each call into a Parcel that the stubs read back: every argument
 * and result must arrive as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderRoundTripTest {

    @Test
    public void emailCallsReachTheStubWithTheirArguments() throws RemoteException {
        RecordingEmailStub engine = new RecordingEmailStub();
        engine.uri = Uri.parse("content://com.valrevio.Z7.provider.email/emails/12");
        IZ7Email client = new Z7EmailProxy(engine);

        client.setEmailsRead(new Z7EmailId[] {new Z7EmailId(3, 4, 5L), new Z7EmailId(3, 6, 7L)}, true);
        Z7EmailData draft = new Z7EmailData();
        draft.values.put("subject", "hello");
        Uri inserted = client.insertEmail(draft);
        assertEquals(0, client.queryStatus(3, 258, true));

        Z7EmailId[] ids = (Z7EmailId[]) engine.calls.get(0).get(1);
        assertEquals(2, ids.length);
        assertEquals(6, ids[1].getFolderId());
        assertEquals(7L, ids[1].getId());
        assertEquals(true, engine.calls.get(0).get(2));
        assertEquals("hello", ((Z7EmailData) engine.calls.get(1).get(1)).values.getAsString("subject"));
        assertEquals(engine.uri, inserted);
        assertEquals(List.of("setEnabled", 3, 258, true), engine.calls.get(2));
    }

    @Test
    public void commonRequestBundleComesBackChangedAndCallbacksAreFiltered() throws RemoteException {
        final List<Object> seen = new ArrayList<>();
        Z7CommonStub engine = new RecordingCommonStub(seen);
        IZ7Common client = new Z7CommonProxy(engine);

        Bundle request = new Bundle();
        request.putString("username", "alice");
        assertEquals(42, client.sendRequest(request));
        assertEquals(42, request.getInt("account_id"));
        assertEquals(1, client.configure(true, false));
        assertEquals(List.of(true, false), seen.subList(1, 3));

        final List<Z7ServiceCallback> received = new ArrayList<>();
        Z7ServiceCallbackStub listener = new Z7ServiceCallbackStub() {
            public void deliverBundle(Bundle data) { }
            public void registerCallback(Z7ServiceCallback callback) { received.add(callback); }
        };
        client.registerCallbackWithFilter(listener, new Z7CallbackFilter(9));
        Z7CallbackFilter filter = (Z7CallbackFilter) seen.get(4);
        assertTrue(filter.accepts(9));
        assertTrue(filter.accepts(0));
        assertFalse(filter.accepts(8));

        // The engine answers through the callback's proxy.
        new Z7ServiceCallbackProxy(listener).registerCallback(
                new Z7ServiceCallback(CallbackType.Z7_CALLBACK_ACCOUNT_ADDED, 42));
        assertEquals(CallbackType.Z7_CALLBACK_ACCOUNT_ADDED, received.get(0).getType());
        assertEquals(42, received.get(0).getAccountId());

        // The UI's removal goes out as transaction 2, which the engine serves as its removal.
        client.unregisterCallback(listener);
        assertSame(listener, seen.get(seen.size() - 1));
    }
}
