package com.pelvitec.j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The report block format: headers, records with delta longs and dictionary strings, and the
 * dictionaries after the block.
 */
public class BlockWriterTest {

    private static final int[] TYPES = { 9, 7, 5 };
    private static final boolean[] INCLUDES = { true, true, true };

    @Test
    public void writesDeltasAndSharedStrings() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BlockWriter w = new BlockWriter();
        assertTrue(w.beginBlock(100, out, 1024));
        assertTrue(w.writeHeaders("T", 1, TYPES, INCLUDES));
        assertTrue(w.newRecord().writeLong(1000).writeString("a").writeRawLong(5).commit());
        assertTrue(w.newRecord().writeLong(1010).writeString("a").writeRawLong(7).commit());
        w.endBlock();
        w.endStream();

        assertArrayEquals(new byte[] {
                100, 0, // block position, reserved
                1, 1, 'T', 1, 3, (byte) 0x89, (byte) 0x87, (byte) 0x85, // header
                1, (byte) 0xE8, 7, 0, 5, // first record: 1000, string #0, 5
                1, 10, 0, 7, // second record: +10, string #0 again, 7
                0, // end of block
                1, 1, 'a', // the dictionary of column 1
                0 }, out.toByteArray());
    }

    @Test
    public void recordThatDoesNotFitLeavesNoTrace() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BlockWriter w = new BlockWriter();
        assertTrue(w.beginBlock(1, out, 22));
        assertTrue(w.writeHeaders("T", 1, TYPES, INCLUDES));
        assertTrue(w.newRecord().writeLong(1).writeString("a").writeRawLong(2).commit());
        // a new long string no longer fits: the record and its dictionary entry are dropped
        assertFalse(w.newRecord().writeLong(2).writeString("a much longer text").writeRawLong(3).commit());
        w.endBlock();

        assertArrayEquals(new byte[] {
                1, 0,
                1, 1, 'T', 1, 3, (byte) 0x89, (byte) 0x87, (byte) 0x85,
                1, 1, 0, 2,
                0,
                1, 1, 'a' }, out.toByteArray());
    }
}
