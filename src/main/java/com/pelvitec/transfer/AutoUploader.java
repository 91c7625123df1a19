/*
 * Uploads one item's data in chunks of 32768 bytes through a transfer service that all uploads of
 * the same content type share, and is driven entirely by callbacks. start() moves the state from
 * INITIALIZING to RUNNING, registers as the service's upload listener and submits an info task.
 * Once the service reports the info done, chunk tasks are submitted one at a time, with one more
 * added as each task succeeds or chunk is acknowledged, until at most four are in flight.
 * pendingChunks (by offset), pendingTokens (task ids) and retryCounts (failures per offset) are
 * the shared bookkeeping. The completion and failure paths report to the callback, call
 * closeChunker and then set FINISHED or CANCELED. With a Handler, service callbacks run on its
 * thread, and each handling method ignores identifiers that do not equal this upload's FeedEntry.
 */
package com.pelvitec.transfer;

import com.pelvitec.token.Result;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import android.os.Handler;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.sync.PartialSyncDataInfo;
import com.pelvitec.sync.SyncAttachment;
import com.pelvitec.sync.SyncItemIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The AutoUploader, given a {@link SyncAttachment}, an {@link Object} identifying
 * the attachment's data, and a {@link ChunkerFactory} for building a {@link Chunker}
 * to read the attachment's data, will manage the attachment's upload.
 *
 * 
 */
public class AutoUploader implements SearchListener, UploadListener {
    
    /**
     * Upper bound on chunks in flight: a new chunk is requested only while pendingChunks holds
     * fewer than this. The tracking maps are also sized with it.
     */
    final static int                MAX_CONCURRENT  = 4;    // Try not to flood too aggressively
    /**
     * Limit for both per-chunk retries and info retries: failure counts 1 to 3 resend, and count 4
     * fails the upload, so each gets at most four attempts.
     */
    final static int                MAX_RETRIES     = 3;
    /**
     * Counts info failures across the whole upload and is never reset, so the limit covers all
     * info attempts together.
     */
    private int                     infoRetries = 0;
    private Z7Account                 service;
    /**
     * The item being uploaded; its content type selects the data store and the transfer service
     * tag.
     */
    private SyncItemIdentifier         request;
    
    /**
     * Describes the upload (sizes and, for attachments, the file name). It is sent as param 2 of
     * every task and compared with equals against each incoming identifier, because the shared
     * service reports events for other uploads too.
     */
    private FeedEntry                 identifier;
    /**
     * Passed to the chunker's setTarget when the chunker is first created.
     */
    private final Object            clientId;
    
    private final ChunkerFactory    factory;
    /**
     * INITIALIZING until start, RUNNING while sending, then CANCELED or FINISHED; chunk
     * acknowledgements and chunk task results are ignored unless RUNNING.
     */
    private UploadState               state   = UploadState.INITIALIZING;
    /**
     * Null until the first uploadInfo call creates it; info retries reuse it.
     */
    private Chunker                 chunker;
    private Object                  info;
    /**
     * May be null; every use checks it first.
     */
    private DownloadListener        callback;
    /**
     * Shared per content type; this uploader listens on it from start until closeChunker.
     */
    private TransferService         sink;
    /**
     * Integer failure count per chunk offset, removed for an offset when that chunk is
     * acknowledged.
     */
    private HashMap                 retryCounts;
    
    /**
     * In-flight chunks keyed by offset, so a pending chunk is never submitted twice and
     * acknowledgements are matched by offset.
     */
    private HashMap                 pendingChunks;
    /**
     * Task-manager ids of submitted info and chunk tasks that have not reported back;
     * cancelPendingTasks cancels all of them.
     */
    private HashSet                 pendingTokens;
    /**
     * When non-null, service callbacks are posted to it as Runnables instead of being handled on
     * the calling thread.
     */
    private Handler                 handler;
    
    /**
     * Constructs a new AutoUploader for data of the given full size.
     * 
     * @param fullSize The full size of the data to upload.
     * @param service The account the upload belongs to.
     * @param request The item the data belongs to.
     * @param data The data to upload.
     * @param factory The {@link ChunkerFactory} used to create the {@link Chunker}.
     * @param handler The handler callbacks are posted to, or null to handle them directly.
     */
    public AutoUploader(int fullSize, Z7Account service, SyncItemIdentifier request, Object data,
            ChunkerFactory factory, Handler handler) {
        
        this.clientId = data;
        this.service = service;
        this.request = request;
        this.factory = factory;
        
        // The sync map reports the item's sync id through this one-element array.
        int[] sizes = new int[1];
        service.getDataStore(request.getContentType()).getSyncMap().getItemId(request, sizes);
        int payloadSize = sizes[0];
        
        this.identifier = new FeedEntry();
        identifier.put(Z7Base.FULL_SIZE, fullSize);
        // FULL_SIZE comes from the caller and CONTENT_SIZE from the sync map value read above;
        // this path sets no file name or estimated size.
        identifier.put(Z7Base.CONTENT_SIZE, payloadSize);
        
        // If a service already exists for this content type it is returned as is, and the
        // transport and address given here are not used.
        sink = service.getTransferFactory().getOrCreate(
                request.getContentType(),
                (byte) service.accountId,
                service.getConnectionInfo().getAddress()
                );
        
        // All bookkeeping starts empty; nothing is sent until start().
        pendingChunks = new HashMap(MAX_CONCURRENT);
        pendingTokens = new HashSet(MAX_CONCURRENT);
        this.handler = handler;
        retryCounts = new HashMap(MAX_CONCURRENT);
    }
    
    /**
     * Constructs a new AutoUploader for the given {@link SyncAttachment}.
     *
     * @param attachment The attachment to upload.
     * @param service The account the upload belongs to.
     * @param request The item the attachment belongs to.
     * @param key The attachment's data.
     * @param factory The {@link ChunkerFactory} used to create the {@link Chunker}.
     * @param handler The handler callbacks are posted to, or null to handle them directly.
     */
    public AutoUploader(SyncAttachment attachment, Z7Account service, SyncItemIdentifier request,
            Object key, ChunkerFactory factory, Handler handler) {
        
        this.clientId = key;
        this.service = service;
        this.request = request;
        this.factory = factory;
        final String path = attachment.getFileName();
        
        int[] sizes = new int[1];
        service.getDataStore(request.getContentType()).getSyncMap().getItemId(request, sizes);
        
        PartialSyncDataInfo dataInfo = attachment.getDataInfo();
        int fullSize = dataInfo.getFullSize();
        int estimatedSize = dataInfo.getEstimatedSize();
        
        this.identifier = new FeedEntry();
        // Only the last path segment is sent: "docs/a.pdf" gives "a.pdf", and a name without '/'
        // is kept whole because lastIndexOf returns -1.
        this.identifier.put(Z7Base.FILE_NAME, path.substring(path.lastIndexOf('/') + 1));
        this.identifier.put(Z7Base.FULL_SIZE, fullSize);
        this.identifier.put(Z7Base.ESTIMATED_SIZE, estimatedSize);
        // CONTENT_SIZE is the sync map value, as in the other constructor, while the other sizes
        // come from the attachment's data info.
        this.identifier.put(Z7Base.CONTENT_SIZE, sizes[0]);
        
        sink = service.getTransferFactory().getOrCreate(
                request.getContentType(),
                (byte) service.accountId,
                service.getConnectionInfo().getAddress()
                );
 
        pendingChunks = new HashMap(MAX_CONCURRENT);
        pendingTokens = new HashSet(MAX_CONCURRENT);
        this.handler = handler;
        retryCounts = new HashMap(MAX_CONCURRENT);
    }
    
    /**
     * Sets the extra identifying data for this request.
     *
     * @param info The extra data sent with the upload info.
     */
    public void setInfo(Object info) {
        // uploadInfo reads this on every call, so it must be set before start() to reach the first
        // info task.
        this.info = info;
    }
    
    /**
     * Sets the callback for this request.
     * 
     * @param callback The {@link DownloadListener} that
     *  will asynchronously hear about the upload.
     */
    public void setCallback(DownloadListener callback) {
        // The field is read at each event, so a callback set after start() only hears later
        // events.
        this.callback = callback;
    }
    
    
    /**
     * Starts the upload.
     * 
     * @throws IllegalStateException If the upload is not in the initializing state.
     */
    public void start() {
        
        // A second start, or a start after the upload ended, throws because the state has left
        // INITIALIZING.
        if (state != UploadState.INITIALIZING) {
            
            throw new IllegalStateException("Uploader no longer initializing: " + state);
        }else {
            state = UploadState.RUNNING;
        }
        
        // Registers before the info is sent, so the service's answer to the info is delivered to
        // this uploader.
        sink.addUploadListener(this);
        uploadInfo();
    }
    
    /**
     * Cancels every tracked task and forgets all in-flight chunks.
     */
    private void cancelPendingTasks() {

        // Cancels every tracked task id. Dropping the chunks as well means later acknowledgements
        // for them find no pending entry and are ignored.
        for (Iterator i = pendingTokens.iterator(); i.hasNext(); ) {
            service.getSession().getTaskManager().cancelTask(((Integer) i.next()).intValue());
        }
        
        pendingTokens.clear();
        pendingChunks.clear();
    }
    
    /**
     * Submits one chunk upload task and records it under both its offset and its task id.
     */
    private void requestChunk(Chunk chunk) {
        // A request for an offset that is already pending is logged and dropped without creating a
        // task.
        if (pendingChunks.containsKey(chunk.offset)) {
            Z7Logger.warning("AutoUploader", "Already got pending request for chunk " + chunk);
            return;
        }
        
        Z7Logger.info("AutoUploader", "uploading chunk: " + chunk + " for " + identifier);

        // Params: 1 is the chunk (read back on failure), 2 is the FeedEntry used for matching, and
        // 3 is the transfer service.
        final SDTask task = new SDTask(SdTaskType.ATTACHMENT_UPLOAD_CHUNK, service);
        
        task.setParam(1, chunk);
        task.setParam(2, identifier);
        task.setParam(3, sink);
        
        task.setCallback(this);
        task.setFlags(3);
        
        service.getSession().getTaskManager().submit(task);

        // The acknowledgement finds the chunk by offset, and the task result finds its token by
        // id.
        pendingChunks.put(chunk.offset, chunk);
        pendingTokens.add(task.getId());
    }
    
    /**
     * Sends nothing unless the upload is RUNNING. The chunker is created only once.
     */
    private void uploadInfo() {
        Z7Logger.info("AutoUploader", "uploading info for " + identifier);

        // Sends nothing when not RUNNING, so a retry that arrives after the upload ended does
        // nothing.
        if (state != UploadState.RUNNING) {
            Z7Logger.warning("AutoUploader", "got info, not running");
            return;
        }
        
        try {
            // The chunker is built only once; an info retry keeps the existing one and its
            // progress.
            if (chunker == null) {
                chunker = factory.createChunker(ListChunkMapFactory.getInstance());
                // Must come before setTarget, because the byte-array chunker splits its data
                // inside setTarget. For example, 100000 bytes give chunks at 0, 32768, 65536 and
                // 98304, the last 1696 bytes long.
                chunker.setChunkSize(32768);
                
                chunker.setTarget(clientId);
            }
        }catch(IOException e) {
            Z7Logger.warning("AutoUploader", "Failed to create chunker", e);
            if (callback != null) {
                callback.onFailed();
            }
            closeChunker();
            state = UploadState.CANCELED;
            return;
        }
        
        if (callback != null) {
            // Progress starts at zero out of the chunker's total size, truncated to int.
            callback.onProgress(0, (int) chunker.getSize());
        }
        
        // onSearchResult reads entry slot 2 back to match the task to this uploader. The task
        // waits for the relay's answer, which completes it through pendingTokens.
        final SDTask task = new SDTask(SdTaskType.ATTACHMENT_UPLOAD_INFO, service);

        task.setParam(2, identifier);
        task.setParam(3, sink);
        task.setParam(4, info);
        task.setCallback(this);
        task.setFlags(3);
        
        service.getSession().getTaskManager().submit(task);
        // If the upload ends first, closeChunker cancels this task through its id.
        pendingTokens.add(task.getId());
    }

    /**
     * Completes the info tasks that wait for the relay's answer with its result.
     */
    private void completeInfoTasks(Result result) {
        // Iterates over a copy of the ids, so pendingTokens may change during the loop. Ids whose
        // task is gone, or that belong to chunk tasks, are skipped.
        for (Object token : pendingTokens.toArray()) {
            SDTask task = service.getSession().getTaskManager().getTask(((Integer) token).intValue());
            if (task != null && task.getType() == SdTaskType.ATTACHMENT_UPLOAD_INFO) {
                service.getSession().getTaskManager().complete(task, result);
            }
        }
    }

    // Requires state = state.RUNNING
    private void requestNextChunk() {
        if (state != UploadState.RUNNING) {
            throw new IllegalStateException("Tried to request next chunk while not running");
        }
    
        // Adds at most one chunk per call, so in-flight chunks grow one step per callback. With 4
        // pending nothing is sent; with 2 pending and chunks left, one more is requested.
        if (pendingChunks.size() < MAX_CONCURRENT && chunker.hasPendingChunks()) {
            requestChunk(chunker.nextChunk());
        }
    }
    
    /**
     * Cleanup shared by finish, failure and cancel events; setting state and telling the callback
     * are left to the caller.
     */
    private void closeChunker() {
        // Tracked tasks are cancelled and the listener is removed before the chunker is closed, so
        // the uploader stops tracking work before its data is released.
        cancelPendingTasks();
        
        if (sink != null) {
            sink.removeUploadListener(this);
        }
        
        // A close failure is only logged, so cleanup never throws to its caller.
        try {
            if (chunker != null) {
                chunker.close();
            }
        } catch (IOException e) {
            Z7Logger.warning("AutoUploader", "Failed to close chunker", e);
        }
    }

    /**
     * Service callback for a failed chunk. It runs handleChunkFailed on the Handler's thread when
     * one is set, otherwise on the calling thread.
     */
    @Override
    public void onChunkFailed(Object identifier, int offset, int transport, Failure error) {
        if (handler != null) {
            handler.post(new ChunkFailTaskWithError(this,identifier,offset,transport,error));
        }else {
            handleChunkFailed(identifier,offset,transport,error);
        }
    }

    /**
     * Retries the failed chunk if its offset is still pending for this upload.
     */
    public void handleChunkFailed(Object identifier, int offset, int transport, Failure error) {
        if (!this.identifier.equals(identifier)) {
            return;
        }
        
        Z7Logger.info("AutoUploader", "chunk upload failed: " + identifier
                + " offset:" + offset + " size:" + transport
                + " error" + error);
        
        // Removing the entry first frees the offset, which requestChunk requires before it
        // resubmits the chunk.
        final Chunk chunk = (Chunk) pendingChunks.remove(new Integer(offset));

        // A failure for an offset that is not pending, because it was already acknowledged or
        // dropped by cleanup, is ignored.
        if (chunk == null) {
            Z7Logger.warning("AutoUploader", "Got cancel for chunk not pending: " + offset);
            return;
        }

        retryChunk(chunk);
    }

    /**
     * Adds one to the failure count for the chunk's offset. Counts 1 to 3 resubmit the chunk;
     * count 4 fails the whole upload.
     */
    private void retryChunk(Chunk chunk) {
        Integer cRetries = (Integer) retryCounts.get(chunk.offset);
        if (cRetries != null) {
            cRetries = new Integer(cRetries.intValue() + 1);
        }else {
            cRetries = new Integer(1);
        }
        retryCounts.put(chunk.offset, cRetries);

        // If upload has failed too many times, cancel it
        if (cRetries.intValue() <= MAX_RETRIES) {
            Z7Logger.info("AutoUploader", "Retrying chunk upload");
            requestChunk(chunk);
        } else {
            Z7Logger.info("AutoUploader", "Too many retries; upload failed");
            if (callback != null) {
                callback.onFailed();
            }
            closeChunker();
            // The state is set only after cleanup, following the callback.
            state = UploadState.CANCELED;
        }
    }

    /**
     * Service acknowledgement for a chunk; it is handed to onChunkDone on the Handler's thread
     * when one is set.
     */
    @Override
    public void onChunkProgress(Object identifier, int offset, int transport, boolean more) {
        if (handler != null) {
            handler.post(new ChunkDoneTask(this,identifier,offset,transport,more));
        }else {
            onChunkDone(identifier,offset,transport,more);
        }
    }

    public void onChunkDone(Object identifier, int offset, int transport, boolean more) {
        if (!this.identifier.equals(identifier)) {
            return;
        }
        
        // Acknowledgements that arrive after the upload finished or was cancelled are ignored.
        if (state != UploadState.RUNNING) {
            Z7Logger.warning("AutoUploader", "got chunk " + offset + ", not running");
            return;
        }
        
        // Matched by offset; an offset that is not pending is logged and ignored.
        final Chunk chunk = (Chunk) pendingChunks.remove(new Integer(offset));

        if (chunk == null) {
            Z7Logger.warning("AutoUploader", "got upload response for offset without pending chunk: " + offset);
            return;
        }
        
        // A success clears the offset's failure count, so a later failure of the same offset
        // starts again at 1.
        retryCounts.remove(new Integer(chunk.offset));
        
        Z7Logger.info("AutoUploader", "chunk uploaded: " + chunk + " " + identifier
                + " offset:" + offset + " size:" + transport + " completed?" + more);
        chunker.markChunkDone(chunk);
        
        if (callback != null) {
            callback.onProgress(chunker.getProgress(), (int) chunker.getSize());
        }

        // Finishes only when the chunker has nothing left to hand out and nothing is in flight. If
        // the last chunk is acknowledged with two still pending, requestNextChunk runs instead and
        // sends nothing, because the chunker is empty.
        if (!chunker.hasPendingChunks() && pendingChunks.size() == 0) {
            Z7Logger.info("AutoUploader", "No more pending chunks - finishing");
            if (callback != null) {
                callback.onFinished();
            }
            closeChunker();
            state = UploadState.FINISHED;
        } else {
            requestNextChunk();
        }
    }

    @Override
    public void onFailed(Object identifier, Failure error) {
        // The identifier is checked before posting, and onCancelFailed checks it again when it
        // runs.
        if (!this.identifier.equals(identifier)) {
            return;
        }
        
        if (handler != null) {
            handler.post(new CancelFailTask(this,identifier,error));
        }else {
            onCancelFailed(identifier,error);
        }
    }

    /**
     * Only cleans up; it neither calls the callback nor changes state.
     */
    public void onCancelFailed(Object identifier, Failure error) {
        if (!this.identifier.equals(identifier)) {
            return;
        }
        
        Z7Logger.info("AutoUploader", "upload cancel failed: " + identifier);
        closeChunker();
    }

    @Override
    public void onCanceled(Object identifier) {
        if (handler != null) {
            handler.post(new CancelTask(this,identifier));
        }else {
            handleCanceled(identifier);
        }
    }

    /**
     * Only cleans up; the callback is not told and the state is left as it was.
     */
    public void handleCanceled(Object identifier) {
        if (!this.identifier.equals(identifier)) {
            return;
        }
        
        Z7Logger.info("AutoUploader", "upload canceled: " + identifier);
        closeChunker();
    }

    /**
     * Service report that the info was rejected; it is handed to handleInfoFailed on the Handler's
     * thread when one is set.
     */
    @Override
    public void onInfoFailed(Object identifier, Failure error) {
        if (handler != null) {
            handler.post(new InfoFailTask(this,identifier,error));
        }else {
            handleInfoFailed(identifier,error);
        }
    }

    public void handleInfoFailed(Object identifier, Failure error) {
        if (!this.identifier.equals(identifier)) {
            return;
        }
        
        Z7Logger.warning("AutoUploader", "Failed to upload info for " + identifier + " with error " + error);
        // Outstanding info tasks are completed with the failure's result before a new info task is
        // sent.
        completeInfoTasks(error.getResult());
        infoRetries++;
        // infoRetries values 1 to 3 resend the info; the fourth failure fails the upload.
        if (infoRetries <= MAX_RETRIES) {
            Z7Logger.info("AutoUploader", "Retrying info request; " + infoRetries + "<=" + MAX_RETRIES);
            uploadInfo();
        } else {
            Z7Logger.info("AutoUploader", "failing upload due to failed info request");
            if (callback != null) {
                callback.onFailed();
            }
            closeChunker();
            state = UploadState.CANCELED;
        }
    }

    /**
     * Service report that the info was accepted; this is what starts the chunk uploads.
     */
    @Override
    public void onFinished(Object identifier, boolean offset) {
        if (handler != null) {
            handler.post(new InfoDoneTask(this,identifier,offset));
        }else {
            requestNextOnDone(identifier,offset);
        }
    }

    void requestNextOnDone(Object identifier, boolean offset) {
        if (!this.identifier.equals(identifier)) {
            return;
        }
        
        // Info tasks are completed as successful before the first chunk is requested.
        completeInfoTasks(Result.SUCCESS);
        // Sends only the first chunk, and throws IllegalStateException if the upload is no longer
        // RUNNING. Later chunks follow from task results and acknowledgements.
        requestNextChunk();
    }
    
    
    /**
     * Task-manager callback for info, chunk and cancel tasks. It matches each task by the
     * FeedEntry in param 2 and removes the task's id from pendingTokens.
     */
    @Override
    public void onSearchResult(SDTask task, Result result) {

        final FeedEntry entry = task.getEntry(2);
        if (entry == null || !entry.equals(identifier)) {
            Z7Logger.warning("AutoUploader", "Notified with wrong identifier: " + entry);
            return;
        }
        // An id that is no longer tracked, for example one cleared by cleanup, is logged, but the
        // result is still handled.
        if (!pendingTokens.remove(task.getId())) {
            Z7Logger.warning("AutoUploader", "No pending token found for task #" + task.getId() + " with result " + result);
            // Do our best to continue...
        }

        switch (task.getType()) {

            case ATTACHMENT_UPLOAD_INFO:
                Z7Logger.info("AutoUploader", "Upload info task finished");
                break;
            // Only chunk results require RUNNING; info and cancel results are just logged.
            case ATTACHMENT_UPLOAD_CHUNK:
                if (state != UploadState.RUNNING) {
                    Z7Logger.warning("AutoUploader", "Got notified of finished task while not running");
                    return;
                }
                if (Result.isFailure(result)) {
                    Z7Logger.info("AutoUploader", "Chunk upload task failed with result " + result);
                    // The chunk is read back from task param 1 and removed from pending so that
                    // retryChunk can resubmit it.
                    Chunk chunk = (Chunk) task.getParam(1);
                    pendingChunks.remove(Integer.valueOf(chunk.offset));
                    retryChunk(chunk);
                } else {
                    Z7Logger.fine("AutoUploader", "Chunk upload task succeeded");
                    // A successful task leaves its chunk pending until the service acknowledges
                    // it, but it may add one more chunk; this is how in-flight chunks ramp up to
                    // MAX_CONCURRENT.
                    if (pendingChunks.size() < MAX_CONCURRENT && chunker.hasPendingChunks()) {
                        requestNextChunk();
                    }
                }
                break;
            case ATTACHMENT_UPLOAD_CANCEL:
                Z7Logger.info("AutoUploader", "Upload cancel task finished");
                break;
            default:
                Z7Logger.warning("AutoUploader", "Notified of unknown type: " + task.getType());
                break;
        }
    }
}
