package com.pelvitec.Z7.service.im;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class builds a Batch of IM Operations. Rather than execute each
 * operation right away this class collect all operations belonging to 
 * a particular presence update coming from the server and executes it all in
 * one go. 
 */
public class Z7PendingImOperations {
    /*
     * internal variables
     */
    private final static String TAG = "Z7PendingImOperations";
    private Z7Account mAccount;
    private CallbackHandler mCallbackHandler;
    private Context mContext;
    // pending operations
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    /**
     * Kept apart from the main batch because these operations target the contacts provider, while
     * one ContentProviderClient applies a batch to only one provider.
     */
    private ArrayList<ContentProviderOperation> mExternalPresenceBatch;

    /**
     * Keyed by an operation's position in batch, which is also its position in the results array.
     */
    private HashMap<Integer, Z7ImBatchResultCallback> resultCallback = new HashMap<Integer, Z7ImBatchResultCallback>();
    ContentProviderResult[] results;
    ArrayList<Bundle> callbacks;

    /*
     * Some methods don't allow reuse of existing instances
     */
    boolean isCommited = false;

    /**
     * Constructor with Callback handler for dispatching events to UI
     * 
     * @param callbackHandler
     *            - callback handler.
     */
    public Z7PendingImOperations(Context context, Z7Account account, CallbackHandler callbackHandler) {
        mContext = context;
        mAccount = account;
        mCallbackHandler = callbackHandler;
    }

    /**
     * Apply all the pending IM Modifications to the providers. Set a flag. The
     * instance must not be re-used after appyBatch, unless clear() is called
     * 
     * @return true if the batch was applied, false otherwise
     */
    public boolean applyBatch() {

        // Reuse is only logged, with a RuntimeException attached for its stack trace. Execution
        // continues and applies the batch again.
        if (isCommited) {
            Z7Logger.e(TAG, "to resue PendingImTransaction, must call clear()",
                    new RuntimeException());
        }
        ContentProviderClient client = mContext.getContentResolver()
                .acquireContentProviderClient("com.valrevio.Z7.provider.im");
        if (client != null) {
            try {
                // isCommited is set only after the IM provider batch succeeds. On an exception it
                // stays false, and neither the external presence updates nor the queued callbacks
                // are sent.
                results = client.applyBatch(batch);
                isCommited = true;
                // External presence updates are written only after the IM batch has been applied.
                applyExternalPresenceBatch();
                // Each result is matched to the callback registered at the same index by add().
                for (int i = 0; results != null && i < results.length; i++) {
                    Z7ImBatchResultCallback callback = resultCallback.get(i);
                    if (callback != null) {
                        int result = getResult(results[i]);
                        callback.onResult(result);
                    }
                }
                // dispatch queued up callbacks.
                if (callbacks != null) {
                    // Bundles are dispatched under the account's client id, then discarded so a
                    // later apply does not send them twice.
                    for (Bundle b : callbacks) {
                        mCallbackHandler.dispatchCallback(b, mAccount
                                .getClientId());
                    }
                    callbacks.clear();
                }
            } catch (RemoteException e) {
                Z7Logger.e(TAG, e.getMessage(), e);
            } catch (OperationApplicationException e) {
                Z7Logger.e(TAG, e.getMessage(), e);
            }
            client.release();
        } else {
            Z7Logger
            .e(
                    TAG,
                    "failed acquiring ContentProviderClient for "
                    + "com.valrevio.Z7.provider.im");

        }
        // False when the provider client could not be acquired or the batch threw.
        return isCommited;
    }

    /**
     * Adds an operation to the current batch
     * 
     * @param op
     *            Operation to be added to the batch
     */
    public int add(ContentProviderOperation op) {
        return add(op, null);
    }

    /**
     * Adds an Operation and Callback to the current batch
     * 
     * @param op
     *            Operation to be added to the batch
     * @param callback
     *            notified with the operation's result id after the batch is applied
     */
    public int add(ContentProviderOperation op, Z7ImBatchResultCallback callback) {
        batch.add(op);
        // The returned index is the operation's slot in the results array, usable later with
        // getResult(int).
        int index = batch.size() - 1;
        if (callback != null)
            resultCallback.put(index, callback);
        return index;
    }

    /**
     * Count of Operations
     * 
     * @return returns the number of operations, zero if empty
     */
    public int size() {
        return batch.size();
    }

    /**
     * Returns the result Id of the message
     * 
     * @param messagePos
     *            index of the operation in the batch
     * @return the id from the result uri, or -1 if not available
     */
    public int getResult(int messagePos) {
        Z7Logger.v(TAG, "batch results " + results);
        // Returns -1 before the batch is applied or when the position is past the end of the
        // results.
        if (results != null && results.length > messagePos) {
            return getResult(results[messagePos]);
        } else {
            return -1;
        }
    }

    /**
     * Returns the id parsed from the result uri, e.g. a uri ending in /42 gives 42. Returns -1 for
     * a null result or uri, or when parsing throws.
     */
    private int getResult(ContentProviderResult resultMessage) {
        int result;
        if (resultMessage == null) {
            result = -1;
        } else {
            try {
                Uri resultUri = resultMessage.uri;
                if (resultUri != null) {
                    long id = ContentUris.parseId(resultUri);
                    result = (int) id;
                } else {
                    result = -1;
                }
            } catch (Exception e) {
                result = -1;
                Z7Logger.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Clears all the pending operations, The isCommited flag is re-set
     */
    public void clear() {
        // External presence updates are not touched here; they are cleared only once handed to the
        // contacts provider.
        batch.clear();
        resultCallback.clear();
        isCommited = false;
        results = null;
        if (callbacks != null) {
            callbacks.clear();
        }
    }

    /**
     * Queues an external presence update for the contacts provider
     * 
     * @param op -
     *            operation
     */
    public void addExternalPresenceUpdate(ContentProviderOperation op) {
        // Created lazily, so instances that never report external presence allocate nothing.
        if (mExternalPresenceBatch == null) {
            mExternalPresenceBatch = new ArrayList<ContentProviderOperation>();
        }
        mExternalPresenceBatch.add(op);
        Z7Logger.v(TAG, "external presence update added.");
    }

    private void applyExternalPresenceBatch() {
        if (mExternalPresenceBatch != null && !mExternalPresenceBatch.isEmpty()) {
            ContentProviderClient  client = mContext.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
            if(client != null) {
                try {
                    client.applyBatch(mExternalPresenceBatch);
                    Z7Logger.v(TAG, "external presence updates applied.");
                } catch (RemoteException e) {
                    Z7Logger.e(TAG, e.getMessage(), e);
                } catch (OperationApplicationException e) {
                    Z7Logger.e(TAG, e.getMessage(), e);
                }
                // Cleared even if the contacts batch failed, so failed updates are not retried. If
                // the client cannot be acquired, they stay queued.
                mExternalPresenceBatch.clear();
                client.release();
            }
        }
    }

    /**
     * Adds a callback to the transaction
     * 
     * @param bundle
     *            callback message dispatched after the batch is applied
     */
    public void addCallback(Bundle bundle) {
        if (callbacks == null) {
            callbacks = new ArrayList<Bundle>();
        }
        callbacks.add(bundle);
    }

    /**
     * Add callback using callback contants.
     * 
     * @param taskType 
     *            - callback names.
     * @param value 
     *            - value to be associated with callback message.
     */
    public void addCallback(ImServiceConstants.ImCallbackType taskType, Object value) {
        // Wraps the value in a message obtained from the callback handler with the event id of the
        // given type and zero arguments.
        addCallback(mCallbackHandler
                .obtain(taskType.getEventId(), 0, 0, value, null));
    }
    
    public void addCallback(ImServiceConstants.ImCallbackType taskType, int accountId , String user) {
        IMRosterCallbackData callbackData = new IMRosterCallbackData(accountId , user);
        addCallback(taskType, callbackData);
    }
}
