package com.pelvitec.j;

import app.logging.TagLogger;
import com.pelvitec.codec.VarInt;
import com.pelvitec.report.ReportMarshaller;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A forward-only, append-only record-based storage writer.
 *
 * Long values are stored as increments relative to the previous record, strings through
 * per-column dictionaries that are written at the end of each block.
 *
 * The data is written in blocks. Each block starts with a header declaring the types of the
 * fields in the block. Writes that would make a block exceed its maximum size are rejected.
 */
public class BlockWriter {
    static final TagLogger log = TagLogger.forClass(BlockWriter.class);


    private int state = 0;
    DictionarySet dictionaries;
    VarInt buffer = new VarInt(256);

    long size;
    long maxSize;
    OutputStream out;

    public boolean beginBlock(long position, OutputStream out, long maxSize) throws IOException {
        checkState(0);

        this.out = out;
        this.maxSize = maxSize;
        buffer.reset();
        buffer.writeVarLong(position);
        buffer.writeVarLong(0);
        if (buffer.size() + 1<= maxSize) {
            state = 1;
            this.size = buffer.writeTo(out);
            return true;
        } else {
            return false;
        }
    }

    int[] headerTypes;
    boolean[] includes;

    public final boolean writeHeaders(String name, int version, int[] types, boolean[] includes) throws IOException {
        checkState(1);
        if (types.length == 0) {
            throw new IllegalArgumentException("Headers array empty");
        } else if (types.length != includes.length) {
            throw new IllegalArgumentException("Headers and includes must be of the same size");
        } else if (types[0] != ReportMarshaller.DATE_TAG && types[0] != ReportMarshaller.INCREMENTAL_DATE_TAG) {
            throw new IllegalArgumentException("Headers first column must be transaction date (date or incremental date tag)");
        } else if (includes[0] != true) {
            throw new IllegalArgumentException("Headers first column must be transaction date and must always be included");
        }

        this.headerTypes = types;
        this.includes = includes;

        // store fresh
        buffer.reset();
        buffer.writeVarLong(1); // header type
        buffer.writeString(name);
        buffer.writeVarInt(version);
        buffer.writeVarInt(types.length);
        int dict = 0;
        for (int i = 0; i < types.length; i++) {
            int t = types[i];

            // the tag must fit into a single byte
            if ((t & ~255) != 0) {
                throw new IllegalArgumentException("Binary dimension for tag value exceeded");
            }
            if (includes[i]) {
                t |= 128; // include flag in the high bit
                if (types[i] == ReportMarshaller.DICTIONARY_STRING_TAG) {
                    if (dictionaries == null) {
                        dictionaries = new DictionarySet();
                    }
                    dictionaries.dictionaryFor(dict);
                }
                dict++;
            }
            buffer.write(t);
        }
        if (size + buffer.size() + 1 + 1 <= maxSize) {
            state = 2;
            size += buffer.writeTo(out);
            return true;
        } else {
            return false;
        }
    }


    private Record record;

    public Record newRecord() {
        return newRecordWithFlags(0);
    }

    public Record newRecordWithFlags(int flags) {
        checkState(2);
        if ((flags & 0x80000000) != 0) {
            throw new IllegalStateException("Flags are limited to 31 bytes");
        }
        if (record == null) {
            record = new Record(this);
        }
        record.start(flags);
        return record;
    }


    public void endBlock() throws IOException {
        checkState(2);
        out.write(0); // EOF terminator one byte
        size++;
        // clean up record
        if (record != null) {
            if (record.column != 0) {
                throw new IllegalStateException("Uncommitted record detected on block close");
            }
            record.clear();
        }
        if (dictionaries != null) {
            size += dictionaries.writeTo(out, buffer);
            dictionaries.releaseAll();
        }
        // back to initial state
        state = 1;
    }


    public void endStream() throws IOException {
        checkState(1);
        out.write(0); // EOF terminator one byte
        reset();
    }


    public void reset() {

        // we also reset all dictionaries
        state = 0;
        if (record != null) {
            record.clear();
        }
        if (dictionaries != null) {
            dictionaries.releaseAll();
        }
        size = 0;
    }


    final void checkState(int sourceState) {
        if (state != sourceState) {
            throw new IllegalStateException("Illegal state transititon [expected source state "
                                            + ": " + sourceState
                                            + ", actual source state: " + state + " ]");
        }
    }
}
