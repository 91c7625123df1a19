package com.pelvitec.transfer;

import java.io.IOException;

/**
 * Abstract view of a chunk of data. 
 * 
 * Subclasses provide the backing store
 * and implement read and write methods.
 * 
 *
 */
public abstract class Chunk {

    // backing value store
    public Object value;
    
    /**
     * AutoUploader uses offset as the key for in-flight and retry tracking, so it must not change.
     */
    public final int offset;
    public final int size;
    public final int index;
    
    protected Chunk(int offset, int size, int index) {
        this.offset = offset;
        this.size = size;
        this.index = index;
    }
    
    /**
     * Sets the backing value.
     * @param data
     */
    public void setValue(Object data){
        this.value = data;
    }
    
    /** 
     * Will match on offset, size, index and value.
     * */
    @Override
    public boolean equals(Object o) {
        // Values match if they are the same reference or are equal under equals. For a byte[],
        // equals is identity, so chunks match only when they share one array.
        return o != null
        && o instanceof Chunk
        && ((Chunk) o).offset == this.offset
        && ((Chunk) o).size == this.size
        && ((Chunk) o).index == this.index
        && (((Chunk) o).value == this.value
                || this.value != null && this.value.equals(((Chunk) o).value));
    }
    
    /**
     * String representation of the chunk.
     */
    @Override
    public String toString() {
        // For example, "Chunk[@32768(32768)#1]" shows the offset, the size in parentheses and the
        // index after '#'.
        final StringBuffer sb = new StringBuffer();
        sb.append("Chunk[@").append(offset).append('(').append(size).append(')').append('#').append(index).append(']');
        return sb.toString();
    }
    
    /**
     * Writes the given data into this chunk's backing store. 
     * 
     * @param data
     * @throws IOException
     */
    public abstract void writeBytes(byte[] data) throws IOException;
    
    /**
     * Reads this chunk's data from its backing store.
     * 
     * @return The read chunk as byte array.
     * @throws IOException
     */
    public abstract byte[] readBytes() throws IOException;
    
}
