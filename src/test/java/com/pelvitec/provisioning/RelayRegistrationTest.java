package com.pelvitec.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.crypto.CryptoUtils;
import com.pelvitec.token.Result;
import com.pelvitec.util.Failure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.relay.RelayStandIn;

/**
 * The transport (framing, multiplexing) and ProvisioningHandler register a client with the relay
 * stand-in over loopback: challenge, Diffie-Hellman registration, derived key stored.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayRegistrationTest {

    private RelayStandIn relay;
    private Socket socket;

    @After
    public void tearDown() throws Exception {
        if (socket != null) socket.close();
        if (relay != null) relay.stop();
    }

    @Test
    public void registersWithRelayAndAnswersKeepalive() throws Exception {
        relay = new RelayStandIn();
        relay.start(0);
        socket = new Socket("127.0.0.1", relay.getPort());

        MemoryStore store = new MemoryStore();
        final ActivityTransport transport = new ActivityTransport(new DataOutputStream(socket.getOutputStream()),
                new DataInputStream(socket.getInputStream()), store);
        final CountDownLatch done = new CountDownLatch(1);
        final Failure[] outcome = new Failure[] { new Failure(com.pelvitec.util.ErrorCode.GENERAL) };
        new ProvisioningHandler(transport, store, 15) {
            public void onError(Failure error) { outcome[0] = error; done.countDown(); }
            public void onRequestError(Object context, Failure error) { outcome[0] = error; done.countDown(); }
            public void onErrorWithCode(Object context, Failure error, int nackcode) { outcome[0] = error; done.countDown(); }
            public void onRegistrationInvalid(Failure error) { outcome[0] = error; done.countDown(); }
            public void onChallengeInvalid(Failure error) { outcome[0] = error; done.countDown(); }
        };
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                transport.processInput();
            }
        });
        receiver.setDaemon(true);
        receiver.start();

        assertTrue("registration finished", done.await(20, TimeUnit.SECONDS));
        assertNull("registration succeeded", outcome[0]);
        assertEquals(1, relay.getRegistrations());
        assertNotNull("relay profile with a derived key stored", store.relayProfile);
        assertEquals(16, store.relayProfile.getKeyData().length);

        // A keepalive starts the reply clock; the relay's 0xDADA answer stops it again.
        assertTrue(Result.isSuccess(transport.sendHeartbeat()));
        assertTrue(transport.getKeepAliveTime() != 0);
        long until = System.currentTimeMillis() + 10000;
        while (transport.getKeepAliveTime() != 0 && System.currentTimeMillis() < until) Thread.sleep(20);
        assertEquals("keepalive answered", 0, transport.getKeepAliveTime());
        assertEquals(1, relay.getKeepalives());
    }

    /** The client's transport settings kept in memory: a fresh key pair, no relay key yet. */
    static class MemoryStore implements PropertyStore {
        final Object[] keys = CryptoUtils.generateKeyPair();
        final TransportAddress root = new TransportAddress(0, 0, (byte) 0);
        final DeviceInfoMessage profile = new DeviceInfoMessage((short) 1, "client", "device", new ArrayList());
        volatile TransportProfile relayProfile;
        short packetId = 1;

        public byte readByte(TransportAddress address) { return 0; }
        public Result readValue(byte id, TransportAddress base, boolean clone, TransportProfile def) { return Result.OK; }
        public TransportProfile readArray(byte id, TransportAddress address, Result[] values) { return relayProfile; }
        public short readShort(byte id, TransportAddress address, short profile) { return 0; }
        public void writeShort(byte id, TransportAddress address, short profile, short val) { }
        public void writeByte(TransportAddress address, byte value) { }
        public void writeValue(TransportAddress address, TransportProfile value) { relayProfile = value; }
        public void copyProperty(TransportAddress address, TransportAddress targetBase) { }
        public short readShortAlt(byte id, TransportAddress base, short profile) { return 0; }
        public void writeShortAlt(byte id, TransportAddress base, short setting, short offset) { }
        public TransportAddress getRoot() { return root; }
        public byte[] getBytes() { return (byte[]) keys[1]; }
        public byte[] getRawBytes() { return (byte[]) keys[0]; }
        public DeviceInfoMessage getStore() { return profile; }
        public synchronized short getVersion() { return packetId++; }
    }
}
