/*
 * Callbacks through which a download source reports, per identifier, info values, cancel outcomes,
 * and each chunk received or failed with its offset.
 */
package com.pelvitec.transfer;

import com.pelvitec.util.Failure;

public interface ChunkDownloadListener {
	void onInfoDownloaded(Object identifier, int infoCode, Object value);

	void onInfoFailed(Object identifier, Failure failure);

	void onCanceled(Object identifier);

	void onCancelFailed(Object identifier, Failure failure);

	void onChunkDownloaded(Object identifier, int offset, byte data[], int total, boolean lastBlock);

	void onChunkFailed(Object identifier, int offset, int size, Failure failure);
}
