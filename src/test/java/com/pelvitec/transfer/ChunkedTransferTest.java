package com.pelvitec.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.provisioning.DeviceInfoMessage;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PropertyStore;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportProfile;
import com.pelvitec.token.Result;
import com.pelvitec.util.Failure;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chunked data transfer on content 254: two transports on a loopback socket, each with the
 * transfer dispatcher registered for content 254 as ClientContext does, and bodies encoded by the
 * endpoints' codec list (AES, then deflate). The client downloads an attachment chunk by chunk from
 * the serving side, then cancels; failures come back as failure responses.
 */
@RunWith(RobolectricTestRunner.class)
public class ChunkedTransferTest {

    static final short ATTACHMENTS = 256;
    static final byte[] CONTENT = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();

    private final java.util.List<Socket> sockets = new ArrayList<Socket>();

    @After
    public void tearDown() throws Exception {
        for (Socket s : sockets) s.close();
    }

    @Test
    public void downloadsInChunksWithProgressAndCancels() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket clientSocket = new Socket("127.0.0.1", server.getLocalPort());
        Socket relaySocket = server.accept();
        server.close();
        sockets.add(clientSocket);
        sockets.add(relaySocket);

        TransportAddress clientRoot = new TransportAddress(0, 5, (byte) 0);
        TransportAddress relayRoot = new TransportAddress(0, 1, (byte) 0);
        FilterTransport client = start(clientSocket, clientRoot);
        FilterTransport relay = start(relaySocket, relayRoot);

        TransferFactory relayChannel = new TransferFactory(relay, (byte) 0, new TransportAddress(clientRoot));
        relay.registerDefaultHandler((byte) 0, (short) 254, relayChannel);
        final java.util.List<Object> cancelled = new ArrayList<Object>();
        relayChannel.getOrCreate(ATTACHMENTS).addDataProvider(new ChunkOperations() {
            public Result downloadInfo(Object id, int[] total, Object[] info) {
                if (!"att-1".equals(id)) return Result.NOT_HANDLED;
                total[0] = CONTENT.length;
                info[0] = "text/plain";
                return Result.OK;
            }

            public Result downloadChunk(Object id, int offset, int size, byte[][] data, int[] total, boolean[] last) {
                int n = Math.min(size, CONTENT.length - offset);
                data[0] = new byte[n];
                System.arraycopy(CONTENT, offset, data[0], 0, n);
                total[0] = CONTENT.length;
                last[0] = offset + n >= CONTENT.length;
                return Result.OK;
            }

            public Result cancel(Object id) {
                cancelled.add(id);
                return Result.OK;
            }
        });

        TransferFactory clientChannel = new TransferFactory(client, (byte) 0, new TransportAddress(relayRoot));
        client.registerDefaultHandler((byte) 0, (short) 254, clientChannel);
        TransferService attachments = clientChannel.getOrCreate(ATTACHMENTS);
        Events events = new Events();
        attachments.addDownloadListener(events);
        attachments.addUploadListener(events);

        assertTrue(Result.isSuccess(attachments.requestDownloadInfo("att-1")));
        assertEquals("info att-1 " + CONTENT.length + " text/plain", events.next());

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        java.util.List<String> progress = new ArrayList<String>();
        boolean last = false;
        while (!last) {
            assertTrue(Result.isSuccess(attachments.requestDownloadChunk("att-1", received.size(), 10)));
            String event = events.next();
            progress.add(event);
            received.write(events.lastData);
            last = event.endsWith("last");
        }
        assertArrayEquals(CONTENT, received.toByteArray());
        assertEquals(4, progress.size());
        assertEquals("chunk att-1 30 36 last", progress.get(3));

        assertTrue(Result.isSuccess(attachments.requestDownloadCancel("att-1")));
        assertEquals("cancelled att-1", events.next());
        assertEquals("att-1", cancelled.get(0));

        // An object no provider knows, and an upload the other side takes no data for, fail.
        attachments.requestDownloadInfo("missing");
        assertEquals("info failed missing", events.next());
        attachments.requestUploadInfo("log-1", 10, null);
        assertEquals("upload info failed log-1", events.next());
    }

    /** A content:// attachment whose stream arrives in parts (available() counts one part) is chunked whole. */
    @Test
    public void chunksAContentStreamThatArrivesInParts() throws Exception {
        android.net.Uri uri = android.net.Uri.parse("content://media/external/file/7");
        byte[] part = new byte[40000];
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new java.io.SequenceInputStream(
                        new java.io.ByteArrayInputStream(part), new java.io.ByteArrayInputStream(part)));
        Chunker chunker = StreamChunkerFactory.getInstance().createChunker(ListChunkMapFactory.getInstance());
        chunker.setChunkSize(32768);
        chunker.setTarget(new UriSource(org.robolectric.RuntimeEnvironment.getApplication(), uri.toString()));
        assertEquals(80000, chunker.getSize());
    }

    private static FilterTransport start(Socket socket, TransportAddress root) throws Exception {
        final FilterTransport transport = new FilterTransport(new DataOutputStream(socket.getOutputStream()),
                new DataInputStream(socket.getInputStream()), new Store(root));
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                transport.processInput();
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        return transport;
    }

    static class Events implements ChunkDownloadListener, UploadListener {
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        volatile byte[] lastData;

        String next() throws InterruptedException {
            String e = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("transfer event", e);
            return e;
        }

        public void onInfoDownloaded(Object id, int total, Object info) { queue.add("info " + id + " " + total + " " + info); }
        public void onInfoFailed(Object id, Failure failure) { queue.add((id.toString().startsWith("log") ? "upload " : "") + "info failed " + id); }
        public void onCanceled(Object id) { queue.add("cancelled " + id); }
        public void onCancelFailed(Object id, Failure failure) { queue.add("cancel failed " + id); }
        public void onChunkDownloaded(Object id, int offset, byte[] data, int total, boolean lastBlock) {
            lastData = data;
            queue.add("chunk " + id + " " + offset + " " + total + (lastBlock ? " last" : ""));
        }
        public void onChunkFailed(Object id, int offset, int size, Failure failure) { queue.add("chunk failed " + id); }
        public void onFinished(Object id, boolean broken) { queue.add("upload info " + id); }
        public void onFailed(Object id, Failure error) { queue.add("upload failed " + id); }
        public void onChunkProgress(Object id, int offset, int total, boolean last) { queue.add("upload chunk " + id); }
    }

    /** Transport settings in memory: both endpoints share one key and the codecs AES, deflate. */
    static class Store implements PropertyStore {
        static final byte[] KEY = "0123456789abcdef".getBytes();
        final TransportAddress root;
        final DeviceInfoMessage profile = new DeviceInfoMessage((short) 1, "client", "device", new ArrayList());
        short packetId = 1;

        Store(TransportAddress root) { this.root = root; }

        public byte readByte(TransportAddress address) { return 0; }
        public Result readValue(byte id, TransportAddress base, boolean clone, TransportProfile def) { return Result.OK; }
        public TransportProfile readArray(byte id, TransportAddress address, Result[] values) {
            java.util.List codecs = new ArrayList();
            codecs.add(Short.valueOf((short) 64));
            codecs.add(Short.valueOf((short) 32));
            return new TransportProfile(profile, codecs, KEY, null);
        }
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
