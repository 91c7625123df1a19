package com.pelvitec.transfer;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Encapsulates the process of, and progress in, chunking an
 * attachment into smaller tidbits.
 */
public abstract class Chunker {
	// Protected variables provided for subclass initialization
	protected ChunkTrackerFactory factory;
	protected Object target;
	
	/**
	 * Set by the first nextChunk; after that, target, chunk size and size are locked.
	 */
	protected boolean started;
	protected int chunkSize;
	protected ChunkTracker chunkMap;
	
	protected int totalCount;
	protected int completedCount;
	
	public Chunker(ChunkTrackerFactory factory) {
		this.factory = factory;
		
		// Default chunk size of 32768 bytes, the same size AutoDownloader sets.
		chunkSize = 32768;
	}
	
	public void setTarget(Object target) throws IOException {
		if (started) {
			throw new IllegalStateException("Can't initialize after chunks requested");
		}
		
		this.target = target;
	}
	
	/**
	 * If chunks were already built, they are rebuilt with the new size by re-running setTarget.
	 */
	public void setChunkSize(int chunkSize) throws IOException {
		if (started) {
			throw new IllegalStateException("Chunk size changing not allowed after requesting chunk");
		}
		this.chunkSize = chunkSize;
		
		// Reset initialized chunkmap if any
		if (chunkMap != null) {
			chunkMap.reset();
			if (target != null) {
				// Reinitialize target
				setTarget(target);
			}
		}
	}
	
	/**
	 * Throws unless both target and chunk map are set up. Otherwise it scans linearly for a chunk
	 * not marked done.
	 */
	public boolean hasPendingChunks() {
		if (target == null) {
			throw new IllegalStateException("Target not initialized");
		}
		
		if (chunkMap == null) {
			throw new IllegalStateException("Chunks not initialized");
		}
		
		// Linear search first not done chunk
		Collection pendings = chunkMap.pendingChunks();
		for (Iterator entries = pendings.iterator(); entries.hasNext();) {
			if (!chunkMap.isDone((Chunk)entries.next())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Marks the returned chunk in the tracker and returns null when none remain.
	 */
	public Chunk nextChunk() {
		if (target == null) {
			throw new IllegalStateException("Target not initialized");
		}
		
		if (chunkMap == null) {
			throw new IllegalStateException("Chunks not initialized");
		}
		
		started = true;
		
		Collection pendings = chunkMap.pendingChunks();
		for (Iterator entries = pendings.iterator(); entries.hasNext();) {
			Chunk chunk = (Chunk)entries.next();
			if (!chunkMap.isDone(chunk)) {
				chunkMap.setPending(chunk, Boolean.valueOf(true));
				return chunk;
			}
		}
		
		return null;
	}
	
	public void markChunkDone(Chunk chunk) {
		chunkMap.isPending(chunk);
		completedCount++;
	}
	
	/**
	 * Estimation of the number of chunks done out of all chunks.
	 * 
	 * @return the percentage of pieces down, between 0 and 100.
	 */
	public int getProgress() {
		if (totalCount == 0) {
			return 0;
		}
		
		// Integer division truncates, e.g. 2 of 3 chunks gives 66.
		return completedCount * 100 / totalCount;
	}
	
	public abstract void setSize(long length) throws IOException;
	
	/**
	 * Gets the size (in bytes) of the chunked target.
	 * 
	 * @return number of bytes of target size.
	 */
	public abstract long getSize();
	
	/**
	 * Closes underlying resources, if any.
	 * 
	 * @throws IOException if underlying close methods throw this.
	 */
	public abstract void close() throws IOException;
}
