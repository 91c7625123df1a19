/*
 * Receives download progress as a whole percent plus the total size in bytes.
 */
package com.pelvitec.g.task;

public interface ProgressListener
{
    void onProgress(int percent, int totalSize);
}
