/*
 * AutoUploader's states: INITIALIZING until start, RUNNING while sending, CANCELED after a
 * failure, and FINISHED once all chunks are acknowledged.
 */
package com.pelvitec.transfer;

enum UploadState {
    INITIALIZING,
    RUNNING,
    CANCELED,
    FINISHED
}
