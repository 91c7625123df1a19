package com.pelvitec.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.token.Result;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The settings exchange with the peer: requests applied to the handlers and answered, local
 * changes queued, sent and cleared by the peer's confirmation.
 */
public class SettingsManagerTest {

    /** The relay transport, recording what the manager sends instead of writing packets. */
    static class SentTransport extends FilterTransport {
        final List responses = new ArrayList();
        final List requests = new ArrayList();

        SentTransport() {
            super(null, null, null);
        }

        public Result sendResponse(byte local, TransportAddress to, short contentId, short commandId, Object data,
                Object token, boolean disableEncryption) {
            responses.add(read((byte[]) data, true));
            return Result.OK;
        }

        public Result sendAsync(byte local, TransportAddress to, short contentId, short commandId, Object data,
                ResponseListener observer, Object token) {
            requests.add(token);
            return Result.OK;
        }

        static SettingBuffer read(byte[] data, boolean response) {
            SettingBuffer b = new SettingBuffer(response);
            assertEquals(Result.SUCCESS, b.deserialize(new ByteArrayInputStream(data)));
            return b;
        }
    }

    /** A handler that keeps the values of service 0 in a map and refuses property 99. */
    static class MapHandler implements SettingHandler {
        final Map values = new HashMap();
        int resets;

        public Result apply(Setting s, Object value, Object context) {
            return Result.NOT_HANDLED;
        }

        public Result applyFlags(Setting s, Object value, short flags) {
            if (s.getProperty() == 99) {
                return Result.REJECTED;
            }
            values.put(Integer.valueOf(s.getProperty()), value);
            return Result.SUCCESS;
        }

        public Result applyAll(Setting s, Object[] low, Object[] high) {
            return Result.NOT_HANDLED;
        }

        public Result applyAllFlags(Setting s, Object[] value, short[] flags) {
            if (!values.containsKey(Integer.valueOf(s.getProperty()))) {
                return Result.NOT_HANDLED;
            }
            value[0] = values.get(Integer.valueOf(s.getProperty()));
            return Result.SUCCESS;
        }

        public Result reset() {
            resets++;
            return Result.SUCCESS;
        }

        public Object[] values() {
            return new Object[0];
        }
    }

    SettingsManager manager;
    SentTransport transport;
    MapHandler handler;

    @Before
    public void setUp() {
        manager = new SettingsManager((byte) 0, new TransportAddress(1, 0, (byte) 0));
        transport = new SentTransport();
        manager.start("settings", transport);
        handler = new MapHandler();
        manager.getSettingsTree().addHandler(handler);
    }

    private static byte[] bytes(SettingBuffer b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.serialize(out);
        return out.toByteArray();
    }

    @Test
    public void peerRequestIsAppliedAndAnswered() {
        SettingBuffer request = new SettingBuffer();
        request.addValue(new Setting((short) 0, 1, 7), "on", (short) 0);
        request.addValue(new Setting((short) 0, 1, 99), Integer.valueOf(5), (short) 0x80);

        Object packet = new Object();
        manager.processOutput(packet, null, (short) 0, (short) 0, new ByteArrayInputStream(bytes(request)));

        assertEquals("on", handler.values.get(Integer.valueOf(7)));
        assertEquals(1, handler.resets);
        assertEquals(1, transport.responses.size());
        SettingBuffer response = (SettingBuffer) transport.responses.get(0);
        assertEquals(32, response.findValue(new Setting((short) 0, 1, 7)).getFlags());
        // a refused value is echoed back flagged, keeping its confidential bit
        SettingValue refused = response.findValue(new Setting((short) 0, 1, 99));
        assertEquals(0x20 | 0x80, refused.getFlags());
        assertEquals(Integer.valueOf(5), refused.getValue());
    }

    @Test
    public void localChangeIsSentMergedAndClearedByConfirmation() {
        SettingSink root = manager.getSettingsTree();
        root.putValue(1, 7, "local", false);
        root.flush();
        root.putValue(1, 8, "second", false);
        root.flush();
        assertEquals(Result.NOT_HANDLED, root.flush());

        // the first request is in flight; the second one waits in the queue
        assertEquals(1, transport.requests.size());
        SettingBuffer sent = (SettingBuffer) transport.requests.get(0);
        assertEquals("local", sent.findValue(new Setting((short) 0, 1, 7)).getValue());
        assertEquals("local", root.getValue(1, 7, false));

        // a request of the peer for a value still queued here is answered as a conflict
        SettingBuffer request = new SettingBuffer();
        request.addValue(new Setting((short) 0, 1, 7), "peer", (short) 0);
        manager.processOutput(new Object(), null, (short) 0, (short) 0, new ByteArrayInputStream(bytes(request)));
        SettingValue conflict = ((SettingBuffer) transport.responses.get(0)).findValue(new Setting((short) 0, 1, 7));
        assertEquals(0x10, conflict.getFlags());
        assertNull(handler.values.get(Integer.valueOf(7)));

        // the peer confirms the first request: the next one goes out
        SettingBuffer confirmation = new SettingBuffer(true);
        confirmation.addValue(new Setting((short) 0, 1, 7), null, (short) 0);
        manager.processSignal(sent, null, (short) 0, (short) 0, new ByteArrayInputStream(bytes(confirmation)));
        assertEquals("local", handler.values.get(Integer.valueOf(7)));
        assertEquals(2, transport.requests.size());
        SettingBuffer next = (SettingBuffer) transport.requests.get(1);
        assertTrue(next != sent);
        assertEquals("second", next.findValue(new Setting((short) 0, 1, 8)).getValue());
        assertSame(null, next.findValue(new Setting((short) 0, 1, 7)));
    }
}
