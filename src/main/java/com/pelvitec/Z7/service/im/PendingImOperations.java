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

import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.AccountRef;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Queue of ContentProviderOperations with optional result callbacks and of
 * bundles to dispatch. Once all operations are queued, {@link #apply()}
 * applies them to the ContentProvider in one batch, then calls the registered
 * callbacks in order of registration and dispatches the queued bundles.
 */
public class PendingImOperations {

    private Context context;
    private Z7Account account;
    private EngineBridge service;

    /**
     * Batch for the com.android.contacts provider, applied after the main batch and before the
     * callbacks.
     */
    private ArrayList presenceOperations;
    ArrayList operations = new ArrayList();
    ArrayList bundles;
    /**
     * Keyed by operation index, which is also the index of that operation's result from
     * applyBatch.
     */
    private HashMap callbacks = new HashMap();
    ContentProviderResult[] results;
    boolean applied = false;

    public PendingImOperations(Context context, Z7Account account, EngineBridge service) {
        this.context = context;
        this.account = account;
        this.service = service;
    }

    /**
     * Applies all queued operations to the ContentProvider, then calls the
     * registered callbacks and dispatches the queued bundles.
     * 
     * @return true if the operations were applied
     */
    public boolean apply() {
        // Reuse is only logged with a stack trace; the batch still runs.
        if (applied)
            Z7Logger.severe("Z7PendingImOperations",
                    "to resue PendingImTransaction, must call clear()", new RuntimeException());

        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient("com.valrevio.Z7.provider.im");

        if (client != null) {
            try {
                results = client.applyBatch(operations);
                // Set only after applyBatch returns. On an exception it stays false, callbacks and
                // bundles are skipped, and the bundles stay queued.
                applied = true;

                // apply external presence updates before the callbacks
                applyPresenceUpdates();

                // results[i] belongs to operations[i], so the callback registered at index i gets
                // that operation's id.
                for (int i = 0; results != null && i < results.length; i++) {
                    ResultCallback callback = (ResultCallback) callbacks.get(i);
                    if (callback != null)
                        callback.onResult(getResultId(results[i]));
                }

                if (bundles != null) {
                    for (Bundle b : (ArrayList<Bundle>) bundles) {
                        service.dispatch(b, account.getSourceId());
                    }
                    // Cleared after dispatch so a later apply does not send the same bundles
                    // again.
                    bundles.clear();
                }
                
            } catch (RemoteException e) {
                Z7Logger.severe("Z7PendingImOperations", e.getMessage(), e);
            } catch (OperationApplicationException e) {
                Z7Logger.severe("Z7PendingImOperations", e.getMessage(), e);
            }

            // Released after both a returned and a caught-exception applyBatch.
            client.release();
        }

        else
            Z7Logger.severe("Z7PendingImOperations",
                    "failed acquiring ContentProviderClient for com.valrevio.Z7.provider.im");

        // False when no client could be acquired or the batch threw.
        return applied;
    }

    /**
     * Enqueues an operation to the end of the ContentProviderOperation list.
     * 
     * @return index at which the element has been queued
     */
    public int addOperation(ContentProviderOperation operation) {
        return addOperation(operation, null);
    }

    /**
     * Enqueues an operation with a callback to the end of the a ContentProviderOperation list.
     * The ResultCallback instance's {@link ResultCallback#onResult(int)} method is called
     * after all operations are applied.
     * 
     * @return index at which the operation has been queued
     */
    public int addOperation(ContentProviderOperation operation, ResultCallback callback) {
        operations.add(operation);

        // The index equals the position in the batch, e.g. the third operation added gets 2.
        final int index = operations.size() - 1;
        if (callback != null)
            callbacks.put(index, callback);

        return index;
    }

    /**
     * Returns -1 for a null result, a missing uri or an unparseable id. E.g. a uri ending in /42
     * yields 42.
     */
    private int getResultId(ContentProviderResult result) {
        if (result == null) {
            return -1;
        } else {
            try {
                final Uri uri = result.uri;
                if (uri != null)
                    return (int) ContentUris.parseId(uri);
            } catch (Exception e) {
                Z7Logger.severe("Z7PendingImOperations", e.getMessage(), e);
            }
        }
        return -1;
    }

    private void applyPresenceUpdates() {
        if (presenceOperations == null || presenceOperations.isEmpty())
            return;

        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(
                "com.android.contacts");

        if (client != null) {
            try {
                client.applyBatch(presenceOperations);
                Z7Logger.finest("Z7PendingImOperations", "external presence updates applied.");
            }
            catch (RemoteException e) {
                Z7Logger.severe("Z7PendingImOperations", e.getMessage(), e);
            }
            catch (OperationApplicationException e) {
                Z7Logger.severe("Z7PendingImOperations", e.getMessage(), e);
            }
            // Cleared even when the batch throws, so the same presence updates are not retried.
            presenceOperations.clear();

            client.release();
        }
    }

    public void addBundle(Bundle bundle) {
        if (bundles == null)
            bundles = new ArrayList();
        
        bundles.add(bundle);
    }

    public void enqueue(AccountRef account, Object message) {
        // Builds a bundle for the account with the message and no extras. It is dispatched only by
        // a successful apply().
        addBundle(service.fillBundle(account.getId(), 0, 0, message, null));
    }

}
