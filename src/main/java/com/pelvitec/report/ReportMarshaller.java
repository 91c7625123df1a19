/*
 * Encodes report rows into a size-limited packet on an OutputStream. Calls must follow
 * startPacket, then for each block startBlock, record() with appends and commit for each row, and
 * endBlock, then endPacket; assertState throws IllegalStateException on any other order, and reset
 * returns to the start. Each piece is first encoded into one shared buffer and copied to the
 * stream only if the running byte count, plus the bytes still needed to close the block and
 * packet, stays within maxSize, so a false return means nothing was written. RecordWriter checks
 * each field against the block's declared column tags, delta-encodes incremental columns against
 * the last committed row, and replaces dictionary strings by indexes into per-column dictionaries
 * written after the block.
 */
package com.pelvitec.report;

import com.pelvitec.util.EncoderByteArrayOutputStream;
import com.pelvitec.util.IntArrayMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of report format marshaller. 
 */
public class ReportMarshaller {

	/**
	 * {@link Logger} instance to be used inside
	 */
	private static final Logger logger = Logger.getLogger(ReportMarshaller.class);
	
	/**
	 * Size of internal buffer used for record field storing
	 */
	private static final int INITIAL_TMP_BUFFER_SIZE = 256;
	
	// row tags
	public static final int BYTE_TAG                   = 1;
	public static final int SHORT_TAG                  = 2;
	public static final int INT_TAG                    = 3;
	public static final int LONG_TAG                   = 4;
	public static final int ADAPTIVE_NUMERIC_TAG       = 5;
	public static final int STRING_TAG                 = 6;
	public static final int DICTIONARY_STRING_TAG      = 7;
	public static final int DATE_TAG                   = 8;
	public static final int INCREMENTAL_DATE_TAG       = 9;
	public static final int INCREMENTAL_NUMERIC_TAG    = 10;
	public static final int BLOB_TAG                   = 11;
	
	/**
	 * State: initial state
	 */
	private static final int STATE_NONE = 0;
	/**
	 * State: packet has been started
	 */
	private static final int STATE_PACKET = 1;
	/**
	 * State: block has been started
	 */
	private static final int STATE_BLOCK  = 2;
	
	/**
	 * Current marshaller state
	 */
	private int state = STATE_NONE;
	/**
	 * Maximum packet size in octets
	 */
	private long maxSize;
	/**
	 * Destination output
	 */
	private OutputStream os;
	/**
	 * Temporary buffer holding encoded data before it is dumped to the destination output
	 */
	private EncoderByteArrayOutputStream buf;
	/**
	 * Current number of bytes written into destination output
	 */
	private long written;
	/**
	 * Current record headers (size == number of columns)
	 */
	private int[] headers;
	/**
	 * Array of include flags (size == number of columns) 
	 */
	private boolean[] includes;
	/**
	 * Record writer instance, reused for every record
	 */
	private RecordWriter record;
	/**
	 * Holds the string dictionaries of the dictionary string columns
	 */
	private StringDictionaryHolder stringDictionaryHolder;	
	
	/**
	 * Creates marshaller instance with its temporary storage buffer
	 */
	public ReportMarshaller() {
		// The one buffer is reused for packet headers, block headers, each record and each
		// dictionary dump, and every user resets it before writing.
		buf = new EncoderByteArrayOutputStream(INITIAL_TMP_BUFFER_SIZE);
	}

	/**
	 * Start packet
	 * @param reportSendingDate
	 * @param os
	 * @param maxSize
	 * @throws IOException
	 */
	public boolean startPacket(
			final long reportSendingDate,
			final OutputStream os,
			long maxSize) throws IOException {
		
		assertState(STATE_NONE);
		
		this.os = os;
		this.maxSize = maxSize;
		
		buf.reset();
		
		buf.writeAdaptive(reportSendingDate);
		// batch ordinal
		buf.writeAdaptive(0L);

		// written minimum is 1 byte packet separator
		if (buf.size() + 1 > maxSize) {
			// On failure the state stays STATE_NONE and nothing reaches the stream, so startPacket
			// may be called again.
			return false;
		}
		
		state = STATE_PACKET;		
		
		// The header's byte count seeds written, which every later size check adds to.
		written = buf.dumpTo(os);
		
		return true;
	}
	
	/**
	 * Start block. If actual written + block header size is bigger than max packet size
	 * stop writing and return false.
	 * @param headers
	 * @throws IOException 
	 */
	public final boolean startBlock(
			final String transactionType,
			final int formatVersionId,
			final int[] headers,
			final boolean[] includes)
				throws IOException {
		
		assertState(STATE_PACKET);
		
		if (headers.length == 0) {
			throw new IllegalArgumentException("Headers array empty");
		}
		
		if (headers.length != includes.length) {
			throw new IllegalArgumentException("Headers and includes must be of the same size");
		}
			
		// The first column must be a transaction date and must be included, so every written
		// record starts with a date field.
		if ((headers[0] != DATE_TAG) && (headers[0] != INCREMENTAL_DATE_TAG)) {
			throw new IllegalArgumentException("Headers first column must be transaction date (date or incremental date tag)");
		}
		
		if (!includes[0]) {
			throw new IllegalArgumentException("Headers first column must be transaction date and must always be included");
		}
		
		this.headers = headers;
		this.includes = includes;
		
		buf.reset();
		
		buf.writeAdaptive(1L);
		buf.writeUTF(transactionType);
		buf.writeAdaptive(formatVersionId);
		
		buf.writeAdaptive(headers.length); // column count

		int idx = 0;
		
		for (int i=0;i<headers.length;i++) {
			
			int value = headers[i];
			
			// Each column header is one byte: the tag, which must fit in the low eight bits, plus
			// 128 when the column is included; an included STRING_TAG 6 is written as 134.
			if ((value & 0xffFFff00) != 0) {
				throw new IllegalArgumentException("Binary dimension for tag value exceeded");
			}
			
			if (includes[i]) {
				value |= 128;
				// Dictionaries are keyed by position among included columns, the same count
				// currentFieldIdx uses; with headers DATE, STRING excluded, DICTIONARY_STRING
				// included, the dictionary key is 1.
				if (headers[i] == DICTIONARY_STRING_TAG) {
					if (stringDictionaryHolder == null) {
						stringDictionaryHolder = new StringDictionaryHolder();
					}
					stringDictionaryHolder.dictionary(idx);
				}
				idx++;
			}
			
			buf.write(value);
		}
			
		// written minimum is 1 byte packet separator + block header size + block separator 
		if (written + buf.size() + 1 + 1 > maxSize) {
			// The two extra bytes reserve the block and packet terminators; on failure the state
			// stays STATE_PACKET and nothing is written, though headers, includes and any new
			// dictionaries are already set.
			return false;
		}

		state = STATE_BLOCK;
		
		written += buf.dumpTo(os);
		
		return true;
	}
	
	public RecordWriter record() throws IOException {
		return record(0);
	}
	
	public RecordWriter record(int flags) throws IOException {
		assertState(STATE_BLOCK);
		
		// Only the low 31 bits may be set, because onWriteField shifts flags left by one before
		// encoding them.
		if ((Integer.MIN_VALUE & flags) != 0) {
			throw new IllegalStateException("Flags are limited to 31 bytes");
		}
		
		// One RecordWriter is created lazily and restarted for each record, so every call returns
		// the same object and discards any fields not yet committed.
		if (record == null) {
			record = new RecordWriter();
		}
		record.start(flags);
		return record;
	}
	
	public void endBlock() throws IOException {
		assertState(STATE_BLOCK);

		// A zero byte ends the block; commit has already counted it in every size estimate.
		os.write(0);
		written++;

		if (record != null) {

			if (record.currentFieldIdx != 0) {
				throw new IllegalStateException("Uncommitted record detected on block close");
			}

			// Clearing the writer forgets relative values, so incremental columns in the next
			// block start from absolute values.
			record.reset();
		}
		
		if (stringDictionaryHolder != null) {
			// Dictionaries are written after the block terminator, one per dictionary column in
			// the holder's entry order, then emptied and pooled for the next block.
			written += stringDictionaryHolder.dumpTo(os, buf);
			stringDictionaryHolder.reset();
		}
		
		state = STATE_PACKET;
	}

	public void endPacket() throws IOException {
		assertState(STATE_PACKET);
		
		// The packet terminator is not added to written because reset sets it to zero anyway.
		os.write(0);
		
		reset();
	}
	
	/**
	 * Returns to STATE_NONE from any state without writing, so it also abandons a packet partway
	 * through.
	 */
	public void reset() {

		state = STATE_NONE;

		if (record != null) {
			record.reset();
		}
		
		if (stringDictionaryHolder != null) {
			stringDictionaryHolder.reset();
		}

		written = 0;
	}
	
	private void assertState(int expectedState) {
		if (state != expectedState) {
			throw new IllegalStateException(
					"Illegal state transititon [" +
					"expected source state : " + expectedState + ", " +
					"actual source state: " + state + " ]");
		}
	}

	public class RecordWriter {

		/**
		 * Number of fields appended to the current record; nonzero means fields are buffered but
		 * not committed.
		 */
		private int currentFieldIdx = 0;
		/**
		 * Absolute values of incremental fields from the last committed record, keyed by field
		 * index; pendingRelativeValueMap holds the record in progress and is merged only on a
		 * successful commit.
		 */
		private IntArrayMap relativeValueMap;
		private IntArrayMap pendingRelativeValueMap;
		private int flags;
		
		public void clear() {
			currentFieldIdx = 0;
			buf.reset();
		}
		
		void start(int flags) throws IOException {

			clear();
			
			this.flags = flags;
		}
		
		public RecordWriter appendByte(byte value) throws IOException {
						
			// Each append checks the tag through onWriteField, which on the first field resets the
			// buffer and writes the flags, then encodes the value and advances the field index;
			// returning this allows chaining.
			onWriteField(BYTE_TAG);
			buf.writeByte(value);
			currentFieldIdx++;
			return this;
		}
		
		public RecordWriter appendInt(int value) throws IOException {
			
			onWriteField(INT_TAG);
			buf.writeInt(value);
			currentFieldIdx++;
			return this;
		}
		
		public RecordWriter appendShort(short value) throws IOException {
			
			onWriteField(SHORT_TAG);
			buf.writeShort(value);
			currentFieldIdx++;
			return this;
		}

		public RecordWriter appendLong(long value) throws IOException {
			
			onWriteField(LONG_TAG);
			buf.writeLong(value);
			currentFieldIdx++;
			return this;
		}
		
		public RecordWriter appendDate(Date value) throws IOException {
			
			onWriteField(DATE_TAG);
			buf.writeDate(value);
			currentFieldIdx++;
			return this;			
		}
		
		public RecordWriter appendIncrementalDate(long time) throws IOException {

			onWriteField(INCREMENTAL_DATE_TAG);
			appendIncremental(time);
			currentFieldIdx++;
			return this;
		}

		public RecordWriter appendIncrementalDate(Date value)
				throws IOException {
	
			return appendIncrementalDate(value.getTime());
		}
		
		public RecordWriter appendIncrementalNumeric(long value) throws IOException {
				
			onWriteField(INCREMENTAL_NUMERIC_TAG);
			appendIncremental(value);
			currentFieldIdx++;
			return this;
		}

		private void appendIncremental(final long absolute) throws IOException {

			long currentValue = absolute;
			
			// Writes the difference from the same field's last committed value; with 1000
			// committed earlier and 1250 now, 250 is written, while the first record writes 1250
			// in full.
			if (relativeValueMap != null) {
				Object value = relativeValueMap.get(currentFieldIdx);
				if (value != null) {
					long prevValue = ((Long) value).longValue();
					currentValue -= prevValue;
					// A negative delta is only logged and is still written.
					if (currentValue < 0) {
						logger.warn("Negative relative value increment detected [column: " + currentFieldIdx + "]");
					}
				}
			}
		
			buf.writeAdaptive(currentValue);
			
			if (pendingRelativeValueMap == null) {
				pendingRelativeValueMap = new IntArrayMap();
			}
			
			// The absolute value is kept so the next delta is measured from it, not from the
			// delta.
			pendingRelativeValueMap.put(currentFieldIdx, absolute);
		}

		public RecordWriter appendString(String value) throws IOException {
			
			onWriteField(STRING_TAG);
			buf.writeUTF(value);
			currentFieldIdx++;
			return this;
		}

		public RecordWriter appendDictionaryString(String value) throws IOException {
			
			onWriteField(DICTIONARY_STRING_TAG);
			// write corresponding dictionary index as adaptive
			int ref = stringDictionaryHolder.dictionary(currentFieldIdx).idx(value);
			buf.writeAdaptive(ref);
			currentFieldIdx++;
			return this;
		}
		
		public RecordWriter appendAdaptive(long value) throws IOException {
			
			onWriteField(ADAPTIVE_NUMERIC_TAG);
			buf.writeAdaptive(value);
			currentFieldIdx++;
			return this;
		}
		
		public RecordWriter appendBlob(byte[] value)
				throws IOException {

			onWriteField(BLOB_TAG);
			buf.writeBlob(value);
			currentFieldIdx++;
			return this;
		}
		
		public boolean commit() throws IOException {
			
			assertState(STATE_BLOCK);
			
			// The estimate adds the record, both terminators and all dictionaries including
			// pending strings; with written 90, a 6-byte record, 3 dictionary bytes and maxSize
			// 100, 90+6+1+1+3 = 101 fails.
			long estimate = written + buf.size() + 1 + 1; 
			if (stringDictionaryHolder != null) {
				estimate += stringDictionaryHolder.sizeInBytes();
			}
			boolean success = estimate <= maxSize; 
			if (success) {
				written += buf.dumpTo(os);
			}

			// On failure the record's incremental values and new dictionary strings are dropped,
			// so nothing from a rejected record affects later deltas or indexes.
			if (pendingRelativeValueMap != null) {

				if (success) {

					if (relativeValueMap == null) {
						relativeValueMap = new IntArrayMap();
					}

					relativeValueMap.putAll(pendingRelativeValueMap);
				}

				pendingRelativeValueMap.clear();
			}
			
			if (stringDictionaryHolder != null) {
				if (success) {
					stringDictionaryHolder.commit();
				} else {
					stringDictionaryHolder.rollback();
				}
			}
			
			// Clearing resets the field index, which endBlock requires to be zero.
			clear();
			
			return success;
		}
		
		private void reset() {

			clear();

			if (relativeValueMap != null) {
				relativeValueMap.clear();
			}

			if (pendingRelativeValueMap != null) {
				pendingRelativeValueMap.clear();
			}
			
			currentFieldIdx = 0;
			flags = 0;
		}

		/**
		 * This method checks that new column order is the same and the column
		 * count written does not exceed declared headers. This check allows us
		 * to early identify silly errors in column order
		 * 
		 * @param actualTag
		 * @throws IOException
		 */
		private void onWriteField(int actualTag) throws IOException {
			
			assertState(STATE_BLOCK);
			
			// check field order
			int remaining = currentFieldIdx;			
			int i = 0;
			
			// Maps currentFieldIdx, a count of included fields, to a column by skipping excluded
			// ones; with includes true, false, true and index 1 the loop stops at column 2.
			for (i=0;i<includes.length;i++) {
				if (includes[i]) {
					if (--remaining < 0) {
						break;
					}
				}
			}
			
			// Running off the end means every included column already has a value.
			if (i >= headers.length) {
				throw new IllegalStateException("Record length exceeded [max: " + (headers.length - 1) + ", current: " + i + "]");
			}
			
			int expectedTag = headers[i];

			if (actualTag != expectedTag) {
				throw new IllegalStateException(
						"Added field type does not match declared header field type: [" +
						"expected: " + expectedTag + ", " +
						"actual: " + actualTag + "]");
			}
		
			if (currentFieldIdx == 0) {
				// The first field starts the record: the buffer is cleared and the flags are
				// written shifted left with the low bit set, so flags 5 become 11.
				buf.reset();
                // write flags. Use flags<<1 in order to avoid MSB=1 violation of adaptive encoding
				buf.writeAdaptive((((long) flags) << 1) | 1);
			}
			
		}
	}

	/**
	 * Per-column list of distinct strings whose position is the index written in records; strings
	 * from the record in progress sit in pendingValues until commit or rollback, and size and
	 * pendingSize track their UTF byte sizes.
	 */
	static class StringDictionary {
		
		private List values = new ArrayList();
		private List pendingValues = new ArrayList();
		private int size;
		private int pendingSize;
		
		public StringDictionary() {
		}
		
		public int idx(String value) {
			
			int idx = values.indexOf(value);
			
			if (idx < 0) {
				idx = pendingValues.indexOf(value);
				if (idx < 0) {
					pendingValues.add(value);
					pendingSize += EncoderByteArrayOutputStream.utfSize(value);
					// A new string's index follows all committed and pending ones; with 3
					// committed and 1 pending it gets 4.
					idx = (values.size() + pendingValues.size()) - 1;
				}
			}
			
			return idx;
		}
		
		public void commit() {
			if (!pendingValues.isEmpty()) {
				values.addAll(pendingValues);
				size += pendingSize;
				resetPending();
			}
		}
		
		public void rollback() {
			resetPending();
		}
		
		public void reset() {
			resetCurrent();
			resetPending();
		}
		
		private void resetCurrent() {
			values.clear();
			size = 0;
		}
		
		private void resetPending() {
			pendingValues.clear();
			pendingSize = 0;
		}
		
		public int sizeInBytes() {
			// number of strings adaptive size + strings length adaptive + strings data 
			int totalEntries = values.size() + pendingValues.size();
			return EncoderByteArrayOutputStream.adaptiveSize(totalEntries) + size + pendingSize + totalEntries;
		}
		
		public int dumpTo(OutputStream os, EncoderByteArrayOutputStream buf) throws IOException {
			
			if (!pendingValues.isEmpty()) {
				throw new IllegalStateException("Uncommitted dictionary changes detected, must commit or rollback before flush.");
			}
			
			buf.reset();
			
			// write count
			buf.writeAdaptive(values.size());
			
			for (int i=0;i<values.size();i++) {
				String value = (String) values.get(i);
				buf.writeUTF(value);
			}
			
			return buf.dumpTo(os);
		}
	}
	
	/**
	 * Maps an included-column position to its StringDictionary and walks the dictionaries through
	 * the inherited count and entries fields; reset empties them and moves them to a pool, so
	 * later blocks reuse them instead of allocating new ones.
	 */
	static class StringDictionaryHolder extends IntArrayMap {
		
		private List pool;
		
		public StringDictionary dictionary(int key) {
			
			StringDictionary result = (StringDictionary) get(key);
			
			if (result == null) {				
				if (pool == null || pool.isEmpty()) {
					result = new StringDictionary();
				} else {
					result = (StringDictionary) pool.remove(0);
				}
				put(key, result);
			}
			
			return result;
		}
		
		public void rollback() {
			for (int i=0;i<count;i++) {
				StringDictionary d = (StringDictionary) entries[i];
				d.rollback();
			}
		}

		public void commit() {
			for (int i=0;i<count;i++) {
				StringDictionary d = (StringDictionary) entries[i];
				d.commit();
			}
		}

		public void reset() {
			if (!isEmpty()) {
				if (pool == null) {
					pool = new ArrayList();
				}

				for (int i=0;i<count;i++) {
					StringDictionary d = (StringDictionary) entries[i];
					d.reset();
					// The contains check keeps one dictionary from entering the pool twice.
					if (!pool.contains(d)) {
						pool.add(d);
					}
				}

				clear();
			}
		}

		public int sizeInBytes() {
			int result = 0;
			for (int i=0;i<count;i++) {
				StringDictionary d = (StringDictionary) entries[i];
				result += d.sizeInBytes();
			}
			return result;
		}
		
		public int dumpTo(OutputStream os, EncoderByteArrayOutputStream buf) throws IOException {
			int result = 0;
			
			for (int i=0;i<count;i++) {
				StringDictionary d = (StringDictionary) entries[i];
				result += d.dumpTo(os, buf);
			}
			
			return result;
		}
	}
}
