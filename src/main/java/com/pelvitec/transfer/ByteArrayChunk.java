/*
 * A chunk backed by a byte array that all chunks share, with offset and size selecting its slice.
 */
package com.pelvitec.transfer;

class ByteArrayChunk extends Chunk {

    /**
     * The wrapping chunker factory instance.
     */
    final ByteArrayChunkerFactory owner;
    
    protected ByteArrayChunk(ByteArrayChunkerFactory factory, int offset, int size, int index, byte[] data) {
        super(offset, size, index);
        owner = factory;
        this.setValue(data);
    }

    @Override
    public byte[] readBytes() {
        // Returns a fresh copy of the slice: offset 32768 and size 100 copy bytes 32768 to 32867.
        final byte[] data = new byte[size];
        System.arraycopy((byte[]) value, offset, data, 0, size);
        return data;
    }

    @Override
    public void writeBytes(byte[] data) {

        // Writes the first size bytes of data into the shared array at offset; data must hold at
        // least size bytes.
        System.arraycopy(data, 0, (byte[]) value, offset, size);
    }

}
