/*
 * Wraps a byte stream and reports what is read to a WbxmlHandler. Single-byte reads go to onTag,
 * and bulk reads go to onText as one chunk. A zero byte ends the stream and triggers onEnd.
 * Closing reports onClose once and makes any further read fail.
 */
package com.pelvitec.eas.wbxml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class NotifyingInputStream extends InputStream {
	private InputStream source;
	private WbxmlHandler listener;
	private boolean finished, closed, notifying;

	public NotifyingInputStream(InputStream stream, WbxmlHandler listener) {
		source = stream;
		this.listener = listener;
	}

	@Override
	public int read() throws IOException {
		int tag;

		if (closed)
			throw new IOException("Attempt to read from closed stream");

		if (finished)
			return -1;

		tag = source.read();
		if (listener != null && !notifying)
			listener.onTag(tag);

		if (tag == 0) {
			finished = true;
			if (listener != null && !notifying)
				listener.onEnd();
			return -1;
		}

		return tag;
	}

	public int read(byte[] buf, int off, int len) throws IOException {

		int count;

		// The inherited bulk read loops over read(), so this flag stops those per-byte calls from
		// reporting tags or onEnd; the chunk and the end are reported below instead.
		notifying = true;
		try {
			count = super.read(buf, off, len);

			if (listener != null) {
				if (count != -1)
					listener.onText(off == 0 ? buf : Arrays.copyOfRange(buf, off, off + count), count);

				if (count == -1 || finished)
					listener.onEnd();
			}
		} finally {
			notifying = false;
		}

		return count;
	}

	@Override
	public int available() throws IOException {
		return source.available();
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			if (listener != null)
				listener.onClose();
		}
	}

	@Override
	public synchronized void reset() {
		throw new IllegalStateException("Not allowed to reset this stream");
	}
}
