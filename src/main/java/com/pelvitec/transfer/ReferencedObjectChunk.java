/*
 * Reads one fixed byte range of a UriSource. Chunks of one source share its open stream and the
 * position recorded by setLength. A chunk that starts at or past that position reads forward on
 * the shared stream. A chunk that lies behind it, or finds too little buffered data, reopens the
 * source and seeks instead.
 */
package com.pelvitec.transfer;

import java.io.IOException;
import java.io.InputStream;

class ReferencedObjectChunk extends Chunk {

	final StreamChunkerFactory source;

	protected ReferencedObjectChunk(final StreamChunkerFactory source,
			final int offset, final int size, final int index, final UriSource v) {
		super(offset, size, index);
		this.source = source;
		setValue(v);
	}

	@Override
	public byte[] readBytes() throws IOException {
		byte result[] = null;
		// Without a source value, or when the stream must be reopened but the source has no path,
		// the result stays null.
		if (value != null) {
			// The lock keeps the shared stream and its recorded position consistent when chunks of
			// one source are read from different threads.
			synchronized (((UriSource) value)) {
				final byte buff[] = new byte[this.size];
				if (((UriSource) value).getStream() == null
						|| ((UriSource) value).getLength() > this.offset
						|| ((UriSource) value).getStream().available() < this.size) {
					// the shared stream cannot serve this chunk, read it from a freshly opened stream
					if (((UriSource) value).getPath() != null) {
						InputStream is = null;
						try {
							is = ((UriSource) value).openStream();
							// skip may return 0 before the end, so one byte is read to tell a
							// stall from end of stream; at end of stream the loop stops early.
							long skipped = 0;
							while (skipped < this.offset) {
								final long n = is.skip(this.offset - skipped);
								if (n > 0) {
									skipped += n;
								} else if (is.read() < 0) {
									break;
								} else {
									skipped++;
								}
							}
							int filled = 0;
							// If the stream ends early, the rest of buff stays zero and is still
							// returned at full size.
							while (filled < this.size) {
								final int n = is.read(buff, filled, buff.length - filled);
								if (n < 0)
									break;
								filled += n;
							}
						} finally {
							if (is != null)
								is.close();
						}
						result = buff;
					}
				} else {

					// The recorded length is the shared stream's position; for example, if the
					// last chunk ended at 4096 and this one starts at 8192, 4096 bytes are
					// skipped.
					if (((UriSource) value).getLength() < this.offset) {
						// move the shared stream forward to this chunk's offset
						long left = this.offset - ((UriSource) value).getLength();
						while (left > 0) {
							final long n = ((UriSource) value).getStream().skip(left);
							if (n > 0) {
								left -= n;
							} else if (((UriSource) value).getStream().read() < 0) {
								break;
							} else {
								left--;
							}
						}
					}
					int readBytes = ((UriSource) value).getStream()
							.read(buff);
					// One read may return fewer bytes than asked, so reads repeat until size bytes
					// are held.
					while (readBytes < this.size) {
						readBytes += ((UriSource) value).getStream().read(buff,
								readBytes, buff.length - readBytes);
					}
					((UriSource) value).setLength(this.offset + this.size);
					result = buff;
				}
			}
		}
		return result;
	}

	@Override
	public void writeBytes(final byte[] buff) {
		throw new IllegalArgumentException(
				"Not implemented! ReferencedObjectChunker is for read only");
	}
}
