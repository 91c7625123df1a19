package com.pelvitec.j;

import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.util.FeedEntry;
import java.io.IOException;

public class Record {
	private FeedEntry previousValues;
	private FeedEntry values;
	final BlockWriter writer;    

	// where the column currently is at
	int column = 0;
	private int flags;


	public Record(BlockWriter writer) {
		this.writer = writer;
		column = 0;
	}

	public void reset() {
		column = 0;
		writer.buffer.reset();
	} 

	/**
	 * Starts a new record carrying the given flags.
	 */
	void start(int flags) {
		reset();
		this.flags = flags;
	}

	/**
	 * Records a byte value 
	 */
	public Record writeByte(byte value) throws IOException {
		checkType(ReportMarshaller.BYTE_TAG);
		writer.buffer.writeVarInt(value);
		column++;
		return this;
	}    

	/**
	 * Records a long delta value 
	 */
	public Record writeLong(long value) throws IOException {
		checkType(ReportMarshaller.INCREMENTAL_DATE_TAG);
		writeDelta(value);
		column++;
		return this;
	}

	private void writeDelta(long value) throws IOException {
		long delta = value;
		Object previous;
		if (previousValues != null && (previous = previousValues.get(column)) != null) {
			delta = value - ((Long) previous).longValue();
			if (delta < 0) {
				BlockWriter.log.warning("Negative relative value increment detected [column: " + column + "]");
			}
		} 
		writer.buffer.writeVarLong(delta);
		if (values == null) {
			values = new FeedEntry();
		}
		values.put(column, Long.valueOf(value));
	}     

	/**
	 * Records a dictionary stored string value 
	 */
	public Record writeString(String value) throws IOException {
		checkType(ReportMarshaller.DICTIONARY_STRING_TAG);
		writer.buffer.writeVarInt(writer.dictionaries.dictionaryFor(column).lookupIndex(value));
		column++;
		return this;
	}

	/**
	 * Records a raw long value (not delta compressed)
	 */
	public Record writeRawLong(long value) throws IOException {
		checkType(ReportMarshaller.ADAPTIVE_NUMERIC_TAG);
		writer.buffer.writeVarLong(value);
		column++;
		return this;
	}

	/**
	 * Writes the record to the block if it still fits, pending dictionary entries included.
	 */
	public boolean commit() throws IOException {
		writer.checkState(2);

		long size = writer.size + writer.buffer.size() + 1 + 1; // room for the terminators
		boolean success = true;
		if (writer.dictionaries != null) {
			size += writer.dictionaries.encodedSize();
		}
		if (size <= writer.maxSize) {
			writer.size += writer.buffer.writeTo(writer.out);
		} else {
			// we have to reject
			success = false;
		}

		if (values != null) {
			if (success) {
				if (previousValues == null) {
					previousValues = new FeedEntry();
				}
				previousValues.copyFrom(values);
			}

			values.clear();
		}

		if (writer.dictionaries != null) {
			if (success) {
				writer.dictionaries.commitAll();
			} else {
				writer.dictionaries.rollbackAll();
			}
		}
		reset();
		return success;
	}

	final void clear() {
		reset();
		if (previousValues != null) {
			previousValues.clear();
		}
		if (values != null) {
			values.clear();
		}
		flags = 0;
		column = 0;
	}

	private void checkType(int type) throws IOException {
		writer.checkState(2);

		// find the header of the current column among the included headers
		int count = column;
		int hindex;
		for (hindex = 0; hindex < writer.includes.length; hindex++) {
			if (writer.includes[hindex]) {
				count--;
				if (count < 0) {
					break;
				}
			}
		}
		// check valid boundaries
		if (hindex < writer.headerTypes.length) {

			int expectedType = writer.headerTypes[hindex];
			if (type != expectedType) {
				throw new IllegalStateException("Added field type does not match declared header field type: [expected: "
					+ expectedType + ", actual: " + type + "]");
			}
			if (column == 0) {
				// first column, start the record with its flags
				writer.buffer.reset();
				writer.buffer.writeVarLong(((long) flags << 1) | 1);
			}
		} else {
			throw new IllegalStateException("Record length exceeded [max: " + (writer.headerTypes.length-1) + ", current: " + hindex + "]");
		}
	}
}
