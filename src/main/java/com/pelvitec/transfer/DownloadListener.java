/*
 * Callback interface through which a download reports its start, its progress as a completion
 * value and a total size, its failure, and its finish.
 */
package com.pelvitec.transfer;

public interface DownloadListener {
	public void onStart();

	public void onProgress(int completion, int totalSize);

	public void onFailed();

	public void onFinished();
}
