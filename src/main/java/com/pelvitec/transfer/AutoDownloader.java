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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The AutoDownloader presently encapsulates the entire process of downloading
 * an attachment, providing mechanisms for progress and completion monitoring.
 */
public class AutoDownloader implements SearchListener, ChunkDownloadListener {
	
	// Active downloads
	private static final List activeDownloaders = new LinkedList();
	
	// Session this download is associated with
	private Z7Account session;
	
	// Helper for tracking chunks and ranges
	private Chunker chunker;
	
	// Live transport instance used to service underlying requests
	private TransferService transport;
	
	// Attachment and item info
	private int itemId;
	private int itemVersion;
	private File localFile;
	
	// Parameters pre-bound to be sent to the transport per attachment
	private FeedEntry requestParams;
	
	// Collection of pending (sent but not responded to yet) chunks by offset
	private HashMap pendingChunks;
	
	// Pending result tokens
	private HashSet pendingTokens;
	
	// Retry count for each chunk by offset
	private HashMap retryCounts;
	
	// Factory for chunkers, and file target reference
	private final ChunkerFactory chunkerFactory;
	/**
	 * Opened read-write in the constructor and handed to the chunker in handleInfo; closing the
	 * chunker in release closes this file too.
	 */
	private Object targetFile = null;
	
	// Auto downloader state - can be used to better understand why things fail.
	private DownloadState state = DownloadState.INITIALIZING;
	
	// Status listener
	private DownloadListener listener;
	
	// Optional handler to queue requests and callbacks to
	private Handler handler;
	
	// Info request failure retry count
	private int infoRetries = 0;
	
	// Gives the posted info task access to the private info handler
	static void deliverInfo(AutoDownloader downloader, Object id, int length, Object info) {
		downloader.handleInfo(id, length, info);
	}
	
	/**
	 * Opening in "rw" mode creates localFile if it is absent and throws FileNotFoundException if
	 * it cannot be opened. requestParams is the identity every transport callback is checked
	 * against with equals.
	 */
	private AutoDownloader(int itemId, int itemVersion, SyncAttachment attach, Z7Account session,
	        SyncItemIdentifier itemIdentifier, File localFile, ChunkerFactory chunkerFactory,
	        Handler handler) throws FileNotFoundException {
	    this.session = session;
		this.itemId = itemId;
		this.itemVersion = itemVersion;
		this.localFile = localFile;
		targetFile = new RandomAccessFile(localFile, "rw");
		this.chunkerFactory = chunkerFactory;
		
		// File the request params to send to transport
		String fullPath = attach.getFileName();
		// Keeps the part after the last '/', e.g. "a/b/c.pdf" gives "c.pdf"; with no slash,
		// lastIndexOf is -1, so the whole name is kept.
		String name = fullPath.substring(fullPath.lastIndexOf('/') + 1);
		// One-element out parameter for the item's sync id; the hint sent is 0 unless the sync map
		// knows the item.
		int[] hintArray = new int[] {0};
		session.getDataStore(itemIdentifier.getContentType()).getSyncMap().getItemId(
		        itemIdentifier, hintArray);
		PartialSyncDataInfo datainfo = attach.getDataInfo();
		int serverFullSize = datainfo.getFullSize();
		int serverPartialSize = datainfo.getEstimatedSize();
		
		requestParams = new FeedEntry();
		requestParams.put(Z7Base.KEY_ATTACHMENT_NAME, name);
		requestParams.put(Z7Base.KEY_FULL_SIZE, Integer.valueOf(serverFullSize));
		requestParams.put(Z7Base.KEY_ESTIMATED_SIZE, Integer.valueOf(serverPartialSize));
		requestParams.put(Z7Base.KEY_SIZE_HINT, Integer.valueOf(hintArray[0]));
		
		// Get transport
		short contentType = itemIdentifier.getContentType();
		// The account id is narrowed to a byte, so values outside -128..127 wrap.
		transport = session.getTransferFactory().getOrCreate(contentType, (byte)session.accountId,
		        session.getConnectionInfo().getEndpoint());
		
		// Sized for the cap of four chunk requests in flight enforced in requestNextChunk.
		pendingChunks = new HashMap(4);
		pendingTokens = new HashSet(4);
		
		this.handler = handler;
		
		// Initialize retry count map
		retryCounts = new HashMap(4);
	}
	
	/**
	 * A download is identified by item id, version and session only; the file and attachment are
	 * not compared.
	 */
	private boolean matches(int itemId, int itemVersion, Z7Account session) {
		return (getItemId() == itemId
		        && getItemVersion() == itemVersion
		        && getSession().equals(session));
	}
	
	/**
	 * Lookup, creation and begin all run under the registry lock, so two callers cannot both
	 * create a downloader for the same item. If a match already exists, this returns silently and
	 * the given listener is not attached.
	 */
	public static void start(int itemId, int itemVersion, SyncAttachment attach,
	        Z7Account session, SyncItemIdentifier itemIdentifier,
	        File localFile, ChunkerFactory chunkerFactory, Handler handler,
	        DownloadListener listener) throws FileNotFoundException
	{
	    synchronized (activeDownloaders) {
    		// See if we already have downloader matching parameters
    		for (Iterator it = activeDownloaders.iterator(); it.hasNext();) {
    			AutoDownloader ad = (AutoDownloader) it.next();
    			if (ad.matches(itemId, itemVersion, session)) {
    				// Yes - return without adding anything
    				return;
    			}
    		}
    		
    		// Nope - create a new downloader
    		AutoDownloader dl = new AutoDownloader(itemId, itemVersion, attach, session,
    		        itemIdentifier, localFile, chunkerFactory, handler);
    		activeDownloaders.add(dl);
    		if (listener != null) {
    			dl.setListener(listener);
    		}
    		
    		// Start the chain
    		dl.begin();
	    }
	}
	
	/**
	 * Does nothing when no active download matches.
	 */
	public static void cancelDownload(Z7Account session, int itemId, int itemVersion) {
		// Find the matching downloader and cancel it
		AutoDownloader downloader = findDownloader(session, itemId, itemVersion);
		
		if (downloader != null) {
			downloader.cancel();
		}
	}
	
	private static AutoDownloader findDownloader(Z7Account session, int itemId, int itemVersion) {
		// So search existing downloads for a match by parameters
	    synchronized (activeDownloaders) {
    		for (Iterator it = activeDownloaders.iterator(); it.hasNext();) {
    			AutoDownloader ad = (AutoDownloader) it.next();
    			if (ad.matches(itemId, itemVersion, session)) {
    				// Nice - return that to work with
    				return ad;
    			}
    		}
    		
    		return null;
	    }
	}
	
	/**
	 * Returns null once the downloader has been released, because release removes it from the
	 * registry.
	 */
	public static File getDownloadFile(Z7Account session, int itemId, int itemVersion) {
		AutoDownloader downloader = findDownloader(session, itemId, itemVersion);

		if (downloader != null) {
			return downloader.localFile;
		}
		
		return null;
	}
	
	public void setListener(DownloadListener dl) {
		listener = dl;
	}
	
	/**
	 * One-shot: a second call throws. It registers with the transport before queuing the info
	 * request, so the info callbacks reach this instance.
	 */
	public void begin() {
		if (state != DownloadState.INITIALIZING) {
			throw new IllegalStateException("Downloader no longer initializing: " + state);
		}
		
		state = DownloadState.RUNNING;
		transport.addDownloadListener(this);
		requestInfo();
	}
	
	/**
	 * Cancels this download and informs the server about it.
	 */
	public void cancel() {
		// The state is set first so chunk data arriving afterwards is logged and ignored. Release
		// happens only when the cancel is confirmed or fails.
		state = DownloadState.CANCELED;
		cancelPendingRequests();
		
		requestCancel();
		
		if (listener != null) {
			listener.onStart();
		}
	}
	
	/**
	 * Cancels every tracked task, including the info request, and forgets all chunks in flight.
	 */
	private void cancelPendingRequests() {
		for (Iterator pendings = pendingTokens.iterator(); pendings.hasNext();) {
			Integer token = (Integer) pendings.next();
			
			session.getSession().getTaskManager().cancelTask(token.intValue());
		}
		pendingTokens.clear();
		pendingChunks.clear();
	}
	
	/**
	 * In-flight chunks are keyed by offset; a second request for the same offset is dropped. Slot
	 * 1 holds the chunk and slot 2 the params; onSearchResult reads both back.
	 */
	private void requestChunk(Chunk next) {
		if (pendingChunks.containsKey(next.offset)) {
			Z7Logger.warning("AutoDownloader", "Already got pending request for chunk "
			        + next);
			return;
		}
		
		Z7Logger.info("AutoDownloader", "requesting chunk: " + next + " for " + requestParams);
		
		// Fill out request parameters for the chunk
		SDTask request = new SDTask(SdTaskType.ATTACHMENT_DOWNLOAD_CHUNK, session);
		request.setObjectValue(1, next);
		request.setObjectValue(2, requestParams);
		request.setObjectValue(3, transport);
		request.setCallback(this);
		request.setFlags(3);
		
		// Do it
		session.getSession().getTaskManager().submit(request);
		// The token is recorded so onSearchResult and cancelPendingRequests can find the task.
		pendingChunks.put(next.offset, next);
		pendingTokens.add(request.getId());
	}
	
	private void requestCancel() {
		Z7Logger.info("AutoDownloader", "requesting cancel for " + requestParams);
		
		// Fill out request parameters
		SDTask request = new SDTask(SdTaskType.ATTACHMENT_DOWNLOAD_CANCEL, session);
		request.setObjectValue(2, requestParams);
        request.setObjectValue(3, transport);
        request.setCallback(this);
        request.setFlags(1);
        
        // Do it
        session.getSession().getTaskManager().submit(request);
	}
	
	private void requestInfo() {
		Z7Logger.info("AutoDownloader", "requesting info for " + requestParams);
		
		// Fill out request parameters
		SDTask request = new SDTask(SdTaskType.ATTACHMENT_DOWNLOAD_INFO, session);
		request.setObjectValue(2, requestParams);
        request.setObjectValue(3, transport);
        request.setCallback(this);
        request.setFlags(3);
        
        // Do it
        session.getSession().getTaskManager().submit(request);
        pendingTokens.add(request.getId());
	}
	
	/**
	 * Sends at most one request per call and keeps no more than four in flight. When canceled it
	 * quietly does nothing; any other non-running state throws.
	 */
	private void requestNextChunk() {
		// Sanity checking
		if (state != DownloadState.RUNNING) {
			if (state != DownloadState.CANCELED) {
				throw new IllegalStateException("Tried to request next chunk while not running");
			}
		}
		else {
			// Is there room in the queue?
			if (pendingChunks.size() < 4) {
				// If so - do we have more to request?
				if (chunker.hasPendingChunks()) {
					// Good - keep going
					requestChunk(chunker.nextChunk());
				}
			}
		}
	}
	
	/**
	 * Removing the instance from the registry lets a later start for the same item create a fresh
	 * downloader.
	 */
	private void release() {
		cancelPendingRequests();
		
		if (transport != null) {
			transport.removeDownloadListener(this);
		}
		
	    synchronized (activeDownloaders) {
    		activeDownloaders.remove(this);
	    }
		
		try {
			if (chunker != null) {
				chunker.close();
			}
			if (targetFile instanceof RandomAccessFile) {
				((RandomAccessFile) targetFile).close();
			}
		}
		catch (IOException e) {
			Z7Logger.warning("AutoDownloader", "Failed to close chunker", e);
		}
	}
	
	@Override
	public void onChunkFailed(final Object id, final int offset, final int length, final Failure cause) {
		if (handler != null) {
			handler.post(new ChunkFailureTask(this, id, offset, length, cause));
		}
		else {
			handleChunkFailed(id, offset, length, cause);
		}
	}
	
	public void handleChunkFailed(Object id, int offset, int length, Failure cause) {
		// Callbacks for other downloads sharing the transport fail this equals check and are
		// ignored.
		if (requestParams.equals(id)) {
			Z7Logger.info("AutoDownloader", "chunk download failed: " + id
			        + " offset:" + offset
			        + " size:" + length
			        + " error" + cause);
			
			Chunk missing = (Chunk) pendingChunks.remove(Integer.valueOf(offset));
			
			if (missing == null) {
				Z7Logger.warning("AutoDownloader", "Got cancel for chunk not pending: "
				        + offset);
			}
			else {
				retryChunk(missing);
			}
		}
	}

    /**
     * Counts attempts per offset. Up to two retries are allowed, so the third failure of one chunk
     * fails the whole download. A successful chunk clears its count.
     */
    private void retryChunk(Chunk chunk) {
        // Get retry count and act on it
        Integer retries = (Integer) retryCounts.get(chunk.offset);
        int nextRetry;
        if (retries != null) {
        	nextRetry = retries.intValue() + 1;
        }
        else {
        	nextRetry = 1;
        }
        
        retryCounts.put(chunk.offset, nextRetry);
        
        // Are we allowed another go at this?
        if (nextRetry <= 2) {
        	// Yes indeed!
        	Z7Logger.info("AutoDownloader", "Retrying chunk download");
        	requestChunk(chunk);
        }
        else {
        	// No, no more requests
        	Z7Logger.info("AutoDownloader", "Too many retries; download failed");
        	if (listener != null) {
        		listener.onFailed();
        	}
        	
        	release();
        	state = DownloadState.CANCELED;
        }
    }
	
	@Override
	public void onChunkDownloaded(Object id, int offset, byte[] data, int length, boolean lastPacket) {
		if (handler != null) {
			handler.post(new ChunkWriteTask(this, id, offset, data, length, lastPacket));
		}
		else {
			handleChunkData(id, offset, data, length, lastPacket);
		}
	}
	
	/**
	 * Each chunk writes at its own offset, so chunks may arrive in any order.
	 */
	public void handleChunkData(Object id, int offset, byte[] data, int length, boolean lastPacket) {
		if (requestParams.equals(id)) {
			if (state != DownloadState.RUNNING) {
				Z7Logger.warning("AutoDownloader", "got chunk " + offset + ", not running");
			}
			else {
				Chunk chunk = (Chunk) pendingChunks.remove(Integer.valueOf(offset));
				if (chunk == null) {
					Z7Logger.warning("AutoDownloader",
					        "got download response for offset without pending chunk: " + offset);
				}
				else {
					// Clean retry count if there
					retryCounts.remove(chunk.offset);
					
					Z7Logger.info("AutoDownloader", "chunk downloaded: " + chunk + " " + id
					        + " offset:" + offset
					        + " total:" + length
					        + " last?" + lastPacket);
					
					// Write the data through the chunk to its target
					try {
						chunk.writeBytes(data);
					}
					catch (IOException e) {
						Z7Logger.warning("AutoDownloader",
						        "Writing to file failed - canceling download!", e);
						// A local write failure cancels the whole download without retrying.
						cancel();
						return;
					}
					
					// Update chunk pending status
					chunker.markChunkDone(chunk);
					
					// Inform listener of progress
					if (listener != null) {
						// Completion is a percentage, e.g. 3 of 8 chunks done gives 37.
						listener.onProgress(chunker.getProgress(), length);
					}

					// See if we need to go on
					if (!chunker.hasPendingChunks() && pendingChunks.size() == 0) {
						Z7Logger.info("AutoDownloader", "No more pending chunks - finishing");
						
						// Inform listeners
						if (listener != null) {
							listener.onFinished();
						}
						
						// Clean up
						release();
						state = DownloadState.FINISHED;
					}
					else {
						// Keep going
						requestNextChunk();
					}
				}
			}
		}
	}
	
	@Override
	public void onCancelFailed(final Object id, final Failure cause) {
		if (requestParams.equals(id)) {
			if (handler != null) {
				handler.post(new ChunkErrorTask(this, id, cause));
			}
			else {
				handleCancelFailed(id, cause);
			}
		}
	}
	
	/**
	 * Release happens here or in handleCancelled, whichever confirms the cancel.
	 */
	public void handleCancelFailed(Object id, Failure cause) {
		if (requestParams.equals(id)) {
			// Only information really
			Z7Logger.info("AutoDownloader", "download cancel failed: " + id);
			
			// Release
			release();
		}
	}
	
	@Override
	public void onCanceled(final Object id) {
		if (handler != null) {
			handler.post(new ObjectCancelTask(this, id));
		}
		else {
			handleCancelled(id);
		}
	}
	
	public void handleCancelled(Object id) {
		if (requestParams.equals(id)) {
			// Only information really
			Z7Logger.info("AutoDownloader", "download canceled: " + id);
			
			// Release
			release();
		}
	}
	
	@Override
	public void onInfoFailed(final Object id, final Failure cause) {
		if (handler != null) {
			handler.post(new ChunkFailTask(this, id, cause));
		}
		else {
			handleInfoFailed(id, cause);
		}
	}
	
	/**
	 * Pending info tasks are completed with the failure before retrying. Up to two retries means
	 * three info requests in all.
	 */
	public void handleInfoFailed(Object id, Failure cause) {
		if (requestParams.equals(id)) {
		    Z7Logger.warning("AutoDownloader", "Failed to download info for " + id + " with error " + cause);
		    
		    // Pass this to all pending info requests
		    updateInfoTasks(cause.getResult());
		    
		    // Try again?
		    infoRetries++;
		    
		    if (infoRetries <= 2) {
		        // Indeed!
		        Z7Logger.info("AutoDownloader", "Retrying info request; " + infoRetries + "<=2");
		        requestInfo();
		    }
		    else {
		        Z7Logger.info("AutoDownloader", "failing download due to failed info request");
		        
		        // Pretty much kill this downloader
		        if (listener != null) {
		            listener.onFailed();
		        }
		        
		        // Clean up
		        release();
		        
		        state = DownloadState.CANCELED;
		    }
		}
	}

    /**
     * Only info tasks are completed; chunk task tokens are left untouched, and every token stays
     * in pendingTokens.
     */
    private void updateInfoTasks(Result cause) {
        // Complete all pending info tasks with the given result
        for (Iterator pendings = pendingTokens.iterator(); pendings.hasNext();) {
            int token = ((Integer)pendings.next()).intValue();
            
            // Fetch
            SDTask task = session.getSession().getTaskManager().getTask(token);
            
            if (task != null && task.getType() == SdTaskType.ATTACHMENT_DOWNLOAD_INFO) {
                // Cancelled/completed
                session.getSession().getTaskManager().complete(task, cause);
            }
        }
    }
	
	@Override
	public void onInfoDownloaded(final Object id, final int fullLength, final Object info) {
		if (handler != null) {
			handler.post(new ChunkResultTask(this, id, fullLength, info));
		}
		else {
			handleInfo(id, fullLength, info);
		}
	}
	
	/**
	 * Only the first info reply while running builds the chunker; later ones are ignored. A
	 * negative size is treated as 0.
	 */
	private void handleInfo(Object id, int length, Object info) {
		if (requestParams.equals(id)) {
			if (state != DownloadState.RUNNING) {
				Z7Logger.warning("AutoDownloader", "got info, not running");
			}
			else {
				if (chunker != null) {
					Z7Logger.warning("AutoDownloader", "got info, already created chunker");
				}
				else {
					if (length < 0) {
						Z7Logger.warning("AutoDownloader",
						        "Server returned total size " + length
						        + " for attachment " + id
						        + ", treating as 0");
						length = 0;
					}
					
					// Pass to pending info requests
					updateInfoTasks(Result.SUCCESS);
					
					try {
						// Set up chunker with a map based chunk tracker
						chunker = chunkerFactory.createChunker(MapChunkMapFactory.getInstance());
						// 32768 bytes per chunk, e.g. 100000 bytes gives chunks of 32768, 32768,
						// 32768 and 1696. The size is set before the target because setTarget
						// builds the chunk list with it.
						chunker.setChunkSize(32768);
						chunker.setTarget(targetFile);
						// Resizes the file to the server length and rebuilds the chunks if the
						// length differs.
						chunker.setSize(length);
					}
					catch (IOException e) {
						Z7Logger.warning("AutoDownloader", "Failed to create chunker", e);
						if (listener != null) {
							listener.onFailed();
						}
						release();
						state = DownloadState.CANCELED;
						return;
					}
					
					if (listener != null) {
						listener.onProgress(0, length);
					}
					
					// Kick off retrieval
					if (chunker.hasPendingChunks()) {
						// Only one request is sent here; more are added as results come back, up
						// to four in flight.
						requestNextChunk();
					}
					else {
						// Nothing to download - finish right away
						if (listener != null) {
							listener.onFinished();
						}
						release();
						state = DownloadState.FINISHED;
					}
				}
			}
		}
	}

    /**
     * Queue task results are matched by the params in slot 2. A failed chunk task leaves the
     * in-flight set and shares the retry count with transport failures.
     */
    @Override
    public void onSearchResult(SDTask task, Result result) {
        FeedEntry req = task.getFeedEntryValue(2);
        if (req == null || !req.equals(requestParams)) {
            Z7Logger.warning("AutoDownloader",
                    "Notified with wrong identifier: " + req);
        }
        else {
            // Remove the task's token
            if (!pendingTokens.remove(task.getId())) {
                Z7Logger.warning("AutoDownloader", "No pending token found for task #"
                        + task.getId() + " with result " + result);
            }
            
            switch (task.getType()) {
                case ATTACHMENT_DOWNLOAD_CHUNK:
                    if (state != DownloadState.RUNNING) {
                        Z7Logger.warning("AutoDownloader",
                                "Got notified of finished task while not running");
                    }
                    else {
                        // Got a result to a chunk request - handle failures by retrying the chunk
                        if (Result.isFailure(result)) {
                            Z7Logger.info("AutoDownloader",
                                    "Chunk download task failed with result " + result);
                            // Retry the failed chunk
                            Chunk target = (Chunk) task.getObjectValue(1);
                            pendingChunks.remove(Integer.valueOf(target.offset));
                            retryChunk(target);
                        }
                        else {
                            // Log happy case and initiate new request if we have room
                            Z7Logger.fine("AutoDownloader", "Chunk download task succeeded");
                            
                            if (pendingChunks.size() < 4 &&
                                    chunker.hasPendingChunks()) {
                                requestNextChunk();
                            }
                        }
                    }
                    break;
                
                case ATTACHMENT_DOWNLOAD_INFO:
                    Z7Logger.info("AutoDownloader", "Download info task finished");
                    // Nothing to do really
                    break;
                    
                case ATTACHMENT_DOWNLOAD_CANCEL:
                    Z7Logger.info("AutoDownloader", "Download cancel task finished");
                    break;
                    
                default:
                    Z7Logger.warning("AutoDownloader",
                            "Notified of unknown type: " + task.getType());
                    break;
            }
        }
    }
	
	public int getItemId() {
		return itemId;
	}
	
	public int getItemVersion() {
		return itemVersion;
	}
	
	public Z7Account getSession() {
		return session;
	}
}
