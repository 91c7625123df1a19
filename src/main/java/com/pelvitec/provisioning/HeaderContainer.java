/*
 * Stores long values under small integer tags and serializes them as a run of tag/value records,
 * where the tag of the final record carries bit 0x80 as an end marker. put keeps tags in 0..127 so
 * that bit stays free for the marker. write sets the bit on the last entry, and read clears it and
 * stops there. encodedLength predicts the size of that form. putAll, equals and hashCode all work
 * over the backing FeedEntry.
 */
package com.pelvitec.provisioning;

import com.pelvitec.codec.TlvReader;
import com.pelvitec.codec.TlvWriter;
import com.pelvitec.codec.VarInt;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.PresenceList;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HeaderContainer {

    private FeedEntry entries;

    public HeaderContainer() {
        entries = new FeedEntry();
    }

    public void put(int tag, long value) {
        checkTag(tag);
        entries.put(tag, new Long(value));
    }

    /**
     * Limiting tags to 0..127 keeps bit 0x80 unused by real tags, so it can mark the last record
     * without clashing with a stored tag.
     */
    private static void checkTag(int tag) {
        if(tag < 0 || tag > 127)
            throw new IllegalArgumentException("Unsupported tag value: " + tag + ". Tag value must be in range [" + 0 + "..." + 127 + "]");
        else
            return;
    }

    /**
     * Reads records until one whose tag has bit 0x80 set. Each record adds its value to the
     * existing entries, so reading into a non-empty container merges.
     */
    public void read(InputStream is) throws IOException {
        boolean lastTag = false;
        TlvReader tlvr = new TlvReader(is);
        do {
            int tag = tlvr.readTag();
            // A negative tag means the stream ended before the end-marked record, which is
            // reported as EOFException rather than a silent partial read.
            if(tag < 0)
                throw new EOFException();
            if(tag >= 0) {
                // the high bit marks the last tag
                if((tag & 128) != 0) {
                    // For example, a read tag of 133 (0x85) becomes tag 5, its value is stored,
                    // and the loop ends after it.
                    tag ^= 128;
                    lastTag = true;
                }
                long value = tlvr.readLong();
                entries.put(tag, new Long(value));
            } else {
                lastTag = true;
            }
        } while(!lastTag);
    }

    public void write(OutputStream os) throws IOException {
        TlvWriter tlvw = new TlvWriter(os);

        // Refusing to write an empty container guarantees the output always contains a marked
        // final record, which read needs in order to stop.
        if ( entries.isEmpty()) {
            throw new IllegalStateException("Nothing to write to output stream, header container is empty");
        }

        for(int i = 0; i < entries.size(); i++) {
            int tag = entries.keyAt(i);
            // For entries with tags 3 and 5, this writes 3 then its value, then 133 (5 | 0x80)
            // then its value.
            if(i == entries.size() - 1)
                tag |= 0x80;
            long value = ((Long)entries.valueAt(i)).longValue();
            tlvw.write(tag);
            tlvw.writeLong(value);
        }
    }

    /**
     * Copies each tag/value pair from the other container into this one through FeedEntry.put,
     * with no tag range check.
     */
    public void putAll(HeaderContainer anothContainer) {
        for(int i = 0; i < anothContainer.entries.size(); i++) {
            int tag = anothContainer.entries.keyAt(i);
            Object value = anothContainer.entries.valueAt(i);
            entries.put(tag, value);
        }
    }

    public int encodedLength() {
        int length = 0;
        // Counts one byte per tag plus the VarInt size of its value.
        for(int i = 0; i < entries.size(); i++)
            length += 1 + VarInt.encodedSize(((Long)entries.valueAt(i)).longValue());
        return length;
    }

    public boolean isEmpty() {
        return ( entries.isEmpty() );
    }

    public String toString() {
        return entries.toString();
    }

    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + (entries == null ? 0 : entries.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if( getClass() != obj.getClass())
            return false;
        HeaderContainer other = (HeaderContainer)obj;
        if(entries == null) {
            if(other.entries != null)
                return false;
        } else if( PresenceList.findDifference(entries, other.entries) != null)
            return false;
        return true;
    }
}
