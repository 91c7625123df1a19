/*
 * Writes WBXML to an output stream: the stream constructor or setOutputStream writes the header,
 * then start, end, text, data and writeBLOB emit tokens while tracking nesting depth and the
 * current code page. A start is held as a pending tag until the next call shows whether it has
 * content, so end() straight after start() writes a content-less tag and no END byte. Calls chain
 * by returning this, and done() checks that every started tag was ended.
 */
package com.pelvitec.eas.protocol.parser;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.codec.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerializerCore {
	private static final String LOG_TAG = "EAS Serializer";
	private static Logger2 mLog = LoggerRegistry.getLogger("_AS-XML_");
	private final static int NOT_PENDING = -1;
	
	private OutputStream mOutStream;
	private int mTagDepth;
	private boolean mLogging = mLog != null;
	/**
	 * Full tag (page << 6 | token) of the last start not yet written, or -1.
	 */
	private int mPendingTag = NOT_PENDING;
	/**
	 * Last code page written; it starts at 0, matching a reader's initial page, so page 0 tags
	 * need no SWITCH_PAGE.
	 */
	private int tagPage;
	private String[] fLogNameStack = new String[20];

	public SerializerCore() {
	}

	public SerializerCore(final OutputStream outs) {
		setOutputStream(outs);
	}

	protected void setOutputStream(final OutputStream outs) {
		mOutStream = outs;

		try {
			mOutStream.write(3); // WBXML version
			mOutStream.write((byte)1); // WBXML-Document-public-id: "unknown or missing public identifier"
			mOutStream.write(106); // UTF-8 (IANA: MIBenum)
			
			writeInteger(0); // String table length
		} catch (java.io.IOException e) {
		}
	}

	void log(final String logStr) {
		StringBuilder b = new StringBuilder(logStr.length() + mTagDepth);
		for (int i = 0; i < mTagDepth; i++) {
			b.append('\t');
		}
		b.append(logStr);
		mLog.i(LOG_TAG, b.toString());
	}

	public void done() throws IOException {
		if (mTagDepth != 0) {
			throw new IOException("Done received with unclosed tags");
		}
	}

	public SerializerCore writeBLOB(byte[] blob) throws IOException {
		mOutStream.write(195); // OPAQUE
		// Length goes out as a WBXML multi-byte integer, e.g. 300 becomes 0x82 0x2C.
		writeInteger(blob.length);
		mOutStream.write(blob);
		return this;
	}
	
	public SerializerCore writeBLOB(final int tag, final InputStream is) throws IOException {
		start(tag);
		mOutStream.write(195); // OPAQUE
		// The length written comes from available(), so the stream must report all of its
		// remaining bytes there.
		int len = is.available();
		writeInteger(len);
		IoUtils.copy(is, mOutStream);
		end();
		return this;
	}
	
	public SerializerCore writeBLOB(final int tag, final byte[] byteArray) throws IOException {
		return start(tag).writeBLOB(byteArray).end();
	}
	
	public void checkPendingTag(final boolean degenerated) throws IOException {
		if (mPendingTag != NOT_PENDING) {
			// E.g. 1174 splits into page 18 and token 22, written as 86 (22 | 0x40) with content
			// or as 22 when empty.
			final int page = mPendingTag >> 6;
			final int tag = mPendingTag & 0x3F; // get 6 bits
			if (page != tagPage) {
				tagPage = page;
				mOutStream.write(0); // SWITCH_PAGE
				mOutStream.write(page);
			}
			mOutStream.write(degenerated ? tag : (tag | 64));
			if (mLogging) {
				String pendingTagName = Tags.pages[page][tag-5];
				fLogNameStack[mTagDepth] = pendingTagName;
				log("<" + pendingTagName + '>');
			}
			
			mPendingTag = NOT_PENDING;
		}
	}

	public SerializerCore start(final int tag) throws IOException {
		checkPendingTag(false);
		mPendingTag = tag;
		mTagDepth++;
		return this;
	}

	public SerializerCore endAll() throws IOException {
		while (mTagDepth > 0) {
			end();
		}
		return this;
	}

	public SerializerCore end() throws IOException {
		// A tag still pending here had no content, so it is closed by writing it without the
		// content bit.
		if (mPendingTag >= 0) {
			checkPendingTag(true);
		} else {
			mOutStream.write(1); // END
		}

		if (mLogging) {
			log("</" + fLogNameStack[mTagDepth] + '>');
		}
		mTagDepth--;
		return this;
	}
	
	public SerializerCore tag(int t) throws IOException {
		return start(t).end();
	}

	/* Convenience method for string data */
	public SerializerCore data(final int tag, final String value) throws IOException {
		if (value == null && mLogging) {
			log("Writing null data for tag: " + tag);
		}
		return start(tag).text(value).end();
	}

	public SerializerCore data(final int tag, final int value) throws IOException {
		return data(tag, String.valueOf(value));
	}

	/**
	 * Writes the text as an inline string for the pending tag.
	 * 
	 * @param text
	 *            the text that will become character data
	 */

	public SerializerCore text(final String text) throws IOException {
		if (text == null && mLogging) {
			log("Writing null text for pending tag: " + mPendingTag);
		}
		
		checkPendingTag(false);
		mOutStream.write(3); // STR_I
		writeLiteralString(text);
		if (mLogging) {
			log(text);
		}
		return this;
	}

	/**
	 * Splits the value into 7-bit groups, least significant first, then writes them reversed with
	 * the high bit set on all but the last: 130 becomes 0x81 0x02.
	 */
	private void writeInteger(int i) throws IOException {
		final byte[] buf = new byte[5];
		int idx = 0;
		do {
			buf[idx++] = (byte) (i & 0x7f);
			i >>= 7;
		} while (i != 0);
		while (idx > 1) {
			mOutStream.write(buf[--idx] | 0x80);
		}
		mOutStream.write(buf[0]);
		
		if (mLogging) {
			log(Integer.toString(i));
		}
	}

	/**
	 * The 0 terminator is what a reader's inline string scan stops at.
	 */
	private void writeLiteralString(final String str) throws IOException {
		mOutStream.write(str.getBytes("UTF-8"));
		mOutStream.write(0); // string terminator
	}


}
