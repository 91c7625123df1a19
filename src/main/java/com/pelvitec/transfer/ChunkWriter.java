/*
 * Writer-side calls to read info, upload a chunk or release a target; each reports through a
 * Result and an array.
 */
package com.pelvitec.transfer;

import com.pelvitec.token.Result;

public interface ChunkWriter {
	Result readInfo(Object t, int infoCode, Object value, boolean result[]);

	Result uploadChunk(Object t, int offset, byte data[], int sentSize, boolean lastBlock, boolean result[]);

	Result release(Object t);
}
