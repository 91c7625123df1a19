/*
 * Chunk that reads and writes its byte range directly in a RandomAccessFile at its own offset.
 * Afterwards it seeks back to the earlier file pointer, so other chunks sharing the same file keep
 * their position.
 */
package com.pelvitec.transfer;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Internal implementation of file-based chunks.
 */
class FileChunk extends Chunk {
	final FileChunkerFactory factory;
	
	protected FileChunk(FileChunkerFactory factory, int offset, int size, int index, RandomAccessFile target) {
		super(offset, size, index);
		this.factory = factory;
		
		super.setValue(target);
	}
	
	@Override
	public byte[] readBytes() throws IOException {
		// The buffer is exactly the chunk size, so readFully throws EOFException if the file ends
		// before offset plus size.
		byte[] buf = new byte[size];
		
		// Locking on the shared file keeps the seek, read and seek-back steps of one chunk from
		// interleaving with another chunk's.
		synchronized ((RandomAccessFile)value) {
			long currentPos = ((RandomAccessFile)value).getFilePointer();
			((RandomAccessFile)value).seek(offset);
			((RandomAccessFile)value).readFully(buf);
			((RandomAccessFile)value).seek(currentPos);
		}
		
		return buf;
	}
	
	@Override
	public void writeBytes(byte[] data) throws IOException {
		long currentPos = ((RandomAccessFile)value).getFilePointer();
		synchronized ((RandomAccessFile)value) {
			((RandomAccessFile)value).seek(offset);
			((RandomAccessFile)value).write(data);
			((RandomAccessFile)value).seek(currentPos);
		}
	}
}
