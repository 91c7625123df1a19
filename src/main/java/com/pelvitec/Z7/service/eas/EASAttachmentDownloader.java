/*
 * Keeps a shared list of running EAS attachment downloads, keyed by account id, message id and
 * attachment position, so startDownload registers at most one download per key. Starting a
 * download builds an AttachmentDownloadTask, runs it on the account's EasSyncService, and forwards
 * its progress and outcome to the caller's DownloadListener. When the task is canceled, fails or
 * finishes, its entry is removed from the list. cancelDownload and getMailAttachmentFile look
 * entries up in the same list, and every access to it synchronizes on the list.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.transfer.DownloadListener;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceFactory;
import com.pelvitec.eas.task.AttachmentDownloadTask;
import com.pelvitec.eas.task.EASTaskListener;
import com.pelvitec.g.task.ProgressListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Utility class to download attachment files for EAS
 *
 */

public class EASAttachmentDownloader {

    // Public Constants
    public static final String TAG = "EASAttachmentDownloader";

    // Private Constants
    private static final List<EASAttachmentDownloader> ACTIVE_DOWNLOADERS = new LinkedList<EASAttachmentDownloader>();

    // Members
    private int mAccountId;
    /**
     * With mAccountId and mMessageId this forms the key that find matches on.
     */
    private int mPosition;
    private AttachmentDownloadTask mDownloadTask;
    private String mLocation;
    private int mMessageId;
    private int mSize;
    private File mTarget;
    private DownloadListener mDataTransferListener;

    // Public Methods
    public static boolean startDownload( int accountId, int messageId,
            int position, String location, int size, File target, DownloadListener listener ) {

        // The duplicate check, the add and the start all run under one lock, so two concurrent
        // calls for the same key cannot both register a download.
        synchronized ( ACTIVE_DOWNLOADERS ) {

            // Create one
            EASAttachmentDownloader easdl = new EASAttachmentDownloader(
                    accountId, messageId, position, location, size, target, listener );

            boolean retval = false;

            // For a key that is already active this returns false, and the instance built above is
            // simply dropped without starting.
            if ( find( accountId, messageId, position ) == null ) {
                // Add the new attachment downloader to the list
                ACTIVE_DOWNLOADERS.add( easdl );

                // If start throws, the entry is removed before rethrowing, so a later call for the
                // same key is not wrongly rejected as a duplicate.
                try {
                    easdl.start();
                } catch (RuntimeException e) {
                    ACTIVE_DOWNLOADERS.remove( easdl );
                    throw e;
                }

                retval = true;
            } else {
                retval = false;
            }

            return retval;
        }
    }

    public static void cancelDownload(final int accountId, final int messageId, final int position) {

        if (Z7Logger.isLoggable(Level.FINE))
        {
            Z7Logger.log(Level.FINE, TAG, "Download cancel requested");
        }

        EASAttachmentDownloader dl;
        // Only the lookup holds the lock. The cancel request itself is made after the lock is
        // released.
        synchronized ( ACTIVE_DOWNLOADERS ) {
            dl = find( accountId, messageId, position );
            if( dl == null ) {
                return;
            }
        }
        if (dl.mDownloadTask != null) {
            // This only asks the task to stop. The entry leaves the list later, in the
            // taskCanceled callback through close.
            dl.mDownloadTask.cancel();
        }
    }

    public EASAttachmentDownloader( int accountId, int messageId, int position,
            String location, int size, File target, DownloadListener listener ) {
        this.mMessageId = messageId;
        this.mPosition = position;
        this.mLocation = location;
        this.mAccountId = accountId;
        this.mSize = size;
        this.mTarget = target;
        this.mDataTransferListener = listener;
    }

    /**
     * The listener given to the constructor must be non-null, because the progress callback and
     * every outcome callback call it.
     */
    private void start() {

        EasSyncService easService = EasSyncServiceFactory.getInstance()
                .getEasService( this.mAccountId );

        mDownloadTask = new AttachmentDownloadTask( this.mLocation, this.mSize, this.mTarget,
                new ProgressListener() {

                    public void progressUpdate( int percentageComplete, int totalSize ) {
                        mDataTransferListener.transferProgressUpdate(
                                    percentageComplete, totalSize );
                    }
                } );

        // The task listener is attached before executeTask, so the task has it from the moment the
        // service runs it. Each outcome path notifies the caller first and then calls close.
        mDownloadTask.setTaskListener( new EASTaskListener() {

            public void taskCanceled() {
                if (Z7Logger.isLoggable(Level.FINE))
                {
                    Z7Logger.log(Level.FINE, TAG, "Download canceled: " + mTarget.getName());
                }
                mDataTransferListener.transferCanceled();
                close();
            }

            public void taskFailed( EasException ex ) {
                if (Z7Logger.isLoggable(Level.FINE))
                {
                    Z7Logger.log(Level.FINE, TAG, "Download failed: " + mTarget.getName(), ex);
                }
                mDataTransferListener.transferFailed();
                close();
            }

            public void taskFinished( Object msg ) {
                if (Z7Logger.isLoggable(Level.FINE))
                {
                    Z7Logger.log(Level.FINE, TAG, "Download finished: " + mTarget.getName());
                }
                mDataTransferListener.transferFinished();
                close();
            }

            public void taskStarted() {
            }
        } );

        easService.executeTask( mDownloadTask );
    }

    /**
     * Callers must hold the lock on ACTIVE_DOWNLOADERS. This is a linear scan that returns the
     * first entry matching all three ids, or null.
     */
    private static EASAttachmentDownloader find( int accountId, int messageId, int position ) {

        EASAttachmentDownloader result = null;

        for( EASAttachmentDownloader easdl : ACTIVE_DOWNLOADERS ) {
            if ( easdl.mAccountId == accountId && easdl.mMessageId == messageId
                    && easdl.mPosition == position ) {
                result = easdl;
                break;
            }
        }

        return result;
    }

    /**
     * Removal goes through List.remove, which uses equals. This class does not override equals, so
     * it matches this exact instance.
     */
    private void close() {
        synchronized ( ACTIVE_DOWNLOADERS ) {
            ACTIVE_DOWNLOADERS.remove( this );
        }
    }

    /**
     * Returns the target file only while a download for that key is still registered. After it
     * finishes, fails or is canceled, this returns null. acct must be non-null.
     */
    public static File getMailAttachmentFile(Z7Account acct, int messageId, int position) {
        EASAttachmentDownloader easdl;
        synchronized ( ACTIVE_DOWNLOADERS ) {
            easdl = find(acct.getAccountId(), messageId, position);
        }
        return easdl != null ? easdl.mTarget : null;
    }
}
