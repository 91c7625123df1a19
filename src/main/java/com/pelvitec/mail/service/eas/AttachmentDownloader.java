/*
 * Tracks attachment downloads in one static list, so each account, message and attachment triple
 * has at most one download in flight. startDownload registers a downloader and submits a
 * DownloadAttachmentTask to the account's sync session. DownloadProgressForwarder relays progress,
 * and DownloadCallbacks reports the outcome and removes the entry. getAttachmentFile and
 * cancelDownload look up a running download by the same triple. Every access to the list
 * synchronizes on the list itself.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.SessionManager;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.g.task.DownloadAttachmentTask;
import com.pelvitec.transfer.DownloadListener;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class AttachmentDownloader {
    /**
     * Shared by all accounts and guarded by synchronizing on this list.
     */
    private static final List activeDownloads = new LinkedList();

    /**
     * Linear search by the three ids; callers must hold the activeDownloads lock.
     */
    private static AttachmentDownloader findDownload(int accountId,
            int messageId, int attachmentId) {
        AttachmentDownloader download;
        for (Iterator it = activeDownloads.iterator(); it
                .hasNext();) {
            download = (AttachmentDownloader) it.next();
            if ((download.accountId == accountId)
                    && (download.messageId == messageId)
                    && (download.attachmentId == attachmentId)) {
                return download;
            }
        }

        return null;
    }

    public static File getAttachmentFile(Z7Account account, int messageId,
            int attachmentId) {
        synchronized (activeDownloads) {
            AttachmentDownloader download = findDownload(
                    account.getAccountId(), messageId, attachmentId);
            // Returns null when no download for the triple is active, including after it has
            // finished, failed or been cancelled.
            return download != null ? download.targetFile : null;
        }
    }

    public static boolean startDownload(int accountId, int messageId,
            int attachmentId, String remotePath, int size, File file,
            DownloadListener callback) {
        synchronized (activeDownloads) {
            AttachmentDownloader download = new AttachmentDownloader(
                    accountId, messageId, attachmentId, remotePath,
                    size, file, callback);
            // A request for a triple that is already active returns false, and the new object is
            // discarded.
            if (findDownload(accountId, messageId, attachmentId) == null) {
                activeDownloads.add(download);
                try {
                    download.start();
                } catch (RuntimeException e) {
                    // If submitting throws, the entry is taken back out so a retry is not blocked,
                    // and the exception propagates.
                    activeDownloads.remove(download);
                    throw e;
                }
                return true;
            }
        }
        return false;
    }

    public static void cancelDownload(int accountId, int messageId,
            int attachmentId) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "EASAttachmentDownloader",
                    "Download cancel requested");
        }
        AttachmentDownloader download;
        synchronized (activeDownloads) {
            download = findDownload(accountId, messageId, attachmentId);
            if (download == null)
                return;
        }
        // Cancel runs outside the lock; downloader is null if start has not assigned it yet. The
        // entry stays listed until the task reports back through DownloadCallbacks.
        if (download.downloader != null)
            download.downloader.cancel();
    }

    private int messageId;
    private int attachmentId;
    private String fileName;
    private int accountId;
    private int expectedSize;
    File targetFile;
    DownloadListener callback;
    private DownloadAttachmentTask downloader;

    public AttachmentDownloader(int accountId, int messageId,
            int attachmentId, String remotePath, int size, File file,
            DownloadListener callback) {
        this.messageId = messageId;
        this.attachmentId = attachmentId;
        this.fileName = remotePath;
        this.accountId = accountId;
        this.expectedSize = size;
        this.targetFile = file;
        this.callback = callback;
    }

    /**
     * Both the progress listener and the completion listener point back to this object, whose
     * callback receives every event.
     */
    private void start() {
        SyncSession syncService = SessionManager
                .getInstance().getSession(this.accountId);

        this.downloader = new DownloadAttachmentTask(this.fileName,
                this.expectedSize, this.targetFile,
                new DownloadProgressForwarder(this));

        this.downloader.setListener(new DownloadCallbacks(this));
        syncService.submit(this.downloader);
    }

    final void removeFromActive() {
        synchronized (activeDownloads) {
            activeDownloads.remove(this);
        }
    }
}
