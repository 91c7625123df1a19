/*
 * Passes progress counts from the download task unchanged to the download's listener.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.g.task.ProgressListener;

class DownloadProgressForwarder implements ProgressListener {
    final AttachmentDownloader download;

    DownloadProgressForwarder(AttachmentDownloader download) {
        this.download = download;
    }

    @Override
    public void onProgress(int completed, int total) {
        this.download.callback.onProgress(completed, total);
    }
}
