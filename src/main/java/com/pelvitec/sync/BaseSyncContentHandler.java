/*
 * Bridges a local data store and a remote sync session in both directions. Received items are
 * validated and routed by update type into add, update, delete or prune calls on the SyncCommands
 * store, and recorded in the SyncMap with their change counters. Local changes reported through
 * updateItemLocal, deleteItem and pruneItem are recorded in the same map, written to the
 * TransactionLog and trigger a scheduled send. Outgoing changes collect in one pending
 * SyncPackage, which processQueue serializes and hands to the session's account; packages sent
 * with a callback stay in inFlight under a hash key until handleAck or onDeliveryFailed settles
 * them. A nesting counter delays flushing until the outermost transaction ends, and the handler
 * guards the pending package, the counters and the maps by synchronizing on itself.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the SyncService the sync layer drives. Through getStore it is also the
 * ResponseListener that receives transport callbacks for the packages it sends, whenever the
 * session supplies no settings object.
 */
public class BaseSyncContentHandler implements SyncService, ResponseListener {
   private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7SyncContentHandlerImpl");
   private SyncCommands dataStore;
   private SyncMarker stateStore;
   protected SyncServiceInfo session;
   private TransactionLog deliveryLog;
   protected int syncType;
   protected SyncMap syncMap;
   /**
    * The single outgoing package being filled. Each sending entry point first drains a pending
    * package of another type, then creates one of its own type if none is pending. processQueue
    * detaches the package before sending, so the next call starts a fresh one.
    */
   private SyncPackage pendingBatch;
   private boolean pendingFlag;
   private SyncItem pendingFolder;
   /**
    * Sum of the fullPass arguments given to beginTransaction since the last outermost transaction
    * began; reset to zero at that point.
    */
   private int transactionCount;
   /**
    * Reset at each outermost beginTransaction and lowered by decrementResendCount, which clamps it
    * at zero.
    */
   private int resendCount;
   /**
    * Depth of nested transactions. beginTransaction raises it and endTransaction lowers it; while
    * it is above zero, local changes defer their flush.
    */
   protected int pendingTransactions;
   /**
    * The kind of change currently driving a scheduled send, chosen by the priority rule in
    * setPendingReason. Zero means none. It is reset when an outermost transaction begins or when a
    * deferred flush runs.
    */
   protected int pendingReason;
   /**
    * Set by a local change recorded inside a transaction while a package is pending, and cleared
    * by one recorded when no package is pending. endTransaction flushes at depth zero only if this
    * flag or flushRequested is set.
    */
   private boolean deferredFlush;
   private boolean deferredFlushPending;
   /**
    * Taken from the constructor. It decides whether the items of a failed change package stay in
    * the delivery log for a resend or are dropped.
    */
   private boolean retryOnFailure;
   /**
    * Set by endTransaction(true) and kept until a flush at depth zero clears it. sendChanges also
    * reads it, so that an empty package is not dropped when no transaction is open.
    */
   private boolean flushRequested;
   /**
    * When set, local change calls for items the map reports as processed in the current pass are
    * answered with OK inside a transaction, and nothing is logged. It starts false here.
    */
   private boolean suppressEcho;
   /**
    * Packages sent with a callback, keyed by the boxed hashCode of the package. The same Integer
    * comes back from the transport as the key that handleAck and onDeliveryFailed remove.
    */
   private Map inFlight;
   /**
    * A HashSet, so adding a listener already present, or removing one that is absent, reports
    * FAILED.
    */
   private HashSet listeners;
   /**
    * Counts of failed deliveries per sync id, compared with the session's retry limit in
    * handleAck. Each result takes the count out. It is put back, incremented, only when the result
    * is a failure the store did not consume.
    */
   private HashMap retryCounts;

   /**
    * The session must be non-null, because the sync map comes from session.createTask(). The short
    * datatype is widened into syncType. The handler starts with no pending package, zero
    * transaction depth and empty tracking maps.
    */
   public BaseSyncContentHandler(short datatype, SyncMarker stateStore, SyncCommands dataStore, SyncServiceInfo session, TransactionLog deliveryLog, boolean shouldRetry) {
      this.syncType = datatype;
      this.stateStore = stateStore;
      this.dataStore = dataStore;
      this.session = session;
      this.deliveryLog = deliveryLog;
      this.pendingBatch = null;
      this.pendingFlag = false;
      this.pendingFolder = null;
      this.transactionCount = 0;
      this.resendCount = 0;
      this.pendingTransactions = 0;
      this.pendingReason = 0;
      this.deferredFlush = false;
      this.deferredFlushPending = false;
      this.retryOnFailure = shouldRetry;
      this.flushRequested = false;
      this.suppressEcho = false;
      this.inFlight = new HashMap();
      this.listeners = new HashSet();
      this.retryCounts = new HashMap();
      this.syncMap = this.session.createTask();
      // Log channel 0 is the one every logChange call in this class writes to. Promoting its
      // pending entries recovers changes left in delivery when the process stopped; a true result
      // only adds a warning.
      if(this.deliveryLog.promotePending((short)0)) {
         log.warning("Recovering items that were in delivery during last shutdown");
      }
   }

   /**
    * Acts only when folders is 2 and the first list slot holds a list; any other input returns OK
    * with nothing queued.
    */
   public synchronized Result flushLists(Object token, int folders, List[] newLists) {
      if(folders == 2 && newLists[0] != null) {
         // Repeats sendFolderList while it reports more work. As shown, it returns false after
         // queuing, so the list is queued once.
         while(this.sendFolderList(token, newLists)) {
            ;
         }

         // Clearing the slot keeps a later call from queuing the same folder list again.
         newLists[0] = null;
      }

      return Result.OK;
   }

   public synchronized Result addListener(SyncListener listener) {
      return this.listeners.add(listener)?Result.OK:Result.FAILED;
   }

   public synchronized Result removeListener(SyncListener listener) {
      return this.listeners.remove(listener)?Result.OK:Result.FAILED;
   }

   /**
    * The store validates the item first, and a failing validation is returned as is, before the
    * map is read. Update type 4 goes to handleLocalAdd and type 5 to processReceivedItemResponse.
    * Every other type, adds and deletes included, goes to processReceivedItemChange.
    */
   @Override
   public synchronized SyncItemResult handleReceivedItem(Object updateType, SyncItem2 response) {
      Result result = this.dataStore.validateItem(response);
      if(Result.isFailure(result)) {
         return new SyncItemResult(result);
      } else {
         int type = response.getUpdateType();
         switch(type) {
         case 4:
            return this.handleLocalAdd(updateType, response);
         case 5:
            return this.processReceivedItemResponse(updateType, response);
         default:
            return this.processReceivedItemChange(updateType, response);
         }
      }
   }

   /**
    * Applies a received item addressed by the store's own sync key rather than by a map id. The
    * parent folder must resolve through the map. Type 1 is only logged; type 2 updates a folder
    * (data type 1) or an item by key; types 3 and 9 delete; any other type is logged and answered
    * with OK. Keys returned by the store are not written back into the map on this path.
    */
   public synchronized SyncItemResult processPassthroughItem(Object updateType, SyncItem2 response) {
      Result result = Result.OK;
      boolean deltaUpdate = true;
      log.finer("Z7SyncContentHandler processReceivedItemForPassthrough called with native ID " + response.getSyncKey());
      SyncItem[] parentFolder = new SyncItem[1];
      result = this.syncMap.getItemEntry(response.getParentFolderId(), parentFolder);
      if(Result.isFailure(result)) {
         log.warning("[itm=" + response.getSyncKey() + "], failed to get native updated folder id from updated sync folder id, result: " + result);
         return new SyncItemResult(result);
      } else {
         SyncItem folder = parentFolder[0];
         // An add cannot be applied by key alone here, so it is only logged and the result stays
         // OK.
         if(response.getUpdateType() == 1) {
            log.warning("Unable to handle sync ADD via native ID passthrough:" + response.getSyncKey());
         } else if(response.getUpdateType() == 2) {
            ItemKey[] itemKey = new ItemKey[1];
            SyncItem[] folderKey = new SyncItem[1];
            ChangeKeySerializer[] changeKey = new ChangeKeySerializer[1];
            if(response.getDataType() == 1) {
               result = this.dataStore.updateFolderByKey(response.getSyncKey(), new TextItem(response.getItemData()), parentFolder, folderKey, changeKey);
               if(Result.isFailure(result)) {
                  log.warning("[itm=" + response.getSyncKey() + "], updateFolder call failed, result: " + result);
                  return new SyncItemResult(result);
               }

               itemKey[0] = folderKey[0];
            } else {
               result = this.dataStore.updateItemByKey(folder, response.getSyncKey(), response.getItemData(), itemKey, changeKey);
               if(Result.isFailure(result)) {
                  log.warning("[itm=" + response.getSyncId() + "], updateItem call failed, result: " + result);
                  return new SyncItemResult(result);
               }
            }
         } else if(response.getUpdateType() != 3 && response.getUpdateType() != 9) {
            log.warning("Unknown sync update type for passthrough processing:" + response.getUpdateType());
         } else if(response.getDataType() == 1) {
            if(response.getUpdateType() == 9) {
               log.warning("Update type Z7_SYNC_OP_DELETE_HARD not expected for folder delete - assuming Z7_SYNC_OP_DELETE");
            }

            // The session callback maps the sync key to a map entry. When one is found, its
            // children are removed with notify set, so each goes through syncMap.deleteItem rather
            // than removeRemoteItem.
            SyncMapItem[] entries = new SyncMapItem[1];
            this.getSession().getCallback().lookupItem(response.getSyncKey(), entries);
            if(entries[0] != null) {
               this.deleteFolderItems(entries[0].getItemId(), true);
            }

            result = this.dataStore.deleteFolderByKey(response.getSyncKey());
            if(Result.isFailure(result)) {
               log.warning("[itm=" + response.getSyncKey() + "], deleteFolder failed, result: " + result);
               return new SyncItemResult(result);
            }
         } else {
            // Type 3 passes true and type 9 passes false as the third argument to deleteItemByKey.
            deltaUpdate = true;
            if(response.getUpdateType() == 9) {
               log.fine("Update type is Z7_SYNC_OP_DELETE_HARD");
               deltaUpdate = false;
            }

            result = this.dataStore.deleteItemByKey(folder, response.getSyncKey(), deltaUpdate);
            if(Result.isFailure(result)) {
               if(log.isInfoEnabled()) {
                  log.info("[itm=" + response.getSyncKey() + "], deleteItem failed, result: " + result);
               }

               return new SyncItemResult(result);
            }
         }

         return new SyncItemResult(result);
      }
   }

   /**
    * Serves update type 4. It looks the item up in the map by sync id, or by sync key when no id
    * is given, and answers with a type 5 item carrying the store's data and the map's counters. An
    * item not in the map yields OK with nothing queued; a mapped item without a native id yields
    * NOT_FOUND.
    */
   public synchronized SyncItemResult handleLocalAdd(Object token, SyncItem2 entry) {
      Result result = Result.OK;
      SyncMapItem mapEntry = null;
      if(entry.hasSyncId()) {
         mapEntry = this.syncMap.findItem(entry.getSyncId());
      } else if(entry.hasSyncKey()) {
         mapEntry = this.syncMap.findItemByKey(entry.getSyncKey());
      }

      if(mapEntry != null) {
         if(mapEntry.getNativeId() == null) {
            return new SyncItemResult(Result.NOT_FOUND);
         }

         SyncItem[] parentFolder = new SyncItem[1];
         result = this.syncMap.getItemEntry(entry.getParentFolderId(), parentFolder);
         if(Result.isFailure(result)) {
            return new SyncItemResult(result);
         }

         SyncItem folder = parentFolder[0];
         SyncItemData[] itemData = new SyncItemData[1];
         // The received item data is passed as the request, and the store fills itemData with what
         // it returns.
         result = this.dataStore.getRequestedItemData(folder, mapEntry.getNativeId(), itemData, entry.getItemData());
         if(Result.isFailure(result)) {
            return new SyncItemResult(result);
         }

         SyncItem2 updateEntry = new SyncItem2(entry.getParentFolderId(), mapEntry.getItemId(), mapEntry.getLocalCounter(), mapEntry.getRemoteCounter(), mapEntry.getDataType());
         updateEntry.setUpdateType(5);
         updateEntry.setItemData(itemData[0]);
         // Flags 6 send any pending package immediately unless it is already a type 7 package. A
         // type 7 package is kept, so this reply joins it.
         result = this.drainQueued(6, 7);
         if(Result.isFailure(result)) {
            return new SyncItemResult(result);
         }

         if(this.pendingBatch == null) {
            // Mode 3 packages are sent through sendRequestWithOptions with the token as user
            // object, and are not tracked in inFlight.
            this.pendingBatch = new SyncPackage(this, (short)7, 3, this.syncMap.getItemCount());
            if(this.pendingBatch == null) {
               return new SyncItemResult(Result.OUT_OF_MEMORY);
            }

            this.pendingBatch.setUserObject(token);
         }

         this.pendingBatch.addChange(updateEntry);
         // sendQueued(2) clears bit 4, so the type 7 package just filled goes out without waiting
         // for its threshold.
         result = this.sendQueued(2);
      }

      return new SyncItemResult(result);
   }

   /**
    * Serves update type 5. It applies the received data to the native item named by the map, then
    * records the returned native key, the change key and the item's local change count in the map.
    * A map update failure is logged and returned as the result, even though the store change has
    * already been made.
    */
   public synchronized SyncItemResult processReceivedItemResponse(Object token, SyncItem2 entry) {
      Result result = Result.OK;
      SyncMapItem mapEntry = null;
      mapEntry = this.syncMap.findItem(entry.getSyncId());
      if(mapEntry == null) {
         return new SyncItemResult(Result.NOT_IN_MAP);
      } else if(mapEntry.getNativeId() == null) {
         return new SyncItemResult(Result.NOT_FOUND);
      } else {
         SyncItem[] parentFolder = new SyncItem[1];
         result = this.syncMap.getItemEntry(entry.getParentFolderId(), parentFolder);
         if(Result.isFailure(result)) {
            return new SyncItemResult(result);
         } else {
            SyncItem folder = parentFolder[0];
            ItemKey[] updateEntry = new ItemKey[1];
            ChangeKeySerializer[] changeKey = new ChangeKeySerializer[1];
            result = this.dataStore.applyRemoteUpdate(folder, mapEntry.getNativeId(), entry.getItemData(), updateEntry, changeKey);
            if(Result.isFailure(result)) {
               return new SyncItemResult(result);
            } else {
               ItemKey newNativeId = updateEntry[0];
               ChangeKeySerializer newChangeKey = changeKey[0];
               result = this.syncMap.updateRemoteItem(entry.getParentFolderId(), entry.getSyncId(), newNativeId, newChangeKey, entry.getLocalChangeCount());
               if(Result.isFailure(result)) {
                  log.warning("itemRemotelyChanged failed in processReceivedItemResponse, result: " + result);
               }

               return new SyncItemResult(result);
            }
         }
      }
   }

   /**
    * Reports through the two one-element arrays whether a conflict was seen and whether the local
    * version must be resent. A conflict counts only when the entry is not flagged needsResend and
    * the update is neither a delete (3) nor a prune (6).
    */
   public synchronized SyncItemResult resolveConflict(SyncItem2 response, SyncMapItem mapEntry, boolean[] conflictInOut, boolean[] localConflict) {
      conflictInOut[0] = false;
      localConflict[0] = false;
      if(!mapEntry.needsResend() && response.getUpdateType() != 3 && response.getUpdateType() != 6) {
         // With syncType equal to SyncDefaults.ZERO, the change is refused with CONFLICT and a
         // reply item pairing the map's local counter with the received local change count.
         // Otherwise both flags are set, and OK lets the change be applied, with the local version
         // resent afterwards.
         if(this.syncType == SyncDefaults.ZERO) {
            log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], detected conflict.  Ignoring change so that it can be resolved on the server first.");
            SyncItem2 entry = new SyncItem2(response.getParentFolderId(), response.getSyncId(), mapEntry.getLocalCounter(), response.getLocalChangeCount(), response.getDataType());
            return new SyncItemResult(Result.CONFLICT, entry);
         } else {
            conflictInOut[0] = true;
            localConflict[0] = true;
            return new SyncItemResult(Result.OK);
         }
      } else {
         if(mapEntry.needsResend()) {
            log.info("Received conflict for item that was locally removed, ignoring change.");
         } else if(response.getUpdateType() == 3 || response.getUpdateType() == 6) {
            log.info("Received conflict of delete or prune for item that was not locally removed, allowing change to go through.");
         }

         // Raising the response's local change count to the map's local counter makes the change
         // apply as if it were based on the latest local state. No local resend is asked for here.
         response.setLocalChangeCount(mapEntry.getLocalCounter());
         conflictInOut[0] = true;
         return new SyncItemResult(Result.OK);
      }
   }

   /**
    * Applies a received change to an item already in the map. Obsolete or dissociated items are
    * answered without touching the store. Otherwise the change is checked against the counters and
    * acceptChange, then dispatched as an update (1, 2), a delete (3, 9) or a prune (6); any other
    * type is refused with INVALID_UPDATE.
    */
   @Override
   public synchronized SyncItemResult processExistingItemChange(Object token, SyncItem2 response, SyncMapItem mapEntry) {
      Result result = Result.OK;
      log.finer("Z7SyncContentHandler processReceivedItemChangeForExistingItem called with item id " + response.getSyncId());
      // A change is obsolete when its local change count is not above the map's remote counter and
      // the entry has flags set. Example: rc 5 with lrc 5 returns OLD_UPDATE, or REMOVED if the
      // entry needs a resend. With flags 0, the same counts fall through.
      if(response.getLocalChangeCount() <= mapEntry.getRemoteCounter() && mapEntry.getFlags() != 0) {
         log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], rc <= lrc, received obsolete update, ignoring");
         return new SyncItemResult(mapEntry.needsResend()?Result.REMOVED:Result.OLD_UPDATE);
      } else if(mapEntry.getNativeId() == null) {
         if(log.isFineEnabled()) {
            log.fine("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], was dissociated locally, informing remote server");
         }

         return new SyncItemResult(Result.REMOVED);
      } else {
         boolean[] conflict = new boolean[]{false};
         boolean[] localConflict = new boolean[]{false};
         SyncItem[] parentFolder = new SyncItem[1];
         result = this.syncMap.getItemEntry(mapEntry.getFolderId(), parentFolder);
         if(Result.isFailure(result)) {
            log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], failed to get native folder id from sync folder id, result: " + result);
            return new SyncItemResult(result);
         } else {
            SyncItem serverSideFolder = parentFolder[0];
            // acceptChange is called before the counters are compared. Its answer matters only
            // when the remote side has seen every local change.
            boolean matches = this.dataStore.acceptChange(serverSideFolder, mapEntry.getNativeId(), mapEntry.getHeadRemoteId(), response);
            // rlc equal to lc with a matching store means there is no conflict. rlc above lc
            // cannot be consistent: rlc 4 against lc 3 yields INVALID_UPDATE. In other cases
            // resolveConflict decides when data is present, and a change without data skips
            // conflict handling.
            if(response.getRemoteChangeCount() >= mapEntry.getLocalCounter() && matches) {
               if(response.getRemoteChangeCount() > mapEntry.getLocalCounter()) {
                  log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], rlc > lc, invalid state and update.  We should force a full refresh to get the state consistent again but we do not yet so some issues may appear.");
                  return new SyncItemResult(mapEntry.needsResend()?Result.REMOVED:Result.INVALID_UPDATE);
               }
            } else if(response.getItemData() != null) {
               SyncItemResult conflictDetectedResult = this.resolveConflict(response, mapEntry, conflict, localConflict);
               if(Result.isFailure(conflictDetectedResult.getResult())) {
                  return conflictDetectedResult;
               }
            }

            // The received parent may differ from the map's folder when the item moved. Both
            // folders are resolved so that updates can move the item.
            SyncItem[] newParentFolder = new SyncItem[1];
            result = this.syncMap.getItemEntry(response.getParentFolderId(), newParentFolder);
            if(Result.isFailure(result)) {
               log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], failed to get native updated folder id from updated sync folder id, result: " + result);
               return new SyncItemResult(result);
            } else {
               SyncItem newFolder = newParentFolder[0];
               // Falls back to the new folder when the map's folder resolved to null; the conflict
               // resend below uses this folder.
               SyncItem folderForProcessing = serverSideFolder;
               if(serverSideFolder == null) {
                  folderForProcessing = newFolder;
               }

               if(response.getUpdateType() != 1 && response.getUpdateType() != 2) {
                  if(response.getUpdateType() != 3 && response.getUpdateType() != 9) {
                     if(response.getUpdateType() == 6) {
                        // An entry whose isMoved is set is treated as already pruned, so a prune
                        // does nothing.
                        if(mapEntry.isMoved()) {
                           log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], received prune for item that has already been pruned, ignoring");
                           result = Result.OK;
                        } else if(mapEntry.getNativeId().getType() == 1) {
                           // A folder prune marks its direct non-folder children deleted locally.
                           // The result of that pass becomes this call's result, and the folder's
                           // own entry is left as it is.
                           result = this.pruneFolderItems(response.getSyncId());
                        } else {
                           // Pruning a single item removes its map entry, recorded at the received
                           // local change count.
                           result = this.syncMap.removeRemoteItemById(response.getSyncId(), response.getLocalChangeCount());
                           if(Result.isFailure(result)) {
                              log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], itemRemotelyPruned failed, result: " + result);
                              return new SyncItemResult(result);
                           }
                        }
                     } else {
                        log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], item received with unknown operation type " + response.getUpdateType() + ", ignoring");
                        return new SyncItemResult(Result.INVALID_UPDATE);
                     }
                  } else if(!mapEntry.isDeleted()) {
                     if(mapEntry.getNativeId().getType() == 1) {
                        if(response.getUpdateType() == 9) {
                           log.warning("Update type Z7_SYNC_OP_DELETE_HARD not expected for folder delete - assuming Z7_SYNC_OP_DELETE");
                        }

                        // The children leave the map first, with notify off, so each is removed at
                        // its own remote counter. Their result is not checked before the native
                        // folder is deleted.
                        this.deleteFolderItems(response.getSyncId(), false);
                        result = this.dataStore.deleteFolder((SyncItem)mapEntry.getNativeId());
                        if(Result.isFailure(result)) {
                           log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], deleteFolder failed, result: " + result);
                           return new SyncItemResult(result);
                        }
                     } else {
                        // Type 3 passes true and type 9 passes false to the store's deleteItem.
                        boolean shouldDelete = true;
                        if(response.getUpdateType() == 9) {
                           log.fine("Update type is Z7_SYNC_OP_DELETE_HARD");
                           shouldDelete = false;
                        }

                        result = this.dataStore.deleteItem(serverSideFolder, mapEntry.getNativeId(), shouldDelete);
                        if(Result.isFailure(result)) {
                           if(log.isInfoEnabled()) {
                              log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], deleteItem failed, result: " + result);
                           }

                           return new SyncItemResult(result);
                        }
                     }

                     Result mapResult = Result.OK;
                     // The map entry is removed only after the store delete succeeded.
                     mapResult = this.syncMap.removeRemoteItem(response.getSyncId(), response.getLocalChangeCount());
                     if(Result.isFailure(mapResult)) {
                        log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], itemRemotelyDeleted failed, result: " + mapResult);
                        return new SyncItemResult(mapResult);
                     }
                  } else {
                     log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], received delete for item that has already been deleted, ignoring");
                     result = Result.OK;
                  }
               } else if(!mapEntry.needsResend()) {
                  ItemKey[] itemKey = new ItemKey[1];
                  SyncItem[] folderKey = new SyncItem[1];
                  ChangeKeySerializer[] changeKey = new ChangeKeySerializer[1];
                  if(mapEntry.getNativeId().getType() == 1) {
                     // newParentFolder is passed so that a folder update can move the folder to
                     // the received parent.
                     result = this.dataStore.updateFolder((SyncItem)mapEntry.getNativeId(), new TextItem(response.getItemData()), newParentFolder, folderKey, changeKey);
                     if(Result.isFailure(result)) {
                        log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], updateFolder call failed, result: " + result);
                        return new SyncItemResult(result);
                     }

                     itemKey[0] = folderKey[0];
                  } else {
                     // Both the current and the received folder are given, so the store can move
                     // the item while updating it.
                     result = this.dataStore.updateItem(serverSideFolder, mapEntry.getNativeId(), response.getItemData(), newFolder, itemKey, changeKey);
                     if(Result.isFailure(result)) {
                        log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], updateItem call failed, result: " + result);
                        return new SyncItemResult(result);
                     }
                  }

                  ItemKey newNativeId = itemKey[0];
                  ChangeKeySerializer newChangeKey = changeKey[0];
                  Result mapResult = Result.OK;
                  // Storing the received local change count as the remote counter makes the same
                  // change obsolete if it arrives again.
                  mapResult = this.syncMap.updateRemoteItem(response.getParentFolderId(), response.getSyncId(), newNativeId, newChangeKey, response.getLocalChangeCount());
                  if(Result.isFailure(mapResult)) {
                     log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], itemRemotelyChanged failed, result: " + mapResult);
                     return new SyncItemResult(mapResult);
                  }

                  // A REMOVED result from the store means the item went away while being updated,
                  // so its map entry is marked deleted locally as well.
                  if(result.equals(Result.REMOVED)) {
                     Result pruneResult = this.syncMap.deleteItemLocal(mapEntry.getItemId(), true);
                     if(Result.isFailure(pruneResult)) {
                        log.warning("[itm=" + response.getSyncId() + ", failed to mark existing item as pruned in sync map; result: " + pruneResult);
                        return new SyncItemResult(pruneResult);
                     }
                  }
               } else {
                  log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], received update or add for item that has already been removed, ignoring");
                  result = Result.REMOVED;
               }

               // When a conflict was flagged and the change was not dropped, the caller sees
               // CONFLICT_RESOLVED.
               if(conflict[0] && result != Result.REMOVED) {
                  if(localConflict[0]) {
                     // Re-queue the local version so the remote side sees it after the conflict
                     this.deliveryLog.markAcknowledged((short)0, mapEntry.getItemId(), response.getLocalChangeCount());
                     // The native data is reloaded and passed to updateItemLocal with flag 1. That
                     // flag forces the update even for a pruned entry, so the local version can be
                     // logged again as a change.
                     SyncItemData[] notifyResult = new SyncItemData[1];
                     this.dataStore.loadItemData(folderForProcessing, mapEntry.getNativeId(), notifyResult, null);
                     if(Result.isFailure(this.updateItemLocal(folderForProcessing, mapEntry.getNativeId(), mapEntry.getRemoteId(), null, notifyResult[0], 1))) {
                        log.severe("Error trying to notify of local change for conflict resolution.  Change shouldn\'t be lost but a problem has been encountered.");
                     }
                  }

                  result = Result.CONFLICT_RESOLVED;
               }

               return new SyncItemResult(result);
            }
         }
      }
   }

   /**
    * Adds an item the map does not know yet. Only update type 1 with item data is accepted. With
    * update flag bit 1, the store first looks for a duplicate in the target folder. A duplicate
    * that is found is deleted locally, merged with the received data and replaced in place;
    * otherwise a new folder (data type 1) or item is added and mapped to the received sync id.
    */
   public synchronized SyncItemResult processNewItemChange(Object deleteType, SyncItem2 response) {
      Result result = Result.OK;
      log.finer("Z7SyncContentHandler processReceivedItemChangeForNewItem called with item id " + response.getSyncId());
      if(response.getItemData() == null) {
         log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], item data was null, update invalid");
         return new SyncItemResult(Result.INVALID_UPDATE);
      } else if(response.getUpdateType() != 1) {
         log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], update type: " + response.getUpdateType() + " not an add in the add case, update invalid");
         return new SyncItemResult(Result.INVALID_UPDATE);
      } else {
         if(log.isFineEnabled() && response.getDataType() == 1) {
            String folderName = new TextItem(response.getItemData()).getText();
            log.fine("About to try adding folder name=" + folderName + " id=" + response.getSyncId() + " parent_id=" + response.getParentFolderId());
         }

         SyncItem[] parentFolder = new SyncItem[1];
         result = this.syncMap.getItemEntry(response.getParentFolderId(), parentFolder);
         if(Result.isFailure(result)) {
            log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], failed to get native folder id from sync folder id, result: " + result);
            return new SyncItemResult(result);
         } else {
            SyncItem folder = parentFolder[0];
            ItemKey[] duplicate = new ItemKey[1];
            int flags = response.getUpdateFlags();
            // Without bit 1 no duplicate search runs, so duplicate[0] stays null and the plain add
            // path is taken.
            if((flags & 1) != 0) {
               result = this.dataStore.findDuplicate(folder, response.getItemData(), duplicate);
               if(Result.isFailure(result)) {
                  log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], failed to search for a duplicate item, result: " + result);
                  return new SyncItemResult(result);
               }
            }

            ItemKey duplicateKey = duplicate[0];
            Result addResult;
            if(duplicateKey != null) {
               // Deleting through this handler logs a delete for the duplicate's own map entry.
               // NOT_FOUND only means the duplicate had no map entry, and is tolerated.
               result = this.deleteItem(folder, duplicateKey);
               if(Result.isFailure(result) && !result.equals(Result.NOT_FOUND)) {
                  log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], failed to mark the duplicate item as deleted in the client side, result: " + result);
                  return new SyncItemResult(result);
               }

               SyncItemData[] localData = new SyncItemData[1];
               result = this.dataStore.getItemData(folder, duplicateKey, localData);
               if(Result.isFailure(result)) {
                  log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], failed to retrieve the data of local duplicate item, result: " + result);
                  return new SyncItemResult(result);
               }

               SyncItemData localItem = localData[0];
               SyncItemData[] merged = new SyncItemData[1];
               // Bit 2 merges both versions, bit 4 picks which side takes precedence
               if((flags & 2) != 0) {
                  if((flags & 4) != 0) {
                     this.dataStore.mergeItemData(localItem, response.getItemData(), merged);
                  } else {
                     this.dataStore.mergeItemData(response.getItemData(), localItem, merged);
                  }
               } else {
                  // Without bit 2 no merge runs: flags 1 keep the received data, while flags 5
                  // (bits 1 and 4) keep the local copy. With flags 7 (bits 1, 2 and 4), the local
                  // item is passed first to mergeItemData.
                  merged[0] = (flags & 4) == 0?response.getItemData():localItem;
               }

               ItemKey[] newKey = new ItemKey[1];
               ChangeKeySerializer[] newChangeKey = new ChangeKeySerializer[1];
               ItemKey[] replacedKey = new ItemKey[1];
               ChangeKeySerializer[] replacedChangeKey = new ChangeKeySerializer[1];
               SyncItemData mergedData = merged[0];
               // replaceItem writes the merged data over the duplicate. It returns the key and
               // change key of the result, and those of the replaced duplicate.
               Result replaceResult = this.dataStore.replaceItem(folder, duplicateKey, mergedData, newKey, newChangeKey, replacedKey, replacedChangeKey);
               if(Result.isFailure(replaceResult)) {
                  log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], failed to update item, result: " + replaceResult);
                  return new SyncItemResult(replaceResult);
               }

               ItemKey updatedKey = newKey[0];
               ChangeKeySerializer updatedChangeKey = newChangeKey[0];
               ItemKey remappedKey = replacedKey[0];
               ChangeKeySerializer remappedChangeKey = replacedChangeKey[0];
               result = Result.OK;
               // The duplicate's map entry, if any, is re-pointed to the remapped key. NOT_FOUND
               // is tolerated for a duplicate that was never mapped.
               result = this.syncMap.changeItemKey(duplicateKey, remappedKey);
               if(Result.isFailure(result) && !result.equals(Result.NOT_FOUND)) {
                  log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], Failed to re-associate duplicate item, result: " + result);
                  return new SyncItemResult(result);
               }

               // The received sync id is bound to the new key, or to the duplicate's key if the
               // store gave none. It takes the remapped change key when one was returned.
               result = this.syncMap.updateItem(response.getParentFolderId(), response.getSyncId(), updatedKey != null?updatedKey:duplicateKey, remappedChangeKey == null?updatedChangeKey:remappedChangeKey, response.getDataType(), response.getLocalChangeCount(), false);
               if(Result.isFailure(result)) {
                  log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], failed to update item in the sync map, result: " + result);
                  return new SyncItemResult(result);
               }

               // A REMOVED replace marks the newly mapped entry deleted locally.
               if(replaceResult.equals(Result.REMOVED)) {
                  result = this.syncMap.deleteItemLocal(response.getSyncId(), true);
                  if(Result.isFailure(result)) {
                     log.warning("[itm=" + response.getSyncId() + ", failed to mark new item as pruned in sync map; result: " + result);
                     return new SyncItemResult(result);
                  }
               }

               SyncItemData[] reformatted = new SyncItemData[1];
               // The stored version may differ from the merge, so it is read back and reported
               // through updateItemLocal with flag 1, which logs it as a local change for the
               // remote side. That result is what the caller gets.
               result = this.dataStore.getItemData(folder, updatedKey != null?updatedKey:duplicateKey, reformatted);
               if(Result.isFailure(result)) {
                  log.warning("Failed to retrieve the reformatted data from data store, result: " + result);
                  return new SyncItemResult(result);
               }

               addResult = this.updateItemLocal(folder, updatedKey != null?updatedKey:duplicateKey, updatedChangeKey, null, reformatted[0], 1);
            } else {
               ItemKey[] newKey = new ItemKey[1];
               SyncItem[] newFolder = new SyncItem[1];
               ChangeKeySerializer[] newChangeKey = new ChangeKeySerializer[1];
               if(response.getDataType() == 1) {
                  addResult = this.dataStore.addFolder(folder, new TextItem(response.getItemData()), newFolder, newChangeKey);
                  if(Result.isFailure(addResult)) {
                     log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], addFolder failed");
                     return new SyncItemResult(addResult);
                  }

                  newKey[0] = newFolder[0];
               } else {
                  addResult = this.dataStore.addItem(folder, response.getItemData(), newKey, newChangeKey);
                  if(Result.isFailure(addResult)) {
                     log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], addItem failed");
                     return new SyncItemResult(addResult);
                  }
               }

               ItemKey addedKey = newKey[0];
               ChangeKeySerializer addedChangeKey = newChangeKey[0];
               // A mapping is written only when the store returned a change key; without one the
               // add stands but the item stays unmapped. A PARTIAL add is passed to the map as the
               // last argument.
               if(addedChangeKey != null) {
                  result = Result.OK;
                  result = this.syncMap.updateItem(response.getParentFolderId(), response.getSyncId(), addedKey, addedChangeKey, addedKey.getType(), response.getLocalChangeCount(), addResult.equals(Result.PARTIAL));
                  if(Result.isFailure(result)) {
                     log.warning("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], itemRemotelyAdded failed, result: " + result);
                     return new SyncItemResult(result);
                  }

                  if(addResult.equals(Result.REMOVED)) {
                     result = this.syncMap.deleteItemLocal(response.getSyncId(), true);
                     if(Result.isFailure(result)) {
                        log.warning("[itm=" + response.getSyncId() + ", failed to mark new item as pruned in sync map; result: " + result);
                        return new SyncItemResult(result);
                     }
                  }
               } else {
                  log.warning("Adding a new item did not yield a change key - could not add mapping for the item");
               }
            }

            // The store's add result is returned, not the map's, so PARTIAL or REMOVED reach the
            // caller.
            return new SyncItemResult(addResult);
         }
      }
   }

   /**
    * Routes a received change. Items in the map go to processExistingItemChange, and items
    * carrying a store sync key go to processPassthroughItem. Unknown adds go to
    * processNewItemChange, and deletes or prunes of unknown items are dropped as obsolete with OK.
    */
   public synchronized SyncItemResult processReceivedItemChange(Object token, SyncItem2 response) {
      if(log.isFinerEnabled()) {
         log.finer("Z7SyncContentHandler::processReceivedItemChange called with item id " + response.getSyncId());
      }

      if(response == null) {
         log.warning("Warning, received invalid (null) change item, ignoring.");
         return new SyncItemResult(Result.INVALID_UPDATE);
      } else {
         SyncMapItem mapEntry = null;
         mapEntry = this.syncMap.findItem(response.getSyncId());
         // A mapped entry with isFlagged set is skipped for an add (type 1), so that add continues
         // to the passthrough or new-item path instead.
         if(mapEntry != null && (!mapEntry.isFlagged() || response.getUpdateType() != 1)) {
            log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " lrc=" + mapEntry.getRemoteCounter() + " rlc=" + response.getRemoteChangeCount() + " lc=" + mapEntry.getLocalCounter() + "], processing received change");
            return this.processExistingItemChange(token, response, mapEntry);
         } else if(response.hasSyncKey()) {
            return this.processPassthroughItem(token, response);
         } else if(response.getUpdateType() != 6 && response.getUpdateType() != 3) {
            log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], processing received change for yet unknown item");
            return this.processNewItemChange(token, response);
         } else {
            log.info("[itm=" + response.getSyncId() + " rc=" + response.getLocalChangeCount() + " rlc=" + response.getRemoteChangeCount() + "], got prune or delete for unknown item, ignoring as obsolete");
            return new SyncItemResult(Result.OK);
         }
      }
   }

   /**
    * Flushes the map, prepares the store and sends any pending package other than type 3. It then
    * queues and sends a type 3 package in mode 1, which is tracked in inFlight until it is
    * acknowledged.
    */
   @Override
   public synchronized Result startSync() {
      Result result = Result.OK;
      this.syncMap.flush();
      this.dataStore.prepare();
      result = this.drainQueued(6, 3);
      if(Result.isFailure(result)) {
         return result;
      } else {
         if(this.syncType == SyncDefaults.ZERO) {
            this.syncMap.getItemAt(0);
         }

         if(this.pendingBatch == null) {
            this.pendingBatch = new SyncPackage(this, (short)3, 1, this.syncMap.getItemCount());
         }

         return this.sendQueued(2);
      }
   }

   /**
    * Resets the map, the delivery log, the transaction depth and the pending package, and returns
    * whatever the store's reset reports.
    */
   @Override
   public synchronized Result clearState() {
      this.syncMap.flush();
      this.deliveryLog.clearAll();
      this.pendingTransactions = 0;
      this.pendingFlag = false;
      this.pendingFolder = null;
      this.pendingBatch = null;
      return this.dataStore.reset();
   }

   @Override
   public synchronized Result checkStatus() {
      return this.dataStore.getStatus();
   }

   /**
    * Follows the same sequence as startSync for a type 8 package: other pending types are sent
    * first, then a type 8 package in mode 1 is queued and sent without waiting.
    */
   public synchronized Result requestRefresh() {
      Result result = Result.OK;
      result = this.drainQueued(6, 8);
      if(Result.isFailure(result)) {
         return result;
      } else {
         if(this.pendingBatch == null) {
            this.pendingBatch = new SyncPackage(this, (short)8, 1, this.syncMap.getItemCount());
         }

         return this.sendQueued(2);
      }
   }

   @Override
   public synchronized Result beginTransaction(int fullPass) {
      if(log.isFineEnabled()) {
         log.fine("beginSyncTransaction(" + fullPass + "), pending(" + this.pendingTransactions + ")");
      }

      if(!this.hasPendingTransactions()) {
         this.resendCount = 0;
         this.transactionCount = 0;
         this.pendingReason = 0;
         this.syncMap.beginPass();
      }

      this.transactionCount += fullPass;
      this.beginPending();
      return Result.OK;
   }

   @Override
   public Result commitTransaction() {
      return this.endTransaction(false);
   }

   @Override
   public synchronized Result endTransaction(boolean proceed) {
      if(log.isFineEnabled()) {
         log.fine("endSyncTransaction() (" + this.pendingTransactions + ")");
      }

      if(proceed) {
         this.flushRequested = true;
      }

      if(this.hasPendingTransactions()) {
         if(this.endPending() == 0 && (this.deferredFlush || this.flushRequested)) {
            this.flushChanges(true);
            this.deferredFlush = false;
            this.deferredFlushPending = false;
            this.flushRequested = false;
            this.pendingReason = 0;
         }
      } else {
         log.warning("Warning: endSyncTransaction called when there were no more pending transactions to end");
      }

      return Result.OK;
   }

   /**
    * Callers in this class hold the handler's monitor when they change the depth.
    */
   protected int beginPending() {
      return ++this.pendingTransactions;
   }

   protected int endPending() {
      return --this.pendingTransactions;
   }

   @Override
   public boolean hasPendingTransactions() {
      return this.pendingTransactions > 0;
   }

   @Override
   public synchronized int getResendCount() {
      return this.resendCount;
   }

   @Override
   public synchronized void decrementResendCount(int count) {
      this.resendCount -= count;
      if(this.resendCount < 0) {
         this.resendCount = 0;
      }

   }

   @Override
   public Result updateItem(SyncItem folder, ItemKey item, ChangeKeySerializer currentItem, ItemKey newItem, SyncItemData data, int flags) {
      return this.updateItemLocal(folder, item, currentItem, newItem, data, flags);
   }

   @Override
   public synchronized Result updateItemLocal(SyncItem folder, ItemKey item, ChangeKeySerializer currentItem, ItemKey newItem, SyncItemData data, int flags) {
      int[] folderFound = new int[1];
      if(Result.isFailure(this.syncMap.getItemId(folder, folderFound))) {
         return Result.FAILED;
      }

      // status stays IGNORED unless a change is logged or an entry is dissociated. Only a
      // non-IGNORED status arms the deferred flush below.
      Result status = Result.IGNORED;
      int[] itemFound = new int[1];
      SyncMapItem entry = null;
      if(Result.isSuccess(this.syncMap.getItemId(item, itemFound))) {
         entry = this.syncMap.findItem(itemFound[0]);
         if(log.isFineEnabled()) {
            log.fine("Existing item, sync ID found in the map " + (entry == null?"-1":entry.getItemId() + " (" + entry.getFolderId() + ")"));
         }
      } else if(log.isFineEnabled()) {
         log.fine("New item, sync ID not found in the map");
      }

      ItemKey target;
      // A new key, when given, replaces the old one in the map.
      if(newItem != null) {
         target = newItem;
      } else {
         target = item;
      }

      // When suppression is on inside a transaction, changes to items this pass already processed
      // are answered with OK and not logged.
      if(this.suppressEcho && this.hasPendingTransactions() && entry != null && this.syncMap.isProcessedThisPass(entry.getItemId())) {
         return Result.OK;
      } else {
         // Pruned entries ignore plain changes; with bit 1 or 2 the item is dissociated and
         // handled as unmapped. Deleted entries are always dissociated.
         if(entry != null && entry.isMoved()) {
            if((flags & 1) == 0 && (flags & 2) == 0) {
               if(log.isFineEnabled()) {
                  log.fine("Item: " + itemFound[0] + "(" + folderFound[0] + ") ignoring change for pruned item");
               }

               return Result.IGNORED;
            }

            if(log.isFineEnabled()) {
               log.fine("Forcing update by dissociating the item " + item);
            }

            status = this.syncMap.getItem(item);
            entry = null;
         } else if(entry != null && entry.isDeleted()) {
            if(log.isInfoEnabled()) {
               log.info("Forcing update of deleted item by dissociating the item " + item);
            }

            status = this.syncMap.getItem(item);
            entry = null;
         }

         if(Result.isFailure(status)) {
            if(log.isInfoEnabled()) {
               log.info("Operation failed: " + status);
            }

            return status;
         } else {
            Result result;
            if(entry != null && entry.isNew()) {
               // The local counter is read before the map update, so an unchanged counter can be
               // told apart from a real change, which avoids logging a change that did nothing.
               short localCounter = entry.getLocalCounter();
               boolean force = (flags & 1) != 0;
               boolean silent = false;
               if((flags & 8) != 0) {
                  silent = true;
               }

               result = this.syncMap.addItemWithFlags(folderFound[0], itemFound[0], target, currentItem, force, silent);
               if(Result.isFailure(result)) {
                  if(log.isInfoEnabled()) {
                     log.info("Update operation failed: " + result);
                  }

                  return result;
               }

               if(log.isFineEnabled()) {
                  log.fine("Item " + itemFound[0] + " (" + folderFound[0] + ") of type " + (target == null?-1:target.getType()) + " was changed");
               }

               if(localCounter != entry.getLocalCounter()) {
                  SyncItem2 change = new SyncItem2(folderFound[0], itemFound[0], entry.getLocalCounter(), entry.getRemoteCounter(), entry.getDataType());
                  change.setUpdateType(2);
                  change.setItemData(data);
                  // Bit 4 marks the logged change with update flag 1 combined with the session's
                  // priority.
                  if((flags & 4) != 0) {
                     change.setUpdateFlags(1 | this.session.getPriority());
                  }

                  // Silent changes (bit 8) update the map but are not logged, and status stays
                  // IGNORED.
                  if(!silent) {
                     if(log.isFinerEnabled()) {
                        log.finer("Logging update for item " + change.getSyncId());
                     }

                     this.deliveryLog.logChange((short)0, change);
                     status = this.setPendingReason(false, 2);
                  }
               }

               result = Result.UPDATED;
            } else {
               // When no entry is left, either unknown or just dissociated, getCurrentRevision is
               // given itemFound. The id it holds afterwards is the one that addItem and findItem
               // below use.
               if(entry == null) {
                  result = this.syncMap.getCurrentRevision(itemFound);
                  if(Result.isFailure(result)) {
                     return result;
                  }

                  status = result;
               }

               // target.getType() requires a non-null key at this point.
               result = this.syncMap.addItem(folderFound[0], itemFound[0], target, currentItem, target.getType());
               if(Result.isFailure(result)) {
                  if(log.isInfoEnabled()) {
                     log.info("Add operation failed: " + result);
                  }

                  return result;
               }

               result = Result.ADDED;
               if(log.isFineEnabled()) {
                  log.fine("Item " + itemFound[0] + " (" + folderFound[0] + ") of type " + target.getType() + " was added");
               }

               SyncMapItem added = this.syncMap.findItem(itemFound[0]);
               if(added != null) {
                  SyncItem2 change = new SyncItem2(folderFound[0], itemFound[0], added.getLocalCounter(), added.getRemoteCounter(), added.getDataType());
                  change.setUpdateType(1);
                  // Item data goes into the add only when data is given and its flag is set;
                  // otherwise the add carries just ids and counters.
                  if(data != null && data.isFlagSet()) {
                     change.setItemData(data);
                  }

                  if((flags & 4) != 0) {
                     change.setUpdateFlags(1 | this.session.getPriority());
                  }

                  if((flags & 8) == 0) {
                     if(log.isFinerEnabled()) {
                        log.finer("Logging add for item " + change.getSyncId());
                     }

                     this.deliveryLog.logChange((short)0, change);
                     status = this.setPendingReason(false, 1);
                  }
               }
            }

            // Each logged change overwrites deferredFlush: it becomes true when a package is
            // pending and false otherwise, so the last change inside a transaction decides whether
            // endTransaction flushes. Example: a change made while a package is pending sets the
            // flag, and a later change made after that package was sent clears it again.
            if(!status.equals(Result.IGNORED) && this.hasPendingTransactions()) {
               if(this.pendingBatch == null) {
                  this.deferredFlush = false;
               } else {
                  this.deferredFlush = true;
                  this.deferredFlushPending = true;
               }
            }

            if(Result.isFailure(status)) {
               result = status;
            }

            return result;
         }
      }
   }

   @Override
   public synchronized Result deleteItem(SyncItem folder, ItemKey item) {
      int[] folderFound = new int[1];
      Result result;
      if(Result.isFailure(this.syncMap.getItemId(folder, folderFound))) {
         result = Result.FAILED;
      } else {
         result = Result.IGNORED;
         int[] itemFound = new int[1];
         if(Result.isSuccess(this.syncMap.getItemId(item, itemFound))) {
            SyncMapItem entry = this.syncMap.findItem(itemFound[0]);
            if(this.suppressEcho && this.hasPendingTransactions() && entry != null && this.syncMap.isProcessedThisPass(entry.getItemId())) {
               result = Result.OK;
            } else {
               if(entry != null && !entry.needsResend()) {
                  result = this.syncMap.deleteItem(itemFound[0]);
                  if(Result.isFailure(result)) {
                     if(log.isInfoEnabled()) {
                        log.info("Delete operation failed: " + result);
                     }

                     return result;
                  }

                  // The counters are read from the entry after the map delete, so the logged
                  // change carries whatever values the map left on it.
                  SyncItem2 change = new SyncItem2(folderFound[0], itemFound[0], entry.getLocalCounter(), entry.getRemoteCounter(), entry.getDataType());
                  change.setUpdateType(3);
                  this.deliveryLog.logChange((short)0, change);
                  result = this.setPendingReason(false, 3);
               }

               if(log.isFineEnabled()) {
                  log.fine("Item: " + itemFound[0] + " removed");
               }

               // Only a logged delete inside a transaction changes the deferred flush flags, with
               // the same rule as updateItemLocal.
               if(!result.equals(Result.IGNORED) && this.hasPendingTransactions()) {
                  if(this.pendingBatch == null) {
                     this.deferredFlush = false;
                  } else {
                     this.deferredFlush = true;
                     this.deferredFlushPending = true;
                  }
               }
            }
         } else {
            result = Result.NOT_FOUND;
         }
      }

      return result;
   }

   @Override
   public synchronized Result pruneItem(SyncItem folder, ItemKey item, short flags) {
      int[] folderFound = new int[1];
      Result result;
      if(Result.isFailure(this.syncMap.getItemId(folder, folderFound))) {
         result = Result.FAILED;
      } else {
         result = Result.IGNORED;
         int[] itemFound = new int[1];
         if(Result.isSuccess(this.syncMap.getItemId(item, itemFound))) {
            SyncMapItem entry = this.syncMap.findItem(itemFound[0]);
            if(entry != null && !entry.needsResend()) {
               if(entry.getDataType() == 1) {
                  this.pruneFolderItems(itemFound[0]);
                  result = this.syncMap.addItem(folderFound[0], itemFound[0], null, null);
                  if(Result.isFailure(result)) {
                     if(log.isInfoEnabled()) {
                        log.info("Update operation failed: " + result);
                     }

                     return result;
                  }
               } else {
                  result = this.syncMap.deleteItemLocal(itemFound[0], false);
                  if(Result.isFailure(result)) {
                     if(log.isInfoEnabled()) {
                        log.info("Prune operation failed: " + result);
                     }

                     return result;
                  }
               }

               SyncItem2 change = new SyncItem2(folderFound[0], itemFound[0], entry.getLocalCounter(), entry.getRemoteCounter(), entry.getDataType());
               change.setUpdateType(6);
               this.deliveryLog.logChange((short)0, change);
               result = this.setPendingReason(false, 6);
            }

            if(log.isFineEnabled()) {
               log.fine("Item: " + itemFound[0] + " pruned");
            }

            // As in deleteItem, only a logged prune inside a transaction changes the deferred
            // flush flags.
            if(!result.equals(Result.IGNORED) && this.hasPendingTransactions()) {
               if(this.pendingBatch == null) {
                  this.deferredFlush = false;
               } else {
                  this.deferredFlush = true;
                  this.deferredFlushPending = true;
               }
            }
         } else {
            result = Result.NOT_FOUND;
         }
      }

      return result;
   }

   /**
    * Passes null as the containing folder, so whether the prune runs depends on how
    * syncMap.getItemId treats a null folder.
    */
   public synchronized Result pruneFolder(SyncItem folder, short flags) {
      return this.pruneItem(null, folder, flags);
   }

   /**
    * Calls processQueue until it reports no more work or a failure. processQueue sets its result
    * to OK before anything else, so with no pending package this method returns OK, not the
    * initial FAILED.
    */
   public synchronized Result drainQueued(int flags, int packageType) {
      Result[] results = new Result[]{Result.FAILED};

      while(this.processQueue(results, flags, packageType)) {
         if(Result.isFailure(results[0])) {
            return results[0];
         }
      }

      return results[0];
   }

   /**
    * Callers pass 2, so whatever is pending is sent regardless of its threshold.
    */
   public synchronized Result sendQueued(int flags) {
      return this.drainQueued(flags, 0);
   }

   // Flag 1 with 2 drops an empty batch, 2 sends without waiting for the threshold,
   // 4 leaves a pending batch of the given package type untouched.
   public synchronized boolean processQueue(Result[] result, int flags, int packageType) {
      // more comes from prepareSend and tells drainQueued whether to call again. It is forced
      // false whenever the package is dropped or a send fails.
      boolean[] more = new boolean[]{false};
      Result value;
      result[0] = Result.OK;
      // Reduces to: a package is pending, and either bit 4 is clear or the package's type differs
      // from packageType. Example: drainQueued(6, 3) keeps a pending type 3 package but sends a
      // pending type 2 one.
      if(this.pendingBatch != null && ((flags & 4) == 0 || (flags & 4) != 0 && this.pendingBatch.getPackageType() != packageType)) {
         result[0] = value = this.pendingBatch.prepareSend(more);
         if(Result.isSuccess(value)) {
            // An empty package is dropped only when bits 1 and 2 are both set.
            if((flags & 1) != 0 && (flags & 2) != 0 && this.pendingBatch.getItems().size() == 0) {
               this.pendingBatch = null;
               more[0] = false;
            } else if((flags & 2) != 0 || (flags & 2) == 0 && this.pendingBatch.isThresholdReached()) {
               // Detaching before sending lets callbacks and later calls start a new package.
               SyncPackage entry = this.pendingBatch;
               this.pendingBatch = null;
               // Mode 3 packages are logged, serialized and sent with their user object, and are
               // not put in inFlight.
               if(entry.getMode() == 3) {
                  entry.logSyncPackage(this.session, true, this.session.getFolder(), false, (flags & 2) != 0);
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  entry.serialize(stream);
                  byte[] packageData = stream.toByteArray();
                  result[0] = this.session.getAccount().sendRequestWithOptions(this.session.getDataType(), this.session.getFolder(), this.session.getHandler().getDataType(), entry.getPackageType(), packageData, entry.getUserObject(), false, (byte)1);
               } else {
                  // Mode 4 packages are sent without a listener or key and are not tracked. The
                  // other callback modes are registered in inFlight and with the store under this
                  // key before sending.
                  Integer batchKey = new Integer(entry.hashCode());
                  if(entry.getMode() != 4) {
                     this.inFlight.put(batchKey, entry);
                     this.dataStore.registerBatch(entry.getPackageType(), batchKey);
                  }

                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  entry.serialize(stream);
                  byte[] packageData = stream.toByteArray();
                  boolean hasAdd = false;
                  // For change packages (type 2), the items are scanned for an add (update type
                  // 1), which shouldProcess takes into account.
                  if(entry.getPackageType() == 2) {
                     for(int i = 0; i < entry.getItems().size(); ++i) {
                        SyncItem2 item = new SyncItem2((FeedEntry)entry.getItems().get(i));
                        if(item.getUpdateType() == 1) {
                           hasAdd = true;
                           break;
                        }
                     }
                  }

                  boolean process = this.session.shouldProcess(entry, hasAdd);
                  entry.logSyncPackage(this.session, true, this.session.getFolder(), process, (flags & 2) != 0);
                  // Mode 2 uses sendWithCallback, while the other tracked modes and mode 4 use
                  // sendWithCallbackFlags. getStore supplies the listener.
                  if(entry.getMode() == 2) {
                     result[0] = this.session.getAccount().sendWithCallback(this.session.getDataType(), this.session.getFolder(), this.session.getHandler().getDataType(), entry.getPackageType(), packageData, this.getStore(), batchKey, false, (byte)1, process);
                  } else {
                     result[0] = this.session.getAccount().sendWithCallbackFlags(this.session.getDataType(), this.session.getFolder(), this.session.getHandler().getDataType(), entry.getPackageType(), packageData, entry.getMode() == 4?null:this.getStore(), entry.getMode() == 4?null:batchKey, false, false, (byte)1, process);
                  }

                  // A failed send is settled at once through onDeliveryFailed with the same key,
                  // which takes the package back out of inFlight. Mode 4 was never tracked, so it
                  // is skipped.
                  if(Result.isFailure(result[0])) {
                     more[0] = false;
                     if(entry.getMode() != 4) {
                        this.onDeliveryFailed(batchKey, result[0]);
                     }
                  }
               }
            }
         } else {
            // A package that fails to prepare is dropped. Tracked modes are registered and then
            // failed, so listeners, the store and the delivery log see the failure the same way as
            // a failed send.
            log.warning("Error preparing changes for sending");
            SyncPackage failed = this.pendingBatch;
            this.pendingBatch = null;
            more[0] = false;
            if(failed.getMode() != 3 && failed.getMode() != 4) {
               Integer batchKey = new Integer(failed.hashCode());
               this.inFlight.put(batchKey, failed);
               this.dataStore.registerBatch(failed.getPackageType(), batchKey);
               this.onDeliveryFailed(batchKey, result[0]);
            }
         }
      }

      return more[0];
   }

   public synchronized boolean processQueueSimple(Result[] result, int flags) {
      return this.processQueue(result, flags, 0);
   }

   /**
    * Reason 0 leaves the pending reason as it is and only schedules a send.
    */
   public Result flushChanges(boolean flush) {
      return this.setPendingReason(flush, 0);
   }

   /**
    * Keeps the strongest pending reason: a lower value replaces a higher one, except that 6 never
    * replaces a different non-zero reason and is replaced by any. Example: 3, then 2, then 1
    * leaves 1; a later 6 keeps 1; starting from 6, a 3 becomes 3. The session is asked to schedule
    * a send every time, and OK is returned.
    */
   public synchronized Result setPendingReason(boolean flush, int reason) {
      if(reason != 0 && (this.pendingReason == 0 || reason < this.pendingReason && reason != 6 || this.pendingReason == 6)) {
         this.pendingReason = reason;
      }

      this.session.scheduleSend(flush);
      return Result.OK;
   }

   @Override
   public synchronized boolean sendChanges(boolean forceFlush) {
      Result[] result = null;
      result = new Result[]{this.drainQueued(6, 2)};
      if(Result.isFailure(result[0])) {
         return false;
      } else {
         if(this.pendingBatch == null) {
            this.pendingBatch = new SyncPackage(this, (short)2, 2, this.syncMap.getItemCount());
            if(this.pendingBatch == null) {
               return false;
            }

            if(this.session.isReady()) {
               this.pendingBatch.addPackageFlags((short)1);
            }
         }

         // Bit 1 (drop if empty) is left off only when a flush was requested and no transaction is
         // open. Bit 2 (send now) is set when forced or when no transaction is open. Example:
         // inside a transaction without forcing, flags 1 send only at the threshold; outside one
         // with a flush requested, flags 2 send even an empty package.
         int flags;
         if(this.flushRequested && !this.hasPendingTransactions()) {
            flags = 0;
         } else {
            flags = 1;
         }

         if(forceFlush || !this.hasPendingTransactions()) {
            flags |= 2;
         }

         // Returns whether processQueue reports more work, not whether anything was sent.
         return this.processQueueSimple(result, flags);
      }
   }

   /**
    * Queues the entries of item[0] as a type 5 package and sends it at once. A non-null list
    * becomes the user object of a mode 3 package; a null list gives mode 4, sent untracked. If a
    * type 5 package is already pending, the new entries are not added and only the pending one is
    * sent. Returns false after queuing.
    */
   public synchronized boolean sendFolderList(Object list, List[] item) {
      if(item[0] == null) {
         return false;
      } else {
         Result result = Result.OK;
         result = this.drainQueued(6, 5);
         if(Result.isFailure(result)) {
            return false;
         } else {
            if(this.pendingBatch == null) {
               int mode;
               if(list != null) {
                  mode = 3;
               } else {
                  mode = 4;
               }

               this.pendingBatch = new SyncPackage(this, (short)5, mode, this.syncMap.getItemCount());
               if(this.pendingBatch == null) {
                  return false;
               }

               this.pendingBatch.setUserObject(list);
               int count = item[0].size();

               for(int i = 0; i < count; ++i) {
                  this.pendingBatch.addChange(new SyncItem2((FeedEntry)item[0].get(i)));
               }
            }

            this.sendQueued(2);
            return false;
         }
      }
   }

   /**
    * Settles a package that could not be delivered, removing it from inFlight. For a type 11
    * package, the one handlePurgeRequest builds, mode 2 passes each named folder's failure to the
    * store, and in either mode the method then returns without notifying listeners. In other
    * packages, each change either keeps its delivery-log entry for a resend or is removed from the
    * log and cleared in the map.
    */
   protected synchronized void onDeliveryFailed(Object key, Result error) {
      if(Result.isTransportFailure(error)) {
         log.info("Delivering data (" + key + ") failed on a transport level with error code " + (int)Result.transportCode(error));
      } else {
         log.info("Delivering data (" + key + ") failed with error code " + error);
      }

      boolean needResend = false;
      SyncPackage pkg = (SyncPackage)this.inFlight.remove(key);
      // An unknown key leaves pkg null and the type 0; listeners and the store are still told of
      // the failure.
      short pkgType = pkg != null?pkg.getPackageType():(short)0;
      if(pkg != null) {
         List items = pkg.getItems();
         if(pkgType == 11) {
            if(pkg.getMode() == 2) {
               for(int i = 0; items != null && i < items.size(); ++i) {
                  SyncItem2 requested = new SyncItem2((FeedEntry)items.get(i));
                  SyncItem[] oldFolder = new SyncItem[1];
                  this.syncMap.getItemEntry(requested.getSyncId(), oldFolder);
                  if(oldFolder[0] != null) {
                     this.dataStore.notifyFolderResult(oldFolder[0], error);
                  }
               }
            }

            return;
         }

         for(int i = 0; i < items.size(); ++i) {
            SyncItem2 change = (SyncItem2)items.get(i);
            if(change != null) {
               // A failure the store did not consume is retried only when retryOnFailure is set,
               // and only change packages (type 2) mark the log entry for resend. If the store
               // consumed the failure, or retry is off, the change becomes final.
               if(!this.handleItemFailure(change, error) && this.retryOnFailure) {
                  if(pkg.getPackageType() == 2) {
                     this.deliveryLog.updateChangeState((short)0, change, 1, 0);
                     needResend = true;
                  }
               } else {
                  if(pkg.getPackageType() == 2) {
                     this.deliveryLog.removeChange((short)0, change, 0);
                  }

                  this.syncMap.clearPending(change.getSyncId());
               }
            }
         }
      }

      this.notifyListenersResult(pkg, error);
      this.dataStore.notifyDeliveryResult(pkgType, key, error);
      // The resend is scheduled once for the whole package, after every item was handled.
      if(needResend) {
         this.session.scheduleResend(error);
      }

   }

   /**
    * Returns true, meaning the failure is final, when the item or its parent folder cannot be
    * resolved in the map. Otherwise the store decides whether it consumed the failure.
    */
   protected synchronized boolean handleItemFailure(SyncItem2 item, Result result) {
      ItemKey[] itemKey = new ItemKey[1];
      if(Result.isFailure(this.syncMap.getItemKey(item.getSyncId(), itemKey))) {
         return true;
      } else {
         SyncItem[] folder = new SyncItem[1];
         return Result.isFailure(this.syncMap.getItemEntry(item.getParentFolderId(), folder))?true:this.dataStore.handleFailure(folder[0], itemKey[0], item, result);
      }
   }

   @Override
   public SyncMap getSyncMap() {
      return this.syncMap;
   }

   @Override
   public SyncCommands getDataStore() {
      return this.dataStore;
   }

   public SyncServiceInfo getSession() {
      return this.session;
   }

   @Override
   public SyncServiceInfo getServiceInfo() {
      return this.session;
   }

   @Override
   public TransactionLog getDeliveryLog() {
      return this.deliveryLog;
   }

   @Override
   public int getSyncType() {
      return this.syncType;
   }

   @Override
   public synchronized void onResponse(TransportAddress address, Object key) {
      if(log.isFinerEnabled()) {
         log.finer("Delivering data for " + address + ", token " + key + " succeeded at packet level, waiting for app level ack message before processes as successful");
      }

      this.handleAck(key, (SyncPackage)null);
   }

   @Override
   public synchronized boolean handleAck(Object key, SyncPackage response) {
      SyncPackage pkg = null;
      boolean needResend = false;
      if(key != null) {
         pkg = (SyncPackage)this.inFlight.get(key);
      }

      if(pkg != null && pkg.hasFlagOne() && response == null) {
         return false;
      } else {
         if(key != null) {
            pkg = (SyncPackage)this.inFlight.remove(key);
         }

         if(pkg != null) {
            List sent = pkg.getItems();
            Result packageResult = Result.OK;
            List results = null;
            if(response != null) {
               results = response.getResults();
            } else {
               // Without a response, every sent change is treated as an OK result for itself.
               results = sent;
            }

            int resultCount = results.size();
            for(int i = 0; i < resultCount; ++i) {
               SyncItem2 item = new SyncItem2((FeedEntry)results.get(i));
               if(item != null) {
                  Result itemResult = Result.OK;
                  SyncItem2 orig = null;
                  SyncItemResult itemResponse = null;
                  if(response != null) {
                     itemResponse = new SyncItemResult(item);
                     itemResult = itemResponse.getResult();
                     int sentCount = sent.size();
                     int m = 0;

                     // Find the sent change this result refers to
                     while(true) {
                        if(m >= sentCount) {
                           orig = item;
                           break;
                        }

                        orig = new SyncItem2((FeedEntry)sent.get(m));
                        if(orig != null && orig.getSyncId() == item.getSyncId() && orig.getParentFolderId() == item.getParentFolderId() && orig.getLocalChangeCount() == item.getLocalChangeCount() && orig.getRemoteChangeCount() == item.getRemoteChangeCount()) {
                           break;
                        }

                        ++m;
                     }

                     // No sent change matched all four fields, so this result is skipped.
                     if(m == sentCount) {
                        log.warning("Received result for item (" + orig.getSyncId() + ") for a change we no longer have");
                        continue;
                     }
                  } else {
                     orig = item;
                  }

                  boolean conflictResent = false;
                  Result status;
                  // CONFLICT_RESOLVED, OLD_UPDATE and INVALID_UPDATE all count as delivered; any
                  // other result passes through as the status.
                  if(itemResult.equals(Result.CONFLICT_RESOLVED)) {
                     log.info("Remote endpoint resolved conflict for item " + orig.getSyncId());
                     status = Result.OK;
                  } else if(itemResult.equals(Result.CONFLICT)) {
                     SyncItem2 serverItem = itemResponse.getItem();
                     if(serverItem != null) {
                        SyncMapItem mapEntry = this.syncMap.findItem(orig.getSyncId());
                        // When the server's count is ahead of the map's remote counter, the map
                        // takes the server's count, the delivery log is acknowledged up to it and
                        // a resend is scheduled. Example: map lrc 3 with server rc 5 stores 5 and
                        // resends; a server rc of 3 or lower changes nothing.
                        if(mapEntry != null && mapEntry.getRemoteCounter() < serverItem.getLocalChangeCount()) {
                           this.syncMap.updateRemoteItem(mapEntry.getFolderId(), mapEntry.getItemId(), mapEntry.getNativeId(), mapEntry.getRemoteId(), serverItem.getLocalChangeCount());
                           this.deliveryLog.markAcknowledged((short)0, mapEntry.getItemId(), serverItem.getLocalChangeCount());
                           conflictResent = true;
                           needResend = true;
                        }
                     }

                     status = Result.OK;
                  } else if(itemResult.equals(Result.OLD_UPDATE)) {
                     log.info("Remote endpoint received old update for item " + orig.getSyncId());
                     status = Result.OK;
                  } else if(itemResult.equals(Result.INVALID_UPDATE)) {
                     log.info("Remote endpoint received an invalid update for item  " + orig.getSyncId() + ".  We should really do something more such as force a full refresh.");
                     status = Result.OK;
                  } else {
                     status = itemResult;
                  }

                  // Changes resent for a conflict skip retry counting and confirmation, since they
                  // will be delivered again.
                  if(!conflictResent) {
                     Integer retries = (Integer)this.retryCounts.remove(new Integer(orig.getSyncId()));
                     int count = 0;
                     if(retries != null) {
                        count = retries.intValue();
                     }

                     // A failure that arrives once the stored count has reached the session's
                     // retry limit becomes PERMANENTLY_FAILED. Example: with a limit of 3, the
                     // failure that arrives with a stored count of 3 is made permanent.
                     if(Result.isFailure(status) && count >= this.session.getMaxRetries()) {
                        log.warning("Change for item " + orig.getSyncId() + " failed " + count + " times with a temporary error, considering it permanently failed.");
                        status = Result.PERMANENTLY_FAILED;
                     }

                     // A result the store consumes ends the change: it leaves the log for change
                     // packages and is confirmed in the map. A REMOVED result also removes the map
                     // entry, at the remote count plus one.
                     if(this.handleItemFailure(orig, status)) {
                        if(pkg.getPackageType() == 2) {
                           this.deliveryLog.removeChange((short)0, orig, 0);
                        }

                        this.syncMap.confirmChange(orig.getSyncId(), orig.getLocalChangeCount(), orig.getRemoteChangeCount());
                        if(itemResult.equals(Result.REMOVED)) {
                           this.syncMap.removeRemoteItemById(orig.getSyncId(), (short)(orig.getRemoteChangeCount() + 1));
                        }
                     } else if(Result.isFailure(status)) {
                        if(pkg.getPackageType() == 2) {
                           if(this.retryOnFailure) {
                              this.deliveryLog.updateChangeState((short)0, orig, 1, 0);
                           } else {
                              this.deliveryLog.removeChange((short)0, orig, 0);
                              this.syncMap.markConfirmed(orig.getSyncId(), orig.getLocalChangeCount(), orig.getRemoteChangeCount());
                           }

                           packageResult = Result.REQUEUED;
                        }

                        ++count;
                        this.retryCounts.put(new Integer(orig.getSyncId()), new Integer(count));
                     } else {
                        // A success the store has not yet consumed leaves the change in the
                        // delivery log.
                        log.info("Remote endpoint processed item (" + orig.getSyncId() + ") successfully but hasn\'t completed final processing of the item yet, deferring change removal until fully consumed");
                     }
                  }
               }
            }

            this.notifyListenersResult(pkg, packageResult);
            this.dataStore.notifyDeliveryResult(pkg.getPackageType(), key, packageResult);
            // Without retry, and with no conflict resend pending, the whole delivery log is
            // cleared once the package is settled.
            if(!this.retryOnFailure && !needResend) {
               this.deliveryLog.clearAll();
            }
         } else if(pkg == null && response != null) {
            List results = response.getResults();
            int count = results.size();

            for(int i = 0; i < count; ++i) {
               SyncItemResult itemResult = new SyncItemResult((FeedEntry)results.get(i));
               if(itemResult != null) {
                  SyncMapItem mapEntry = this.syncMap.findItem(itemResult.getSyncId());
                  if(mapEntry != null && mapEntry.getLocalCounter() == itemResult.getRemoteChangeCount()) {
                     this.handleItemFailure(itemResult, itemResult.getResult());
                     if(itemResult.getResult().equals(Result.REMOVED)) {
                        this.deliveryLog.removeChange((short)0, itemResult, 0);
                        this.syncMap.confirmChange(itemResult.getSyncId(), itemResult.getLocalChangeCount(), itemResult.getRemoteChangeCount());
                        this.syncMap.removeRemoteItemById(itemResult.getSyncId(), (short)(itemResult.getLocalChangeCount() + 1));
                     }
                  }
               }
            }
         }

         // A conflict resend schedules an immediate flush with reason 2.
         if(needResend) {
            log.info("Resending data to resolve received conflict notice");
            this.setPendingReason(true, 2);
         }

         return true;
      }
   }

   @Override
   public synchronized void onResponseWithCode(TransportAddress address, Object key, byte errorCode) {
      this.onDeliveryFailed((Integer)key, Result.fromCode(errorCode));
   }

   @Override
   public synchronized void onFailure(TransportAddress address, Object token) {
      this.onDeliveryFailed((Integer)token, Result.SEND_FAILED);
   }

   @Override
   public synchronized void notifyListeners(SyncPackage pkg) {
      Iterator i = this.listeners.iterator();

      while(i.hasNext()) {
         SyncListener listener = (SyncListener)i.next();
         listener.packageReceived(pkg);
      }

   }

   public synchronized void notifyListenersResult(SyncPackage pkg, Result result) {
      Iterator i = this.listeners.iterator();

      while(i.hasNext()) {
         SyncListener listener = (SyncListener)i.next();
         listener.packageProcessed(pkg, result);
      }

   }

   /**
    * The session's settings object, when present, receives transport callbacks instead of this
    * handler.
    */
   private synchronized ResponseListener getStore() {
      return this.session.getSettings() != null?this.session.getSettings():this;
   }

   /**
    * Removes every map entry under folder id, recursing into subfolders, without touching the
    * store. The ids are collected first, so nothing is removed while the map's iterator is in use.
    * With notify set, entries go through syncMap.deleteItem; otherwise they go through
    * removeRemoteItem at each entry's own remote counter.
    */
   private synchronized Result deleteFolderItems(int id, boolean notify) {
      Result result = Result.OK;
      int failures = 0;
      List folders = new ArrayList();
      List items = new ArrayList();
      Iterator i = this.syncMap.iterateItems();

      while(i.hasNext()) {
         SyncMapItem entry = (SyncMapItem)i.next();
         // Entries flagged needsResend are left in place.
         if(!entry.needsResend() && entry.getFolderId() == id) {
            Result status = Result.OK;
            if(entry.getDataType() == 1) {
               folders.add(new Integer(entry.getItemId()));
            } else {
               items.add(new Integer(entry.getItemId()));
            }
         }
      }

      if(!items.isEmpty()) {
         for(i = items.iterator(); i.hasNext(); ) {
            int itemId = ((Integer)i.next()).intValue();
            Result status;
            if(notify) {
               status = this.syncMap.deleteItem(itemId);
            } else {
               SyncMapItem entry = this.syncMap.findItem(itemId);
               status = this.syncMap.removeRemoteItem(itemId, entry.getRemoteCounter());
            }

            // result keeps the latest failure: a success writes the current result back, so a
            // failure followed by a success still returns the failure.
            if(Result.isFailure(status)) {
               ++failures;
            } else {
               status = result;
            }

            result = status;
         }
      }

      if(!folders.isEmpty()) {
         for(i = folders.iterator(); i.hasNext(); ) {
            int folderId = ((Integer)i.next()).intValue();
            // A subfolder's own entry is removed only when clearing its contents did not fail.
            Result status = this.deleteFolderItems(folderId, notify);
            if(!Result.isFailure(status)) {
               if(notify) {
                  status = this.syncMap.deleteItem(folderId);
               } else {
                  SyncMapItem entry = this.syncMap.findItem(folderId);
                  status = this.syncMap.removeRemoteItem(folderId, entry.getRemoteCounter());
               }
            }

            if(Result.isFailure(status)) {
               ++failures;
            } else {
               status = result;
            }

            result = status;
         }
      }

      if(Result.isFailure(result) && log.isInfoEnabled()) {
         log.info("Folder [id=" + id + "] delete operation failed with " + failures + " failures; latest failure is: " + result);
      }

      return result;
   }

   /**
    * Marks the direct non-folder children of folder itemId deleted locally, skipping entries
    * flagged needsResend. Subfolders and their contents are not visited. result follows the latest
    * failure, as in deleteFolderItems.
    */
   private synchronized Result pruneFolderItems(int itemId) {
      Result result = Result.OK;
      int failures = 0;
      Iterator i = this.syncMap.iterateItems();

      while(i.hasNext()) {
         SyncMapItem entry = (SyncMapItem)i.next();
         Result status;
         if(!entry.needsResend() && entry.getFolderId() == itemId && entry.getDataType() != 1 && Result.isFailure(status = this.syncMap.deleteItemLocal(entry.getItemId(), true))) {
            ++failures;
         } else {
            status = result;
         }

         result = status;
      }

      if(Result.isFailure(result) && log.isInfoEnabled()) {
         log.info("Folder [id=" + itemId + "] prune operation failed with " + failures + " failures; latest failure is: " + result);
      }

      return result;
   }

   @Override
   public synchronized void flushLog() {
      this.deliveryLog.clearAll();
   }

   @Override
   public synchronized Result handlePurgeRequest(Object key, SyncPackage response) {
      int count = 0;
      if(response.getItems() != null) {
         count = response.getItems().size();
      }

      log.info("Received purge request containing " + count + " items");
      SyncPackage reply = new SyncPackage(this, (short)11, 3, this.syncMap.getItemCount());
      reply.setUserObject(key);

      for(int i = 0; i < count; ++i) {
         SyncItem2 requested = new SyncItem2((FeedEntry)response.getItems().get(i));
         int folderId = requested.getSyncId();
         log.info("Processing purge request for folder " + folderId);
         SyncItem[] toPurge = new SyncItem[1];
         Result result = this.syncMap.getItemEntry(folderId, toPurge);
         if(Result.isFailure(result)) {
            log.severe("Failed to purge folder " + folderId + ", retrieving native id failed: " + result);
            SyncItemResult failure = new SyncItemResult(result);
            failure.setSyncId(folderId);
            failure.setDataType((short)1);
            reply.addChange(failure);
         } else {
            result = this.dataStore.purgeFolder(toPurge[0]);
            if(Result.isFailure(result)) {
               log.severe("Failed to purge folder " + folderId + ", data store returned an error: " + result);
               SyncItemResult failure = new SyncItemResult(result);
               failure.setSyncId(folderId);
               failure.setDataType((short)1);
               reply.addChange(failure);
            } else {
               log.info("Folder " + folderId + " was successfully purged, removing items from sync map");
               Iterator it = this.syncMap.iterateItems();

               while(it.hasNext()) {
                  SyncMapItem entry = (SyncMapItem)it.next();
                  if(!entry.needsResend() && entry.getFolderId() == folderId && entry.getDataType() != 1) {
                     this.syncMap.deleteItem(entry.getItemId());
                  }
               }

               SyncItemResult success = new SyncItemResult(result);
               success.setSyncId(folderId);
               success.setDataType((short)1);
               reply.addChange(success);
            }
         }
      }

      // The reply package object itself is passed to sendRequestWithFlags, rather than serialized
      // bytes.
      return this.session.getAccount().sendRequestWithFlags(this.session.getDataType(), this.session.getFolder(), this.session.getHandler().getDataType(), reply.getPackageType(), reply, reply.getUserObject(), false, (byte)1, false);
   }

   @Override
   public synchronized void handlePurgeResponse(Object key, SyncPackage response) {
      SyncPackage request = (SyncPackage)this.inFlight.remove(key);
      int count = 0;
      if(response.getItems() != null) {
         count = response.getItems().size();
      }

      log.info("Received purge response containing " + count + " items");

      for(int i = 0; i < count; ++i) {
         SyncItemResult result = new SyncItemResult((FeedEntry)response.getItems().get(i));
         int folderId = result.getSyncId();
         Result status = result.getResult();
         log.info("Received response to purge request for folder " + folderId + ", result: " + status);
         SyncItem[] folder = new SyncItem[1];
         Result statusResult = this.syncMap.getItemEntry(folderId, folder);
         if(Result.isFailure(statusResult)) {
            log.severe("Failed to process response for purge folder request for folder " + folderId + ", retrieving native id failed: " + statusResult);
         } else {
            Iterator it = this.syncMap.iterateItems();

            while(it.hasNext()) {
               SyncMapItem entry = (SyncMapItem)it.next();
               if(!entry.needsResend() && entry.getFolderId() == folderId && entry.getDataType() != 1) {
                  this.syncMap.deleteItem(entry.getItemId());
               }
            }

            this.dataStore.notifyFolderResult(folder[0], status);
         }
      }

   }
}
