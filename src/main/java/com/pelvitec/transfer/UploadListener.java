package com.pelvitec.transfer;

import com.pelvitec.util.Failure;

/**
 * Callbacks for a whole upload: per-chunk progress and failures, plus the final outcome.
 */
public interface UploadListener {
	public void onChunkFailed(final Object identifier, final int offset, final int length, final Failure error);

	public void onFinished(Object identifier, boolean broken);

	public void onFailed(Object identifier, Failure error);

	public void onChunkProgress(Object identifier, int offset, int total, boolean last);

	public void onCanceled(Object identifier);

	public void onInfoFailed(Object identifier, Failure failure);
}
