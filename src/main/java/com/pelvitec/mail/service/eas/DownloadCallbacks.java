/*
 * Turns the end of a download task into listener calls and removes the download from the active
 * list.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.g.task.TaskListener;

import java.util.logging.Level;

class DownloadCallbacks implements TaskListener {
    final AttachmentDownloader download;

    DownloadCallbacks(AttachmentDownloader download) {
        this.download = download;
    }

    /** A cancelled task reports onFinish (EasTask.cancel). */
    @Override
    public void onFinish() {
        // The FINE check avoids building the message string when it would not be logged.
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, "EASAttachmentDownloader",
                    new StringBuilder()
                    .append("Download canceled: ")
                    .append(this.download.targetFile.getName())
                    .toString());
        // The listener's onStart is its cancel notice. Once removed, a new startDownload for the
        // same attachment is accepted.
        this.download.callback.onStart();
        this.download.removeFromActive();
    }

    @Override
    public void onError(ActiveSyncException asEx) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "EASAttachmentDownloader",
                    new StringBuilder()
                    .append("Download failed: ")
                    .append(this.download.targetFile.getName())
                    .toString(), asEx);
        }
        // Failure follows the same order as cancel: the listener is notified first, then the entry
        // is removed from the list.
        this.download.callback.onFailed();
        this.download.removeFromActive();
    }

    @Override
    public void onSuccess(Object result) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "EASAttachmentDownloader",
                    new StringBuilder()
                    .append("Download finished: ")
                    .append(this.download.targetFile.getName())
                    .toString());
        }
        // Success also notifies before removal, so the listener hears of the finished file while
        // it is still listed as active.
        this.download.callback.onFinished();
        this.download.removeFromActive();
    }

    /**
     * Nothing to do at the start; the download stays listed until it ends.
     */
    @Override
    public void onStart() {
    }
}
