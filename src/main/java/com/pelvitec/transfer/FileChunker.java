package com.pelvitec.transfer;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Chunker implementation that has access to a local file.
 * <p>
 * The size of the local file as exposed by RandomAccessFile.length must be
 * within Integer.MAX_VALUE bytes.
 */
class FileChunker extends Chunker {
	private RandomAccessFile file;
	private long fileLength;
	final FileChunkerFactory chunkerFactory;

	/**
	 * Binary assumption of the provided target parameter being a RandomAccessFile instance.
	 * 
	 * @param target the RandomAccessFile to use as target for the file chunker functionality.
	 * @throws IOException if reading the file length fails.
	 */
	@Override
	public void setTarget(Object target) throws IOException {
		// Throws ClassCastException unless target is a RandomAccessFile.
		initChunks((RandomAccessFile) target);
	}
	
	FileChunker(FileChunkerFactory factory, ChunkTrackerFactory cmFactory) {
		super(cmFactory);
		
		this.chunkerFactory = factory;
	}

	@Override
	public void close() throws IOException {
		// Closes the shared file handed in as the target.
		file.close();
	}
	
	@Override
	public long getSize() {
		return fileLength;
	}
	
	/**
	 * Assumed to be called during setup time only
	 */
	public void initChunks(RandomAccessFile target) throws IOException {
		// The superclass rejects this call once chunks have been requested.
		super.setTarget(target);
		
		file = target;
		fileLength = file.length();
		if (fileLength > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Too big file: " + fileLength
			        + " > " + Integer.MAX_VALUE);
		}

		// Capacity estimate, e.g. 100000 / 32768 + 1 gives 4.
		chunkMap = factory.createTracker((int) (fileLength / chunkSize + 1));
		
		int chunkNo = 0;
		// The last chunk takes the remainder; an empty file yields no chunks, so totalCount is 0.
		for (int index = 0; index < fileLength; ) {
			int length = (int)Math.min(chunkSize, fileLength - index);
			chunkMap.setPending(new FileChunk(chunkerFactory, index, length, chunkNo, file), Boolean.FALSE);
			
			index += chunkSize;
			chunkNo++;
		}
		
		totalCount = chunkMap.count();
	}
	
	@Override
	public void setSize(long newSize) throws IOException {
		// Rejects sizes outside 0..Integer.MAX_VALUE. Chunks are rebuilt only when the length
		// actually changes; setLength truncates or extends the file.
		if (newSize < 0 || newSize > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Invalid new size: " + newSize);
		}

		if (started) {
			throw new IllegalStateException("Can't change file size after chunk requested");
		}

		if (file.length() != newSize) {
			file.setLength(newSize);
			initChunks(file);
		}
	}
}
