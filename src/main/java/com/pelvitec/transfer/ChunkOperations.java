/*
 * Operations a chunk source performs; each returns a Result and passes other outputs back through
 * its array parameters.
 */
package com.pelvitec.transfer;

import com.pelvitec.token.Result;

public interface ChunkOperations {
	Result downloadInfo(Object identifier, int infoCodes[], Object values[]);

	Result downloadChunk(Object identifier, int offset, int size, byte data[][], int availableSize[],
			boolean lastPacket[]);

	Result cancel(Object identifier);
}
