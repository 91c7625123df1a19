/*
 * The four lifecycle states of a download, with the same values as UploadState.
 */
package com.pelvitec.transfer;

enum DownloadState {
    INITIALIZING,
    RUNNING,
    CANCELED,
    FINISHED
}
