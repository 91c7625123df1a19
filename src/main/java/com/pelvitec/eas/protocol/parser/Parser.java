/*
 * Pull tokenizer for WBXML: setInput consumes the header, then getNext reads one token at a time.
 * It tracks the code page, the nesting depth and the start token of each open element, and exposes
 * each result through public fields such as type, tag, text and num. Response parsers walk a
 * document with nextTag to find child elements, getValue, getValueInt or getStream to read an
 * element's content and its closing END, and skipTag to pass over elements they ignore. Each
 * instance holds one stream's state.
 */
package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.EasException;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.activesync.logging.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Parser {
	public final static int START_DOCUMENT = 0;
	public final static int END_DOCUMENT = 3;
	public final static int DONE = 1;
	public final static int START = 2;
	public final static int END = 3;
	public final static int TEXT = 4;
	
	private final static int TAG_BASE = 5;
	private static final String LOG_TAG = "EAS Parser";

	/**
	 * Tag names per code page, indexed by page number and used only for logging; pages with no
	 * names in Tags.pages stay null.
	 */
	private static String[][] tagTables = new String[24][];
	private String[] tagTable;
	private static final int MAX_DEPTH = 128;
	/**
	 * Integer.MIN_VALUE, which no byte value or -1 from read() can equal, marks the lookahead byte
	 * as not yet read.
	 */
	private static final int NOT_FETCHED = 0x80000000;
	
	private ArrayList<Integer> captureArray;
	private boolean capture = false;
	
	private int nextId = NOT_FETCHED;
	/**
	 * Set by a start token without the 0x40 content bit; the next getNext then reports END without
	 * reading a byte.
	 */
	private boolean noContent;
	private int depth;
	public  int page;

	public  String name;
	public  int startTag;
	public  int endTag = NOT_ENDED;
	public  String text;
	public  InputStream valueStream;
	public  int num;
	public  int type;
	public  int tag;
	private InputStream in;
	private final String[] nameArray = new String[MAX_DEPTH];
	private final int[] startTagArray = new int[MAX_DEPTH];
	
	private boolean logging = sLog != null;

	private static final int NOT_ENDED = 0x80000000;
	private static final int EOF_BYTE = -1;
	
	private static Logger2 sLog = null;

	static {
		sLog = LoggerRegistry.getLogger("_AS-XML_");

		for (int i = 0; i < Tags.pages.length; i++) {
			final String[] page = Tags.pages[i];
			if (page.length > 0) {
				tagTables[i] = page;
			}
		}
	}

	public void captureOn() {
		capture = true;
		captureArray = new ArrayList<Integer>();
	}

	/**
	 * For an empty element the END is already consumed and "" is returned; otherwise the text is
	 * taken and the closing END must follow at once.
	 */
	public String getValue() throws IOException {
		String val;
		getNext(false);
		if (type == END) {
			if (logging) {
				log("No value for tag: " + tagName(startTag));
			}
			val = "";
		} else {
			val = text;
			readClosingTag();
		}

		return val;
	}
	
	/**
	 * Throws if anything but END follows a value, so an element holding text followed by a child
	 * element is rejected.
	 */
	private void readClosingTag() throws IOException{
		getNext(false);
		if (type != END) {
			throw new IOException("No END found!");
		}

		endTag = startTag;		
	}
	
	/**
	 * Returns null for an empty element. Otherwise the stream's listener consumes the closing END
	 * once the terminator is read, so the caller must read the stream to its end before the next
	 * token is fetched.
	 */
	public InputStream getStream() throws IOException {
		InputStream stream;
		getNext(false, true);
		if (type == END) {
			if (logging) {
				log("No value for tag: " + tagName(startTag));
			}
			stream = null;
		} else {
			stream = valueStream;
		}

		return stream;
	}	

	public int getValueInt() throws IOException {
		int val;
		getNext(true);
		if (type == END) {
			val = 0;
		} else {
			val = num;
			readClosingTag();			
		}

		return val;
	}
	
	/**
	 * Returns either END or the full tag of the next start element as page | token, e.g. code page
	 * 18 (18 << 6 = 1152) with token 22 gives 1174.
	 */
	public int nextTag(final int endingTag) throws IOException {
		// Only the token bits are kept, so nextTag(1174) stores 22, the same form getNext uses for
		// startTag.
		this.endTag = endingTag & 63;

		while (getNext(false) != DONE) {
			if (type == START) {
				tag = (page | startTag);
				return tag;
			} else if ((type == END) && (startTag == endTag)) {
				return END;
			}
		}

		if (endTag != 0) {
			throw new EodException();
		}

		return END;
	}

	/**
	 * Consumes tokens up to an END whose start token equals the current element's; for an empty
	 * element that is the synthesized END. Running out of input throws EofException.
	 */
	public void skipTag() throws IOException {
		final int thisTag = startTag;
		while (getNext(false) != DONE) {
			if ((type == END) && (startTag == thisTag)) {
				return;
			}
		}

		throw new EofException();
	}
	
	public int nextToken() throws IOException {
		getNext(false);
		return type;
	}

	/**
	 * Header fields are read and discarded; the code page starts at 0 and all token state is reset
	 * for the new stream.
	 */
	public void setInput(final InputStream is) throws IOException {
		depth = 0;
		endTag = NOT_ENDED;
		nextId = NOT_FETCHED;
		startTag = 0;
		type = START_DOCUMENT;
		page = 0;
		tag = 0;
		name = null;
		text = null;
		noContent = false;
		num = 0;
		in = is;

		/* version */ readByte();
		/* rootPublicId */ readMultiByteInt();
		/* charSet */ readMultiByteInt();
		/* strLen */ readMultiByteInt();
		
		tagTable = tagTables[0];
	}
	
	void resetInput(final InputStream is) {
		in = is;
	}
	
	void log(final String logStr) {
		if (logging ) {
			StringBuilder b = new StringBuilder(logStr.length() + depth);
			for (int i = 0; i < depth; i++) {
				b.append('\t');
			}
			b.append(logStr);
			sLog.i(LOG_TAG, b.toString());
		}
	}
	
	public class EodException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	public class EofException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	private final int getNext(boolean asInt) throws IOException {
		return getNext(asInt, false);
	}
	
	private final int getNext(boolean asInt, boolean asStream) throws IOException {
		final int saveEndTag = endTag;
		// Depth is decremented on the call after an END, so while an END is current, depth still
		// indexes the element it closes.
		if (type == END) {
			depth--;
		} else {
			endTag = NOT_ENDED;
		}
		
		if (noContent) {
			type = END;
			noContent = false;
			endTag = saveEndTag;
			return type;
		}
		
		text = null;
		name = null;
		int id = nextId();
		// 0 is SWITCH_PAGE: the next byte selects the code page
		while (id == 0) {
			nextId = NOT_FETCHED;
			final int pg = readByte();
			if (pg >= tagTables.length) {
				throw new IOException("Unknown code page: " + pg);
			}
			// page holds the page number shifted into bits 6 and up, ready to OR with a 6-bit
			// token; e.g. page 5 gives 320.
			page = pg << 6;
			tagTable = tagTables[pg];
			id = nextId();
		}

		nextId = NOT_FETCHED;

		switch (id) {
		case EOF_BYTE:
			type = DONE;
			break;
			
		case 3: // STR_I
			type = TEXT;
			if (asStream) {
				valueStream = readAsStream();
			} else if (asInt) {
				num = readInlineInt();
			} else {
				text = readInlineString();
			}
			
			if (logging) {
				this.name = tagName(startTag);
				log(name + ": " + (asStream ? "INLINE_STRING_STREAM" : (asInt ? Integer.toString(num) : text)));
			}
			break;
			
		case 1: // END
			type = END;
			if (logging) {
				this.name = nameArray[depth];
				log("</" + name + '>');
			}
				
			startTag = endTag = startTagArray[depth];
			break;
			
		default:
			type = START;
			// The low 6 bits are the token and bit 0x40 marks content: 0x45 is token 5 with
			// children or text, 0x05 is token 5 empty.
			startTag = id & 63;
			noContent = (id & 64) == 0;

			depth++;
			if (depth >= MAX_DEPTH)
			{
				throw new IOException("maxium tag depth exceeded");
			}
			
			if (logging && startTag - TAG_BASE >= 0) {
				this.name = tagName(startTag);
				log('<' + name + '>');
				nameArray[depth] = name;
			}
			
			startTagArray[depth] = startTag;
		}
		return type;
	}
	
	private String tagName(final int tagId) {
		// Tokens start at 5 in the name tables, so token 5 is index 0; unknown tokens or pages
		// print as numbers.
		final int index = tagId - TAG_BASE;
		if (tagTable == null || index < 0 || index >= tagTable.length) {
			return Integer.toString(tagId);
		}
		return tagTable[index];
	}

	private InputStream readAsStream() throws IOException {
		// The listener logs bulk reads and, guarded by mCompleted, reads the element's closing END
		// only once, whether completion is reported by a single-byte read or a bulk read.
		return new WBXMLInlineStringInputStream(in, new IStreamListener() {
			private boolean mCompleted;

			@Override
			public void onClose() throws IOException {
				LoggerRegistry.getDefaultLogger().v("InlineStringInputStream", "stream closed");
			}

			@Override
			public void onByteRead(int i) {
			}

			@Override
			public void onBytesRead(byte[] bytes, int len) {
				log(new String(bytes, 0, len));
			}

			@Override
			public void onReadComplete() throws IOException {
				if (!mCompleted) {
					LoggerRegistry.getDefaultLogger().v("InlineStringInputStream", "end of stream");
					mCompleted = true;
					readClosingTag();
				}
			}
		});
	}
	
	private int read() throws IOException {
		final int i = in.read();
		if (capture) {
			captureArray.add(i);
		}
		return i;
	}
	
	private int nextId() throws IOException {
		if (nextId == NOT_FETCHED) {
			nextId = read();
		}
		return nextId;
	}

	private int readByte() throws IOException {
		final int i = read();
		if (i == EOF_BYTE) {
			throw new EofException();
		}

		return i;
	}
	
	/**
	 * Parses decimal digits up to the 0 terminator with an optional leading '-', e.g. the bytes
	 * '-', '4', '2', 0 give -42; any other byte throws.
	 */
	private int readInlineInt() throws IOException {
		int result = 0;
		boolean firstByte = true;
		boolean isNegative = false;
		while (true) {
			final int i = readByte();
			if (i == 0) {
				break;
			}
			if (firstByte) {
				if (i == '-'){
					isNegative = true;
					continue;
				}
				firstByte = false;
			}
			if ((i >= '0') && (i <= '9')) result = (result * 10) + (i - '0');
			else {
				throw new IOException("Non integer");
			}
		}
		return isNegative ? -result : result;
	}
	/**
	 * Each byte adds 7 bits, most significant first, while its high bit is set: 0x81 0x02 gives 1
	 * * 128 + 2 = 130.
	 */
	private int readMultiByteInt() throws IOException {
		int result = 0;

		while (true) {
			final int i = readByte();
			result = (result << 7) | (i & 127);
			if ((i & 128) == 0) {
				break;
			}
		}
		return result;
	}
	/**
	 * Collects bytes up to the 0 terminator and decodes them as UTF-8; end of input before the
	 * terminator throws EofException.
	 */
	private String readInlineString() throws IOException {
		final ByteArrayOutputStream os = new ByteArrayOutputStream(256);
		while (true) {
			final int i = read();
			if (i == 0) {
				break;
			}
			if (i == -1) {
				throw new EofException();
			}
			os.write(i);
		}
		os.flush();
		String res = os.toString("UTF-8");
		os.close();
		return res;
	}

	/**
	 * Called by a streamed inline string's handler when the string's terminator is read.
	 */
	public void endInlineString() throws IOException {
		readClosingTag();
	}

	public void addText(String t) {
		log(t);
	}

	// The same reads under the names that the sync parsers (calendar/sync) use.

	public int advance(final int endingTag) throws IOException {
		return nextTag(endingTag);
	}

	public void skip() throws IOException {
		skipTag();
	}

	public String readText() throws IOException {
		return getValue();
	}

	public int readInt() throws IOException {
		return getValueInt();
	}

	protected void checkStartDocumentTag(final int tag) throws EasException, IOException {
		if (nextTag(START_DOCUMENT) != tag) {
			throw new EasException(EasException.CODE_WBXML_FORMAT_ERROR, "WBXML format error");
		}
	}

	/**
	 * Presents an inline string's bytes as a stream that ends at its 0 terminator. It consumes the
	 * terminator, reports it as -1, and leaves the underlying stream positioned after it.
	 */
	private static class WBXMLInlineStringInputStream extends InputStream {
		private boolean isClosed;
		/**
		 * True during a bulk read, so the per-byte read() calls made by InputStream's default bulk
		 * read skip their callbacks and the bulk path reports once.
		 */
		private boolean isSelfCall;
		private boolean isEof;
		private InputStream in;
		private IStreamListener mListener;

		public WBXMLInlineStringInputStream(final InputStream is, IStreamListener listener) {
			in = is;
			mListener = listener;
		}

		@Override
		public int read() throws IOException {
			if (isClosed) {
				throw new IOException("Attempt to read from closed stream");
			} else {
				if (isEof) {
					return EOF_BYTE;
				}

				int i = in.read();
				if (mListener != null && !isSelfCall) {
					mListener.onByteRead(i);
				}
				if (i == 0) {
					isEof = true;
					if (mListener != null && !isSelfCall) {
						mListener.onReadComplete();
					}
					return EOF_BYTE;
				} else {
					return i;
				}
			}
		}
		
		@Override
		public int read(byte[] b, int offset, int length) throws IOException {
			this.isSelfCall = true;
			try {
				int read = super.read(b, offset, length);
				if (mListener != null) {
					if (read != EOF_BYTE) {
						mListener.onBytesRead(Arrays.copyOfRange(b, offset, offset + read), read);
					}
					// A bulk read that stops at the terminator returns its count with isEof set,
					// so completion is reported here too. A later read returning -1 reports it
					// again, which the listener's flag absorbs.
					if (read == EOF_BYTE || isEof) {
						mListener.onReadComplete();
					}
				}
				return read;
			} finally {
				this.isSelfCall = false;
			}
		}

		@Override
		public int available() throws IOException {
			return in.available();
		}

		
		@Override
		public void close() throws IOException {
			// Closing only marks this view closed and notifies the listener; the underlying stream
			// stays open for the parser.
			if (!isClosed) {
				isClosed = true;
				if (mListener != null) {
					mListener.onClose();
				}
			}
		}
		
		@Override
		public synchronized void reset() throws IOException {
			throw new IllegalStateException("Not allowed to reset this stream");
		}
	}
}
