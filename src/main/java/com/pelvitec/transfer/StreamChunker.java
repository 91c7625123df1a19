/*
 * Splits a UriSource into fixed-size, read-only chunks tracked by a chunk tracker. Setting the
 * target opens the source's shared stream, measures the full length and records one
 * ReferencedObjectChunk per chunkSize range as not pending. Those chunks later read through the
 * shared stream, which close() shuts.
 */
package com.pelvitec.transfer;

import java.io.IOException;
import java.io.InputStream;

class StreamChunker extends Chunker {

	final StreamChunkerFactory source;
	private long size;

	@Override
	public void setTarget(Object t) throws IOException {
		initChunks((UriSource) t);
	}

	StreamChunker(StreamChunkerFactory source, ChunkTrackerFactory factory) {
		super(factory);
		this.source = source;
	}

	@Override
	public void close() throws IOException {
		InputStream stream = ((UriSource) target).getStream();
		if (stream != null) {
			stream.close();
		}
	}

	@Override
	public long getSize() {
		return this.size;
	}

	public void initChunks(UriSource source) throws IOException {
		super.setTarget(source);
		InputStream is = source.openStream();
		source.setStream(is);
		// If openStream returns null, no chunks are built and the size keeps its earlier value.
		if (is != null) {
			// available() counts only what a content or network stream has buffered so far, so the
			// length is counted by reading a second stream of the source to its end.
			InputStream counter = source.openStream();
			try {
				byte[] buffer = new byte[8192];
				this.size = 0;
				for (int n; (n = counter.read(buffer)) != -1;) {
					this.size += n;
				}
			} finally {
				counter.close();
			}
			// Chunk offsets and sizes are ints, so a longer source is rejected.
			if(this.size > Integer.MAX_VALUE){
				throw new IllegalArgumentException("Too big file: " + this.size + " > " + Integer.MAX_VALUE);
			}
			// Example: size 10000 with chunkSize 4096 gives capacity 3 and chunks at 0, 4096 and
			// 8192, the last holding 1808 bytes; an exact multiple leaves one slot spare.
			chunkMap = factory.createTracker((int) (this.size / chunkSize + 1));
			int offset = 0;
			for (int i = 0; offset < this.size; i++) {
				int size = (int) Math.min(chunkSize, this.size - offset);
				ReferencedObjectChunk c = new ReferencedObjectChunk(this.source,
						offset, size, i, (UriSource) target);
				chunkMap.setPending(c, Boolean.FALSE);
				offset += (int) chunkSize;
			}
			// The total comes from the tracker, so it counts the chunks actually recorded.
			totalCount = this.chunkMap.count();
		}
	}

	@Override
	public void setSize(long size) {
		throw new IllegalArgumentException(
				"Not implemented! ReferencedObjectChunker is for read only");
	}

}
