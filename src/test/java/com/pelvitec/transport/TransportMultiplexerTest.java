package com.pelvitec.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.provisioning.ActivityTransport;
import com.pelvitec.provisioning.DeviceInfoMessage;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.PropertyStore;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportProfile;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.relay.RelayStandIn;

/**
 * The multiplexer against the relay stand-in: an incoming data packet is routed by content id to
 * its handler, and an outgoing data packet whose body goes through the deflate codec is
 * acknowledged by the relay, which reaches the delivery observer with the sender's token; so does
 * the relay's answer to a ping.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportMultiplexerTest {

    private RelayStandIn relay;
    private Socket socket;

    @After
    public void tearDown() throws Exception {
        if (socket != null) socket.close();
        if (relay != null) relay.stop();
    }

    @Test
    public void routesIncomingDataAndGetsCompressedDataAcknowledged() throws Exception {
        relay = new RelayStandIn();
        relay.start(0);
        socket = new Socket("127.0.0.1", relay.getPort());
        final ActivityTransport transport = new ActivityTransport(new DataOutputStream(socket.getOutputStream()),
                new DataInputStream(socket.getInputStream()), new Store());

        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        transport.registerHandler((byte) 0, (short) 1, new StreamHandler() {
            public Result processSignal(Object t, PacketHeader p, short content, short command, InputStream in) {
                events.add("response " + content + "/" + command);
                return Result.OK;
            }
            public Result processInput(Object t, PacketHeader p, short content, short command, InputStream in) {
                events.add("data " + content + "/" + command);
                return Result.OK;
            }
            public Result processOutput(Object t, PacketHeader p, short content, short command, InputStream in) {
                events.add("request " + content + "/" + command);
                return Result.OK;
            }
        });
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                transport.processInput();
            }
        });
        receiver.setDaemon(true);
        receiver.start();

        assertEquals("relay's challenge routed to the content 1 handler", "data 1/1", next(events));

        List codecs = new ArrayList();
        codecs.add(Short.valueOf((short) 32));
        TransportProfile deflate = new TransportProfile(null, codecs, null, null);
        FeedEntry body = new FeedEntry();
        body.put(1, "hello relay");
        ResponseListener observer = new ResponseListener() {
            public void onResponse(TransportAddress address, Object token) { events.add("answered " + token); }
            public void onResponseWithCode(TransportAddress address, Object token, byte status) { events.add("nacked " + status); }
            public void onFailure(TransportAddress address, Object token) { events.add("failed " + token); }
        };
        TransportAddress relayAddress = new TransportAddress(0, 1, (byte) 0);
        Result sent = transport.sendData((byte) 0, relayAddress, (short) 254, (short) 4,
                body, observer, "token-1", false, false, (byte) 1, false, false, deflate);
        assertTrue(Result.isSuccess(sent));
        assertEquals("answered token-1", next(events));
        assertEquals(1, relay.getAcksSent());

        // A ping is answered by the relay and reaches the observer the same way.
        assertTrue(Result.isSuccess(transport.sendPing((byte) 0, relayAddress, observer, "ping-1", false, false)));
        assertEquals("answered ping-1", next(events));
    }

    private static String next(LinkedBlockingQueue<String> events) throws InterruptedException {
        String e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("transport event", e);
        return e;
    }

    /** Transport settings in memory, with no relay key. */
    static class Store implements PropertyStore {
        final TransportAddress root = new TransportAddress(0, 0, (byte) 0);
        final DeviceInfoMessage profile = new DeviceInfoMessage((short) 1, "client", "device", new ArrayList());
        short packetId = 1;

        public byte readByte(TransportAddress address) { return 0; }
        public Result readValue(byte id, TransportAddress base, boolean clone, TransportProfile def) { return Result.OK; }
        public TransportProfile readArray(byte id, TransportAddress address, Result[] values) { return null; }
        public short readShort(byte id, TransportAddress address, short profile) { return 0; }
        public void writeShort(byte id, TransportAddress address, short profile, short val) { }
        public void writeByte(TransportAddress address, byte value) { }
        public void writeValue(TransportAddress address, TransportProfile value) { }
        public void copyProperty(TransportAddress address, TransportAddress targetBase) { }
        public short readShortAlt(byte id, TransportAddress base, short profile) { return 0; }
        public void writeShortAlt(byte id, TransportAddress base, short setting, short offset) { }
        public TransportAddress getRoot() { return root; }
        public byte[] getBytes() { return null; }
        public byte[] getRawBytes() { return null; }
        public DeviceInfoMessage getStore() { return profile; }
        public synchronized short getVersion() { return packetId++; }
    }
}
