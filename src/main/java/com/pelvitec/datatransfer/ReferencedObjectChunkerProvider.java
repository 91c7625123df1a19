/*
 * Supplies chunkers, from one lazily created instance, that split the bytes behind an
 * ObjectReference into fixed-size read-only chunks. initChunksFromTarget opens a stream that it
 * stores on the target for sequential reads, counts the length with a second stream, and then
 * fills a chunk holder with offset and length entries. Each chunk reads under a lock on the shared
 * target. It uses the stored stream when that stream has not yet passed the chunk's offset, and
 * otherwise opens a new stream and skips to the offset. Resizing and writing throw
 * IllegalArgumentException.
 */
package com.pelvitec.datatransfer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ReferencedObjectChunkerProvider implements
		ChunkerProvider {
	private ReferencedObjectChunkerProvider() {
	}

	public static ReferencedObjectChunkerProvider getInstance() {
		return SingletonHolder.INSTANCE;
	}

	@Override
	public Chunker<ObjectReference> getNewChunker(ChunkHolderProvider chunkHolderProvider) {
		return new ReferencedObjectChunker(chunkHolderProvider);
	}

	private class ReferencedObjectChunker extends Chunker<ObjectReference> {

		/**
		 * Byte length counted in initChunksFromTarget; it stays 0 when the target gives no stream.
		 */
		private long mFullSize;

		private ReferencedObjectChunker(ChunkHolderProvider chunkHolderProvider) {
			super(chunkHolderProvider);
		}

		@Override
		public void close() throws IOException {
			// Only the stream stored on the target is closed here, because the fallback streams
			// opened by chunks close themselves.
			if (this.target != null && this.target.getInputStream() != null) {
				this.target.getInputStream().close();
			}
		}

		@Override
		public long getTotalSize() {
			return this.mFullSize;
		}

		@Override
		public void initChunksFromTarget(ObjectReference target)
				throws IOException, IllegalArgumentException {
			super.initChunksFromTarget(target);
			int i = 0;
			int offset = 0;
			InputStream stream = target.constructInputStream();
			target.setInputStream(stream);
			if (stream != null) {
				// available() counts only what a content or network stream has buffered so far, so
				// the length is counted by reading a second stream of the target to its end.
				InputStream counter = target.constructInputStream();
				try {
					byte[] buffer = new byte[8192];
					this.mFullSize = 0;
					for (int n; (n = counter.read(buffer)) != -1;) {
						this.mFullSize += n;
					}
				} finally {
					counter.close();
				}

				// Offsets and chunk lengths are ints, so a length above Integer.MAX_VALUE is
				// rejected before any chunk is built.
				if (this.mFullSize > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("Too big file: "
							+ this.mFullSize + " > " + Integer.MAX_VALUE);
				}

				// Capacity is the length divided by the chunk size, plus one: 20000 bytes with a
				// chunk size of 8192 gives 3.
				this.mChunks = this.mChunkHolderProvider
						.getNewChunkHolder((int) (this.mFullSize / this.mChunkMaxSize + 1));
				// Chunks are numbered from 0, and the last one takes the remainder: 20000 bytes at
				// 8192 gives offsets 0, 8192 and 16384 with lengths 8192, 8192 and 3616. An empty
				// target gets no chunks.
				while (offset < this.mFullSize) {
					int size = (int) Math.min(this.mChunkMaxSize,
							this.mFullSize - offset);
					this.mChunks.put(new ReferencedObjectChunk(offset, size, i++,
							this.target), false);
					offset += this.mChunkMaxSize;
				}
				this.mTotalNumChunks = this.mChunks.size();
			}
		}

		@Override
		public void resizeTarget(long newSize) throws IOException,
				IllegalArgumentException, IllegalStateException {
			throw new IllegalArgumentException(
					"Not implemented! ReferencedObjectChunker is for read only");
		}

	}

	private static class SingletonHolder {
		private static final ReferencedObjectChunkerProvider INSTANCE = new ReferencedObjectChunkerProvider();
	}

	private class ReferencedObjectChunk extends Chunk<ObjectReference> {

		protected ReferencedObjectChunk(int offset, int length, int num,
				ObjectReference target) {
			super(offset, length, num);
			super.setTarget(target);
		}

		@Override
		public byte[] readFromTarget() throws IOException {
			byte[] res = null;
			if (this.target == null) {
				return res;
			}
			else {
				// Locking the target serializes every chunk that shares it, since they all move
				// one stream and one offset.
				synchronized (this.target) {
					res = new byte[(int)this.length];
					
					if (this.target.getInputStream() != null &&
							this.target.getCurrentStreamOffset() <= this.offset &&
							this.target.getInputStream().available() >= this.length) {							
						// Bytes between the stream's position and this chunk's offset are skipped,
						// so chunks read in order never reopen the object.
						if (this.target.getCurrentStreamOffset() < this.offset) {
							skipFully(this.target.getInputStream(), this.offset - this.target.getCurrentStreamOffset());
						}
						int i = this.target.getInputStream().read(res); 
						while (i < this.length) {
							i += this.target.getInputStream().
									read(res, i, res.length-i);
						}
						// Records where the stored stream now stands, so the next chunk can tell
						// whether it lies ahead of that position.
						this.target.setCurrentStreamOffset((int)(this.offset + this.length));
					}
					else if (this.target.getUriString() != null) {
						// Shared stream is unusable here, read from a fresh one
						InputStream stream = null;
						try {
							stream = this.target.constructInputStream();
							skipFully(stream, this.offset);
							readFully(stream, res);
						} finally {
							if (stream != null) {
								stream.close();
							}
						}
					}
					else {
						// With neither a usable stream nor a URI string, the chunk yields null.
						res = null;
					}
				}
				return res;
			}
		}

		@Override
		public void writeToTarget(byte[] data) throws IllegalArgumentException,
				IOException {
			throw new IllegalArgumentException(
					"Not implemented! ReferencedObjectChunker is for read only");
		}

		/**
		 * skip may return 0 before the end, so a single read() is tried instead; -1 from that read
		 * means the stream ended before n bytes.
		 */
		private void skipFully(InputStream in, long n) throws IOException {
			while (n > 0) {
				long skipped = in.skip(n);
				if (skipped <= 0) {
					if (in.read() < 0) {
						throw new EOFException();
					}
					skipped = 1;
				}
				n -= skipped;
			}
		}

		/**
		 * Loops because read may return fewer bytes than asked; running out before the buffer is
		 * full throws EOFException.
		 */
		private void readFully(InputStream in, byte[] buf) throws IOException {
			int n = 0;
			while (n < buf.length) {
				int r = in.read(buf, n, buf.length - n);
				if (r < 0) {
					throw new EOFException();
				}
				n += r;
			}
		}
	}
	
}
