package com.pelvitec.transfer;

import com.pelvitec.token.Result;

/**
 * Download events go to ChunkDownloadListener and upload events to UploadListener. Each direction
 * keeps its own listener type.
 */
public interface TransferService {
	Result requestDownloadInfo(Object id);

	Result requestDownloadChunk(Object id, int offset, int size);

	Result requestUploadInfo(Object id, int totalSize, Object info);

	Result requestUploadChunk(Object id, int offset, byte data[], int totalSize,
			boolean last);

	void addDataProvider(ChunkOperations provider);

	void addDownloadListener(ChunkDownloadListener listener);

	void addUploadListener(UploadListener listener);

	Result requestDownloadCancel(Object id);

	void removeDownloadListener(ChunkDownloadListener listener);

	void removeUploadListener(UploadListener listener);

	Result requestUploadCancel(Object id);
}
