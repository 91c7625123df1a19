/*
 * Runnable that holds one failed chunk's identifier, offset, size and failure, and passes them to
 * the owner's handleChunkFailed on whichever thread runs it.
 */
package com.pelvitec.transfer;

import com.pelvitec.util.Failure;

class ChunkFailureTask implements Runnable {
	final AutoDownloader owner;
	final Object identifier;
	final int offset;
	final int size;
	final Failure error;

	ChunkFailureTask(AutoDownloader owner, Object identifier, int offset, int size, Failure error) {
		this.owner = owner;
		this.identifier = identifier;
		this.offset = offset;
		this.size = size;
		this.error = error;
	}

	@Override
	public void run() {
		owner.handleChunkFailed(identifier, offset, size, error);
	}
}
