package standin.relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push relay (not the product's relay: a plain loopback server for runs and
 * tests). It speaks the client's transport framing (magic 0x7A37, version, opcode, size, source
 * and destination addresses, relay hint; 0xDADA keepalives), sends the registration challenge
 * when a client connects, answers RegisterDiffieHellman (content 1, command 4) with its own
 * Diffie-Hellman keys (RFC 3526 2048-bit MODP group, generator 2) and the client's profile, takes
 * challenge responses (content 1, command 2), answers keepalives and pings, and acknowledges
 * every data packet that asks for an ack. It takes report uploads (reporting content) and
 * acknowledges them, and serves chunked downloads (data transfer content) of the attachments
 * handed to it with putAttachment, as the mail server behind a relay would hold them. Payload maps
 * use the client's value encoding (one type byte, then the value). It reaches no mail or IM
 * network.
 *
 * Start: java -cp target/classes standin.relay.RelayStandIn [port] (default 4244, the port that
 * the app pushes from general_relay_port; 0 = any free port); it listens on 127.0.0.1 only.
 */
public class RelayStandIn {

    static final short MAGIC = 0x7A37;
    static final short KEEPALIVE = (short) 0xDADA;
    static final byte OP_DATA = 0, OP_ACK = 1, OP_NACK = 2, OP_PING = 3;

    /** The relay's directory service: device 1 of the client's NOC brand, instance 0. */
    static final int RELAY_DEVICE = 1;

    /** The reporting content: the client uploads record blocks to the reporting service. */
    static final short REPORTING = 0x121;

    /** The data transfer content: chunked downloads and uploads. */
    static final short DATA_TRANSFER = 254;

    /** The request's key that names the attachment (the client's attachment name field). */
    static final int KEY_ATTACHMENT_NAME = 3049;

    static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    static final int KEY_BYTES = 256;

    // Value type bytes of the client's encoding (com.pelvitec.util.Serializer).
    static final int T_NULL = 0, T_INT = 1, T_LONG = 2, T_SHORT = 3, T_BYTE = 4, T_BOOLEAN = 5, T_STRING = 6,
            T_BYTES = 7, T_DATE = 8, T_MAP = 9, T_LIST = 10, T_PRESENCE = 11, T_INTS = 12, T_LONGS = 13,
            T_FAILURE = 14, T_RESULT = 15, T_SHORTS = 16, T_TABLE = 17, T_CHAR = 18, T_DOUBLE = 19, T_FLOAT = 20;

    private final SecureRandom random = new SecureRandom();
    private final BigInteger privateKey;
    private final byte[] publicKey;
    private ServerSocket server;
    private Thread acceptor;
    private final List<Socket> clients = new ArrayList<Socket>();

    private volatile int registrations;
    private volatile int challengeResponses;
    private volatile int keepalives;
    private volatile int acksSent;
    private volatile int reportsReceived;
    /** Attachments behind the relay, by file name: what the mail server would hand the relay. */
    private final Map<String, byte[]> attachments = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

    public RelayStandIn() {
        privateKey = new BigInteger(256, random).setBit(255);
        publicKey = toBytes(G.modPow(privateKey, P));
    }

    public static void main(String[] args) throws IOException {
        RelayStandIn relay = new RelayStandIn();
        relay.start(args.length > 0 ? Integer.parseInt(args[0]) : 4244);
        System.out.println("relay stand-in listening on 127.0.0.1:" + relay.getPort());
    }

    public synchronized void start(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "relay-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        dropClients();
    }

    /** Closes the clients' sockets, as a relay that drops its links; it keeps listening. */
    public void dropClients() {
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            clients.clear();
        }
    }

    /** Clients that completed the Diffie-Hellman registration. */
    public int getRegistrations() {
        return registrations;
    }

    public int getChallengeResponses() {
        return challengeResponses;
    }

    public int getKeepalives() {
        return keepalives;
    }

    public int getAcksSent() {
        return acksSent;
    }

    /** Makes an attachment available for download (data transfer content) under its file name. */
    public void putAttachment(String name, byte[] data) {
        attachments.put(name, data);
    }

    /** Report uploads (reporting content) taken and acknowledged. */
    public int getReportsReceived() {
        return reportsReceived;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "relay-standin-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client: challenge first, then answer what comes until the socket closes. */
    void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            Address client = new Address(0, 0);
            Address relay = new Address(0, RELAY_DEVICE);
            sendChallenge(out, relay, client);
            short nextId = 1;
            while (true) {
                short magic = in.readShort();
                if (magic == KEEPALIVE) {
                    keepalives++;
                    synchronized (out) {
                        out.writeShort(KEEPALIVE);
                        out.flush();
                    }
                    continue;
                }
                if (magic != MAGIC) {
                    throw new IOException("bad magic " + magic);
                }
                Header h = Header.read(in);
                byte[] body = new byte[h.size - h.headerSize];
                in.readFully(body);
                if (h.opcode == OP_DATA) {
                    onData(out, h, body);
                } else if (h.opcode == OP_PING) {
                    onPing(out, h, body);
                }
                // Acks, nacks and status packets from the client need no answer.
            }
        } catch (EOFException | SocketException e) {
            // client went away
        } catch (IOException e) {
            System.err.println("relay stand-in: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void sendChallenge(DataOutputStream out, Address from, Address to) throws IOException {
        Map<Integer, Object> args = new LinkedHashMap<Integer, Object>();
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        args.put(2, challenge);
        sendData(out, from, to, (short) 1, (short) 0x1, (short) 1, (short) 1, args);
    }

    private void onData(DataOutputStream out, Header h, byte[] body) throws IOException {
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
        short packetId = b.readShort();
        int flags = (b.readShort() & 0xFFFF) >> 2;
        if ((flags & 8) != 0) {
            b.readShort();
        }
        int codecBytes = b.readUnsignedByte();
        if ((flags & 1) != 0) {
            sendAck(out, h, packetId);
        }
        if (codecBytes != 0) {
            // Encoded (compressed or encrypted) traffic after registration: acknowledged only.
            return;
        }
        b.skipBytes(codecBytes);
        short contentId = b.readShort();
        short commandId = b.readShort();
        if (contentId == REPORTING && commandId == 1) {
            onReport(out, h, packetId, b.available());
            return;
        }
        Object payload = b.available() > 0 ? readValue(b) : null;
        if (contentId == DATA_TRANSFER && (flags & 0x10) != 0 && payload instanceof Map) {
            onTransfer(out, h, packetId, commandId, (Map) payload);
        } else if (contentId == 1 && commandId == 4 && payload instanceof Map) {
            onRegister(out, h, packetId, (Map) payload);
        } else if (contentId == 1 && commandId == 2) {
            challengeResponses++;
        }
    }

    /** RegisterDiffieHellman: answer with our keys and the client's profile (content 1, command 5). */
    private void onRegister(DataOutputStream out, Header h, short packetId, Map args) throws IOException {
        byte[] clientKey = (byte[]) args.get(6);
        Object profile = args.get(19);
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        if (clientKey == null || profile == null) {
            sendData(out, h.destination, h.source, (short) 1, (short) 9, packetId, (short) 0x20, response);
            return;
        }
        BigInteger ephemeral = new BigInteger(256, random).setBit(255);
        response.put(6, publicKey);
        response.put(7, toBytes(G.modPow(ephemeral, P)));
        response.put(19, profile);
        sendData(out, h.destination, h.source, (short) 1, (short) 5, packetId, (short) 0x20, response);
        registrations++;
    }

    /**
     * A report upload (reporting content, command 1: record blocks). The relay takes every
     * record: its answer (command 2) carries an empty result, which tells the client that no
     * record failed.
     */
    private void onReport(DataOutputStream out, Header h, short packetId, int size) throws IOException {
        if (size <= 0) {
            return;
        }
        reportsReceived++;
        sendData(out, h.destination, h.source, REPORTING, (short) 2, packetId, (short) 0x20,
                new LinkedHashMap<Integer, Object>());
    }

    /**
     * A data transfer request: download info (command 1, answered by 2 with the total size),
     * download chunk (4: offset 6 and size 7, answered by 5 with the total, the bytes and whether
     * it is the last chunk) and download cancel (7, answered by 8). A download of an attachment the
     * relay doesn't hold fails (3, or 6 for a chunk) with a failure in field 4.
     */
    private void onTransfer(DataOutputStream out, Header h, short packetId, short commandId, Map args)
            throws IOException {
        Object id = args.get(2);
        Object name = id instanceof Map ? ((Map) id).get(KEY_ATTACHMENT_NAME) : null;
        byte[] data = name == null ? null : attachments.get(name);
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        // Answers name the content whose data is transferred, as the request named it.
        response.put(1, args.get(1));
        short answer;
        if (commandId == 7) {
            answer = 8;
        } else if (data == null) {
            response.put(4, new FailureValue(1, "attachment not found: " + name));
            answer = (short) (commandId == 1 ? 3 : 6);
        } else if (commandId == 1) {
            response.put(5, data.length);
            answer = 2;
        } else if (commandId == 4) {
            int offset = (Integer) args.get(6);
            int end = Math.min(data.length, offset + (Integer) args.get(7));
            byte[] chunk = new byte[Math.max(0, end - offset)];
            System.arraycopy(data, offset, chunk, 0, chunk.length);
            response.put(5, data.length);
            response.put(9, chunk);
            response.put(8, end >= data.length);
            answer = 5;
        } else {
            return;
        }
        sendData(out, h.destination, h.source, DATA_TRANSFER, answer, packetId, (short) 0x20, response);
    }

    private void onPing(DataOutputStream out, Header h, byte[] body) throws IOException {
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
        short packetId = b.readShort();
        short flags = b.readShort();
        if ((flags & 1) != 0) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(packetId);
        d.writeShort(flags | 1);
        send(out, OP_PING, h.destination, h.source, bytes.toByteArray());
    }

    private void sendAck(DataOutputStream out, Header h, short packetId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeShort(packetId);
        acksSent++;
        send(out, OP_ACK, h.destination, h.source, bytes.toByteArray());
    }

    private void sendData(DataOutputStream out, Address from, Address to, short contentId, short commandId,
            short packetId, short flags, Map<Integer, Object> args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(packetId);
        d.writeShort(flags << 2);
        d.writeByte(0);
        d.writeShort(contentId);
        d.writeShort(commandId);
        writeValue(d, args);
        send(out, OP_DATA, from, to, bytes.toByteArray());
    }

    private void send(DataOutputStream out, byte opcode, Address from, Address to, byte[] body) throws IOException {
        synchronized (out) {
            out.writeShort(MAGIC);
            out.writeByte(1);
            out.writeByte(opcode);
            out.writeInt(25 + body.length);
            from.write(out);
            to.write(out);
            out.writeByte(0);
            out.write(body);
            out.flush();
        }
    }

    static byte[] toBytes(BigInteger v) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[KEY_BYTES];
        int copy = Math.min(raw.length, KEY_BYTES);
        System.arraycopy(raw, raw.length - copy, out, KEY_BYTES - copy, copy);
        return out;
    }

    /** An 8-byte transport address: brand and instance packed in one int, then the device id. */
    static final class Address {
        final int packedId;
        final int deviceId;

        Address(int packedId, int deviceId) {
            this.packedId = packedId;
            this.deviceId = deviceId;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(packedId);
            out.writeInt(deviceId);
        }

        static Address read(DataInputStream in) throws IOException {
            return new Address(in.readInt(), in.readInt());
        }
    }

    static final class Header {
        byte opcode;
        int size;
        int headerSize = 25;
        Address source;
        Address destination;

        /** Reads the rest of a header whose magic was already read; skips optional attributes. */
        static Header read(DataInputStream in) throws IOException {
            Header h = new Header();
            in.readByte();
            byte op = in.readByte();
            h.size = in.readInt();
            h.source = Address.read(in);
            h.destination = Address.read(in);
            in.readByte();
            if ((op & 0x80) != 0) {
                // optional attributes: a tag byte (high bit on the last one), then a variable
                // length number, seven bits a byte, high bit set on all but its last byte
                int tag;
                do {
                    tag = in.readUnsignedByte();
                    h.headerSize++;
                    int v;
                    do {
                        v = in.readUnsignedByte();
                        h.headerSize++;
                    } while ((v & 0x80) != 0);
                } while ((tag & 0x80) == 0);
            }
            h.opcode = (byte) (op & 0x7F);
            return h;
        }
    }

    static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(T_NULL);
        } else if (v instanceof Integer) {
            out.writeByte(T_INT);
            out.writeInt((Integer) v);
        } else if (v instanceof Boolean) {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Short) {
            out.writeByte(T_SHORT);
            out.writeShort((Short) v);
        } else if (v instanceof String) {
            byte[] b = ((String) v).getBytes("UTF-8");
            out.writeByte(T_STRING);
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof FailureValue) {
            out.writeByte(T_FAILURE);
            out.writeInt(((FailureValue) v).code);
            out.writeInt(0);
            writeValue(out, ((FailureValue) v).message);
        } else if (v instanceof byte[]) {
            out.writeByte(T_BYTES);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            out.writeByte(T_MAP);
            out.writeInt(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.writeInt((Integer) e.getKey());
                writeValue(out, e.getValue());
            }
        } else if (v instanceof Encoded) {
            out.write(((Encoded) v).bytes);
        } else {
            throw new IOException("cannot encode " + v.getClass());
        }
    }

    /** A failure value of the client's encoding: an error code and a message. */
    static final class FailureValue {
        final int code;
        final String message;

        FailureValue(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /** A value read from the client, kept in its encoded form to be sent back unchanged. */
    static final class Encoded {
        final byte[] bytes;

        Encoded(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Reads one value. Maps come back as Map (int keys), byte arrays as byte[]; any other value
     * is kept encoded.
     */
    static Object readValue(DataInputStream in) throws IOException {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(copy);
        int type = in.readUnsignedByte();
        c.writeByte(type);
        switch (type) {
            case T_NULL:
                return null;
            case T_INT:
                return in.readInt();
            case T_SHORT:
                return in.readShort();
            case T_BOOLEAN:
                return in.readBoolean();
            case T_STRING: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new String(b, "UTF-8");
            }
            case T_BYTES: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case T_MAP: {
                int n = in.readInt();
                Map<Integer, Object> m = new LinkedHashMap<Integer, Object>();
                for (int i = 0; i < n; i++) {
                    int key = in.readInt();
                    m.put(key, readValue(in));
                }
                return m;
            }
            default:
                copyRest(type, in, c);
                return new Encoded(copy.toByteArray());
        }
    }

    private static void copyRest(int type, DataInputStream in, DataOutputStream c) throws IOException {
        switch (type) {
            case T_INT: case T_FLOAT: c.writeInt(in.readInt()); break;
            case T_LONG: case T_DATE: case T_DOUBLE: c.writeLong(in.readLong()); break;
            case T_SHORT: case T_CHAR: c.writeShort(in.readShort()); break;
            case T_BYTE: case T_BOOLEAN: c.writeByte(in.readByte()); break;
            case T_STRING: {
                int n = in.readInt();
                c.writeInt(n);
                byte[] b = new byte[Math.max(n, 0)];
                in.readFully(b);
                c.write(b);
                break;
            }
            case T_RESULT: c.writeInt(in.readInt()); break;
            case T_SHORTS: for (int i = 0; i < 12; i++) c.writeShort(in.readShort()); break;
            case T_INTS: { int n = in.readInt(); c.writeInt(n); for (int i = 0; i < n; i++) c.writeInt(in.readInt()); break; }
            case T_LONGS: { int n = in.readInt(); c.writeInt(n); for (int i = 0; i < n; i++) c.writeLong(in.readLong()); break; }
            case T_LIST: { int n = in.readInt(); c.writeInt(n); for (int i = 0; i < n; i++) copyValue(in, c); break; }
            case T_PRESENCE: case T_TABLE: { int n = in.readInt(); c.writeInt(n); for (int i = 0; i < 2 * n; i++) copyValue(in, c); break; }
            case T_FAILURE: c.writeInt(in.readInt()); c.writeInt(in.readInt()); copyValue(in, c); break;
            default: throw new IOException("unknown value type " + type);
        }
    }

    private static void copyValue(DataInputStream in, DataOutputStream c) throws IOException {
        Object v = readValue(in);
        writeValue(c, v);
    }
}
