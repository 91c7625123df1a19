package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.util.AccessibleByteArrayOutputStream;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.provisioning.TransportAddress;
import app.logging.TagLogger;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SyncPackage class describes a package of data transmitted for the purpose of content synchronization.
 */
public class SyncPackage {

    // the default log for this class
    private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7SyncPackage");

    // datastore mode
    private int mode;
    // generic object used to store user data
    private Object userObject;

    // The synchronized content handler for this package.  Each handler, such as
    // the contact/calendar content handler, is responsible for processing a particular
    // data type.
    private SyncService contentHandler;
    // the sync package containing the dictionary to send or containing the dictionary that was received
    protected FeedEntry syncPackage;

    // the sync data and command associated with this sync package
    private short       packageType;
    // flags related to the sync data
    private short       packageFlags;
    // a session id that must be returned in responses for enhanced error checking
    private short       sessionId;
    // transaction id used to mark the beginning and the end of data
    private int       transactionId;
    // the data store change count indicating the current sync data version
    private int       dataStoreChangeCount;

    // The list of change log items
    private List itemList;
    /**
     * Holds the per-item results built while a received package is processed, or the results read
     * from a results package. It is null once handed over.
     */
    private List resultList;
    /**
     * Position of the next received item, reset to 0 whenever a list is loaded.
     */
    private int curItemIndex;

    // The version of this sync package implementation
    private short version;

    // The remaining number of items that this package is aware of before the
    // next sync get results request is sent to the server. This value is only set
    // on outgoing packages.
    private int remainingItemCount;

    // indicates the package is outdated and should be ignored
    private boolean isOutdated;

    // indicates that the package's fields were initialized
    private boolean isInitialized;

    // The current serialized size of the items accumulated in the list.  Used
    // to determine if enough data has accumulated to warrant sending the package.
    private int  serializedSize;

    // indicates if the current serialized size has surpassed the accumulation threshold
    private boolean reachedThreshold;
    // when set, the package is never marked as the end of data
    private boolean isPending;

    /**
     * Creates a new package with the given attributes.
     *
     * @param contentHandler the handler for this package
     * @param packageType the type of package to be created
     * @param mode the datastore mode
     * @param dataStoreChangeCount the data store change count indicating the current sync data version
     */
    public SyncPackage( SyncService contentHandler, short packageType,
                        int mode, int dataStoreChangeCount ) {

        // initialize all attributes
        curItemIndex = 0;
        itemList = new ArrayList();
        resultList = null;

        // Outgoing packages start with an empty dictionary, so logSyncPackage can fall back to it
        // when itemList is empty.
        syncPackage = new FeedEntry();

        remainingItemCount = 0;
        version = 0;
        isOutdated = false;
        isInitialized = false;
        isPending = false;

        // set the attributes from the input parameters
        this.packageType = packageType;
        packageFlags = 0;
        sessionId = 0;
        transactionId = 0;
        this.dataStoreChangeCount = dataStoreChangeCount;
        this.contentHandler = contentHandler;
        serializedSize = 0;
        reachedThreshold = false;
        this.mode = mode;
        userObject = null;
        curItemIndex = 0;

        // indicate the data store id for this package.  The processing of
        // incoming packages will also go through the creation path.
        resolveDataStoreId();
    }

    protected void resolveDataStoreId() {
        // resolve the data store id at this point and override the mode attribute
        if( contentHandler != null ) {
            // The mode passed in is replaced by the mapped value, so calling this again with the
            // same handler would pass an already resolved value through getDataStoreId.
            mode = contentHandler.getServiceInfo().getLimitedCount(mode);
        }
    }

    /**
     * Adds all pending changes to the outgoing sync package.
     *
     * @param outMoreToSend indicates if more changes remain to be sent
     * @return the result an error if one occurred
     */
    public Result addPendingChanges(boolean[] outMoreToSend) {
        // Changes are taken from the log in pending state (1) and moved to sending state (2) as
        // they are added. A batch stops at 64 KiB of serialized data, package overhead included,
        // or at 40 changes. A single change over 128 KiB is removed from the log and ends the
        // batch with ITEM_TOO_LARGE.
        TransactionLog txLog = contentHandler.getDeliveryLog();
        SyncMap syncMap = contentHandler.getSyncMap();

        // This one-element array is shared by findChange, removeChange and updateChangeState, so
        // the index found for a change is the one used to remove or update it.
        int[] itemIndex = { 0 };
        boolean canSendAll = true;
        Result result = Result.SUCCESS;

        while( canSendAll ) {
            // Reset on each pass, so a failure from an earlier skipped change is not carried
            // forward. The value returned is the one left by the last pass, for example
            // ITEM_TOO_LARGE.
            result = Result.SUCCESS;
            // look up the next change in the pending state (1) across all items (0)
            SyncItem2 pendingItem = txLog.findChange( (short) 0, 1, itemIndex );

            if( pendingItem == null ) {
                // findChange found nothing, yet the log still reports pending changes, which means
                // the log is inconsistent. The loop ends either way.
                if( txLog.hasChangeState( (short) 0, 1 ) ) {
                    log.severe( "ERROR: getFirstChange returned null for the first item " +
                                "in a SYNC_STATE_PENDING yet we had items in a pending " +
                                "state.  This is a critical issue and needs immediate " +
                                "attention" );
                }
                break;
            }

            int updateType = pendingItem.getUpdateType();

            // Here we check for items that were reported as changed that have since been deleted
            // (update type 1 = add, 2 = update)
            if( ( ( updateType == 1 ) || ( updateType == 2 ) )  ) {
                SyncMapItem syncEntry = syncMap.findItem( pendingItem.getSyncId() );
                if( ( syncEntry == null ) || ( syncEntry.isDeleted() ) ) {
                    log.info( "Item that was reported as changed / new has already been deleted. Ignoring." );

                    // A change for an item that is already deleted, or no longer in the map, is
                    // dropped and its counters are marked confirmed. It is then neither sent nor
                    // left pending.
                    txLog.removeChange( (short) 0, pendingItem, itemIndex[0] );
                    syncMap.markConfirmed( pendingItem.getSyncId(), pendingItem.getLocalChangeCount(), pendingItem.getRemoteChangeCount() );
                    continue;
                }
            }

            SyncItemData itemData = pendingItem.getItemData();
            // Data has to be loaded when an add has no data or its flag is not set, or when an
            // update has no data at all.
            if( ( ( updateType == 1 ) && ( itemData == null || !itemData.isFlagSet() ) )
                || ( ( updateType == 2 ) && ( itemData == null ) ) ) {

                ItemKey[] itemKeyStorage = new ItemKey[1];
                if( Result.isFailure( syncMap.getItemKey( pendingItem.getSyncId(), itemKeyStorage ) ) ) {
                    // It is possible that the sync thread encountered a problem while syncing the item and
                    // removed it from the map
                    log.severe( "Missing local id map for item add, removing from change log" );
                    // Unlike the deleted case above, the change is removed without calling
                    // markConfirmed.
                    txLog.removeChange( (short) 0,
                                        pendingItem, itemIndex[0] );
                    result = Result.SUCCESS;
                    continue;
                }

                ItemKey itemKey = itemKeyStorage[ 0 ];
                // Key type 1 loads text item data straight from the key. Other keys first look up
                // the parent folder's entry and load the data through it.
                if( itemKey.getType() == 1 ) {
                    // Get the data for the item key directly
                    TextItem[] textItems = new TextItem[ 1 ];
                    result = contentHandler.getDataStore().setFolderProperties( (SyncItem)itemKey, textItems );
                    itemData = textItems[ 0 ];

                } else {
                    // Get the item data
                    SyncItem[] itemEntryStorage = new SyncItem[1];
                    SyncItemData[] data = new SyncItemData[1];

                    result = syncMap.getItemEntry( pendingItem.getParentFolderId(), itemEntryStorage );
                    if( !Result.isFailure(result) ) {
                        result = contentHandler.getDataStore().getItemData(itemEntryStorage[0], itemKey, data);
                        itemData = data[0];
                    }

                }

                if( Result.isFailure( result ) || itemData == null ) {
                    // NOT_FOUND, or SUCCESS with no data, drops the change as if the item had been
                    // deleted. Any other failure returns at once: changes already added stay in
                    // itemList in state 2, outMoreToSend is not written, and end of data is not
                    // evaluated.
                    if( result.equals(Result.NOT_FOUND) || result.equals(Result.SUCCESS) ) {

                        if (!result.equals(Result.SUCCESS)) {
                            if (log.isFineEnabled()) {
                                log.fine("Item that was reported as changed / new was no longer present. Ignoring.");
                            }
                        }
                        else {
                            // It is possible that the sync thread encountered a problem while syncing the item and
                            // removed it from the map
                            log.severe("Missing data for item add, removing from change log");
                        }

                        txLog.removeChange((short) 0,
                                pendingItem, itemIndex[0]);
                        syncMap.markConfirmed( pendingItem.getSyncId(), pendingItem.getLocalChangeCount(), pendingItem.getRemoteChangeCount() );

                        result = Result.SUCCESS;
                        continue;
                    }

                    log.warning( "Failed to retrieve item data: " + result );

                    // Send a result indicating failure to the server
                    return result;
                }

                // The item data is set on a new SyncChange built from a clone, not on the object
                // returned by findChange.
                pendingItem = new SyncItem2((FeedEntry) pendingItem.clone());
                pendingItem.setItemData( itemData );
            }

            // Attempt to add the pending change, checking the size of all sync items
            // to ensure that our sync item list is not too big
            if( serializedSize == 0 ) {
                // Determine the sync package size with the overhead so that
                // we can stay below the limit
                AccessibleByteArrayOutputStream tempBaos = new AccessibleByteArrayOutputStream();
                // This is done only once per package. Serializing the header with the current list
                // gives the overhead, and each added change's size is summed on top of it.
                // Example: 200 bytes of overhead plus changes of 30000 and 36000 bytes gives
                // 66200, which passes 65536 and ends the batch.
                serialize( tempBaos );
                serializedSize = tempBaos.size();
            }
            AccessibleByteArrayOutputStream baos = new AccessibleByteArrayOutputStream();
            try {
                Serializer.serialize( pendingItem, baos );
            }
            catch( IOException e ) {
                // A change that cannot be serialized stays pending, and the whole call fails.
                return Result.GENERAL_ERROR;
            }
            // 131072 bytes (128 KiB) is the limit for a single serialized change.
            if( baos.size() > 131072 ) {
                result = Result.ITEM_TOO_LARGE;

                log.severe( "Error: Single serialized sync item in package would be " +
                            baos.size() + " bytes which is larger than destination limit of: 131072 bytes" );
                // Ignore this change
                txLog.removeChange( (short) 0, pendingItem, itemIndex[0] );
                // Stopping here makes outMoreToSend true below, even if the log holds no other
                // pending changes.
                canSendAll = false;
            } else {
                // Add the change to be sent and mark it as being sent (state 2)
                itemList.add( pendingItem );
                // Once in state 2 the change no longer matches the pending lookup, so the next
                // pass finds the next pending change.
                txLog.updateChangeState( (short) 0, pendingItem, 2, itemIndex[0] );
                serializedSize += baos.size();
                // Increment the outgoing items count
                contentHandler.decrementResendCount(1);

                // 64 KiB of accumulated data, overhead included, ends the batch.
                if( serializedSize >= 65536 ) {
                    // If we reach a serialized threshold, set the flag
                    reachedThreshold = true;
                    break;
                }
            }

            // in addition, indicate the threshold has been reached when the limit on items is reached
            if( itemList.size() >= 40 ) {
                // 40 changes end the batch regardless of their size.
                reachedThreshold = true;
                break;
            }
        }

        // Determine if there are more local changes to send
        boolean hasMoreChanges = txLog.hasChangeState( (short) 0, 1 );
        outMoreToSend[ 0 ] = ( !canSendAll || hasMoreChanges );
        if (log.isFineEnabled())
            log.fine("addPendingChanges, bOutMoreToSend[0]=" + outMoreToSend[0] + " canSendAll=" + canSendAll + " txLog.hasChanges=" + hasMoreChanges);

        // End of data is set only when nothing is left in the log or in the handler, no threshold
        // stopped the batch, and the package is not held pending. A batch stopped by a threshold
        // is never end of data, even when it happened to take the last change.
        if( !outMoreToSend[0] && !contentHandler.hasPendingTransactions() && !reachedThreshold && !isPending ) {
            // Mark the package as end of data since there are no additional changes
            // to send to the server
            markEndOfData();
        } else {
            // Determine the remaining item count to send
            int remainingItems = txLog.countChangeState( (short) 0, 1 );
            if( remainingItems < contentHandler.getResendCount() ) {
                remainingItems = contentHandler.getResendCount();
            }
            // Ensure that a non-zero value is sent when the package is not the end of data
            setRemainingItemCount( remainingItems == 0 ? 1 : remainingItems );
        }

        return result;
    }

    /**
     * Adds a change to the package to send.
     *
     * @param change the change to add
     * @return the result, an error is returned if no change was specified
     */
    public Result addChange( SyncItem2 change ) {
        if( change == null ) {
            return Result.INVALID_ARGUMENT;
        }

        itemList.add( change );

        return Result.SUCCESS;
    }

    /**
     * Prepares an outgoing package for sending by adding necessary data.
     *
     * @param finished true if no more changes are remaining
     * @return the result, an error is returned if the package type is unknown
     */
    public Result prepareSend( boolean[] finished ) {

        // Outgoing packages are always stamped version 1 here, whatever value was held before.
        version = 1;
        // finished[0] receives the more-to-send flag from addPendingChanges, so true means changes
        // remain. Package types other than 2 leave it false.
        finished[0] = false;

        Result result;
        switch( packageType ) {
            case 1:  // get updates
            case 3:  // start full item refresh
            case 8:  // check for updates
            case 9:  // get inconsistent items
                result = Result.SUCCESS;
                break;
            case 2:  // updates
                result = addPendingChanges( finished );
                break;
            case 4:  // full item refresh
            case 5:  // results
            case 10: // inconsistent items
                result = Result.SUCCESS;
                break;
            case 6:  // get item data
            case 7:  // item data
                result = Result.SUCCESS;
                break;
            case 11: // purge folder
                result = Result.SUCCESS;
                break;

            default:
                log.severe( "Package type " + packageType + " unknown." );
                result = Result.GENERAL_ERROR;
                break;
        }

        return result;
    }

    /**
     * Takes the sync package's items and places them into an outgoing data dictionary.
     *
     * @param dataDictionary the outgoing data dictionary which will contain the sync package items
     * @return the result that indicates success or failure
     */
    public Result serialize( OutputStream dataDictionary ) {

        FeedEntry packageData = new FeedEntry();

        packageData.put( Z7Constants.Z7_KEY_SYNC_VERSION, new Short( version ) );
        packageData.put( Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, new Short( packageType ) );
        packageData.put( Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS, new Short( packageFlags ) );
        packageData.put( Z7Constants.Z7_KEY_SYNC_SESSION_ID, new Short( sessionId ) );
        packageData.put( Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID, new Integer( transactionId ) );
        packageData.put( Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, new Integer( dataStoreChangeCount ) );
        packageData.put( Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, new Integer( remainingItemCount ) );

        // log the sync package type
        if (log.isFinestEnabled())
            log.finer("Z7SyncPackage::serialize type=" + packageType);

        // set sync package items dictionary based on data type
        switch( packageType ) {
            // Types 1, 3 and 8 carry only the header fields. The other known types add itemList,
            // which may be empty.
            case 1:  // get updates
            case 3:  // start full item refresh
            case 8:  // check for updates
                break;
            case 2:  // updates
            case 4:  // full item refresh
            case 5:  // results
            case 6:  // get item data
            case 7:  // item data
            case 9:  // get inconsistent items
            case 10: // inconsistent items
            case 11: // purge folder
                packageData.put( Z7Constants.Z7_KEY_SYNC_ITEM_LIST, this.itemList );
                break;

            default:
                log.severe( "Package type " + packageType + " unknown." );
                break;

        }

        // serialize output data dictionary
        try {
            Serializer.serialize( packageData, dataDictionary  );
        }
        catch( IOException e ) {
            return Result.GENERAL_ERROR;
        }

        return Result.SUCCESS;
    }

    /**
     * Takes data dictionary and constructs the corresponding sync package.
     *
     * @param dataDictionary the data that represents the sync package
     * @return the result that indicates success or failure
     */
    public Result deserialize( byte[] dataDictionary ) {
        Result result = Result.SUCCESS;

        try {
            // read dictionary and store object into sync package internal dictionary
            syncPackage = (FeedEntry)Serializer.deserialize( dataDictionary );
        }
        catch( IOException e ) {
            result = Result.INVALID_DATA;
        }

        return result;
    }

    /**
     * Process a received sync package by sending the result of each sync item.
     *
     * @param contentHandler the content handler which deals with a particular type of data such as Email, Contacts, etc.
     * @param incomplete an array receiving the result of the package processing
     * @param result an array which contains a list of the results for each sync item processed
     * @param lastError an array containing the last detected error while processing the sync package
     * @return true if the package has not been completely processed; otherwise false
     */
    public boolean processReceivedData( SyncService contentHandler, Result[] incomplete,
                                        List[] result, SyncItemResult[] lastError ) {
        return processReceivedDataMode( contentHandler, incomplete, result, false, lastError );
    }

    /**
     * Process a received sync package by sending the result of each sync item with an abort
     * mode being optionally set.
     *
     * @param contentHandler the content handler which deals with a particular type of data such as Email, Contacts, etc.
     * @param incomplete an array receiving the result of the package processing
     * @param result an array which contains a list of the results for each sync item processed
     * @param errorOnTemp a flag that allows or does not allow  processing be stopped at the first temporary error encountered
     * @param lastError an array containing the last detected error while processing the sync package
     * @return true if the package has not been completely processed; otherwise false
     */
    public boolean processReceivedDataMode( SyncService contentHandler, Result[] incomplete,
                                            List[] result, boolean errorOnTemp, SyncItemResult[] lastError ) {

        // log the process data message
        if (log.isFinestEnabled())
            log.finer("Z7SyncPackage::processReceivedData");

        // Returns true while items remain. Items are processed one per call, so the caller repeats
        // the call until it gets false.
        boolean retVal = false;

        boolean attached = attachContentHandler( contentHandler );
        if( !attached ) {
            // Failure somewhere along the way so send a failure result
            List vec = new ArrayList( );
            // When attaching fails, the caller gets a single PROCESSING_FAILED result and a return
            // value of false.
            vec.add( new SyncItemResult( Result.PROCESSING_FAILED ) );
            result[ 0 ] = vec;

        } else {
            switch( packageType ) {
                case 1:  // get updates
                case 3:  // start full item refresh
                    // The handler's answer goes to incomplete[0], and the method returns false.
                    incomplete[ 0 ] = this.contentHandler.clearState( );
                    break;
                case 2:  // updates
                case 4:  // full item refresh
                case 6:  // get item data
                case 7:  // item data
                    retVal = processItems( incomplete, result, errorOnTemp, lastError );
                    break;
                case 5:  // results
                    // The results list is read from the dictionary on the first call only; later
                    // calls reuse it.
                    if( resultList == null ) {
                        resultList = syncPackage.getList( Z7Constants.Z7_KEY_SYNC_ITEM_LIST );

                        if( resultList != null ){
                            curItemIndex = 0;
                        }
                    }

                    this.contentHandler.handleAck( userObject, this );
                    break;
                case 8:  // check for updates
                    incomplete[ 0 ] = this.contentHandler.checkStatus( );
                    break;
                case 9:  // get inconsistent items
                case 10: // inconsistent items
                    break;
                case 11: // purge folder
                    itemList = syncPackage.getList(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);

                    // Mode 2 purges at once and passes the purge result back. Other modes schedule
                    // the purge and report SUCCESS.
                    if( mode == 2 ) {
                        incomplete[ 0 ] = this.contentHandler.handlePurgeRequest( userObject, this );
                    }
                    else {
                        this.contentHandler.handlePurgeResponse( userObject, this );
                        incomplete[ 0 ] = Result.SUCCESS;
                    }
                    break;
                case 12:
                    retVal = processItemsNoSkip(incomplete, result, errorOnTemp);
                    break;

                default:
                    incomplete[ 0 ] = Result.UNKNOWN_PACKAGE_TYPE;
                    log.severe( "Package type " + packageType + " unknown." );
                    break;
            }
        }

        return retVal;
    }

    /**
     * Attaches the package to the specified content handler for the purpose of
     * updating data inside of the handler.
     *
     * @param contentHandler the content handler which deals with a particular type of data such as Email, Contacts, etc.
     * @return true if the received package data is available and valid; otherwise false
     */
    public boolean attachContentHandler( SyncService contentHandler ) {
        boolean retVal = true;

        if( this.contentHandler == null ) {
            if( contentHandler == null ) {
                log.severe("Error, trying to process received " +
                    "sync data with a null content handler");
                return false;
            }
            else {
                // first time a package is received from the server
                this.contentHandler = contentHandler;
                // The data store id is resolved either here or in the constructor, whichever first
                // sees a non-null handler, so mode goes through getDataStoreId once per package.
                resolveDataStoreId();
            }
        } else if( this.contentHandler != contentHandler ) {
            // The first handler attached stays in place. A different handler passed later is only
            // logged and never used.
            log.warning("Warning, trying to change sync content " +
                "handler during the processing of a single sync package");
        }

        if( syncPackage == null ) {
            retVal = false;

        } else if( !isInitialized ) {

            // verify the data in the sync package prior to using its content
            if( !validatePackage( syncPackage ) ) {
                log.severe( "The received sync package contains invalid entries." );

                if (log.isFinestEnabled())
                    log.finer("Sync package data: " +
                                       syncPackage);

                // Dropping syncPackage makes every later call return false without validating
                // again.
                syncPackage = null;
                return false;
            }
            // initialize variables from the sync package dictionary
            version = syncPackage.getShort( Z7Constants.Z7_KEY_SYNC_VERSION, (short)0 );
            packageType = syncPackage.getShort( Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, (short)0 );
            packageFlags = syncPackage.getShort( Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS, (short)0 );
            sessionId = syncPackage.getShort( Z7Constants.Z7_KEY_SYNC_SESSION_ID, (short)0 );
            transactionId = syncPackage.getInt( Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID, 0 );
            dataStoreChangeCount = syncPackage.getInt( Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, 0 );
            remainingItemCount = syncPackage.getInt( Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, 0 );

            // Clearing both lists makes processItems and the results case load them from the
            // received dictionary on their first call.
            itemList = null;
            resultList = null;

            // log the sync package received from the server
            logSyncPackage( this.contentHandler.getServiceInfo(), false, this.contentHandler.getServiceInfo().getFolder(),
                false, false );

            // verifies if the data store has changed
            int currDataStoreChangeCount = this.contentHandler.getSyncMap().getItemCount();

            // when the data store version has changed, the sync map anchor needs to be reset
            if( (this.contentHandler.getSyncType() == SyncDefaults.ZERO) &&
                (currDataStoreChangeCount != dataStoreChangeCount) ) {
                // Take a local count of 5. A received 3 marks the package outdated. A received 7,
                // or a received 0, adopts the received count, resets the map and clears the data
                // store. A received count of 0 is never treated as outdated.
                if( (currDataStoreChangeCount >= dataStoreChangeCount) && (dataStoreChangeCount != 0) ) {
                    // received server data is outdated, cannot process package
                    isOutdated = true;

                } else {
                    log.info( "Server data store version changed from: " +
                                        currDataStoreChangeCount + " to " +
                                        dataStoreChangeCount + "  need to reset client data stores" +
                                        " and maps in preparation for new server data" );

                    this.contentHandler.getSyncMap().getItemAt( dataStoreChangeCount );
                    this.contentHandler.getSyncMap().flush();
                    this.contentHandler.getDataStore().reset();
                }
            }

            // Outdated packages leave the anchor untouched; their items are later acknowledged
            // without being applied.
            if( !isOutdated ) {
                // Update the sync map's anchor
                this.contentHandler.notifyListeners( this );
            }

            // initialization process is completed successfully
            isInitialized = true;
        }

        return retVal;
    }

    /**
     * Gets the package version.
     *
     * @return the package version
     */
    public short getVersion() {
        return version;
    }

    /**
     * Get the package type.
     *
     * @return the package type
     */
    public short getPackageType() {
        return packageType;
    }

    /**
     * Gets the package flags.
     *
     * @return the package flags
     */
    public short getPackageFlags() {
        return packageFlags;
    }

    /**
     * Adds to the sync package flags.
     *
     * @param newFlags the new flags to add
     */
    public void addPackageFlags(short newFlags) {
        // Flags are only ever OR-ed in; nothing in this class clears a flag.
        packageFlags |= newFlags;
    }

    /**
     * Indicates if the first flag is enabled.
     *
     * @return true if the first flag is set; otherwise false
     */
    public boolean hasFlagOne() {
        return (packageFlags & 1) != 0;
    }

    /**
     * Gets package's session id.
     *
     * @return the session id
     */
    public short getSessionId() {
        return sessionId;
    }

    /**
     * Gets the transaction id.
     *
     * @return the transaction id
     */
    public int getTransactionId() {
        return transactionId;
    }

    /**
     * Gets the data store change count.
     *
     * @return the data store change count
     */
    public int getDataStoreChangeCount() {
        return dataStoreChangeCount;
    }

    /**
     * Gets the package's item list.
     *
     * @return the item list
     */
    public List getItems() {
        return itemList;
    }

    /**
     * Gets the package's result list.
     *
     * @return the result list
     */
    public List getResults() {
        return resultList;
    }

    /**
     * Indicates if the serialization threshold has been reached.
     *
     * @return true if the threshold has been reached; otherwise false
     */
    public boolean isThresholdReached() {
        return reachedThreshold;
    }

    /**
     * Gets the package mode.
     *
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the user object which is some caller defined data object that may aid in
     * data processing.
     *
     * @param userObject the user object
     */
    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /**
     * Gets the user object which was previously set with the <code>setUserObject</code> method.
     *
     * @return the user object
     */
    public Object getUserObject() {
        return this.userObject;
    }

    /**
     * Sets the remaining item count that will be remaining after the current package has
     * been sent.
     *
     * @param remainingItemCount the remaining number to send to the server in future packages
     */
    public void setRemainingItemCount(int remainingItemCount) {
        this.remainingItemCount = remainingItemCount;
    }

    /**
     * Gets the remaining item count.
     *
     * @return the remaining item count
     */
    public int getRemainingItemCount() {
        return remainingItemCount;
    }

    /**
     * Marks the package as the end of the data which must be sent to the server in the
     * current transaction.
     */
    public void markEndOfData() {

        // Indicate that all data has been added to the current sync package (flag 2)
        addPackageFlags( (short) 2 );
        // Set the remaining items to 0 since there is nothing else to come
        setRemainingItemCount( 0 );
    }

    /**
     * Indicates if the package contains the end of the data.
     *
     * @return true if the end of data flag is set; otherwise false
     */
    public boolean isEndOfData() {
        // Bit 1 (value 2), the same bit that markEndOfData sets.
        return (packageFlags & 2) != 0;
    }

    /**
     * Logs the contents of a sync package.
     *
     * @param ssi The sync info for the content handler handling this package
     * @param bOutgoing true if the package is outgoing
     * @param addr The address to which or from which the package is being sent/received
     * @param bEndOfData true if this sync package is marked as containing end of data
     * @param bIsForced Whether or not this data is being forced out, regardless of thresholds
     */
    public void logSyncPackage(SyncServiceInfo ssi, boolean bOutgoing, TransportAddress addr, boolean bEndOfData, boolean bIsForced) {
        // log the entire sync package
        if (!log.isInfoEnabled())
            return;

        List listItems = itemList;
        // attachContentHandler clears itemList on received packages, so their items are read from
        // the received dictionary instead.
        if (listItems == null || listItems.size() == 0) {
            Object obj = syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);
            if (obj instanceof List)
                listItems = (List)obj;
        }

        String sType;
        switch (getPackageType()) {
            case 1:
                sType = "get updates";
                break;
            case 2:
                sType = "updates";
                break;
            case 3:
                sType = "start full item refresh";
                break;
            case 4:
                sType = "full item refresh";
                break;
            case 5:
                sType = "results";
                break;
            case 6:
                sType = "get item data";
                break;
            case 7:
                sType = "item data";
                break;
            case 8:
                sType = "check for updates";
                break;
            case 9:
                sType = "get inconsistent items";
                break;
            case 10:
                sType = "inconsistent items";
                break;
            case 11:
                sType = "purge folder";
                break;

            default:
                sType = "unknown (" + getPackageType() + ")";
                break;
        }

        if (bOutgoing) {
            String sMore = (packageFlags & 2) != 0 ? ", end of data" : "";
            String sReason;
            if (bIsForced && isThresholdReached()) {
                sReason = "forced send (threshold also reached)";
            } else if (bIsForced) {
                sReason = "forced send";
            } else if (!bIsForced && isThresholdReached()) {
                sReason = "reached threshold";
            } else {
                sReason = "non-forced send";
            }
            String sSerializedSize = serializedSize > 0 ? " (" + serializedSize + " bytes)" : "";
            log.info("===> Sending sync package '" + sType + "'" + sSerializedSize +
                ", content id " + AbstractZ7TransportMultiplexer.getContentName(ssi.getHandler().getDataType()) +
                " to " + addr.toString() + ", version " + getVersion() + ", session id " + getSessionId() +
                ", transaction id " + getTransactionId() + ", data store change count " + getDataStoreChangeCount() +
                ", " + (listItems == null ? 0 : listItems.size()) + " items in package" + sMore + ", send reason: " + sReason);
        } else {
            String sMore = (packageFlags & 2) != 0 ? ", end of data" : "";
            log.info("<=== Received sync package '" + sType + "', content id " +
    			AbstractZ7TransportMultiplexer.getContentName(ssi.getHandler().getDataType()) + " from " + addr.toString() +
                ", version " + getVersion() + ", session id " + getSessionId() +
                ", transaction id " + getTransactionId() + ", data store change count " + getDataStoreChangeCount() +
                ", " + (listItems == null ? 0 : listItems.size()) + " items in package" + sMore);
        }

        int iItemCount = 0;
        if (listItems != null)
            iItemCount = listItems.size();

        for (int i = 0; i < iItemCount; i++) {

            // Each list entry is treated as a FeedEntry; validatePackage checks this for received
            // packages.
            SyncItem2 item = new SyncItem2((FeedEntry)listItems.get(i));

            String itemType;
            switch (item.getUpdateType()) {
                case 1:
                    itemType = "add";
                    break;
                case 2:
                    itemType = "update";
                    break;
                case 3:
                    itemType = "delete";
                    break;
                case 4:
                    itemType = "item request";
                    break;
                case 5:
                    itemType = "item response";
                    break;
                case 6:
                    itemType = "prune";
                    break;
                case 7:
                    itemType = "status";
                    break;
                case 8:
                    itemType = "result";
                    break;
                default:
                    itemType = "unknown (" + item.getUpdateType() + ")";
                    break;
            }

            SyncItemData itemData = item.getItemData();
            String entryRepr = itemData == null ? "<null>" : ssi.getHandler().getDisplayText(itemData, item.getDataType());
            String dataType;
            switch (item.getDataType()) {
                case 1:
                    dataType = "Folder";
                    break;
                case 101:
                    dataType = "PIM Item";
                    break;
                default:
                    dataType = "unknown (" + item.getDataType() + ")";
                    break;
            }
            SyncMapItem entry = null;

            String sMapData;
            if (!bOutgoing) {
                if (entry == null) {
                    sMapData = "rc=" + item.getLocalChangeCount() +
                        ", rlc=" + item.getRemoteChangeCount();
                } else {
                    sMapData = "rc=" + item.getLocalChangeCount() +
                        ", lrc=" + entry.getRemoteCounter() +
                        ", rlc=" + item.getRemoteChangeCount() +
                        ", lc=" + entry.getLocalCounter();
                }
            } else {
                sMapData = "lc=" + item.getLocalChangeCount() +
                    ", rc=" + item.getRemoteChangeCount();
            }

            // Result entries (type 8) log their result code instead of the item data.
            if (item.getUpdateType() == 8) {
                SyncItemResult result = new SyncItemResult(item);
                log.info("    item id " + item.getSyncId() + ", type " + itemType + ", " + sMapData + ", result 0x" + result.getResult().toString());
            } else {
                // log the sync item
                log.info("    item id " + item.getSyncId() + ", data type " + dataType + ", type '" + itemType + "': " + entryRepr + ", " + sMapData + ", folder id: " + item.getParentFolderId());
            }
        }
    }

    /**
     * Gets the string representation of this sync package.
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Sync version:").append(version);
        sb.append("Package Type:").append(packageType);
        sb.append("Package Flags:").append("0x" + Integer.toHexString(packageFlags));
        sb.append("Session id:").append(sessionId);
        sb.append("Transaction Id:").append(transactionId);
        sb.append("Data Store change count:").append(dataStoreChangeCount);
        sb.append("Serialized Size:").append(serializedSize);
        sb.append("Reached Threshold Size:").append(reachedThreshold);
        return sb.toString();
    }

    /**
     * Validates the structure and the entries of a received sync package.
     *
     * @param obj the received sync package
     * @return true is the package is valid; otherwise false
     */
    public boolean validatePackage( Object obj ) {
        boolean retVal = true;

        // level 1 validation: check that syncPackage is the correct type
        if( !(obj instanceof FeedEntry) ) {
            log.severe( "Sync package type is incorrect" );
            retVal = false;

        } else {
            // Item validation below uses the attached contentHandler, so this must run only after
            // a handler has been set, as attachContentHandler does. A results package (type 5)
            // must carry an item list. Other types may omit it, but when present it must be a
            // List. The first bad entry ends validation.
            FeedEntry sp = (FeedEntry)obj;
            // level 2 validation: check that all variables in syncPackage container have correct
            //   and expected types since this is the first dictionary that is being parsed
            if( !( sp.get( Z7Constants.Z7_KEY_SYNC_VERSION ) instanceof Short ) ) {
                log.severe("syncPackage.get(Z7Constants.Z7_KEY_SYNC_VERSION)" +
                    " type is incorrect");
                retVal = false;

            } else if( !( sp.get( Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE ) instanceof Short ) ) {
                log.severe("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE)" +
                    " type is incorrect");
                retVal = false;

            } else if( !( sp.get( Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS ) instanceof Short ) ) {
                log.severe("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS)" +
                    " type is incorrect");
                retVal = false;

            } else if( !( sp.get( Z7Constants.Z7_KEY_SYNC_SESSION_ID ) instanceof Short ) ) {
                log.severe("syncPackage.get(Z7Constants.Z7_KEY_SYNC_SESSION_ID)" +
                    " type is incorrect");
                retVal = false;

            } else if( !( sp.get( Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID ) instanceof Integer ) ) {
                log.severe("syncPackage.get(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID)" +
                    " type is incorrect");
                retVal = false;

            } else if( !( sp.get( Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT ) instanceof Integer ) ) {
                log.severe("syncPackage.get(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT)" +
                    " type is incorrect");
                retVal = false;

            } else if( !( sp.get( Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT ) instanceof Integer ) ) {
                log.severe("syncPackage.get(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT)" +
                    " type is incorrect");
                retVal = false;

            } else {
                // level 3 validation: check the contents of the itemList vector if one exists
                // (package type 5 carries results)
                if( sp.getShort( Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, (short)0 ) == 5 ) {
                    // check that itemList type is correct
                    if( !( sp.get( Z7Constants.Z7_KEY_SYNC_ITEM_LIST ) instanceof List ) ) {
                        log.severe( "syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST)" +
                            " type is incorrect" );
                        retVal = false;

                    } else {
                        // validate the result items
                        List listOfItems = (List)sp.get( Z7Constants.Z7_KEY_SYNC_ITEM_LIST );

                        if( listOfItems != null ) {
                            int size = listOfItems.size();
                            for( int i = 0; i < size; i++ ) {
                                if( !(listOfItems.get( i ) instanceof FeedEntry ) ) {
                                    log.severe("syncPackage itemList entry type is incorrect");
                                    retVal = false;
                                    break;
                                }

                                FeedEntry hash = (FeedEntry)listOfItems.get( i );

                                if( hash == null ) {
                                    retVal = false;
                                    break;
                                }

                                // construct the sync item
                                SyncItemResult sourceItem = new SyncItemResult( hash );

                                // verify the item based on local mode
                                if( !sourceItem.validate( contentHandler.getServiceInfo().getHandler() ) ) {
                                    retVal = false;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // check that itemList type is correct
                    if( sp.get( Z7Constants.Z7_KEY_SYNC_ITEM_LIST ) != null && !( sp.get( Z7Constants.Z7_KEY_SYNC_ITEM_LIST ) instanceof List ) ) {
                        log.severe( "syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST)" +
                            " type is incorrect" );
                        retVal = false;

                    } else {

                        List listOfItems = (List)sp.get( Z7Constants.Z7_KEY_SYNC_ITEM_LIST );

                        if( listOfItems != null ) {
                            int size = listOfItems.size();
                            for( int i = 0; i < size; i++ ) {
                                if( !(listOfItems.get( i ) instanceof FeedEntry) ) {
                                    log.severe( "syncPackage itemList entry type is incorrect" );
                                    retVal = false;
                                    break;
                                }

                                FeedEntry hash = (FeedEntry)listOfItems.get( i );

                                if( hash == null ) {
                                    retVal = false;
                                    break;
                                }

                                // construct the sync item
                                SyncItem2 sourceItem = new SyncItem2( hash );

                                // verify the item based on local mode
                                if( !sourceItem.validate( contentHandler.getServiceInfo().getHandler() ) ) {
                                    retVal = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Processes the items specified in the package.  This method is usually called from
     * the processReceivedData method.
     *
     * @param incomplete a one element array that is set to a temporary failure if processing was aborted
     * @param result a one element array receiving the list of item results once all items are processed
     * @param errorOnTemp true if processing stops on a temporary error
     * @param lastError contains the first detected temporary error, if one occurs
     * @return true if more items remain to be processed or processing was aborted because of a temporary error
     */
    protected boolean processItems( Result[] incomplete, List[] result,
                                    boolean errorOnTemp, SyncItemResult[] lastError ) {

        boolean retVal = false;

        if( itemList == null ) {
            // The list is taken from the received dictionary only on the first call;
            // attachContentHandler nulls itemList so that this happens. Later calls reuse the list
            // and continue from curItemIndex.
            itemList = (List)syncPackage.get( Z7Constants.Z7_KEY_SYNC_ITEM_LIST );

            if( itemList != null ) {
                curItemIndex = 0;
                contentHandler.setIncomingItemCount( -1 );
                resultList = new ArrayList( itemList.size( ) );
            }
        }

        if( itemList != null ) {
            if( curItemIndex < itemList.size() ) {
                // item to process found in the item list
                SyncItem2 item = new SyncItem2( (FeedEntry)itemList.get( curItemIndex ) );

                if( item != null ) {
                    // handles the incoming sync item
                    SyncItemResult res = new SyncItemResult( Result.SUCCESS );

                    if( !isOutdated ) {
                        // Once a password failure is recorded in lastError, every later item in
                        // this package is answered with TEMPORARY_FAILURE and is never handed to
                        // the handler. Only one item is processed per call, so the caller's
                        // lastError array carries this state from call to call.
                        if( lastError[ 0 ] != null ) {
                            // a temporary error occurred previously, so just drop the remaining items in
                            // the package but do not stop processing of the package
                            log.info( "Processing of previous item failed, requested to skip the current item with temp failure." );
                            res = new SyncItemResult( Result.TEMPORARY_FAILURE );

                        } else {
                            // do the actual processing of the received item
                            res = contentHandler.handleReceivedItem( userObject, item );

                            // temporary login failure so set results with temp failure
                            if( Result.PASSWORD_FAILURE.equals( res.getResult() ) ) {
                                log.info( "Processing item failed with password failure.  replacing result with temp failure." );
                                res = new SyncItemResult(Result.TEMPORARY_FAILURE);
                                // Recording the error here is what turns on the skip path above
                                // for the rest of the package.
                                lastError[ 0 ] = res;
                            }
                        }

                    } else {
                        // An outdated package still produces a SUCCESS result for each item, so
                        // each item is acknowledged even though nothing was applied.
                        log.warning( "Received outdated package, ignoring changes for item " + item.getSyncId() );
                    }

                    if( res != null ) {
                        // With errorOnTemp false, a temporary failure is kept as a result like any
                        // other, and processing goes on.
                        if( errorOnTemp && Result.isTemporaryFailure( res.getResult() ) ) {
                            // a temporary error has occurred so stop processing the package
                            log.warning( "Temporary error processing sync package item, aborting processing for now" );

                            incomplete[ 0 ] = Result.TEMPORARY_FAILURE;
                            // Returning here skips the index increment below, so the next call
                            // retries the same item. resultList keeps the results gathered so far,
                            // and result[0] is not set.
                            return true;

                        } else {
                            // no error processing the sync package item
                            res.copyFrom( item );

                            // Add result to the list for sending
                            resultList.add( res );

                            // secondary processing in case the processReceivedItem call failed, which
                            // indicates we need to inform the server of the error
                            if( Result.isFailure( res.getResult() ) ) {
                                // CONFLICT_RESOLVED and OLD_UPDATE count as failures but are only
                                // logged at fine level. Their results are still sent like any
                                // other.
                                if( res.getResult() != null && res.getResult().equals( Result.CONFLICT_RESOLVED ) ) {
                                    if (log.isFineEnabled())
                                    log.fine( "processReceivedItem call resolved a sync conflict" );

                                } else if( res.getResult() != null && res.getResult().equals( Result.OLD_UPDATE ) ) {
                                    if (log.isFineEnabled())
                                    log.fine( "processReceivedItem call processed an old update" );

                                } else {
                                    log.warning("processReceivedItem call failed for '"
                                        + item.getSyncId() + "', result: " + res.getResult());
                                }
                            }
                        }

                    } else {
                        // an error occurred while attempting to process the sync package item so log error
                        log.warning( "processReceivedItem did not return result for item" + item.getSyncId() );
                    }
                }
            }

            // move the item index ahead by one and check if all processing of items is complete
            if( ++curItemIndex < itemList.size() ) {
                // More items remain, and true tells the caller to call again. The completion
                // branch below also covers an empty list: the index goes from 0 to 1, the first
                // test fails, and size()==0 hands over an empty result list.
                retVal = true;

            } else if( curItemIndex == itemList.size() || itemList.size() == 0 ) {

                // No changes are pending, process is completed
                result[ 0 ] = resultList;
                // Clearing resultList after handing it to result[0] means getResults returns null
                // once processing has finished.
                resultList = null;

                // notify that processing of the received package is completed
                contentHandler.onPackageProcessed();
            } else {
                log.severe( "Error, m_curItemIndex=" + curItemIndex +
                            " and m_itemList.size()=" + itemList.size() );
            }
        }

        return retVal;
    }

    protected boolean processItemsNoSkip(Result[] incomplete, List[] result, boolean errorOnTemp) {
        boolean retVal = false;
        if (itemList == null) {
            // Unlike processItems, this reads the notify item list key. It never skips items after
            // an earlier failure and does not turn password failures into temporary failures.
            itemList = (List)syncPackage.get(Z7Constants.Z7_KEY_SYNC_NOTIFY_ITEM_LIST);

            if (itemList != null) {
                curItemIndex = 0;
                contentHandler.setIncomingItemCount(-1);
                resultList = new ArrayList(itemList.size());
            }
        }

        if (itemList != null) {
            if (curItemIndex < itemList.size()) {
                // item to process found in the item list
                SyncItem2 item = new SyncItem2((FeedEntry)itemList.get(curItemIndex));

                if (item != null) {
                    // handles the incoming sync item
                    SyncItemResult res = new SyncItemResult(Result.SUCCESS);

                    if (!isOutdated) {
                        // do the actual processing of the received item
                        res = contentHandler.handleReceivedItem(userObject, item);
                    } else {
                        log.warning("Received outdated package, ignoring changes for item " + item.getSyncId());
                    }

                    if (res != null) {
                        if (errorOnTemp && Result.isTemporaryFailure(res.getResult())) {
                            // a temporary error has occurred so stop processing the package
                            log.warning("Temporary error processing sync package item, aborting processing for now");

                            incomplete[0] = Result.TEMPORARY_FAILURE;
                            return true;
                        } else {
                            // no error processing the sync package item
                            res.copyFrom(item);

                            // Add result to the list for sending
                            resultList.add(res);

                            // secondary processing in case the processReceivedItem call failed, which
                            // indicates we need to inform the server of the error
                            if (Result.isFailure(res.getResult())) {
                                if (res.getResult() != null && res.getResult().equals(Result.CONFLICT_RESOLVED)) {
                                    if (log.isFineEnabled()) {
                                        log.fine("processReceivedItem call resolved a sync conflict");
                                    }
                                } else if (res.getResult() != null && res.getResult().equals(Result.OLD_UPDATE)) {
                                    if (log.isFineEnabled()) {
                                        log.fine("processReceivedItem call processed an old update");
                                    }
                                } else {
                                    log.warning("processReceivedItem call failed for '"
                                            + item.getSyncId() + "', result: " + res.getResult());
                                }
                            }
                        }
                    } else {
                        // an error occurred while attempting to process the sync package item so log error
                        log.warning("processReceivedItem did not return result for item" + item.getSyncId());
                    }
                }
            }

            // move the item index ahead by one and check if all processing of items is complete
            if (++curItemIndex < itemList.size()) {
                retVal = true;

            } else if (curItemIndex == itemList.size() || itemList.size() == 0) {
                // No changes are pending, process is completed
                result[0] = resultList;
                resultList = null;
                // notify that processing of the received package is completed
                contentHandler.onPackageProcessed();
            } else {
                log.severe("Error, m_curItemIndex=" + curItemIndex +
                        " and m_itemList.size()=" + itemList.size());
            }
        }

        return retVal;
    }
}
