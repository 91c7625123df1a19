/*
 * Incremental parser for framed transport packets, each a two-byte magic value, a PacketHeader and
 * a payload of the size the header gives. parse runs a three-state machine whose state, offset and
 * buffer live in fields, so in non-blocking mode it can stop when no bytes are available and
 * continue on the next call. Each complete packet goes to the listener's onPacket, then reset
 * returns to the magic state. One magic value instead signals a keep-alive and stays in that
 * state.
 */
package com.pelvitec.provisioning;

import app.logging.TagLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class TransportParser {
    protected static final TagLogger logger = TagLogger
                    .forName("com.pelvitec.transport.Z7TransportProtocolParser");
    protected short magic = 0;
    protected byte[] payload = null;
    protected int offset = 0;
    protected int payloadLength = 0;
    protected PacketHeader header = null;
    /**
     * Must be set before parse, since every handler calls it without a null check.
     */
    protected TransportListener listener = null;

    private static final int ON_MAGIC = 0;
    private static final int ON_HEADER = 1;
    private static final int ON_PAYLOAD = 2;

    private static final int INITIAL_PAYLOAD_CAPACITY = 8192;

    protected int state = ON_MAGIC;
    protected int mode = 0;

    public void setListener(TransportListener listener) {
        this.listener = listener;
    }

    /** 0 blocks on the stream; any other mode stops once no bytes are available. */
    public void setInputMode(int mode) {
        this.mode = mode;
    }

    protected boolean hasMore(InputStream in) throws IOException {
        // In blocking mode the loop never ends on its own; it stops only when a read throws, such
        // as readShort's EOFException at end of stream.
        return (mode == 0) ? true : in.available() > 0;
    }

    public void parse(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        while (this.hasMore(in)) {
            switch (state) {
                case ON_MAGIC:
                    // check magic bytes
                    magic = din.readShort();
                    // offset counts magic and header bytes here, but handleHeader resets it to 0,
                    // so during the payload it indexes only into the payload buffer.
                    this.offset += 2;
                    handleMagic();
                    break;

                case ON_HEADER:
                    header = new PacketHeader();
                    header.read(din);
                    this.offset += header.getHeaderSize();
                    handleHeader();
                    break;

                case ON_PAYLOAD:
                    // The read is limited to the buffer's free space, so a large payload arrives
                    // over several passes, each growing the buffer once it is full.
                    growPayload();
                    int count = din.read(payload, offset,
                                    (payload != null ? payload.length : payloadLength) - offset);

                    if (count < 0) {
                        // InputStream read returning EOF, throw exception
                        throw new IOException("EOF return in InputStream.read");
                    } else if (logger.isFinestEnabled()) {
                        logger.finer("CE I/O thread read:" + count + " bytes");
                    }

                    this.offset += count;
                    // When offset reaches payloadLength the buffer is exactly full, because it
                    // never grows beyond payloadLength.
                    if (this.offset >= payloadLength)
                        handlePayload();
                    break;
            }
        }
    }

    public void reset() {
        this.offset = 0;
        this.payloadLength = 0;
        this.payload = null;
        this.header = null;

        this.setState(ON_MAGIC);
    }

    protected void handleMagic() throws IOException {
        if (magic == -9510) {
            // keep-alive response
            listener.onKeepaliveResponse();
            // A keep-alive has no header or payload, so the state stays on magic for the next
            // packet.
            this.offset = 0;
        } else if (magic == 31287) {
            listener.onMagicBytes();
            this.setState(ON_HEADER);
        } else {
            throw new IOException("unrecognized transport packet magic bytes");
        }
    }

    protected void handleHeader() {
        listener.onHeader(header);

        this.payloadLength = header.getPayloadSize();

        // The buffer starts at no more than 8192 bytes and growPayload enlarges it while reading;
        // a zero-length payload gets no buffer and is delivered at once.
        if (payloadLength > 0) {
            payload = new byte[Math.min(payloadLength, INITIAL_PAYLOAD_CAPACITY)];
        }
        this.offset = 0;
        this.setState(ON_PAYLOAD);
        if (payloadLength == 0)
            handlePayload();
    }

    protected void handlePayload() {
        DataInputStream din = null;
        // The listener gets null instead of a stream when the packet has no payload.
        if (payloadLength > 0)
            din = new DataInputStream(new ByteArrayInputStream(payload));
        listener.onPacket(header, din);
        this.reset();
    }

    protected void setState(int state) {
        this.state = state;
    }

    private void growPayload() {
        if (payload != null && offset >= payload.length && payload.length < payloadLength) {
            // Doubles the buffer, capped at payloadLength and computed in long so the doubling
            // cannot overflow int; a 20000-byte payload grows 8192, 16384, 20000.
            payload = Arrays.copyOf(payload, (int) Math.min(payloadLength, 2L * payload.length));
        }
    }
}
